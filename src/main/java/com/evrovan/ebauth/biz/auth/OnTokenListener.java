/*
 * Receives a token with device id, or a failure code.
 */
package com.evrovan.ebauth.biz.auth;

public interface OnTokenListener {
    void onTokenSuccess(String token, String deviceId);

    void onTokenFailed(String code);
}
