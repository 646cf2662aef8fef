/*
 * Opens the OnekeyShare dialog for the title, description, image and link set on the public
 * fields, which must be filled before show is called. Missing values are passed as empty strings.
 * A per-platform callback reworks the content for Sina Weibo, and an extra copy entry handles the
 * link.
 */
package app.model;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.elmevik.ws.myapp.R;

import app.common.NetworkUtils;
import app.util.TextHelper;

public class ShareHelper
{
    public String title, description, image, url;

    public void show(final Context context)
    {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();

        oks.setTitle(TextHelper.orEmpty(title));
        oks.setText(TextHelper.orEmpty(description));
        oks.setImageUrl(TextHelper.orEmpty(image));
        oks.setUrl(TextHelper.orEmpty(url));

        oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback()
        {
            @Override
            public void onShare(Platform platform, Platform.ShareParams paramsToShare)
            {
                // For Sina Weibo the link moves into the text and the URL field is cleared, so
                // text "Hi" with link "x" is sent as "Hi x".
                if (platform.getName().equals(SinaWeibo.NAME)) {
                    // 修改描述信息，使之发送的内容包含分享的内容和链接
                    String link = paramsToShare.getUrl();
                    String text = paramsToShare.getText();
                    paramsToShare.setUrl("");
                    paramsToShare.setText(text + " " + link);
                }
            }
        });
        oks.setCustomerLogo(BitmapFactory.decodeResource(context.getResources(), R.drawable.ssdk_oks_classic_url), context.getString(R.string.share_copy), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes the url field as it stands at click time, without orEmpty, so a null link
                // is handed over as null.
                NetworkUtils.copyText(url);
                Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show();
            }
        });

        oks.show(context);
    }
}
