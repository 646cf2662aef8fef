/*
 * Drives phone-number authentication against a carrier gateway helper and a backend: it prepares
 * the helper, obtains a token, and exchanges that token or an SMS verification code with the
 * server. Before aliAuth or login sends anything, the stored session number, session id and
 * counter are checked, and requestRegister runs when any is unusable, retrying the caller from its
 * callback. Each signed request carries the session id and counter in a header plus a signature
 * from generateSign, which advances the counter. initAuthEnv must run first, as it alone assigns
 * the static authHelper; the getTokenOnly flag routes its token results.
 */
package com.evrovan.ebauth.biz.auth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

import com.evrovan.ebauth.biz.api.AuthApi;
import com.evrovan.ebauth.biz.api.RetrofitClients;
import com.evrovan.ebauth.biz.bean.NoBodyEntity;
import com.evrovan.ebauth.biz.bean.errorBody;
import com.evrovan.ebauth.biz.crypto.Md5Util;
import com.evrovan.ebauth.biz.json.request.AuthCode;
import com.evrovan.ebauth.biz.json.request.UserAuth;
import com.evrovan.ebauth.biz.util.AuthPrefs;
import com.evrovan.ebauth.biz.util.NetworkUtil;
import com.evrovan.ebauth.biz.util.RsaAesUtil;
import com.evrovan.ebauth.biz.util.SessionState;
import com.evrovan.ebauth.biz.util.SimInfo;
import com.evrovan.ebauth.biz.util.TimeUtil;
import com.evrovan.jlog.JLog;
import com.google.gson.Gson;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.InitResult;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.Arrays;

public class AuthManager implements AuthService {
    /**
     * Static, so every AuthManager shares one helper; initAuthEnv destroys the previous one before
     * replacing it.
     */
    public static PhoneNumberAuthHelper authHelper;   //阿里请求 authhelper
    public final AuthApi mainApi;
    public final AuthApi codeApi;
    public final AuthApi registApi;
    /**
     * Set by initAuthEnv: true once checkAuthEnvEnable returned a result, false when it returned
     * null.
     */
    public boolean initOk;//阿里环境验证 结果
    /**
     * Whether the gateway reported 4G authentication as possible; initAuthEnv also returns this
     * value.
     */
    public boolean support4G;
    public boolean permissionGranted;
    public Context context;
    public Gson gson;
    /**
     * phoneNumber is set by phoneNumberAuth and read later by aliAuth and AliAuthCallback; simCode
     * is refreshed by isSimEmpty and read by the token failure handling.
     */
    public String phoneNumber, simCode;
    public SimInfo.SimInfoBean simInfo;
    public String tag = AuthManager.class.getName();
    public String loginKey = "Authlogin";
    public String authCodeKey = "getAuthCode";
    /**
     * Static, so the latest phoneNumberAuth on any instance replaces the listener that every
     * pending reply will report to; getToken does the same for tokenListener.
     */
    public static OnAuthPNListener pnListener;
    public static OnTokenListener tokenListener;
    /**
     * Routes each gateway token result: true hands it to tokenListener, false feeds it into
     * aliAuth. getToken sets it true and phoneNumberAuth sets it false, so the last of those calls
     * before the result arrives decides the route.
     */
    public boolean getTokenOnly = true;//是否只是获取TOKEN 而不进行后续操作 此默认为true
    /**
     * Counts registration responses on this manager; needResendRegistAuth stops sending again once
     * it reaches 3.
     */
    public int retryCount;
    /**
     * Text handed to failure listeners after a token failure; onTokenFailed sets it before
     * reporting.
     */
    public String tokenText="";
    public TokenResultListener tokenResultListener;
    public String simPhoneNumber = "";

    public AuthManager(Context context) {
        this.context = context;
        mainApi = RetrofitClients.createSdkV2Api(context);
        codeApi = RetrofitClients.createSdkV1Api(context);
        registApi = RetrofitClients.createServerApi(context);
        gson = new Gson();
    }

    /**
     * These static accessors let the callback classes and anonymous listeners read and write this
     * manager's fields.
     */
    public static String getTag(AuthManager authManager) {
        return authManager.tag;
    }

    public static Context getContext(AuthManager authManager) {
        return authManager.context;
    }

    public static int incrementRetryCount(AuthManager authManager) {
        return ++authManager.retryCount;
    }

    public static int getRetryCount(AuthManager authManager) {
        return authManager.retryCount;
    }

