// Stand-in for the Aliyun one-tap number auth SDK (com.mobile.auth.gatewayauth): a plain sign-in
// stand-in. The environment check reports that one-tap auth is not available and every token
// request fails (posted to the main looper); no carrier or Aliyun server is contacted.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mobile.auth.gatewayauth.model.InitResult;

public class PhoneNumberAuthHelper {

    private final Context context;
    private final TokenResultListener listener;
    private boolean debugMode;

    private PhoneNumberAuthHelper(Context context, TokenResultListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(context, listener);
    }

    public InitResult checkAuthEnvEnable() {
        return new InitResult(false, "");
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void getAuthToken(int timeoutMillis) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onTokenFailed("");
                }
            }
        });
    }

    public void onDestroy() {
    }
}
