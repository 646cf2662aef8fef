/*
 * Receives WeChat payment results and passes them on inside the app. The WeChat API handles the
 * incoming intent from both onCreate and onNewIntent and calls back into onResp. That method sends
 * the error code as a local broadcast and then closes the activity.
 */
package com.elmevik.ws.myapp.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import com.base.abs.BaseActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.xutils.common.util.LogUtil;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    public IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so later getIntent calls see it, and it is then handed to the
        // WeChat API. Without this step, getIntent would still return the first launch intent.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        //不处理任何发过来的微信请求
    }

    @Override
    public void onResp(BaseResp resp) {
        // Receivers must listen on the local broadcast manager for the action "wechat_pay_result"
        // and read an int extra under that same key.
        Intent intent = new Intent("wechat_pay_result");
        intent.putExtra("wechat_pay_result", resp.errCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        LogUtil.d("errCode=" + resp.errCode + ",sendIntent:" + true);
        // Closes the activity right after reporting, so each payment result shows no screen of its
        // own.
        onBackPressed();
    }

}
