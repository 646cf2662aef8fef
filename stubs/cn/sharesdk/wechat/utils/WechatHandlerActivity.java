// Stand-in for ShareSDK's WeChat callback activity (cn.sharesdk.wechat.utils): a plain activity
// whose two hooks the app overrides; nothing from WeChat reaches it here.
package cn.sharesdk.wechat.utils;

import android.app.Activity;

public class WechatHandlerActivity extends Activity {

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
