/*
 * Receives token, auth code and deadline, or a string error.
 */
package com.evrovan.ebauth.biz.auth;

public interface OnAuthPNListener {
    void ebAuthPNOk(String token, String authcode, String deadline);

    void ebAuthPNFailed(String code, String token, String description);
}
