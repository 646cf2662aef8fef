/*
 * Bridges a re-registration started by a 401 in AliAuthCallback back into authentication: success
 * reruns aliAuth on the same manager with the same token, and failure reports "ismp error" to the
 * static phone-number listener, ignoring the registration code.
 */
package com.evrovan.ebauth.biz.auth;

import static com.evrovan.ebauth.biz.auth.AuthManager.getTag;

import com.evrovan.jlog.JLog;

public class AliRegistRetryListener implements OnRegistAuthListener {

    public final AliAuthCallback callback;

    public AliRegistRetryListener(AliAuthCallback callback) {
        this.callback = callback;
    }

    @Override
    public void ebRegistAuthFailed(int code, String description) {
        AuthManager.getPnListener().ebAuthPNFailed("", null, "ismp error");
        JLog.i(getTag(callback.authManager), "UserAuth   mOnAuthPNListener==ebRegistAuthFailed");
    }

    @Override
    public void ebRegistAuthOk(String sessionId) {
        AuthManager.runAliAuth(callback.authManager, callback.token);
    }
}
