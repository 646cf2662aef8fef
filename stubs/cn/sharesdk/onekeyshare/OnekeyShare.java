// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): a plain stand-in that keeps what
// the app sets; show() opens no share panel and sends nothing.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class OnekeyShare {

    private String title;
    private String text;
    private String imageUrl;
    private String url;
    private boolean ssoDisabled;
    private ShareContentCustomizeCallback customizeCallback;
    private Bitmap customerLogo;
    private String customerLabel;
    private View.OnClickListener customerListener;

    public void disableSSOWhenAuthorize() {
        ssoDisabled = true;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener listener) {
        this.customerLogo = logo;
        this.customerLabel = label;
        this.customerListener = listener;
    }

    /**
     * Unlike ShareSDK's show, which opens its share panel with the custom logo and calls the
     * customize callback per platform, this calls neither.
     */
    public void show(Context context) {
    }
}
