/*
 * Handles the backend reply to the phone-number request that AuthManager.aliAuth sends, and
 * reports each outcome to the static OnAuthPNListener held by AuthManager. Transport errors become
 * fixed failure codes chosen from the exception text, while a 401 runs requestRegister for the
 * stored number and, through AliRegistRetryListener, repeats aliAuth with the same token. A 200
 * with code "00000000" updates stored auto-login state and the SMS key before ebAuthPNOk; other
 * 200 codes may change stored state and then go to ebAuthPNFailed. Number and context are read
 * from the manager when the reply arrives, not when the request was sent.
 */
package com.evrovan.ebauth.biz.auth;

import static com.evrovan.ebauth.biz.auth.AuthManager.getContext;
import static com.evrovan.ebauth.biz.auth.AuthManager.getPhoneNumber;
import static com.evrovan.ebauth.biz.auth.AuthManager.getPnListener;
import static com.evrovan.ebauth.biz.auth.AuthManager.getTag;

import android.text.TextUtils;

import com.evrovan.ebauth.biz.json.request.UserAuth;
import com.evrovan.ebauth.biz.util.AuthPrefs;
import com.evrovan.ebauth.biz.util.RsaAesUtil;
import com.evrovan.jlog.JLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AliAuthCallback implements Callback<UserAuth> {

    public final AuthManager authManager;
    /**
     * Carrier token that was sent; kept so a retry after re-registration resends the same token,
     * and so code 20000011 can hand it back to the listener.
     */
    public final String token;

    public AliAuthCallback(AuthManager authManager, String token) {
        this.authManager = authManager;
        this.token = token;
    }

    @Override
    public void onFailure(Call<UserAuth> call, Throwable t) {
        t.printStackTrace();
        JLog.i(getTag(authManager), "SDK_NET_RESPONSE_ALIAUTH_THROWABLE=" + t.toString());
        // With no phone-number listener registered there is nobody to report to, so the outcome is
        // only logged.
        if (getPnListener() == null) {
            JLog.i(getTag(authManager), "mOnAuthPNListener==null");
            return;
        }
        if (t.toString().contains("ConnectException")) {
            getPnListener().ebAuthPNFailed(String.valueOf(1000004), null, null);
            return;
        }
        if (t.toString().contains("SocketTimeoutException")) {
            getPnListener().ebAuthPNFailed(String.valueOf(1000001), null, null);
            return;
        }
        getPnListener().ebAuthPNFailed(String.valueOf(1000003), null, null);
    }

    @Override
    public void onResponse(Call<UserAuth> call, Response<UserAuth> response) {
        JLog.i(getTag(authManager), "thread=" + Thread.currentThread().getName());
        JLog.i(getTag(authManager), "SDK_NET_RESPONSE_ALIAUTH_BODY=" + String.valueOf(response.body()));//打印返回的包体
        if (getPnListener() == null) {
            JLog.i(getTag(authManager), "mOnAuthPNListener==null");
            return;
        }
        // On 401 the session is registered again for the manager's stored number; success reruns
        // aliAuth with this token through the retry listener, and a registration failure is
        // reported as "ismp error".
        if (401 == response.code()) {
            authManager.requestRegister(getPhoneNumber(authManager), new AliRegistRetryListener(this));
            return;
        }
        if (200 == response.code()) {
            // Stored state is written before the listener is told, so a caller reacting to
            // ebAuthPNOk already sees auto-login on, the returned deadline and this number saved
            // as the login number.
            if ("00000000".equals(response.body().getCode())) {//更新资料库
                JLog.i(getTag(authManager), "+++SDK_TIME_END_ALIAUTH_OK+++");
                //检测鉴权保存
                if (AuthPrefs.isAutoLoginSaved(getContext(authManager), getPhoneNumber(authManager))) {
                    AuthPrefs.resetAutoLogin(getPhoneNumber(authManager), false, getContext(authManager));
                }
                AuthPrefs.setAutoLogin(getPhoneNumber(authManager), true, getContext(authManager));
                AuthPrefs.saveDeadline(getPhoneNumber(authManager), response.body().getDeadline(), getContext(authManager));
                AuthPrefs.saveLoginNumber(getPhoneNumber(authManager), getContext(authManager));
                JLog.i(getTag(authManager), "save AutologinNumber:" + getPhoneNumber(authManager));
                JLog.i(getTag(authManager), "savedeadline=" + AuthPrefs.getDeadline(getContext(authManager),
                        getPhoneNumber(authManager)));

                //获取并保存新的sms_encrypkey
                try {
                    String smsencrypkey = response.body().getSmsencrypkey();
                    if (smsencrypkey == null || TextUtils.isEmpty(smsencrypkey)) {//不用更新
                        JLog.i(getTag(authManager), "safeserver return smsencrypkey == null 不执行RSA解密");
                    } else {
                        JLog.i(getTag(authManager), "safeserver return smsencrypkey != null 执行RSA解密");

                        String rsapublickey = AuthPrefs.getRsaPublicKey(getContext(authManager));
                        // The returned string's bytes are decrypted with the RSA public key held
                        // in AuthPrefs, and the plain result becomes the stored SMS encryption
                        // key.
                        String aesoldkey = RsaAesUtil.decrypt(smsencrypkey.getBytes(), RsaAesUtil.parsePublicKey(rsapublickey));
                        JLog.i(getTag(authManager), "AES server return rsa smsencrypkey=" + smsencrypkey);
                        JLog.i(getTag(authManager), "AES rsa decrypt---> aesoldkey=" + smsencrypkey);
                        AuthPrefs.saveSmsEncryptKey(aesoldkey, getContext(authManager));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getPnListener().ebAuthPNOk(token, response.body().getAuthcode(), response.body().getDeadline());
                return;
            }
            // Any code other than "00000000" must parse as an int; a non-numeric code throws
            // NumberFormatException here and the listener receives no call.
            int resultcode = Integer.valueOf(response.body().getCode());
            // Code 20000030 is answered with ebAuthPNFailed and the description "ali error"
            // whatever the subcode, and it leaves the stored login state untouched.
            if (resultcode == 20000030) {
                //按阿里返回的子错误码区分
                String subcode = response.body().getSubcode();
                boolean permissionDeny = "isp.RAM_PERMISSION_DENY".equals(subcode);
                String errorCode = "";
                if (!permissionDeny && !"isv.PRODUCT_UN_SUBSCRIPT".equals(subcode)
                        && !"isv.PRODUCT_UNSUBSCRIBE".equals(subcode) && !"isv.ACCOUNT_NOT_EXISTS".equals(subcode)
                        && !"isv.ACCOUNT_ABNORMAL".equals(subcode) && !"isp.SYSTEM_ERROR".equals(subcode)
                        && !"isp.UNKNOWN".equals(subcode) && !"isp.OPERATOR_LIMIT".equals(subcode)
                        && !"isv.INVALID_PARAMETERS".equals(subcode) && !"isv.FORBIDDEN_ACTION".equals(subcode)
                        && !"isv.INVALID_APP".equals(subcode) && !"isv.VERIFY_SCHEME_NOT_EXIST".equals(subcode)
                        && !"isv.OUT_OF_SERVICE".equals(subcode) && !"isv.VERIFY_SCHEME_CONFLICT".equals(subcode)) {
                    if ("isv.TOKEN_INVALID".equals(subcode) || "isv.ACCESS_CODE_ILLEGAL".equals(subcode)) {
                        errorCode = "";
                    } else if (!"isv.RESULT_REJECT".equals(subcode)) {
                        if ("isv.RESULT_UNKNOWN".equals(subcode)) {
                            errorCode = "";
                        } else if (!"isv.PARAMETERS_MISMATCH".equals(subcode)) {
                            errorCode = "";
                        }
                    }
                } else {
                    errorCode = "";
                }
                getPnListener().ebAuthPNFailed(errorCode, null, "ali error");
                return;
            }
            // Codes 20000008, 20000009 and 20000010 turn auto-login off and blank the deadline for
            // this number; 20000011 and 20000027 save it as the login number; other codes change
            // nothing stored.
            switch (resultcode) {
                case 20000008:
                case 20000009:
                case 20000010:
                    //清除本地自动登陆信息
                    AuthPrefs.setAutoLogin(getPhoneNumber(authManager), false, getContext(authManager));
                    AuthPrefs.saveDeadline(getPhoneNumber(authManager), "", getContext(authManager));
                    break;
                case 20000011:
                case 20000027:
                    AuthPrefs.saveLoginNumber(getPhoneNumber(authManager), getContext(authManager));
                default:
                    break;
            }
            // A null description is replaced with an empty string so neither the log line nor the
            // listener receives null.
            if (response.body().getDescription() == null) {
                response.body().setDescription("");
            }
            JLog.i(getTag(authManager), "+++SDK_TIME_END_AUTHCODE_FAIL+++ description : " + response.body().getDescription());
            // Only 20000011 passes the token back with the failure; every other code sends null in
            // its place.
            if (resultcode == 20000011) {
                getPnListener().ebAuthPNFailed(response.body().getCode(), token, response.body().getDescription());
            } else {
                getPnListener().ebAuthPNFailed(response.body().getCode(), null, response.body().getDescription());
            }
            return;
        }
        //其他错误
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
            getPnListener().ebAuthPNFailed(String.valueOf(1000003), null, null);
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
        getPnListener().ebAuthPNFailed(String.valueOf(1000003), null, null);
    }
}
