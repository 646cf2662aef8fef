/*
 * Reports whether a verification code request succeeded or failed.
 */
package com.evrovan.ebauth.biz.auth;

public interface OnAuthcodeListener {
    void ebAuthCodeOk();

    void ebAuthCodeFailed(int code, String description);
}
