/*
 * Handles the backend reply to the verification-code login sent by AuthManager.login and reports
 * to the OnAuthLoginListener given for that call. The number and code are kept so that a 401, once
 * requestRegister succeeds, repeats login with the same arguments through
 * AuthLoginRegistRetryListener. A 200 with code "00000000" stores auto-login data and any new SMS
 * key before ebAuthOk; other 200 codes may update stored state and report the parsed code to
 * ebAuthFailed. Transport errors and other statuses map to fixed numeric codes.
 */
package com.evrovan.ebauth.biz.auth;

import static com.evrovan.ebauth.biz.auth.AuthManager.getContext;
import static com.evrovan.ebauth.biz.auth.AuthManager.getTag;

import android.text.TextUtils;

import com.evrovan.ebauth.biz.json.request.UserAuth;
import com.evrovan.ebauth.biz.util.AuthPrefs;
import com.evrovan.ebauth.biz.util.RsaAesUtil;
import com.evrovan.jlog.JLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthLoginCallback implements Callback<UserAuth> {

    public final AuthManager authManager;
    public final OnAuthLoginListener listener;
    public final String phoneNumber;
    /**
     * May be null; it is passed back unchanged to login on a retry, which then leaves it out of
     * the request body.
     */
    public final String verificationCode;

    public AuthLoginCallback(AuthManager authManager, OnAuthLoginListener listener, String phoneNumber, String verificationCode) {
        this.authManager = authManager;
        this.listener = listener;
        this.phoneNumber = phoneNumber;
        this.verificationCode = verificationCode;
    }

    @Override
    public void onFailure(Call<UserAuth> call, Throwable t) {
        t.printStackTrace();
        JLog.i(getTag(authManager), "SDK_NET_RESPONSE_AUTHLOGIN_THROWABLE=" + t.toString());
        if (listener == null) {
            JLog.i(getTag(authManager), "onAuthLoginListener==null");
            return;
        }
        if (t.toString().contains("ConnectException")) {
            listener.ebAuthFailed(1000004, "ConnectException");//网络错误
            return;
        }
        if (t.toString().contains("SocketTimeoutException")) {
            listener.ebAuthFailed(1000001, "SocketTimeoutException");//网络错误
            return;
        }
        //服务端 ServerError
        listener.ebAuthFailed(1000003, "ServerError");
    }

    @Override
    public void onResponse(Call<UserAuth> call, Response<UserAuth> response) {
        JLog.i(getTag(authManager), "thread=" + Thread.currentThread().getName());//获取当前的线程名称
        JLog.i(getTag(authManager), "SDK_NET_RESPONSE_AUTHLOGIN_BODY=" + String.valueOf(response.body()));
        if (listener == null) {
            JLog.i(getTag(authManager), "onAuthLoginListener==null");
            return;
        }
        if (401 == response.code()) {
            authManager.requestRegister(phoneNumber, new AuthLoginRegistRetryListener(this));
            return;
        }

        if (200 == response.code()) {
            // Stored prefs are updated before ebAuthOk, so the listener already sees auto-login
            // enabled, the returned deadline and this number saved as the login number.
            if ("00000000".equals(response.body().getCode())) {//更新资料库
                JLog.i(getTag(authManager), "+++SDK_TIME_END_AUTHLOGIN_OK+++");
                //检测鉴权保存
                if (AuthPrefs.isAutoLoginSaved(getContext(authManager), phoneNumber)) {
                    AuthPrefs.resetAutoLogin(phoneNumber, false, getContext(authManager));
                }
                AuthPrefs.setAutoLogin(phoneNumber, true, getContext(authManager));
                AuthPrefs.saveDeadline(phoneNumber, response.body().getDeadline(), getContext(authManager));
                AuthPrefs.saveLoginNumber(phoneNumber, getContext(authManager));
                JLog.i(getTag(authManager), "save AutologinNumber:" + phoneNumber);
                JLog.i(getTag(authManager), "savedeadline=" + AuthPrefs.getDeadline(getContext(authManager), phoneNumber));

                //获取并保存新的sms_encrypkey
                try {
                    String smsencrypkey = response.body().getSmsencrypkey();
                    if (smsencrypkey == null || TextUtils.isEmpty(smsencrypkey)) {//不用更新
                        JLog.i(getTag(authManager), "safeserver return smsencrypkey == null 不执行RSA解密");
                    } else {
                        JLog.i(getTag(authManager), "safeserver return smsencrypkey != null 执行RSA解密");

                        String rsapublickey = AuthPrefs.getRsaPublicKey(getContext(authManager));
                        String aesoldkey = RsaAesUtil.decrypt(smsencrypkey.getBytes(), RsaAesUtil.parsePublicKey(rsapublickey));
                        JLog.i(getTag(authManager), "AES server return rsa smsencrypkey=" + smsencrypkey);
                        JLog.i(getTag(authManager), "AES rsa decrypt---> aesoldkey=" + smsencrypkey);
                        AuthPrefs.saveSmsEncryptKey(aesoldkey, getContext(authManager));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                listener.ebAuthOk(response.body().getAuthcode(), response.body().getDeadline());
                return;
            }
            // A non-numeric code throws NumberFormatException here, and the listener receives no
            // call.
            int resultcode = Integer.valueOf(response.body().getCode());
            // Codes 20000008 to 20000010 clear auto-login and the deadline; 20000011 and 20000027
            // save this number as the login number before falling into the default.
            switch (resultcode) {
                case 20000008:
                case 20000009:
                case 20000010:
                    //清除本地自动登陆信息
                    AuthPrefs.setAutoLogin(phoneNumber, false, getContext(authManager));
                    AuthPrefs.saveDeadline(phoneNumber, "", getContext(authManager));
                    break;
                case 20000011:
                case 20000027:
                    AuthPrefs.saveLoginNumber(phoneNumber, getContext(authManager));
                default:
                    break;
            }
            if (response.body().getDescription() == null) {
                response.body().setDescription("");
            }
            JLog.i(getTag(authManager), "+++SDK_TIME_END_AUTHCODE_FAIL+++ description : " + response.body().getDescription());
            // The code is parsed again, so the listener gets the numeric form; for example
            // "20000027" arrives as 20000027, with the description never null.
            listener.ebAuthFailed(Integer.valueOf(response.body().getCode()), response.body().getDescription());
            return;
        }

        // Statuses other than 200 and 401 report 1000003 "ServerError"; the body check below only
        // changes what is logged.
        JLog.i(getTag(authManager), " response.code() == " + response.code());
        if (response.body() == null) {
            JLog.i(getTag(authManager), "response.body() == null");
            if (response != null) {
                if (response.errorBody() != null) {
                    JLog.i(getTag(authManager), "== null    response.errorBody() == " + response.errorBody().toString());
                } else {
                    JLog.i(getTag(authManager), "== null    response.errorBody() == null");
                }
            }
            //服务端 ServerError
            listener.ebAuthFailed(1000003, "ServerError");
            return;

        }
        JLog.i(getTag(authManager), " response.code() == " + response.body().toString());
        if (response != null) {
            if (response.errorBody() != null) {
                JLog.i(getTag(authManager), "== null    response.errorBody() == " + response.errorBody().toString());
            } else {
                JLog.i(getTag(authManager), "== null    response.errorBody() == null");
            }
        }
        //服务端 ServerError
        listener.ebAuthFailed(1000003, "ServerError");
    }
}
