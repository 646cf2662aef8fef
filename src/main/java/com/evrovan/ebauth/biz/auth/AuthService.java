/*
 * Callback-style contract for three auth steps: request a verification code for a phone number,
 * register with that code, and log in with a username and password. Each result goes to the
 * listener passed in.
 */
package com.evrovan.ebauth.biz.auth;

public interface AuthService {
    /**
     * 获取验证码
     */
    public void requestAuthcode(String phoneNum, OnAuthcodeListener listener);
    /**
     * 手机注册
     */
    public void requestRegister(String authcode, OnRegistAuthListener listener);
    /**
     * 用户登录
     */
    public void login(String username, String password, OnAuthLoginListener listener);

}
