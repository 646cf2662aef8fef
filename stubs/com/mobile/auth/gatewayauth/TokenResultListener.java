// Stand-in for the Aliyun one-tap number auth SDK (com.mobile.auth.gatewayauth): the token result
// listener.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {

    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