    public static OnTokenListener getTokenListener() {
        return tokenListener;
    }

    public static OnAuthPNListener getPnListener() {
        return pnListener;
    }

    public static String getSimCode(AuthManager authManager) {
        return authManager.simCode;
    }

    public static String getTokenText(AuthManager authManager) {
        return authManager.tokenText;
    }

    public static String getPhoneNumber(AuthManager authManager) {
        return authManager.phoneNumber;
    }

    public static void runAliAuth(AuthManager authManager, String token) {
        authManager.aliAuth(token);
    }

    public static String setTokenText(AuthManager authManager, String tokenText) {
        authManager.tokenText = tokenText;
        return tokenText;
    }

    public static boolean isGetTokenOnly(AuthManager authManager) {
        return authManager.getTokenOnly;
    }

    public static boolean isPermissionGranted(AuthManager authManager) {
        return authManager.permissionGranted;
    }

    public static boolean setPermissionGranted(AuthManager authManager, boolean permissionGranted) {
        authManager.permissionGranted = permissionGranted;
        return permissionGranted;
    }

    /**
     * Needs initAuthEnv to have run, since authHelper is otherwise null. The result returns
     * through tokenResultListener with getTokenOnly true, so it reaches this listener instead of
     * starting aliAuth.
     */
    public void getToken(OnTokenListener onTokenListener) {
        this.tokenListener = onTokenListener;
        getTokenOnly = true;
        authHelper.getAuthToken(5000);
    }

    /**
     * 读取SIM卡信息
     */
    public boolean isSimEmpty() {
        // Side effect: simCode and simInfo are refreshed here, and initAuthEnv calls this for that
        // effect. Returns true only when simCode equals the empty string; a null simCode counts as
        // present.
        simCode = NetworkUtil.getSimCode(context);
        simInfo = NetworkUtil.getConverterFactory();
        JLog.i(tag, "" + simCode + "" + simInfo + "" + NetworkUtil.isMobileDataEnabled(context));
        if ("".equals(simCode)) {
            return true;
        }
        return false;
    }

