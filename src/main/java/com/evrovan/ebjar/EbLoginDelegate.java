/*
 * Drives login and logout against the Mtc client library and reports results to the app through
 * weakly held callbacks. init stores the Context and sets up file logging. In the app's main
 * process it then applies a manifest domain and calls initSdk, which initializes audio, video and
 * MtcApi and registers receivers for login, logout, status-refresh and connectivity broadcasts.
 * login and loginWithoutSip set loginType and call loginCyvabexServer, and the library's later
 * broadcasts are routed by loginType to afterLoginJusOk or to the matching failure callback. Every
 * piece of state is a static field shared by these methods, and nearly all of them read resources
 * through the stored context.
 */
package com.evrovan.ebjar;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.evrovan.ebauth.biz.util.StorageUtil;
import com.evrovan.ebjar.util.EbjarPrefs;
import com.evrovan.jlog.JLog;
import com.evrovan.jlog.constant.LogLevel;
import com.evrovan.jlog.constant.LogSegment;
import com.evrovan.jlog.constant.ZoneOffset;
import com.cyvabex.cloud.juspush.HMSPush;
import com.cyvabex.cloud.juspush.MiPush;
import com.cyvabex.cloud.lemon.MtcApi;
import com.cyvabex.cloud.lemon.MtcCallDb;
import com.cyvabex.cloud.lemon.MtcCli;
import com.cyvabex.cloud.lemon.MtcConstants;
import com.cyvabex.cloud.lemon.MtcProvDb;
import com.cyvabex.cloud.lemon.MtcUe;
import com.cyvabex.cloud.lemon.MtcUtil;
import com.cyvabex.cloud.zmf.ZmfAudio;
import com.cyvabex.cloud.zmf.ZmfVideo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All members are static, so one login session and one set of receivers exist per process, shared
 * by every caller.
 */
public class EbLoginDelegate {
    /**
     * Result codes of init and initSdk. ALREADY is also returned when init runs outside the main
     * process, where no SDK setup is done.
     */
    public interface InitStat {
        public static final int Meb_INIT_FAIL = 0;
        public static final int Meb_INIT_SUCCESS = 1;
        public static final int Meb_INIT_ALREADY = 2;
    }

    /**
     * Values for loginType. They choose which callback interface afterLoginJusOk and
     * loginFailReceiver notify.
     */
    public static final int LOGINWITHSIP = 100;
    public static final int LOGINWITHOUTSIP = 200;

    /**
     * Starts as FAIL. init and initSdk overwrite it on each run, and a successful initSdk sets
     * SUCCESS.
     */
    public static int initState = InitStat.Meb_INIT_FAIL;
    /**
     * Set true by afterLoginJusOk and false by both logout receivers. enterBackground,
     * enterForeground and handleNetworkChanged only call Mtc_CliWakeup while it is true.
     */
    public static boolean loggedIn = false;
    /**
     * When true, initSdk and handleNetworkChanged start a login with the stored profile user and
     * no password object. It defaults to false.
     */
    public static boolean autoLogin = false;
    /**
     * Each receiver stays null until initSdk creates it. The null checks there mean each receiver
     * is registered at most once, even if initSdk runs again.
     */
    public static BroadcastReceiver loginOkReceiver;
    public static BroadcastReceiver loginFailReceiver;
    public static BroadcastReceiver logoutOkReceiver;
    public static BroadcastReceiver logoutedReceiver;
    public static BroadcastReceiver connectivityReceiver;
    public static BroadcastReceiver sipRefreshFailReceiver;
    public static BroadcastReceiver sipRefreshOkReceiver;
    public static String tag = "com.evrovan.ebjar.EbLoginDelegate";
    /**
     * Set by init. Most methods read string resources from it, so calling them before init throws
     * a NullPointerException.
     */
    public static Context context;
    /**
     * Both are reassigned from the "opition" preferences file on every setSipStatus call.
     */
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;
    public static String miPushAppId;
    public static String miPushAppKey;
    public static boolean flag = false;
    /**
     * Holds the user name as passed to loginCyvabexServer, without the domain suffix.
     */
    public static String loginUser;
    public static BroadcastReceiver updateLocationReceiver;
    public static LocalBroadcastManager localBroadcastManager;
    /**
     * Weak references keep this class from holding the app's callback objects alive. Once a holder
     * is collected, get returns null and its notifications are silently skipped.
     */
    public static WeakReference<LoginCallback> loginCallbackRef;
    public static WeakReference<LoginWithoutSipCallback> loginWithoutSipCallbackRef;
    public static String hmsPushAppId;
    /**
     * Passed to JLog's setDebug in initJLog.
     */
    public static boolean debug = true;
    /**
     * The OR of Log.VERBOSE (2), DEBUG (3), INFO (4) and ERROR (6) evaluates to 7. The value is
     * only passed to StorageUtil.trimLogFiles in init.
     */
    public static int logMode = Log.VERBOSE | Log.DEBUG | Log.INFO | Log.ERROR;
    /**
     * Starts at 0, which matches neither constant, so a login broadcast before any login call
     * takes the error-logging branches.
     */
    public static int loginType = 0;

