/*
 * Static entry point for the auth SDK. init() must run first: it stores the application context,
 * configures JLog, records device data, starts the location client and creates AuthManager, then
 * sets initState from the stored app key, secret, device id and a log-file check. The login,
 * auth-code, phone-number-auth and position calls return early while initState is Meb_INIT_FAIL.
 * Login needs a stored location; without one, a location request is fired and a Handler message
 * re-checks every 200 ms until a location appears or retries run out, then logs in. Static fields
 * carry the number, code, listener and retry counter between the login methods and that Handler.
 */
package com.evrovan.ebauth.biz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;
import com.evrovan.ebauth.biz.auth.OnAuthLoginListener;
import com.evrovan.ebauth.biz.auth.OnAuthPNListener;
import com.evrovan.ebauth.biz.auth.OnAuthcodeListener;
import com.evrovan.ebauth.biz.auth.OnRegistAuthListener;
import com.evrovan.ebauth.biz.auth.OnTokenListener;
import com.evrovan.ebauth.biz.auth.AuthManager;
import com.evrovan.ebauth.biz.auth.AuthService;
import com.evrovan.ebauth.biz.util.AuthPrefs;
import com.evrovan.ebauth.biz.util.CryptoUtil;
import com.evrovan.ebauth.biz.util.InstallationId;
import com.evrovan.ebauth.biz.util.PermissionUtil;
import com.evrovan.ebauth.biz.util.StartupHelper;
import com.evrovan.ebauth.biz.util.StorageUtil;
import com.evrovan.jlog.JLog;
import com.evrovan.jlog.constant.LogLevel;
import com.evrovan.jlog.constant.LogSegment;
import com.evrovan.jlog.constant.ZoneOffset;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Eb鉴权代理类
 */
public class EbAuthDelegate {
    public static String TAG = "EbAuthDelegate";//日志TAG
    /**
     * Shared with the handler: LOCATION_FAILED_AUTH_LOGIN_HANDLE overwrites this and number from
     * each message's Bundle, then passes them to login; the setters below also write them.
     */
    public static String verificationCode = ""; // 验证码
    public static String number = ""; // 用户手机号码
    /**
     * Held softly, so the garbage collector may clear it under memory pressure; login then
     * receives whatever get() returns, which can be null.
     */
    public static SoftReference<OnAuthLoginListener> loginListenerRef; // 用来保存登陆时的接口回调，在其他方法中可以得到通知
    public static Context appContext; //上下文
    /**
     * Assigned only in init(); phoneNumberAuth, getToken, initAliPNAuth and checkSimCardState all
     * go through this instance.
     */
    public static AuthManager authBiz; //auth业务
    /**
     * Starts at 0, which equals InitStat.Meb_INIT_FAIL, so guarded calls refuse to run until
     * init() sets SUCCESS or ALREADY; ALREADY passes the guards too.
     */
    public static int initState = 0; //sdk初始化状态(配合返回值InitStat)

    public static PackageItemInfo applicationInfo; //应用的application信息
    /**
     * Read only inside initJLog(), so setDebugMode() changes JLog output only if it is called
     * before init().
     */
    public static boolean debugMode = true; //调试模式

    /**
     * init时存储校验所用的参数
     */
    public static int requiredCheckValue = 0x00000007;

    /**
     * auth 初始化所需的权限列表
     */
    public static String[] requiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * 获取不到位置位置 重试计数
     */
    public static int locationFailureTryCount = 0;

    /**
     * 获取不到位置位置 重试最大计数
     */
    public static int locationFailureMaxTryCount = 10;

    /**
     * 定位结束的handlesend 消息标识
     */
    private static final int LOCATION_FINSH_HANDLE = 1000;

