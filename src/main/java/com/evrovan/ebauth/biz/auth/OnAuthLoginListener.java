/*
 * Receives a login's auth code and deadline, or its error.
 */
package com.evrovan.ebauth.biz.auth;

public interface OnAuthLoginListener {
    void ebAuthOk(String authcode, String deadline);

    void ebAuthFailed(int code, String description);
}