    public static String getTag() {
        return tag;
    }

    /**
     * Runs on every successful login, including the already-logged-in shortcut in
     * loginCyvabexServer. Call settings are reset and G.711 reapplied each time, so codec choices
     * made with setAMR or setIlbc before login are replaced. loggedIn is set before the callbacks,
     * so enterBackground, enterForeground and handleNetworkChanged act from then on.
     */
    public static void afterLoginJusOk() {
        JLog.i(tag, "excute afterLoginJusOk()");
        // Direct connect is turned off before the reset and codec steps, on every login.
        MtcCallDb.Mtc_CallDbSetDirectConnectEnable(false);
        resetCallDbSettings();
        setG711();


        loggedIn = true;

        // For SIP logins the callback comes later. setSipStatus("1") triggers a status update, and
        // sipRefreshOkReceiver or sipRefreshFailReceiver then report result 0 or 2.
        if (LOGINWITHSIP == loginType) {
            JLog.i(tag, "login justalksever ok,LOGINWITHSIP==mLoginType");
            setSipStatus("1");
        } else if (LOGINWITHOUTSIP == loginType) {
            JLog.i(tag, "login justalksever ok,LOGINWITHOUTSIP==mLoginType");
            LoginWithoutSipCallback loginWithoutSipCallback = EbLoginDelegate.getLoginWithoutSipCallback();
            if (loginWithoutSipCallback != null) {
                loginWithoutSipCallback.ebLoginOk();
            }
        } else {
            JLog.e(tag, "login justalksever ok,mloginType is invalid");
        }
        // MiPush starts only when both its id and key were given through setMiPushParams.
        if (miPushAppId != null && miPushAppKey != null) {
            MiPush.start(context, miPushAppId, miPushAppKey);
            JLog.i(tag,"mipush start param appid :" + miPushAppId + " appkey :"+ miPushAppKey );
        }

        if (hmsPushAppId != null) {
            HMSPush.start(context, hmsPushAppId);
            JLog.i(tag, "hmspush start param appid :" + hmsPushAppId);
        }

        // Logs the push registration, which needs context, so this method must not run before
        // init.
        Log.d(tag, context.getResources().getString(R.string.mipushisreg) + MiPush.getJusPushReg());
    }


    /**
     * Stores the app key and server address that loginCyvabexServer reads. If either is stored as
     * an empty string, the login falls back to a built-in value for that field.
     */
    public static void SetJustAddress(String justKey, String justAddress) {
        JLog.d(tag, context.getResources().getString(R.string.setjustaddress_appkey) + justKey + context.getResources().getString(R.string.address) + justAddress);
        EbjarPrefs.setAppKey(justKey, context);
        EbjarPrefs.setAddress(justAddress, context);
        return;
    }

    public static LoginCallback getLoginCallback() {
        return fetchLoginCallback();
    }

    public static LoginWithoutSipCallback getLoginWithoutSipCallback() {
        return fetchLoginWithoutSipCallback();
    }

    public static int getLoginType() {
        return loginType;
    }

    public static interface LoginCallback {
        void ebLoginResult(int resultCode, String reason);

        void ebLogoutOk();

        void ebLogouted();
    }

    public static interface LoginWithoutSipCallback {
        void ebLoginOk();