    /**
     * 位置获取失败时重试，超过重试次数后直接执行登陆
     */
    private static final int LOCATION_FAILED_AUTH_LOGIN_HANDLE = 1001;

//-------------------------------鉴权登陆所在区域位置模块-----start------------------------------
    public static LocationClient locationClient = null;
    /**
     * Built once by initLocationOption() and reused; later calls see it non-null and do nothing.
     */
    public static LocationClientOption locationClientOption = null;
    /**
     * 获取登陆所在位置信息的handler，成功回调登陆接口，失败重试一定时间后回调登陆接口
     */
    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that first loads this class,
        // so every delayed login runs on that thread.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Reads "locationstr" only for the log; login uses the static number and
                // verificationCode, not data from this message.
                case LOCATION_FINSH_HANDLE: { //定位完成后
                    Bundle data = msg.getData();
                    String loc = data.getString("locationstr");
                    JLog.i(getTag(), "after get loc excute_AUTH:param loc ："+ loc);
                    JLog.i(getTag(), "after get loc excute_AUTH:param vfc ："+ (TextUtils.isEmpty(getVerificationCode()) ? "null" : "******"));
                    JLog.i(getTag(), "after get loc excute_AUTH:param number ："+ getNumber());

                    // A fresh AuthManager is built for each login rather than reusing authBiz.
                    AuthService authService = new AuthManager(getContext());

                    /*验证码登录*/
                    authService.login(getNumber(), getVerificationCode(), loginListenerRef.get());//执行登陆
                    break;
                }

                // Retry step: one message per 200 ms check, carrying the number and code so each
                // retry can rebuild the next message from the statics.
                case LOCATION_FAILED_AUTH_LOGIN_HANDLE: {
                    Bundle data = msg.getData();
                    number = data.getString("number");
                    verificationCode = data.getString("verificationcode");
                    // The returned pre-increment value is ignored; only the stored count matters
                    // for the comparison below.
                    incrementLocationFailureTryCount(); //重试次数++

                    JLog.i(getTag(), "before get loc prepare auth param number ："+ getNumber());
                    JLog.i(getTag(), "before get loc prepare auth param vfc ："+ (TextUtils.isEmpty(getVerificationCode()) ? "null" : "******"));

                    // "No location" means an empty stored value or either marker string written by
                    // the location listener when a fix yields no usable address.
                    if (
                                    TextUtils.isEmpty(AuthPrefs.getLocation(getContext()))
                                    || "no activate location authority".equals(AuthPrefs.getLocation(getContext()))
                                    || "get location authority failed".equals(AuthPrefs.getLocation(getContext()))
                            ) {
                        // Worked example: the caller resets the count to 0 and posts after 200 ms;
                        // message k raises it to k, so messages 1 to 9 repost, and message 10
                        // (about 2000 ms in) fails 10 < 10 and falls through to login.
                        if (getLocationFailureTryCount() < getLocationFailureMaxTryCount()) { //loc为空 没拿到所以在一段时间内再次发送

                            JLog.i(getTag(), "before authlogin check loc result : { location is null because not open authority or get loc fail }---> sendEmptyMessageDelayed per 0.2s and  now  locationFailureTryCount = "+getLocationFailureTryCount());

                            // A new Message is built because the one being handled is recycled
                            // after handleMessage returns; it carries the same number and code.
                            Message msg2 = getHandler()
                                    .obtainMessage();
                            msg2.what = LOCATION_FAILED_AUTH_LOGIN_HANDLE;
                            Bundle data2 = new Bundle();
                            data2.putString("number", getNumber());
                            data2.putString("verificationcode", getVerificationCode());
                            msg2.setData(data2);

                            if (getLoginListenerRef() == null || getLoginListenerRef().get() == null) {
                                JLog.i(getTag(), "mOnAuthLoginListener=null");
                            } else {
                                JLog.i(getTag(), "mOnAuthLoginListener=" + getLoginListenerRef().get());
                            }

                            // The break skips the login below; login happens only once a location
                            // is stored or the limit is reached.
                            getHandler().sendMessageDelayed(msg2, 200);
                            break;
                        }
                    }

                    JLog.i(getTag(), "sendEmptyMessageDelayed end save location loc="+ AuthPrefs.getLocation(getContext())+ "and  now  locationFailureTryCount = "+getLocationFailureTryCount());

                    if (getLoginListenerRef() == null || getLoginListenerRef().get() == null) {
                        JLog.i(getTag(), "mOnAuthLoginListener=null");
                    } else {
                        JLog.i(getTag(), "mOnAuthLoginListener=" + getLoginListenerRef().get());
                    }

                    // Runs when a location was found or retries are exhausted, so login proceeds
                    // even without a location.
                    AuthService authService2 = new AuthManager(getContext());
                    authService2.login(getNumber(), getVerificationCode(), loginListenerRef.get());//执行登陆

                    break;
                }

