/*
 * Wraps one errorBody, so an error payload nests as errorBody, then Header and Body.
 */
package com.evrovan.ebauth.biz.bean;

public class error {
    public errorBody errorBody;

    public errorBody getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(errorBody errorBody) {
        this.errorBody = errorBody;
    }
}