        void ebLoginFail();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Joins four resource strings (name label, version name, code label, version code) into one
     * stored version string. Any exception is printed and swallowed so init keeps going.
     */
    public static void saveVersionInfo() {
        try {
            EbjarPrefs.setVersion(
                    context.getResources().getString(R.string.ebjar_sdk_versionname) + context.getResources().getString(R.string.versionName) +
                            context.getResources().getString(R.string.ebjar_sdk_versioncode) + context.getResources().getString(R.string.versionCode)
                    , context);
            JLog.d(tag, context.getResources().getString(R.string.save_version_info) + EbjarPrefs.getVersion(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Before login and after logout this does nothing, because loggedIn is false.
     */
    public static void enterBackground() {
        if (loggedIn) {
            MtcCli.Mtc_CliWakeup(false);
        }
    }

    public static void enterForeground() {
        if (loggedIn) {
            MtcCli.Mtc_CliWakeup(true);
        }
    }


    /**
     * Looks up the application meta-data entry whose key is given by
     * R.string.domain_manifest_source and saves it as the domain. init runs this before checking
     * the domain, so a manifest value replaces any domain stored earlier.
     */
    public static void applyManifestDomain() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed or there is no meta-data, the stored domain is left
        // unchanged.
        if (appInfo == null || appInfo.metaData == null) {
            return;
        }
        String domain = appInfo.metaData.getString(context.getResources().getString(R.string.domain_manifest_source));
        // Only an empty string is skipped. A missing key gives null, which passes this test and is
        // handed to EbjarPrefs.setDomain.
        if (!"".equals(domain)) {
            EbjarPrefs.setDomain(domain, context);
        }
    }

    public static int getCliState() {
        return MtcCli.Mtc_CliGetState();
    }

    /**
     * Returns one of the InitStat codes. Logging and version info are set up in every process, and
     * SDK setup happens only in the process named after the package.
     */
    public static int init(final Context context) {
        EbLoginDelegate.context = context;
        initJLog();
        saveVersionInfo();
        // getCurrentProcessName returns "" when no running process matches this pid, and that also
        // takes the ALREADY branch.
        String processName = getCurrentProcessName(EbLoginDelegate.context);
        if (!processName.equals(context.getPackageName())) {
            initState = InitStat.Meb_INIT_ALREADY;
            return InitStat.Meb_INIT_ALREADY;
        }
        applyManifestDomain();
        // initSdk is reached only when StorageUtil.trimLogFiles accepts logMode and
        // EbjarPrefs.getDomain gives a non-empty value.
        // Otherwise each failing condition is logged on its own and FAIL is returned.
        if (StorageUtil.trimLogFiles(EbLoginDelegate.context, logMode) && !TextUtils.isEmpty(EbjarPrefs.getDomain(EbLoginDelegate.context))) {
            return initSdk(EbLoginDelegate.context);
        }
        // Both checks are repeated so that every reason for the failure is logged, not just the
        // first.
        if (TextUtils.isEmpty(EbjarPrefs.getDomain(EbLoginDelegate.context))) {
            Log.e(tag, EbLoginDelegate.context.getResources().getString(R.string.ebjar_init_fail_domain));
        }
        if (!StorageUtil.trimLogFiles(EbLoginDelegate.context, logMode)) {
            Log.e(tag, EbLoginDelegate.context.getResources().getString(R.string.ebjar_init_fail_logfile));
        }
        initState = InitStat.Meb_INIT_FAIL;
        return InitStat.Meb_INIT_FAIL;
    }

    /**
     * The file log receives DEBUG, WARN, ERROR and INFO entries, split into 24-hour segments,
     * written in UTF-8 with a +08:00 zone offset. StorageUtil.ensureDirs runs before JLog.init and
     * before the log dir is read from StorageUtil.getSelfFilePath.
     */
    public static void initJLog() {
        StorageUtil.ensureDirs(context);
        List<LogLevel> logLevels = new ArrayList<>();
        logLevels.add(LogLevel.DEBUG);
        logLevels.add(LogLevel.WARN);
        logLevels.add(LogLevel.ERROR);
        logLevels.add(LogLevel.INFO);
        JLog.init(context)
                .setDebug(debug)
                .writeToFile(true)
                .setLogLevelsForFile(logLevels)
                .setLogDir(StorageUtil.getSelfFilePath(context))
                .setLogSegment(LogSegment.TWENTY_FOUR_HOURS)
                .setCharset("UTF-8")
                .setTimeFormat("yyyy年MM月dd日 HH时mm分ss秒")
                .setZoneOffset(ZoneOffset.P0800);

        JLog.d(tag, "init Jlog ok");
    }

    /**
     * Finds this process's name by matching its pid against ActivityManager's running-process
     * list, returning the first match or "" if none matches.
     */
    public static String getCurrentProcessName(Context context) {
        Log.d(tag, "appprocess");
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                return processName;
            }
        }
        return processName;
    }

    public static void onConnectivityChanged(Context context) {
        handleNetworkChanged(context);
    }

    public static void onLoginOk() {
        afterLoginJusOk();
    }

    /**
     * Returns SUCCESS only when MtcApi.init succeeds. In that case receivers are registered and an
     * optional auto-login is attempted before returning.
     */
    public static int initSdk(final Context context) {
        if ("".equals(EbjarPrefs.getDomain(context))) {
            JLog.d(tag, EbLoginDelegate.context.getResources().getString(R.string.ebjar_init_fail_domain));
            initState = InitStat.Meb_INIT_FAIL;
            return InitStat.Meb_INIT_FAIL;
        }
        ZmfAudio.initialize(context);
        ZmfVideo.initialize(context);
        // ZmfAudio and ZmfVideo are initialized before MtcApi.init, on every call, even when
        // MtcApi.init then fails.
        if (MtcApi.init(context, null)) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);

            if (loginOkReceiver == null) {

                loginOkReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        JLog.d(EbLoginDelegate.getTag(), "+++SDK_TIME_END_JUSTALKLOGIN_OK+++" + System.currentTimeMillis());
                        EbLoginDelegate.onLoginOk();
                    }
                };
                // Registered on LocalBroadcastManager, so only broadcasts sent inside this app's
                // process reach the Mtc receivers.
                localBroadcastManager.registerReceiver(loginOkReceiver,
                        new IntentFilter("MtcLoginOkNotification"));
            }