                default:break;
            }//switch end

        }//handleMessage end

    };//handler end

    /**
     * Returns false until init() has created authBiz; otherwise it reruns the AuthManager
     * environment setup.
     */
    public static boolean initAliPNAuth() {
        if (authBiz == null) {
            JLog.i(TAG, "excute initAliPNAuth() authBizByOkHttp return false");
            return false;
        }

        return authBiz.initAuthEnv();
    }

    /**
     * 已有位置时直接登陆，否则先定位再登陆
     */
    public static void AuthloginByTrust(String number, final OnAuthLoginListener onAuthLoginListener) {

        // The listener is stored before the init check, so a later handler login can still reach
        // it.
        loginListenerRef = new SoftReference<OnAuthLoginListener>(onAuthLoginListener);

        // On a failed init the listener is never called; the method only logs and returns.
        if (initState == InitStat.Meb_INIT_FAIL) {
            JLog.e(TAG, appContext.getResources().getString(R.string.a_0a8010));
            return;
        }
        AuthService authService= new AuthManager(appContext);

        // Same three-way "no location" test the handler uses; the stored value comes from the
        // location listener.
        if (TextUtils.isEmpty(AuthPrefs.getLocation(appContext))
                || "no activate location authority".equals(AuthPrefs.getLocation(appContext))
                || "get location authority failed".equals(AuthPrefs.getLocation(appContext))) {
            JLog.i(TAG,appContext.getResources().getString(R.string.a_0a7010) );
            // Creates or reuses the location client and requests a fix; the result arrives
            // asynchronously in AuthPrefs.
            initLocation(authService,null,number,onAuthLoginListener);
            // Only "number" is put in the Bundle, so the handler reads a null "verificationcode"
            // and logs in with a null code, matching the direct path below.
            Message msg = handler.obtainMessage(LOCATION_FAILED_AUTH_LOGIN_HANDLE);
            msg.getData().putString("number", number);
            // Resetting here gives this login the full retry allowance.
            locationFailureTryCount = 0;
            handler.sendMessageDelayed(msg, 200);

        } else {

            // A location is already stored, so login runs at once with no verification code.
            authService.login(number,null,onAuthLoginListener);

        }



    }

    /**
     * Same flow as AuthloginByTrust but passes the verification code through the retry messages.
     */
    public static void AuthloginByVfc(String number, String verificationCode, final OnAuthLoginListener onAuthLoginListener) {

        if (initState == InitStat.Meb_INIT_FAIL) {
            JLog.e(TAG, appContext.getResources().getString(R.string.a_0a8020));
            return;
        }

        JLog.i(TAG, "{ excute AuthloginByVfc()  }");
        // The number is logged in full, while the code is masked as "******" when present.
        if (number != null && !TextUtils.isEmpty(number)) {
            JLog.i(TAG, "{number : " + number + "}");
        } else {
            JLog.i(TAG, "{number : null}");
        }
        if (verificationCode != null && !TextUtils.isEmpty(verificationCode)) {
            JLog.i(TAG, "{verificationcode : ******}");
        } else {
            JLog.i(TAG, "{verificationcode : null}");
        }
        if (onAuthLoginListener != null) {
            JLog.i(TAG, "{onAuthLoginListener : " + onAuthLoginListener.toString() + "}");
        } else {
            JLog.i(TAG, "{onAuthLoginListener : null}");
        }


        // Replaces any listener kept from an earlier login; the handler always uses the latest
        // one.
        loginListenerRef = new SoftReference<OnAuthLoginListener>(onAuthLoginListener);
        AuthService authService = new AuthManager(appContext);

        if (TextUtils.isEmpty(AuthPrefs.getLocation(appContext))
                || "no activate location authority".equals(AuthPrefs.getLocation(appContext))
                || "get location authority failed".equals(AuthPrefs.getLocation(appContext))) {

            JLog.i(TAG, "before authlogin check loc result : { location is null because not open authority or get loc fail }--->start sendEmptyMessageDelayed after 0.2s");
            // Triggers a location request whose result the retry messages poll for via AuthPrefs.
            initLocation(authService, verificationCode, number, onAuthLoginListener);

            //每0.2秒检查一次位置，超过重试次数后直接登陆
                Message msg = handler.obtainMessage();
                msg.what = LOCATION_FAILED_AUTH_LOGIN_HANDLE;
                Bundle data = new Bundle();
                data.putString("number", number);
                data.putString("verificationcode", verificationCode);
                msg.setData(data);
                // Counter is reset just before the first post so the 10-attempt limit applies to
                // this login.
                locationFailureTryCount = 0;
                handler.sendMessageDelayed(msg, 200);

        } else {
            // Location already stored: login without waiting, passing the listener from the new
            // soft reference.
            authService.login(number,verificationCode,loginListenerRef.get());
        }

    }


    /**
     * 手机号码注册验证
     *
     * @param number 用户手机号
     * @param onRegistAuthListener 自定义回调接口
     */
    public static void RegistAuth(String number, final OnRegistAuthListener onRegistAuthListener) {
        // Has no initState guard, which is why init() can call it before returning.
        final AuthManager authService = new AuthManager(appContext);
        authService.requestRegister(number, onRegistAuthListener);
    }


    /**
     * 获取验证码
     *
     * @param number
     * @param onAuthcodeListener
     */
    public static void getAuthcode(String number, final OnAuthcodeListener onAuthcodeListener) {
        // Blocked only when init failed.
        if (initState == InitStat.Meb_INIT_FAIL) {
            JLog.e(TAG, appContext.getResources().getString(R.string.a_0a7020));
        	return;
        }
        final AuthManager authService = new AuthManager(appContext);
        authService.requestAuthcode(number, onAuthcodeListener);
    }

    /**
     * 手机号码鉴权
     *
     * @param number
     * @param onAuthPNListener
     */
    public static void phoneNumberAuth(String number, OnAuthPNListener onAuthPNListener) {
        if (initState == InitStat.Meb_INIT_FAIL) {
            JLog.e(TAG, appContext.getResources().getString(R.string.a_0a7020));
            return;
        }
        // Delegates to the AuthManager created in init().
        authBiz.phoneNumberAuth(number, onAuthPNListener);
    }

    /**
     * 获取token
     *
     * @param onTokenListener
     */
    public static void getToken(OnTokenListener onTokenListener) {
        // No initState guard; it relies on authBiz having been set by init().
        authBiz.getToken(onTokenListener);
    }

    /**
     * Returns Meb_INIT_ALREADY in non-main processes, otherwise SUCCESS or FAIL from the checks at
     * the end.
     */
    public static int init(Context applicationContext) {

        Log.i(TAG, "init！");


        // Set before the process check, so helpers in secondary processes still have a context.
        appContext = applicationContext;
        // Only the process whose name equals the package name runs the full setup; getProcessName
        // returns "" when no match is found, which also leads here.
        if (!getProcessName(applicationContext).equals(
                applicationContext.getPackageName()))
            return initState = InitStat.Meb_INIT_ALREADY;


        /*1、初始化JLog*/
        initJLog();

        /*2、启动初始化*/
        StartupHelper.initStartup(appContext);

        /*3、日志系统打印设备信息 并 保持IMEI*/
        try {
            // Device info failures are swallowed so init continues, but the device id checked
            // below may then be missing.
            logDeviceInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        /*4、初始化位置 能用 用 不能用算*/
        try {
            // Only Error is caught here, so a failure in the location library does not stop init;
            // exceptions still propagate.
            initLocation(null, null, null, null);

        } catch (Error e) {
            e.printStackTrace();
        }

        /*5、鉴权初始化*/
        authBiz = new AuthManager(appContext);
        // authBiz must exist before the later methods that use it are called.
        authBiz.initAuthEnv();

        /*6、设置SDK当前版本号*/
        saveSdkVersion();

        /*7、获取Application meta-data中保存的 appkey&secret*/
        try {
            // Meta-data is needed to read the app key and secret declared in the manifest.
            applicationInfo = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Missing meta-data gives "", which skips saving and keeps any key stored by an earlier
        // setAppkeySecret().
        String appKey = applicationInfo.metaData == null ? "" : applicationInfo.metaData.getString(appContext.getResources().getString(R.string.a_0a1000));
        String appSecret = applicationInfo.metaData == null ? "" : applicationInfo.metaData.getString(appContext.getResources().getString(R.string.a_0a1001));

        if (!"".equals(appKey)) {
            //保存appkey
            AuthPrefs.saveAppKey(appKey, appContext);
            JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2000) + AuthPrefs.getAppKey(appContext));
        }

        if (!"".equals(appSecret)) {
            //保存secret
            AuthPrefs.saveAppSecret(appSecret, appContext);
            JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2001) + "******");
        }

        /*8、是否更新密钥*/
        if (AuthPrefs.needsKeyRefresh(appContext)) {
            // The refresh flag is cleared right after, so the key is regenerated once per request.
            CryptoUtil.refreshKey(appContext);
            AuthPrefs.setKeyRefreshed(false, appContext);
        }

        /***** 校验区域 *****/
        /*9、appkey、secret、imei、日志*/
        if (!TextUtils.isEmpty(AuthPrefs.getAppKey(applicationContext)) &&
                !TextUtils.isEmpty(AuthPrefs.getAppSecret(applicationContext)) &&
                !TextUtils.isEmpty(AuthPrefs.getImei(applicationContext)) &&
                !"000000000000000".equals(AuthPrefs.getImei(applicationContext)) &&
                StorageUtil.trimLogFiles(appContext, requiredCheckValue)) {
            /*初始化成功*/
            initState = InitStat.Meb_INIT_SUCCESS;
            // Reached only when key, secret and device id are non-empty, the id is not the
            // all-zero value, and trimLogFiles returns true.
            JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2005));

            // A stored auto-login number is re-registered during init; the listener only logs the
            // outcome.
            if (!TextUtils.isEmpty(AuthPrefs.getAutoLoginNumber(appContext))) {
                JLog.i(TAG, "AutologinNumber is not null, during init excute RegistAuth.");
                RegistAuth(AuthPrefs.getAutoLoginNumber(appContext), new OnRegistAuthListener() {
                    @Override
                    public void ebRegistAuthFailed(int i, String s) {
                        Log.i(getTag(), "ebRegistAuthOk i=" + i + "   ||s=" + s);
                    }

                    @Override
                    public void ebRegistAuthOk(String s) {
                        Log.i(getTag(), "ebRegistAuthOk s=" + s);
                    }
                });
            } else {
                JLog.i(TAG, "first init no user data,");
            }

        } else {
            /*初始化失败*/
            initState = InitStat.Meb_INIT_FAIL;

            // Each failed condition is logged on its own so the cause is visible.
            if (TextUtils.isEmpty(AuthPrefs.getAppKey(applicationContext))) {
                JLog.e(TAG, appContext.getResources().getString(R.string.a_0a0010));
            }
            if (TextUtils.isEmpty(AuthPrefs.getAppSecret(applicationContext))) {
                JLog.e(TAG, appContext.getResources().getString(R.string.a_0a0011));
            }
            if (TextUtils.isEmpty(AuthPrefs.getImei(applicationContext)) || "000000000000000".equals(AuthPrefs.getImei(applicationContext))) {
                JLog.e(TAG, appContext.getResources().getString(R.string.a_0a0012));
            }
            // trimLogFiles runs a second time here to decide whether to log its failure.
            if (!StorageUtil.trimLogFiles(appContext, requiredCheckValue)) {
                JLog.e(TAG, appContext.getResources().getString(R.string.a_0a0013));
            }
        }

        return initState;
    }

    /**
     * Affects logging only if called before init(), since debugMode is read in initJLog().
     */
    public static void setDebugMode(boolean debugMode) {
        EbAuthDelegate.debugMode = debugMode;
    }

    /**
     * 保存sdk 的版本
     * <p>
     * 取的是 VersionName
     */
    public static void saveSdkVersion() {
        try {
            // Reads the versionName of the package appContext belongs to.
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            AuthPrefs.setSdkVersion(pi.versionName, appContext);
            JLog.i(TAG, "ebauthsdkversion" + AuthPrefs.getSdkVersion(appContext));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置初始化JLog
     */
    public static void initJLog() {
        // Directories are created before JLog is pointed at the file path.
        StorageUtil.ensureDirs(appContext);
        List<LogLevel> levels = new ArrayList<>();
        levels.add(LogLevel.DEBUG);
        levels.add(LogLevel.WARN);
        levels.add(LogLevel.ERROR);
        levels.add(LogLevel.INFO);
        // File output keeps DEBUG, WARN, ERROR and INFO, rolls files every 24 hours and uses the
        // given time format and zone offset.
        JLog
                .init(appContext)
                .setDebug(debugMode)
                .writeToFile(true)
                .setLogLevelsForFile(levels)
                .setLogDir(StorageUtil.getSelfFilePath(appContext))
                .setLogSegment(LogSegment.TWENTY_FOUR_HOURS)
                .setCharset("UTF-8")
                .setTimeFormat("yyyy年MM月dd日 HH时mm分ss秒")
                .setZoneOffset(ZoneOffset.P0800);

        JLog.i(TAG, "init Jlog ok");
    }

    /**
     * 在log中打印设备信息
     */
    public static void logDeviceInfo() {
        // Combines SDK level and release with resource strings into one text saved to AuthPrefs.
        String deviceInfo = appContext.getResources().getString(R.string.a_0a0014)
                + Build.VERSION.SDK
                + appContext.getResources().getString(R.string.a_0a0015)
                + Build.VERSION.RELEASE
                + appContext.getResources().getString(R.string.a_0a1016)
                + appContext.getResources().getString(R.string.a_0a1017)
                + appContext.getResources().getString(R.string.a_0a1018)
                + appContext.getResources().getString(R.string.a_0a1019);

        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2002) + appContext.getResources().getString(R.string.a_0a1016) + appContext.getResources().getString(R.string.a_0a1017));

        AuthPrefs.saveDeviceInfo(deviceInfo, appContext); //保存设备信息
        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2002) + AuthPrefs.getDeviceInfo(appContext));

        AuthPrefs.saveDeviceModel(Build.MODEL, appContext);
        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2003) + AuthPrefs.getDeviceType(appContext));

        AuthPrefs.saveDeviceType(Build.TYPE, appContext);
        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2004) + AuthPrefs.getDeviceModel(appContext));

        // The installation id is stored under the IMEI key, so the IMEI check in init() tests this
        // value.
        AuthPrefs.saveImei(InstallationId.getInstallationId(appContext), appContext);
        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a3001) + AuthPrefs.getImei(appContext));

    }

    /**
     * 设置appkey secret
     *
     * @param appkey
     * @param secret
     */
    public static boolean setAppkeySecret(String appkey, String secret) {
        // Overwrites any key or secret saved by init() from meta-data.
        AuthPrefs.saveAppKey(appkey, appContext);
        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2000) + AuthPrefs.getAppKey(appContext));

        AuthPrefs.saveAppSecret(secret, appContext);
        JLog.i(TAG, appContext.getResources().getString(R.string.a_0a2001) + "******");

        // True only when both stored values are non-empty; it does not re-run init's validation.
        return !TextUtils.isEmpty(AuthPrefs.getAppKey(appContext)) && !TextUtils.isEmpty(AuthPrefs.getAppSecret(appContext));
    }


    /**
     * Returns "" after a failed init; otherwise the stored value, which may be one of the two
     * failure markers.
     */
    public static String getPosition(Context context) {
        if (initState == InitStat.Meb_INIT_FAIL) {
            JLog.e(TAG, appContext.getResources().getString(R.string.a_0a8030));
            return "";
        }
        return AuthPrefs.getLocation(context);
    }

    /**
     * 检测用户的SIM卡状态是否合法
     */
    public static boolean checkSimCardState() {
        // False until init() has created authBiz.
        if (authBiz == null) {
            JLog.i(TAG, "excute checkSimCardState() authBizByOkHttp return false");
            return false;
        }

        // True when AuthManager reports a SIM present.
        return !authBiz.isSimEmpty();
    }

    /**
     * 短信加密
     *
     * @param content
     */
    public static String SMSEncrypt(String content) {

        // Stays "" if the IV cannot be encoded.
        String encryResult = "";

        try {

            // AES/CBC/PKCS5Padding with the IV taken as the UTF-8 bytes of the stored IV string
            // and the stored key.
            encryResult = CryptoUtil.encryptAes(
                    content,
                    AuthPrefs.getAesIv(appContext).getBytes("utf-8"),
                    AuthPrefs.getAesKey(appContext),
                    "AES/CBC/PKCS5Padding");
            // Logs the ciphertext, not the plain text.
            JLog.i(TAG, "加密后----》" + encryResult);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encryResult;
    }

    /**
     * 短信解密
     *
     * @param content
     * @return
     */
    public static String SMSDecrypt(String content) {

        // Uses the default charset for the IV and result, which on Android is UTF-8, matching the
        // explicit charset in SMSEncrypt.
        String decryResult = new String(CryptoUtil.decryptAes(
                appContext, content,
                AuthPrefs.getAesIv(appContext).getBytes(),
                AuthPrefs.getAesKey(appContext),
                "AES/CBC/PKCS5Padding"));
        // The plain text is masked in the log.
        JLog.i(TAG, "解密后----》" + (TextUtils.isEmpty(decryResult) ? "null" : "******"));
        return decryResult;
    }


    public static String getTag() {
        return TAG;
    }

    public static String getVerificationCode() {
        return verificationCode;
    }

    public static String getNumber() {
        return number;
    }

    /**
     * Returns the value it stores, letting callers chain it.
     */
    public static String setNumber(String number) {
         EbAuthDelegate.number = number;
         return number;
    }

    public static String setVerificationCode(String verificationCode) {
        EbAuthDelegate.verificationCode = verificationCode;
        return verificationCode;
    }

    public static SoftReference getLoginListenerRef() {
        return loginListenerRef;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Post-increment: returns the count before adding one.
     */
    public static int incrementLocationFailureTryCount() {
        return locationFailureTryCount++;
    }

    public static int getLocationFailureTryCount() {
        return locationFailureTryCount;
    }

    public static int getLocationFailureMaxTryCount() {
        return locationFailureMaxTryCount;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static int getInitState() {
        return initState;
    }

    /**
     * FAIL is 0, the default value of initState.
     */
    public interface InitStat {
        int Meb_INIT_FAIL = 0;
        int Meb_INIT_SUCCESS = 1;
        int Meb_INIT_ALREADY = 2;
    }

    //获取当前进程名，找不到时返回空串
    public static String getProcessName(Context cxt) {
        // Matches the current pid against the running processes; returns "" when none match.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return "";
    }

    public static void initLocationOption(LocationClient client){
        // Options are built and applied only on the first call, while locationClientOption is
        // still null.
        if (locationClientOption == null) {

            JLog.i(TAG, "excute initLocationOption() : { init baidu option }");//初始化百度option

            locationClientOption = new LocationClientOption();
            // Addresses are requested because the listener stores getAddrStr(); GPS is disabled
            // and a scan span of 0 is used.
            locationClientOption.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);
            locationClientOption.setCoorType("bd09ll");
            locationClientOption.setScanSpan(0);
            locationClientOption.setIsNeedAddress(true);
            locationClientOption.setOpenGps(false);
            locationClientOption.setLocationNotify(false);
            locationClientOption.setIsNeedLocationDescribe(false);
            locationClientOption.setIsNeedLocationPoiList(false);
            locationClientOption.setIgnoreKillProcess(false);
            locationClientOption.SetIgnoreCacheException(false);
            locationClientOption.setEnableSimulateGps(false);
            client.setLocOption(locationClientOption);
        }
    }

    public static void initLocation(final AuthService authService, final String verificationCode, final String number, final OnAuthLoginListener dummyListener){

        // The client and its listener are created once; later calls only request a new fix.
        if (locationClient == null) {
            JLog.i(TAG, "excute initLocation(param...)  : { before authlogin!!! mLocationClient is null, init mLocationClient than registor listener }");

            locationClient = new LocationClient(appContext);

            initLocationOption(locationClient);

            // The listener writes the result to AuthPrefs, where the login retry loop looks for
            // it.
            locationClient.registerLocationListener(new BDLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    StringBuffer sb = new StringBuffer(256);
                    sb.append("time : ");
                    sb.append(location.getTime());
                    sb.append("\nerror code : ");
                    sb.append(location.getLocType());
                    sb.append("\nlatitude : ");
                    sb.append(location.getLatitude());
                    sb.append("\nlontitude : ");
                    sb.append(location.getLongitude());
                    sb.append("\nradius : ");
                    sb.append(location.getRadius());
                    // Stays "" unless the fix is GPS or network, so offline and error types store
                    // a failure marker below.
                    String loc = "";

                    if (location.getLocType() == BDLocation.TypeGpsLocation) {
                        sb.append("\nspeed : ");
                        sb.append(location.getSpeed());
                        sb.append("\nsatellite : ");
                        sb.append(location.getSatelliteNumber());
                        sb.append("\nheight : ");
                        sb.append(location.getAltitude());
                        sb.append("\ndirection : ");
                        sb.append(location.getDirection());
                        sb.append("\naddr : ");
                        sb.append(location.getAddrStr());
                        loc = location.getAddrStr();
                        sb.append("\ndescribe : ");
                        sb.append("gps定位成功");

                    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        sb.append("\naddr : ");
                        sb.append(location.getAddrStr());
                        loc = location.getAddrStr();
                        //运营商信息
                        sb.append("\noperationers : ");
                        sb.append(location.getOperators());
                        sb.append("\ndescribe : ");
                        sb.append("网络定位成功");

                    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
                        sb.append("\ndescribe : ");
                        sb.append("离线定位成功，离线定位结果也是有效的");

                    } else if (location.getLocType() == BDLocation.TypeServerError) {
                        sb.append("\ndescribe : ");
                        sb.append("服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");

                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {
                        sb.append("\ndescribe : ");
                        sb.append("网络不同导致定位失败，请检查网络是否通畅");

                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {
                        sb.append("\ndescribe : ");
                        sb.append("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");

                    }
                    // Description and POI list are appended for the log only.
                    sb.append("\nlocationdescribe : ");
                    sb.append(location.getLocationDescribe());
                    List<Poi> list = location.getPoiList();
                    if (list != null) {
                        sb.append("\npoilist size = : ");
                        sb.append(list.size());
                        for (Poi p : list) {
                            sb.append("\npoi= : ");
                            sb.append(p.getId() + " " + p.getName() + " " + p.getRank());
                        }
                    }

                    JLog.i(getTag(), getContext().getResources().getString(R.string.a_0a1021) + sb.toString());
                    // Caps the stored address at 99 characters; a 120-character address keeps its
                    // first 99.
                    if (loc != null && loc.length() > 99) {
                        loc = loc.substring(0, 99);
                    }

                    // On a server error, the marker depends on whether location permission is
                    // granted; both markers make login wait and retry.
                    if (location.getLocType() == BDLocation.TypeServerError) {
                        if (PermissionUtil.hasLocationPermission(getContext())) {
                            AuthPrefs.saveLocation("get location authority failed", getContext());
                            JLog.i(getTag(), "has location authority");
                        } else {
                            AuthPrefs.saveLocation("no activate location authority", getContext());
                            JLog.i(getTag(), "hasn't location authority");
                        }
                    } else {
                        // An empty address is stored as "get location authority failed" rather
                        // than "".
                        if (TextUtils.isEmpty(loc)) {
                            AuthPrefs.saveLocation("get location authority failed", getContext());
                        } else {
                            AuthPrefs.saveLocation(loc, getContext());
                        }
                    }
                    JLog.i(getTag(), "after save location loc=" + AuthPrefs.getLocation(getContext()));

                }

                public void onConnectHotSpotMessage(String s, int i) {
                    JLog.i("BaiduLocationApiDem", "onConnectHotSpotMessage");
                }
            });

            // Started once when the client is created; requestLocation below asks for a new fix on
            // every call.
            locationClient.start();

        }


        // Called on every invocation, including from each login, so each login triggers a fresh
        // location request.
        locationClient.requestLocation();
        JLog.i(TAG, "excute initLocation(param...) : { before authlogin!!! baidu loc service is start }");
    }
}