    /**
     * 进行阿里取号鉴权过程
     */
    private void aliAuth(final String token) {
        // Without a phone-number listener nothing is sent, because every outcome of this method is
        // reported there.
        if (pnListener == null) {
            JLog.i(tag, "excute Method aliAuth(String token)  mOnAuthPNListener==null");
            return;
        }
        // Any exception while checking the session or building the request, including a null
        // phoneNumber, is caught below and reported as ebAuthPNFailed with an empty code and null
        // description.
        try {
            JLog.i(tag, "SessionNumber(" + AuthPrefs.getSessionNumber(context) + ")");
            JLog.i(tag, "Number(" + phoneNumber + ")");
            // The stored session must belong to this number; otherwise a new one is registered,
            // and on success aliAuth reruns and now finds the number that requestRegister saved.
            if (!phoneNumber.equals(AuthPrefs.getSessionNumber(context))) {
                JLog.i(tag, "SessionNumber(" + AuthPrefs.getSessionNumber(context) + ") is not equal number(" + phoneNumber + "), excute registAuth()");
                //注册获取鉴权信息  进行鉴权
                requestRegister(phoneNumber, new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int code, String description) {
                        JLog.i(tag, "SessionNumber not equal number,after 3 times RegistAuth, ebRegistAuthFailed() code=" + code + " reason=" + description);
                        pnListener.ebAuthPNFailed("", null, "ismp error");
                    }

                    @Override
                    public void ebRegistAuthOk(String sessionId) {
                        aliAuth(token);
                    }
                });
            } else if (SessionState.getInstance(context).readSessionId() == null ||
                    TextUtils.isEmpty((String) SessionState.getInstance(context).readSessionId())) {
                // A missing or empty session id also forces registration, which writes a new id
                // before aliAuth reruns.
                JLog.i(tag, "SessionId is invalid, excute registAuth()");
                //注册获取鉴权信息  进行鉴权
                requestRegister(phoneNumber, new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int code, String description) {
                         JLog.i(tag, " SessionId is invalid,after 3 times RegistAuth,ebRegistAuthFailed()");
                        pnListener.ebAuthPNFailed("", null, "ismp error");
                    }

                    @Override
                    public void ebRegistAuthOk(String sessionId) {
                        aliAuth(token);
                    }
                });
            } else if (SessionState.getInstance(context).readNc() > 99999999 || SessionState.getInstance(context).readNc() < 1) {
                // The counter must lie in 1 to 99999999; for example a stored 0 or 100000000
                // triggers registration, which resets it to 1.
                JLog.i(tag, "NC is invalid, excute registAuth()");
                //注册获取鉴权信息  进行鉴权
                requestRegister(phoneNumber, new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int code, String description) {
                        JLog.i(tag, "NC is invalid,after 3 times RegistAuth, ebRegistAuthFailed()");
                        pnListener.ebAuthPNFailed("", null, "ismp error");
                    }

                    @Override
                    public void ebRegistAuthOk(String sessionId) {
                        aliAuth(token);
                    }
                });
            } else {
                // All checks passed: the request body carries the bind number, device details and
                // the gateway token.
                UserAuth userAuth = new UserAuth();
                userAuth.setBindnumber(phoneNumber);//设置绑定号码
                userAuth.setLocationinfo(AuthPrefs.getLocationInfo(context));//设置定位信息
                userAuth.setDevice_name(AuthPrefs.getDeviceName(context));//设备型号
                userAuth.setDevice_version(AuthPrefs.getDeviceVersion(context) + " APP VERSION:" + AuthPrefs.getAppVersion(context));//系统版本号
                userAuth.setImei(AuthPrefs.getImei(context));
                userAuth.setDevice_type("android");//设备类型
                userAuth.setToken(token);//阿里token

                //请求加密数据key，并设置
                try {
                    // If reading the key or RSA encryption fails, the exception is only printed
                    // and the request goes out without sms_rsaencryptionkey; otherwise the stored
                    // AES key's bytes, encrypted with the stored RSA public key, are sent in that
                    // field.
                    String rsapublickey = AuthPrefs.getRsaPublicKey(context);
                    JLog.i(tag, "rsa publickey=" + rsapublickey);
                    JLog.i(tag, "AES sdk create aeskey");

                    String sms_rsaencryptionkey = RsaAesUtil.encrypt(AuthPrefs.getAesKey(context)
                            .getBytes(), RsaAesUtil.parsePublicKey(rsapublickey));
                    JLog.i(tag, "AES sdk aeskey rsa---> Sms_rsaencryptionkey=" + sms_rsaencryptionkey);
                    userAuth.setSms_rsaencryptionkey(sms_rsaencryptionkey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JLog.i(tag, "SDK_NET_REQUEST_ALIAUTH=" + userAuth.toString());//请求包体打印
                //header拼接
                String sessionIds = String.valueOf(SessionState.getInstance(context).readSessionId());//会话ID
                // nc is read before generateSign, which signs that same value and then stores nc +
                // 1, so header and signature agree and each request consumes one counter value.
                int nc = SessionState.getInstance(context).readNc();//会话计数
                String sign_str = generateSign();//会话签名
                // Id and counter are joined with no separator: id "abc" with nc 5 gives
                // "SESSIONID=abc5,SIGN=" followed by the md5 of the auth seed plus "5", and the
                // stored counter becomes 6.
                String theader = "SESSIONID=" + sessionIds + "" + nc + ",SIGN=" + sign_str;
                // AliAuthCallback keeps the token so a 401 can resend it after registering again.
                mainApi.aliAuth(theader, userAuth).enqueue(new AliAuthCallback(this, token));
            }
        } catch (Exception e) {
            e.printStackTrace();
            JLog.e(tag, "Method aliAuth(String token) Exception :" + e.toString());
            pnListener.ebAuthPNFailed("", null, null);
        }
    }


    /**
     * 阿里终端认证，初始化，验证环境信息
     *
     * @return false 阿里认证环境不可用  true:阿里认证环境可用
     */
    public boolean initAuthEnv() {
        // Called for its side effect of refreshing simCode, which the token failure handling reads
        // later.
        isSimEmpty();

        // The listener is built once and reused by later initAuthEnv calls; it reads this
        // manager's fields when a result arrives, not when it was created.
        if (tokenResultListener==null){
            tokenResultListener = new TokenResultListener() {
                @Override
                public void onTokenSuccess(String return_token) {
                    JLog.i(tag, "isExcuteGetTokenOnly" + isGetTokenOnly(AuthManager.this) + "\n" + "获取token成功 onTokenSuccess, return::" + return_token);
                    // getTokenOnly decides the route: token-only callers get the token together
                    // with the stored IMEI, otherwise the token goes straight into aliAuth for
                    // backend authentication.
                    if (isGetTokenOnly(AuthManager.this)) {
                        if (getTokenListener() == null) {
                            JLog.i(tag, "mOnTokenListener==null");
                        } else {
                            JLog.i(tag, "mOnTokenListener=" + getTokenListener());
                            getTokenListener().onTokenSuccess(return_token, AuthPrefs.getImei(getContext(AuthManager.this)));
                        }
                    } else {
                            aliAuth(return_token);
                    }
                }

                @Override
                public void onTokenFailed(String return_token) {
                    JLog.i(tag, "isExcuteGetTokenOnly：" + isGetTokenOnly(AuthManager.this) + "\n" + "获取token失败 onTokenFailed, return:" + return_token);

                    // On Android 6.0 and later a missing READ_PHONE_STATE grant is recorded in
                    // permissionGranted and the SIM checks are skipped; on older versions
                    // permissionGranted is not updated here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        permissionGranted = PermissionChecker.checkSelfPermission(getContext(AuthManager.this), Manifest.permission.READ_PHONE_STATE)
                                == PackageManager.PERMISSION_GRANTED;
                        if (!permissionGranted) {
                            tokenText = "";
                        } else {
                            //6.0 权限允许 后续流程 同下
                            handleTokenError(getSimCode(AuthManager.this), return_token);
                        }
                    } else {
                        handleTokenError(getSimCode(AuthManager.this), return_token);
                    }

                    JLog.i(tag, "ali number auth check permission result=" + isPermissionGranted(AuthManager.this));
                    //处理完 结果回调
                    if (isGetTokenOnly(AuthManager.this)) {//只获取token
                        if (getTokenListener() == null) {
                            JLog.i(tag, "mOnTokenListener==null");
                        } else {
                            getTokenListener().onTokenFailed(tokenText);
                        }
                    } else {
                        if (getPnListener()==null) {
                            JLog.i(tag, "mOnAuthPNListener==null");
                        } else {
                            getPnListener().ebAuthPNFailed(tokenText, null, "get token failed");
                        }
                    }
                }

                private void handleTokenError(String simCode, String return_token) {
                    if (TextUtils.isEmpty(simCode)) {
                        tokenText = "";
                    } else if (!"".equals(simCode)) {
                        tokenText = "";
                    } else if (!NetworkUtil.isMobileDataEnabled(getContext(AuthManager.this))) {//数据网络没开启
                        tokenText = "";
                    } else if (!NetworkUtil.isPingAvailable()) {
                        tokenText = "";
                    } else {
                        tokenText = "";
                        JLog.i(tag, "getToken fail,unknown error,des:" + return_token);
                    }
                }
            };

        }
        JLog.i(tag, "tokenListener=" + tokenResultListener.toString());

        // aliResult only gathers values for the log line below: init state, 4G support and the SIM
        // number the gateway reported.
        String[] aliResult = new String[3];
        // 获取实例
        destroyAliHelper();
        // The previous shared helper was destroyed just above; the new one reports token results
        // to tokenResultListener, which is why initAuthEnv must come before getToken and
        // phoneNumberAuth.
        authHelper = PhoneNumberAuthHelper.getInstance(context, tokenResultListener);
        JLog.i(tag, "ali ahelper=" + authHelper);

        InitResult initResult;//阿里
        //初始化检测环境
        initResult = authHelper.checkAuthEnvEnable();
        //开启调试模式
        authHelper.setDebugMode(true);
        // A null environment result leaves initOk false and returns early, so support4G and
        // simPhoneNumber keep their previous values.
        if (initResult == null) {
            aliResult[0] = "";
            initOk = false;
            return false;
        } else {
            aliResult[0] = "";
            initOk = true;
        }
        assert initResult != null;
        if (!initResult.isCan4GAuth()) {
            aliResult[1] = "NOTSUPPORT";
            support4G = false;
        } else {
            aliResult[1] = "SUPPORT";
            support4G = true;
        }
        aliResult[2] = initResult.getSimPhoneNumber();
        simPhoneNumber = aliResult[2] ;
        JLog.i(tag, "init result:" + Arrays.toString(aliResult));
        // The return reflects 4G support, not initOk alone: an environment that initialized but
        // cannot do 4G authentication returns false.
        return support4G;
    }

    /**
     * 销毁阿里认证实例
     */
    public void destroyAliHelper() {
        // Does nothing before the first initAuthEnv; afterwards the static field keeps the
        // destroyed helper until initAuthEnv assigns a new one.
        if (authHelper != null) {
            JLog.i(tag, "excute ali  aHelper.onDestroy()");
            authHelper.onDestroy();
        }
    }

    /**
     * 获取授权key
     */
    @Override
    public void requestAuthcode(String number, final OnAuthcodeListener onAuthcodeListener) {
        JLog.i(tag, "+++SDK_TIME_START_AUTHCODE+++");
        // Goes through the v1 API with no session header, so unlike login and aliAuth it needs no
        // prior registration.
        AuthCode authCode = new AuthCode();
        authCode.setBindnumber(number);
        authCode.setDevice_type("android");
        authCode.setImei(AuthPrefs.getImei(context));

        codeApi.sendVerificationCode(authCode).enqueue(new Callback<AuthCode>() {
            @Override
            public void onResponse(Call<AuthCode> call, Response<AuthCode> response) {
                JLog.i(tag, "SDK_NET_RESPONSE_AUTHCODE_CODE=" + response.code());
                if (onAuthcodeListener == null) {
                    JLog.i(tag, "onAuthcodeListener==null");
                } else {
                    // A null body is reported as 1000003 whatever the status; a 200 body with code
                    // "00000000" means ebAuthCodeOk, and any other code is parsed as an int, so it
                    // must be numeric.
                    if (response.body() == null) {
                        onAuthcodeListener.ebAuthCodeFailed(1000003, "ServerError");//服务端
                    } else if (200 == response.code()) {
                        if (response.body().getCode().equals("00000000")) {
                            JLog.i(tag, "+++SDK_TIME_END_AUTHCODE_OK+++");
                            onAuthcodeListener.ebAuthCodeOk();
                        } else {
                            if (response.body().getDescription() == null) {
                                response.body().setDescription("");
                            }
                            JLog.i(tag, "+++SDK_TIME_END_AUTHCODE_FAIL+++ description : " + response.body().getDescription());
                            onAuthcodeListener.ebAuthCodeFailed(Integer.valueOf(response.body().getCode()), response.body().getDescription());
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthCode> call, Throwable t) {
                // Same exception-text mapping as the other callbacks: ConnectException 1000004,
                // SocketTimeoutException 1000001, anything else 1000003.
                t.printStackTrace();
                JLog.i(tag, "SDK_NET_RESPONSE_AUTHCODE_THROWABLE=" + t.toString());
                if (onAuthcodeListener == null) {
                    JLog.i(tag, "onAuthcodeListener==null");
                } else {
                    if (t.toString().contains("ConnectException")) {
                        onAuthcodeListener.ebAuthCodeFailed(1000004, "ConnectException");//网络错误
                    } else if (t.toString().contains("SocketTimeoutException")) {
                        onAuthcodeListener.ebAuthCodeFailed(1000001, "SocketTimeoutException");//网络错误
                    } else {
                        onAuthcodeListener.ebAuthCodeFailed(1000003, "ServerError");//服务端
                    }
                }
            }
        });
    }

    /**
     * 用户认证
     */
    @Override
    public void login(final String number, final String verificationCode, final OnAuthLoginListener onAuthLoginListener) {
        JLog.i(tag, "+++SDK_TIME_START_AUTH+++");
        // Without a listener nothing is sent, because every result is reported there.
        if (onAuthLoginListener == null) {
            JLog.i(tag, "onAuthLoginListener==null");
        } else {
            JLog.i(tag, "SessionNumber(" + AuthPrefs.getSessionNumber(context) + ")");
            JLog.i(tag, "Number(" + number + ")");
            // number must not be null here. The session rules match aliAuth: matching session
            // number, non-empty session id and a counter in 1 to 99999999; each failed check
            // registers and then calls login again with the same arguments, or reports 1000005
            // "ISMP_ERROR".
            if (!number.equals(AuthPrefs.getSessionNumber(context))) {
                JLog.i(tag, "SessionNumber(" + AuthPrefs.getSessionNumber(context) + ") is not equal number(" + number + "), excute registAuth()");
                //注册获取鉴权信息  进行鉴权
                requestRegister(number, new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int code, String description) {
                        JLog.i(tag, "SessionNumber not equal number,after 3 times RegistAuth, ebRegistAuthFailed()");
                        onAuthLoginListener.ebAuthFailed(1000005, "ISMP_ERROR");
                    }

                    @Override
                    public void ebRegistAuthOk(String sessionId) {
                        login(number, verificationCode, onAuthLoginListener);
                    }
                });
            } else if (SessionState.getInstance(context).readSessionId() == null ||
                    TextUtils.isEmpty((String) SessionState.getInstance(context).readSessionId())) {
                JLog.i(tag, "SessionId is invalid, excute registAuth()");
                //注册获取鉴权信息  进行鉴权
                requestRegister(number, new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int code, String description) {
                        JLog.i(tag, " SessionId is invalid,after 3 times RegistAuth,ebRegistAuthFailed()");
                        onAuthLoginListener.ebAuthFailed(1000005, "ISMP_ERROR");
                    }

                    @Override
                    public void ebRegistAuthOk(String sessionId) {
                        login(number, verificationCode, onAuthLoginListener);
                    }
                });
            } else if (SessionState.getInstance(context).readNc() > 99999999 || SessionState.getInstance(context).readNc() < 1) {
                JLog.i(tag, "NC is invalid, excute registAuth()");
                //注册获取鉴权信息  进行鉴权
                requestRegister(number, new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int code, String description) {
                        JLog.i(tag, "NC is invalid,after 3 times RegistAuth, ebRegistAuthFailed()");
                        onAuthLoginListener.ebAuthFailed(1000005, "ISMP_ERROR");
                    }

                    @Override
                    public void ebRegistAuthOk(String sessionId) {
                        login(number, verificationCode, onAuthLoginListener);
                    }
                });
            } else {
                UserAuth userAuth = new UserAuth();
                userAuth.setBindnumber(number);//设置绑定号码
                // A null verification code is simply left out of the body.
                if (verificationCode != null) {
                    userAuth.setVerificationcode(verificationCode);
                }
                userAuth.setLocationinfo(AuthPrefs.getLocationInfo(context));//设置定位信息
                userAuth.setDevice_name(AuthPrefs.getDeviceName(context));//设备型号
                userAuth.setDevice_version(AuthPrefs.getDeviceVersion(context) + " APP VERSION:" + AuthPrefs.getAppVersion(context));//系统版本号
                userAuth.setImei(AuthPrefs.getImei(context));
                userAuth.setDevice_type("android");//设备类型

                //请求加密数据key，并设置
                try {
                    // As in aliAuth, an encryption failure is only printed and the body goes out
                    // without the encrypted key.
                    String rsapublickey = AuthPrefs.getRsaPublicKey(context);
                    JLog.i(tag, "rsa publickey=" + rsapublickey);
                    JLog.i(tag, "AES sdk create aeskey");

                    String sms_rsaencryptionkey = RsaAesUtil.encrypt(AuthPrefs.getAesKey(context)
                            .getBytes(), RsaAesUtil.parsePublicKey(rsapublickey));

                    JLog.i(tag, "AES sdk aeskey rsa---> Sms_rsaencryptionkey=" + sms_rsaencryptionkey);
                    userAuth.setSms_rsaencryptionkey(sms_rsaencryptionkey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JLog.i(tag, "SDK_NET_REQUEST_AUTHLOGIN=" + userAuth.toString());//请求包体打印
                //header拼接
                String sessionIds = String.valueOf(SessionState.getInstance(context).readSessionId());//会话ID
                int nc = SessionState.getInstance(context).readNc();//会话计数
                String sign_str = generateSign();//会话签名

                String theader = "SESSIONID=" + sessionIds + "" + nc + ",SIGN=" + sign_str;
                // AuthLoginCallback keeps number, code and listener so a 401 can repeat this same
                // login.
                mainApi.userAuth(theader, userAuth).enqueue(new AuthLoginCallback(this, onAuthLoginListener, number, verificationCode));
            }
        }
    }

    /**
     * 注册鉴权
     */
    @Override
    public void requestRegister(final String user_id, final OnRegistAuthListener registAuthListener) {
        // The registration signature is md5 of user id, timestamp and app secret concatenated; the
        // same timestamp is reused below to derive the auth seed, so both values come from this
        // one call.
        String timetamp = TimeUtil.format(System.currentTimeMillis(), "");
        String sign_reg = user_id + timetamp + AuthPrefs.getAppSecret(context);
        String sign_reg_md5 = Md5Util.md5(sign_reg);
        JLog.i(tag, "USER_ID" + user_id);
        JLog.i(tag, "timestamp" + timetamp);
        JLog.i(tag, "SIGN_REG");
        JLog.i(tag, "REG_SIGN_MD5" + sign_reg_md5);

        StringBuilder sb = new StringBuilder();
        sb.append("USERID=");
        sb.append(user_id);
        sb.append(",");
        sb.append("TIMESTAMP=");
        sb.append(timetamp);
        sb.append(",");
        sb.append("SIGN_REG=");
        sb.append(sign_reg_md5);
        JLog.i(tag, "header" + sb.toString());
        // Registration sends no session header; the new session id arrives in the X-APPPWD-AUTH
        // response header.
        mainApi.register(sb.toString()).enqueue(new Callback<NoBodyEntity>() {
            @Override
            public void onResponse(Call<NoBodyEntity> call, Response<NoBodyEntity> response) {
                // Every response counts toward retryCount, successful ones included.
                retryCount++;
                // A non-200 status goes to needResendRegistAuth, which either sends the
                // registration again and returns true or has already reported failure and returns
                // false.
                if (200 != response.code()) {
                    JLog.i(tag, "registAuth_code is not 200");
                    if (needResendRegistAuth(response)) {
                        return;
                    }
                    if (response.headers() == null) {
                        registAuthListener.ebRegistAuthFailed(response.code(), "registAuth_response.body().getDescription is null");
                    }
                    return;
                }
                JLog.i(tag, "SDK_NET_RESPONSE_registAuth_HEADER=" + (response.headers().toString()));
                JLog.i(tag, "header size=" + (response.headers().size()));

                String auth = response.headers().get("X-APPPWD-AUTH");
                JLog.i(tag, "response.headers().get X-APPPWD-AUTH=" + auth);

                // A missing X-APPPWD-AUTH header is handled by the same retry logic as a bad
                // status before 4021 "SESSIONID is null" is reported.
                if (response.headers().get("X-APPPWD-AUTH") == null) {
                    JLog.i(tag, "registAuth_header X-APPPWD-AUTH is null");
                    if (needResendRegistAuth(response)) {
                        return;
                    }
                    JLog.i(tag, "needResendRegistAuth >=3");
                    registAuthListener.ebRegistAuthFailed(4021, "SESSIONID is null");
                    return;
                }
                if (response.headers().values("X-APPPWD-AUTH") != null && response.headers().values("X-APPPWD-AUTH").size() != 0) {
                    if (TextUtils.isEmpty(auth)) {
                        JLog.i(tag, "registAuth_header SESSIONID is null");
                        if (needResendRegistAuth(response)) {
                            return;
                        }
                        registAuthListener.ebRegistAuthFailed(4021, "SESSIONID is null");
                        return;
                    }
                    //鉴权成功 保存返回中的sessionid
                    String sessionid = auth.substring(auth.indexOf("=") + 1);
                    // The session id is the header text after its first "=": "SESSIONID=xyz" gives
                    // "xyz", and a value without "=" is kept whole because indexOf returns -1 and
                    // the substring starts at 0.
                    JLog.i(tag, "registAuth_header SESSIONID =" + sessionid);
                    // A new session starts at counter 1, and its auth seed is md5 of session id,
                    // registration timestamp and app secret; generateSign later hashes this seed
                    // with each counter value.
                    SessionState.getInstance(getContext(AuthManager.this)).writeSessionId(sessionid);
                    SessionState.getInstance(getContext(AuthManager.this)).writeNc(1);
                    JLog.i(tag, "注册鉴权成功 保存NC后取出=" + SessionState.getInstance(getContext(AuthManager.this)).readNc());
                    String authSeed = sessionid + timetamp + AuthPrefs.getAppSecret(getContext(AuthManager.this));
                    String authSeedMd5 = Md5Util.md5(authSeed);
                    SessionState.getInstance(getContext(AuthManager.this)).writeAuthSeed(authSeedMd5);

                    // Saving user_id as the session number is what lets the retried aliAuth or
                    // login pass its session-number check; all session state is written before
                    // ebRegistAuthOk so the retry reads the new values.
                    AuthPrefs.saveSessionNumber(user_id, getContext(AuthManager.this));
                    JLog.i(tag, "save SessioNnumber :" + user_id);
                    registAuthListener.ebRegistAuthOk(sessionid);
                    JLog.i(tag, "注册鉴权成功 保存SESSIONID后取出=" + SessionState.getInstance(getContext(AuthManager.this)).readSessionId());
                    return;
                }
                registAuthListener.ebRegistAuthFailed(4021, "SESSIONID is null");
            }

            @Override
            public void onFailure(Call<NoBodyEntity> call, Throwable t) {//网络请求出错 request error
                // Transport errors are reported with no new attempt, using the usual mapping:
                // 1000004, 1000001 or 1000003.
                t.printStackTrace();
                JLog.i(tag, "SDK_NET_RESPONSE_registAuth_THROWABLE=" + t.toString());
                if (registAuthListener == null) {
                    JLog.i(tag, "onAuthLoginListener==null");
                } else {
                    if (t.toString().contains("ConnectException")) {
                        registAuthListener.ebRegistAuthFailed(1000004, "ConnectException");//网络错误
                    } else if (t.toString().contains("SocketTimeoutException")) {
                        registAuthListener.ebRegistAuthFailed(1000001, "SocketTimeoutException");//网络错误
                    } else {
                        registAuthListener.ebRegistAuthFailed(1000003, "ServerError");//服务端
                    }
                }
            }

            // 返回true表示已重新发起注册，false表示已回调失败
            private boolean needResendRegistAuth(Response<NoBodyEntity> response) {
                // When the body is null and an error body exists, its text is read: empty text
                // fails at once with 4500, and otherwise it is parsed as JSON whose code, which
                // must be numeric, and description are reported once retryCount reaches 3. An
                // IOException while reading falls through to the limit check below.
                JLog.i(tag, "" + retryCount + "" + response.code());
                if (response.body() != null) {
                    JLog.i(tag, " response.body()=!null");
                } else {
                    JLog.i(tag, " response.body()==null");
                    if (response.errorBody() != null) {
                        //如果  response 的body是null， 那么就获取它的ErroBody 再获取里边的字符串
                        try {
                            String errorString = response.errorBody().string();
                            Gson gson = new Gson();
                            JLog.i(tag, "errorBody--- " + errorString.toString());
                            if (errorString.toString() == null || errorString.equals("")) {//errorbody为空 直接返回错误信息
                                registAuthListener.ebRegistAuthFailed(4500, "seriver is error");
                                return false;
                            }
                            errorBody errorBodys = gson.fromJson(errorString, errorBody.class);
                            JLog.i(tag, "errorBody:" + errorBodys.toString());
                            if (retryCount >= 3) {//3次认证失败 返回错误信息
                                registAuthListener.ebRegistAuthFailed(Integer.parseInt(errorBodys.getBody().getCode()), errorBodys.getBody().getDesc());
                                return false;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Below the limit the same registration is sent again with the same listener; for
                // example responses one and two resend, and the third reports 4021
                // "registAuth_header is error" when no error body supplied a code.
                if (retryCount >= 3) {//3次认证失败 返回错误信息
                    registAuthListener.ebRegistAuthFailed(4021, "registAuth_header is error");
                    return false;
                }
                //否则 再次请求   重新注册
                requestRegister(user_id, registAuthListener);
                return true;
            }
        });
    }

    /**
     * 获取请求头的签名
     *
     * @return 签名
     */
    public String generateSign() {
        // Reads the current counter, returns md5 of the stored auth seed followed by the counter's
        // decimal digits, and stores counter + 1: with nc 1 it hashes seed + "1" and leaves 2.
        // Callers that also send nc must read it before calling.
        SessionState sessionState = SessionState.getInstance(context);
        int nc = sessionState.readNc();
        JLog.i(tag, "" + nc);
        String authSeed = sessionState.readAuthSeed().toString();
        JLog.i(tag, "authseed");
        StringBuilder sb = new StringBuilder();
        sb.append(authSeed);
        sb.append(nc);
        JLog.i(tag, "拼接SIGN_Str");
        String sign = Md5Util.md5(sb.toString());
        JLog.i(tag, "" + sign);
        //会话计数加一
        sessionState.writeNc(nc + 1);
        return sign;
    }

    /**
     * 阿里号码认证
     */
    public void phoneNumberAuth(String number, OnAuthPNListener onAuthPNListener) {
        JLog.i(tag, "excute Method phoneNumberAuth");
        // Stores the number and the static listener and clears getTokenOnly, so the token from
        // getAuthToken is passed by onTokenSuccess into aliAuth; like getToken it needs
        // initAuthEnv to have created authHelper first.
        this.phoneNumber = number;
        pnListener = onAuthPNListener;
        getTokenOnly = false;
        authHelper.getAuthToken(5000);
    }

}
