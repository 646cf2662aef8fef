/*
 * Resumes a login that got a 401: once requestRegister succeeds, login runs again with the
 * original number, verification code and listener, and a registration failure reaches that
 * listener as 1000005 "ISMP_ERROR", whatever code registration gave.
 */
package com.evrovan.ebauth.biz.auth;

import static com.evrovan.ebauth.biz.auth.AuthManager.getTag;

import com.evrovan.jlog.JLog;

public class AuthLoginRegistRetryListener implements OnRegistAuthListener {

    public final AuthLoginCallback callback;

    public AuthLoginRegistRetryListener(AuthLoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void ebRegistAuthFailed(int code, String description) {
        callback.listener.ebAuthFailed(1000005, "ISMP_ERROR");
        JLog.i(getTag(callback.authManager), "UserAuth   onAuthLoginListener==ebRegistAuthFailed");
    }

    @Override
    public void ebRegistAuthOk(String sessionId) {
        //注册成功 重新鉴权
        callback.authManager.login(callback.phoneNumber, callback.verificationCode, callback.listener);
    }
}
