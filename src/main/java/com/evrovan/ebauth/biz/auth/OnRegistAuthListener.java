/*
 * Receives the session id from registration, or an error.
 */
package com.evrovan.ebauth.biz.auth;

public interface OnRegistAuthListener {
    void ebRegistAuthOk(String sessionId);

    void ebRegistAuthFailed(int code, String description);
}