            if (loginFailReceiver == null) {

                loginFailReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        JLog.d(EbLoginDelegate.getTag(), "+++SDK_TIME_END_JUSTALKLOGIN_FAIL+++" + System.currentTimeMillis());
                        // Both callbacks are read up front, but only the one matching loginType is
                        // used. SIP logins get result code 1 with a failure message.
                        LoginCallback loginCallback = EbLoginDelegate
                                .getLoginCallback();
                        LoginWithoutSipCallback loginWithoutSipCallback = EbLoginDelegate.getLoginWithoutSipCallback();
                        if (LOGINWITHSIP == EbLoginDelegate.getLoginType()) {
                            JLog.i(tag, "login justalksever fail,LOGINWITHSIP==mLoginType");
                            if (loginCallback != null) {
                                loginCallback.ebLoginResult(1, EbLoginDelegate.getContext().getResources().getString(R.string.loginfailed_cyvabex_fail));
                            }
                        } else if (LOGINWITHOUTSIP == EbLoginDelegate.getLoginType()) {
                            JLog.i(tag, "login justalksever fail,LOGINWITHOUTSIP==mLoginType");
                            if (loginWithoutSipCallback != null) {
                                loginWithoutSipCallback.ebLoginFail();
                            }
                        } else {
                            JLog.e(tag, "login justalksever fail,mloginType is invalid");
                        }
                    }

                };

                localBroadcastManager.registerReceiver(loginFailReceiver,
                        new IntentFilter("MtcLoginDidFailNotification"));
            }

            if (logoutOkReceiver == null) {

                logoutOkReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Clears loggedIn, sends SIP status "0", clears the current profile user
                        // and stops both push services before telling the app.
                        LoginCallback loginCallback = EbLoginDelegate
                                .getLoginCallback();
                        EbLoginDelegate.setLoggedIn(false);
                        EbLoginDelegate.updateSipStatus("0");
                        // Unlike logoutedReceiver, this path clears the profile user that
                        // auto-login reads.
                        MtcProvDb.Mtc_ProvDbSetCurProfUser(null);
                        MiPush.stop(context);
                        HMSPush.stop(context);
                        if (loginCallback != null) {
                            loginCallback.ebLogoutOk();
                        }
                    }
                };

                localBroadcastManager.registerReceiver(logoutOkReceiver,
                        new IntentFilter("MtcDidLogoutNotification"));
            }

            if (logoutedReceiver == null) {

                // Handles a logout the app did not ask for. State is reset first, then the app is
                // told either that the account is in use elsewhere or that it was logged out.
                logoutedReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        EbLoginDelegate.setLoggedIn(false);

                        LoginCallback loginCallback = EbLoginDelegate
                                .getLoginCallback();
                        MiPush.stop(context);
                        HMSPush.stop(context);
                        EbLoginDelegate.updateSipStatus("0");

                        JSONObject jsonObject;

                        try {
                            String para = intent
                                    .getStringExtra("extra_info");
                            // If extra_info is missing, is not a JSON object, or lacks
                            // MtcCliStatusCodeKey, the exception is caught and neither callback
                            // runs. State is still reset, because that happened above.
                            jsonObject = (JSONObject) new JSONTokener(para).nextValue();
                            int status = jsonObject
                                    .getInt("MtcCliStatusCodeKey");
                            Log.d(tag, "dwcallid1" + status);
                            // 57612: the account has logged in elsewhere
                            if (57612 == status) {
                                // The reason is null when the key is absent, and it is passed on
                                // as is with result code 3.
                                String reason = jsonObject.optString("MtcCliReasonKey",
                                        null);
                                if (loginCallback != null) {
                                    loginCallback.ebLoginResult(3, reason);
                                }
                                Log.d(tag, "pcreason=" + reason);
                            } else {
                                if (loginCallback != null) {
                                    loginCallback.ebLogouted();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                localBroadcastManager.registerReceiver(logoutedReceiver,
                        new IntentFilter("MtcLogoutedNotification"));
            }

            // A failed SIP status update is reported to LoginCallback as result 2, after the
            // server login itself had already succeeded.
            if (sipRefreshFailReceiver == null) {
                sipRefreshFailReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        JLog.d(EbLoginDelegate.getTag(), EbLoginDelegate.getContext().getResources().getString(R.string.sip_refresh_fail));

                        LoginCallback loginCallback = EbLoginDelegate
                                .getLoginCallback();
                        if (loginCallback != null) {
                            loginCallback.ebLoginResult(2, EbLoginDelegate.getContext().getResources().getString(R.string.loginfailed_siprefresh_fail));
                            JLog.d(EbLoginDelegate.getTag(), "sipfreshfail_time" + System.currentTimeMillis());
                        }

                    }
                };

                localBroadcastManager.registerReceiver(sipRefreshFailReceiver,
                        new IntentFilter("MtcUeSetStatusDidFailNotification"));
            }

            // A successful SIP status update completes a SIP login and is reported as result 0
            // with the loginok message.
            if (sipRefreshOkReceiver == null) {

                sipRefreshOkReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.d(tag, EbLoginDelegate.getContext().getResources().getString(R.string.sip_refresh_ok));

                        LoginCallback loginCallback = EbLoginDelegate
                                .getLoginCallback();
                        if (loginCallback != null) {
                            loginCallback.ebLoginResult(0, EbLoginDelegate.getContext().getResources().getString(
                                    R.string.loginok));
                        }
                    }
                };

                localBroadcastManager.registerReceiver(sipRefreshOkReceiver,
                        new IntentFilter("MtcUeSetStatusOkNotification"));
            }

            if (updateLocationReceiver == null) {
                updateLocationReceiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                    }
                };

                localBroadcastManager.registerReceiver(updateLocationReceiver,
                        new IntentFilter("MtcUpdatelocationNotification"));
            }

            // Connectivity changes are system-wide broadcasts, so this receiver is registered on
            // the Context, not on the local manager.
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        EbLoginDelegate.onConnectivityChanged(context);
                    }
                };
                context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }

            // Auto-login at startup needs autoLogin, a connected network and a non-empty stored
            // profile user. The call passes no password object.
            boolean hasNetwork = isNetworkConnected(context);
            if (autoLogin && hasNetwork) {
                String user = MtcProvDb.Mtc_ProvDbGetCurProfUser();
                if (user != null && user.length() != 0) {
                    MtcApi.login(user, null);
                }

            }
            initState = InitStat.Meb_INIT_SUCCESS;
            JLog.d(tag, EbLoginDelegate.context.getResources().getString(R.string.ebjar_init_ok));
            return initState;
        }
        initState = InitStat.Meb_INIT_FAIL;
        JLog.d(tag, EbLoginDelegate.context.getResources().getString(R.string.ebjar_init_fail_cyvabex));
        return initState;
    }


    /**
     * Called on every login by afterLoginJusOk. It clears the listed call features, sets the SRTP
     * crypto type to 0 and enables symmetric negotiation.
     */
    public static void resetCallDbSettings() {
        MtcCallDb.Mtc_CallDbSetSrtpCryptoType(0);
        MtcCallDb.Mtc_CallDbSetAudioRed(false);
        MtcCallDb.Mtc_CallDbSetAudioNackEnable(false);
        MtcCallDb.Mtc_CallDbSetTmmbrEnable(false);
        MtcCallDb.Mtc_CallDbSetAudioRtcpMuxEnable(false);
        MtcCallDb.Mtc_CallDbSetVadEnable(false);
        MtcCallDb.Mtc_CallDbSetRpsiEnable(false);
        MtcCallDb.Mtc_CallDbSetArsEnable(false);
        MtcCallDb.Mtc_CallDbSetSymNego(true);
    }


    /**
     * Returns only whether the login request was accepted. The final result reaches LoginCallback
     * through the broadcast receivers.
     */
    public static boolean login(String user, String key) {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.login_excute_fail));
            return false;
        }
        loginType = LOGINWITHSIP;
        return loginCyvabexServer(user, key);
    }

    /**
     * Same flow as login, except that success is reported by LoginWithoutSipCallback.ebLoginOk and
     * no SIP status update is sent.
     */
    public static boolean loginWithoutSip(String user, String key) {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.login_excute_fail));
            return false;
        }
        JLog.i(tag, "excute loginWithoutSip(" + user + ",***)");
        loginType = LOGINWITHOUTSIP;
        return loginCyvabexServer(user, key);
    }

    /**
     * Returns true only when MtcApi.logout returns ZOK. The app is told through logoutOkReceiver
     * once the logout broadcast arrives.
     */
    public static boolean logout() {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.logout_excute_fail));
            return false;
        }
        if (MtcApi.logout() == MtcConstants.ZOK) {
            return true;
        }
        return false;
    }

    public static LoginCallback readLoginCallbackRef() {
        // Copies the field into a local first, so that a concurrent setLoginCallback(null) cannot
        // slip in between the null check and get.
        WeakReference<LoginCallback> loginCallbackRef = EbLoginDelegate.loginCallbackRef;
        return loginCallbackRef == null ? null : loginCallbackRef.get();
    }

    public static LoginCallback fetchLoginCallback() {
        return readLoginCallbackRef();
    }

    public static LoginWithoutSipCallback readLoginWithoutSipCallbackRef() {
        WeakReference<LoginWithoutSipCallback> loginWithoutSipCallbackRef = EbLoginDelegate.loginWithoutSipCallbackRef;
        return loginWithoutSipCallbackRef == null ? null : loginWithoutSipCallbackRef.get();
    }

    public static LoginWithoutSipCallback fetchLoginWithoutSipCallback() {
        return readLoginWithoutSipCallbackRef();
    }

    /**
     * Leaves AMR as the only enabled codec in this list, at priority 0, with ptime 20 and max
     * ptime 240. afterLoginJusOk replaces this with setG711 at the next login.
     */
    public static void setAMR() {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.setamr_excute_fail));
            return;
        }
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMU", false);
        MtcCallDb.Mtc_CallDbSetAudioRed(false);
        MtcCallDb.Mtc_CallDbSetPtime(20);
        MtcCallDb.Mtc_CallDbSetMaxPtime(240);
        MtcCallDb.Mtc_CallDbSetAmrModeSet(1);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G722", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMA", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("iLBC", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("opus", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", true);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G729", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("AMR", (short) 0);
        Log.d(tag, "setAMRok");
    }

    /**
     * Disables the other listed codecs and gives PCMA and PCMU priority 0 before enabling both.
     * afterLoginJusOk calls this on every login, so it wins over earlier codec choices.
     */
    public static void setG711() {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.setg711_excute_fail));
            return;
        }
        MtcCallDb.Mtc_CallDbSetAudioRed(false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G722", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("iLBC", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("opus", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G729", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("PCMA", (short) 0);
        MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("PCMU", (short) 0);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMU", true);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMA", true);
        Log.d(tag, "setAMRok");
    }

    /**
     * Read by afterLoginJusOk, so it must be set before login for push to start on that login.
     */
    public static void setHmsPushParams(String appId) {
        hmsPushAppId = appId;
        HMSPush.setCallPushParm();
    }

    /**
     * Leaves iLBC as the only enabled codec in this list, at priority 0. It is overridden by
     * setG711 on the next login.
     */
    public static void setIlbc() {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.setgilbc_excute_fail));
            return;
        }
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMU", false);
        MtcCallDb.Mtc_CallDbSetAudioRed(false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G722", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR-WB", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("PCMA", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("opus", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("AMR", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("G729", false);
        MtcCallDb.Mtc_CallDbSetAudioCodecEnable("iLBC", true);
        MtcCallDb.Mtc_CallDbSetAudioCodecByPriority("iLBC", (short) 0);
        Log.d(tag, "setAMRok");
    }

    /**
     * Passing null clears the callback. Otherwise only a weak reference is kept, so the caller
     * must hold its own strong reference.
     */
    public static void setLoginCallback(LoginCallback loginCallback) {
        if (loginCallback == null) {
            loginCallbackRef = null;
        } else {
            loginCallbackRef = new WeakReference<LoginCallback>(loginCallback);
        }
    }

    public static void setLoginWithoutSipCallback(LoginWithoutSipCallback logwoSipCallback) {
        if (logwoSipCallback == null) {
            loginWithoutSipCallbackRef = null;
        } else {
            loginWithoutSipCallbackRef = new WeakReference<>(logwoSipCallback);
        }
    }

    /**
     * These three setters write straight to MtcCallDb. They are skipped with an error log only
     * when EbDelegate.sInitState is FAIL.
     */
    public static void setMaxPtime(int maxPtime) {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.setmaxptime_excute_fail));
            return;
        }
        MtcCallDb.Mtc_CallDbSetMaxPtime(maxPtime);
    }

    /**
     * Read by afterLoginJusOk, so it must be set before login for push to start on that login.
     */
    public static void setMiPushParams(String appId, String appKey) {
        miPushAppId = appId;
        miPushAppKey = appKey;
        MiPush.setCallPushParm();
    }

    public static void setPeerPtime(int peerPtime) {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.setptime_excute_fail));
            return;
        }
        MtcCallDb.Mtc_CallDbSetPeerPtime(peerPtime);
    }

    public static void setPtime(int ptime) {
        if (EbDelegate.sInitState == InitStat.Meb_INIT_FAIL) {
            Log.e(tag, context.getResources().getString(R.string.setptime_excute_fail));
            return;
        }
        MtcCallDb.Mtc_CallDbSetPtime(ptime);
    }

    /**
     * Example: with autoLogin true, a connected network and client state -2, it logs in with the
     * stored user and returns, skipping the notify and wakeup steps. Otherwise it goes on to those
     * steps.
     */
    public static void handleNetworkChanged(Context context) {
        boolean isNetworkConnected = isNetworkConnected(context);
        int cliState = MtcCli.Mtc_CliGetState();
        MtcUtil.Mtc_AnyLogInfoStr("JusLogin", "networkChanged.");
        // -2: client idle, 2: client logged in
        if (autoLogin && isNetworkConnected
                && cliState == -2) {
            String user = MtcProvDb.Mtc_ProvDbGetCurProfUser();
            if (user != null && user.length() != 0) {
                MtcApi.login(user, null);

                return;
            }
        }
        // The state is read again rather than reusing cliState. While logged in, the client is
        // passed -1 when connected and -2 when not.
        if (MtcCli.Mtc_CliGetState() == 2) {
            MtcCli.Mtc_CliNetworkChanged(isNetworkConnected ? -1
                    : -2);
        }
        // Wakes the client when the network is up and lets it sleep when it is down, but only
        // during a session.
        if (loggedIn) {
            if (isNetworkConnected) {
                MtcCli.Mtc_CliWakeup(true);
            } else {
                MtcCli.Mtc_CliWakeup(false);
            }
        }
    }

    /**
     * True only when there is an active network and it reports itself connected. With no active
     * network it returns false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void updateSipStatus(String status) {
        setSipStatus(status);
    }

    /**
     * Returns the value it was given, not the earlier one.
     */
    public static boolean setLoggedIn(boolean loggedIn) {
        EbLoginDelegate.loggedIn = loggedIn;
        return loggedIn;
    }

    /**
     * Shared by login and loginWithoutSip. loginType must already be set, because afterLoginJusOk
     * and loginFailReceiver branch on it.
     */
    public static boolean loginCyvabexServer(String user, String key) {
        JLog.i(tag, "excute loginCyvabexServer(" + user + ",***)");
        JLog.i(tag, "+++SDK_TIME_START_JUSTALKLOGIN+++" + System.currentTimeMillis());
        // When the client is already logged in, the user and key are ignored and afterLoginJusOk
        // runs at once. It uses the loginType the caller just set.
        if (getCliState() == 2) {
            JLog.i(tag, "loginstate=" + getCliState());
            afterLoginJusOk();
            return true;
        }
        // user must be non-null. An empty name returns false without contacting the server and
        // without setting loginUser.
        if (user.length() == 0) {
            JLog.i(tag, context.getResources().getString(R.string.login_fail_user_empty));
            return false;
        }
        loginUser = user;
        // The login name is user, "_" and EbjarPrefs.getDomain(context) joined. For example,
        // "1001" with "abc" gives "1001_abc".
        String userinstall = user + "_" + EbjarPrefs.getDomain(context);
        JLog.i(tag, "userinstall=" + userinstall);
        JSONObject jsonObject = new JSONObject();
        JLog.i(tag, context.getResources().getString(R.string.justappkey) + EbjarPrefs.getAppKey(context) + context.getResources().getString(R.string.justaddress) + EbjarPrefs.getAddress(context));
        try {
            // A stored empty app key falls back to a fixed literal key, and a stored empty
            // address, below, falls back to a fixed default address.
            if (EbjarPrefs.getAppKey(context).equals("")) {
                jsonObject.put("key_app_key", "YOUR_CYVABEX_APP_KEY");
            } else {
                jsonObject.put("key_app_key", EbjarPrefs.getAppKey(context));
            }
            if (EbjarPrefs.getAddress(context).equals("")) {
                jsonObject.put("key_network_address", "http://cn.router.justalkcloud.com:8080");
            } else {
                jsonObject.put("key_network_address", EbjarPrefs.getAddress(context));
            }
            // The password is sent only inside this JSON object. A put failure is printed, and
            // login continues with whatever fields were added.
            jsonObject.put("key_password", key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // True means MtcApi accepted the request. Success or failure comes later as
        // MtcLoginOkNotification or MtcLoginDidFailNotification.
        if (MtcApi.login(userinstall, jsonObject) == true) {
            return true;
        }

        return false;
    }

    /**
     * Example for "1": stored "0" or missing sends SipFlag "1" and stores "1", the next call sends
     * "2", and the one after sends "1" again. "0" stores and sends "0", and any other status only
     * logs.
     */
    public static void setSipStatus(String status) {
        JLog.d(tag, "+++SDK_TIME_START_SIPREFRESH+++" + System.currentTimeMillis());
        JLog.i(tag, "excute SetStatus(" + status + ")");

        // The preferences and editor are reloaded on every call from the application context, so
        // the flag survives restarts of the process.
        preferences = EbLoginDelegate.context.getApplicationContext()
                .getSharedPreferences("opition", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        if ("0".equals(status)) {
            preferencesEditor.putString("Mtc_UeSetStatus", "0").commit();
            MtcUe.Mtc_UeSetStatus(0, "SipFlag", "0");
        } else if ("1".equals(status)) {
            String mSipState = preferences.getString("Mtc_UeSetStatus", "0");
            Log.d(tag, "Mtc_UeSetStatus=" + mSipState);
            // toggles the stored flag between "1" and "2"
            if (mSipState.equals("1")) {
                mSipState = "2";
            } else {
                mSipState = "1";
            }
            Log.d(tag, "Mtc_UeSetStatus2=" + mSipState);
            MtcUe.Mtc_UeSetStatus(0, "SipFlag", mSipState);
            preferencesEditor.putString("Mtc_UeSetStatus", mSipState).commit();
        }
    }
}
