/*
 * Receives requests passed in from WeChat through ShareSDK. A "get message" request relaunches
 * this app through its launcher intent. A "show message" request carrying an app-extend object
 * shows that object's extInfo as a short toast.
 */
package com.elmevik.ws.myapp.wxapi;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage msg) {
        Intent iLaunchMyself = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(iLaunchMyself);
        Log.d("SHARE", "onGetMessageFromWXReq");
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        // Other media types, or a missing message, are ignored silently.
        if (msg != null && msg.mediaObject != null && (msg.mediaObject instanceof WXAppExtendObject)) {
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            Log.d("SHARE", "onShowMessageFromWXReq");
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
}
