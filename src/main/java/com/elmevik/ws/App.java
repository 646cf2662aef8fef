/*
 * Android Application subclass that, in the main process, sets up logging, the xUtils HTTP and
 * database layer, preferences, analytics and optional VoIP, then picks the UI language and queues
 * a background load of version, channel, device summary, stored account and cached currency info.
 * Process-wide state lives in static fields (currency member, language, date format, log buffer,
 * executors), while the current UserAccount lives on the instance. persistAccount moves between
 * logged-out and logged-in states: it writes or clears the account table, switches VoIP through
 * updateVoip, and registers the NetStatusReceiver that disconnect later unregisters. Text gathered
 * by appendLog is sent in one request by flushLog, and failed uploads are saved as pending logs
 * for NetStatusReceiver to resend.
 */
package com.elmevik.ws;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.mob.MobSDK;
import com.service.voip.GrayInnerService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.elmevik.ws.activitys.AudioConverseActivity;
import com.elmevik.ws.activitys.LoginActivity;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import app.model.UserAccount;
import app.model.ApiResult;
import app.model.Address;
import app.model.CountryInfo2;
import app.model.DeviceInfo;
import app.model.SimCommand;
import app.model.StationInfo;

import app.util.AppSettings;
import app.util.NumberSyncManager;
import app.util.PayRequests;
import app.util.PrefsCache;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.base.JsonCallback;

import app.core.AppInit;
import app.common.Logger;
import app.common.NetworkUtils;
import app.util.TextHelper;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

import app.ble.link.BleClient;
import app.ui2.BooleanFlags;
import app.ui2.SignatureChecker;
import app.voip.VoipManager;

public class App extends Application {

    /**
     * Replaced in the startup task by the manifest meta-data value "UMENG_CHANNEL", which makes it
     * null if that key is absent.
     */
    public static String channel = "mobileapp";
    /**
     * Package versionCode as a string, filled by the startup task; null until then, so early
     * reportEvent calls send a null "VER".
     */
    public static String versionCode;
    /**
     * Assigned only in the background task started by the signature check in persistAccount.
     */
    public static int requestFlags;

    /**
     * Prefix part for flushLog and reportCrash; "# # " is sent in its place while it is null.
     */
    public static String userTag;
    /**
     * Built once in the startup task as "#<manufacturer>#<model>#<release>#v<versionCode>".
     */
    public static String deviceSummary;
    /**
     * Currency info parsed from AppSettings or fetched by fetchUser; getCurrencyId falls back to
     * "0" while it is null.
     */
    public static CountryInfo2 currentMember;

    /**
     * Set to true after every login and logout in persistAccount.
     */
    public static boolean needsRefresh = true;
    public static String deviceId;
    public static StationInfo userDetail;
    public static Address currentSession;
    public static boolean safeMode;
    public static boolean initialized = true;
    /**
     * Built at the end of onCreate from R.string.date_format and the current locale; setLanguage
     * resets it to null.
     */
    public static SimpleDateFormat dateFormat;
    public static int stateFlag;
    public static int modeFlag;
    public static boolean loggedIn;
    public static String language;
    /**
     * Serial background queue, so startup loading and main-thread analytics calls run one at a
     * time in submission order.
     */
    public static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public static ExecutorService threadPool = Executors.newFixedThreadPool(4);
    /**
     * Assigned only at the end of onCreate, after super.onCreate, so getInstance returns null
     * before that point.
     */
    public static App instance = null;
    /**
     * Comma-separated log entries; created lazily by appendLog and set back to null by flushLog
     * and clearLog.
     */
    public static StringBuilder logBuffer;
    public String pendingTag = null;


    public Gson gson = new GsonBuilder().create();
    /**
     * Null while logged out; only persistAccount replaces it.
     */
    public UserAccount account = null;
    /**
     * Uptime in milliseconds of the last wakeUp call that was not ignored.
     */
    public long lastWakeTime;
    public boolean expired = false;
    /**
     * Non-null exactly while a NetStatusReceiver registered by persistAccount is active;
     * disconnect unregisters it and clears the field.
     */
    public BroadcastReceiver receiver;

    public static App getInstance() {
        return instance;
    }

    static {
        // Runs at class load, before onCreate; if the native library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the app cannot start.
        System.loadLibrary("mtime");
    }

    /**
     * Returns its argument; passing null makes getInstance return null and requireInstance throw.
     */
    public static App setInstance(App instance) {
        App.instance = instance;
        return instance;
    }

    public static Gson gsonOf(App app) {
        return app.gson;
    }

    public static StringBuilder getLogBuffer() {
        return logBuffer;
    }

    /**
     * Needs onCreate to have finished, because the overload dereferences the instance it is given.
     */
    public static void disconnect() {
        disconnect(App.getInstance());
    }

    /**
     * Stops the VoIP service, cancels every JobScheduler job of this package and unregisters the
     * connectivity receiver. Clearing the field lets persistAccount register a fresh receiver on
     * the next login, and keeps a second call from unregistering the same receiver twice, which
     * Android rejects with IllegalArgumentException.
     */
    private static void disconnect(final App giant) {
        giant.stopService(new Intent(giant, GrayInnerService.class));
        Logger.e("try disconnect:");
        JobScheduler jsk = (JobScheduler) giant.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jsk.cancelAll();
        if (giant.receiver != null) {
            giant.unregisterReceiver(giant.receiver);
            giant.receiver = null;
        }
    }

    public String getCurrencyId() {
        return currentMember == null ? "0" : currentMember.getId();
    }

    public Gson getGson() {
        return gson;
    }


    public UserAccount getAccount() {
        return account;
    }

    /**
     * A null fragment is ignored; FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward
     * and finishes the activities above it, and "en_jump" carries the tab to show.
     */
    public void goMain(Fragment request, int jumpTabId) {
        if (request == null) {
            return;
        }
        Logger.e("goMain." + jumpTabId + " from:" + request.getClass().getCanonicalName());
        Intent it = new Intent(this, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("en_jump", jumpTabId);
        request.getContext().startActivity(it);
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isLoggedIn() {
        return account != null && account.validToken();
    }

    /**
     * Returns the account when its token is valid; otherwise it opens LoginActivity for a result
     * and returns null, so the caller must handle null and continue in onActivityResult. For
     * example, requestCode 0x12345 is sent as 0x2345.
     */
    synchronized public UserAccount requireLogin(Fragment request, int requestCode) {
        if (account == null || !account.validToken()) {
            Logger.e(request.getClass().getSimpleName() + " .forLogin");
            // fragment request codes are limited to the lower 16 bits
            request.startActivityForResult(new Intent(request.getActivity(), LoginActivity.class), requestCode & 0xffff);
            request.getActivity().overridePendingTransition(R.anim.down_enter, 0);
            return null;
        } else {
            return account;
        }
    }

    public static void reportEvent(Context context, String event, String msg) {
        Map<String, String> data = new HashMap<>(10);
        data.put("MANUFACTURER", Build.MANUFACTURER);
        data.put("MODEL", Build.MODEL);
        data.put("VERSION", Build.VERSION.RELEASE);
        data.put("VER", versionCode);
        data.put("LANG", language);
        if (msg != null && msg.startsWith("http")) {
            // drop the query part of urls
            int pos = msg.indexOf('?');
            if (pos > 0) {
                msg = msg.substring(0, pos);
            }
        }
        data.put("MSG", msg == null ? "" : msg);
        final App app = App.getInstance();
        if (app != null) {
            UserAccount account = app.getAccount();
            if (account != null) {
                data.put("UID", account.getAccountId());
            }
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MobclickAgent.onEvent(context, event, data);
        } else {
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    MobclickAgent.onEvent(context, event, data);
                }
            });
        }
    }

    /**
     * Gives onCreate one 500 ms grace period, then throws; on the main thread this sleep blocks
     * the UI.
     */
    public static App requireInstance() {
        if (instance == null) {
            SystemClock.sleep(500);
        }
        if (instance == null) {
            throw new RuntimeException("Service send a null Application");
        }
        return instance;

    }

    /**
     * Double-checked creation under the class lock; every entry is followed by a comma, so "a"
     * then "b" gives "a,b,". A null text still creates the buffer but adds nothing.
     */
    public static void appendLog(final String text) {
        if (logBuffer == null) {
            synchronized (App.class) {
                if (logBuffer == null) {
                    logBuffer = new StringBuilder(256);
                }
            }
        }
        if (text != null) {
            logBuffer.append(text).append(',');
        }
    }

    public static void clearLog() {
        synchronized (App.class) {
            logBuffer = null;
        }
    }


    /**
     * Sends "summary,tag,entries" only when the buffer holds text. The buffer is cleared before
     * the request, so entries appended during the upload start a new buffer; on a network error
     * the message is kept through Logger.savePendingLog so NetStatusReceiver can resend it.
     */
    public static void flushLog() {
        if (logBuffer != null && logBuffer.length() >= 1) {
            String msg = String.format("%s,%s,%s", deviceSummary, userTag == null ? "# # " : userTag, logBuffer.toString());
            logBuffer = null;
            final String url;
            try {
                url = "https://api.mobileapp.example/writelog?type=android&msg=" + URLEncoder.encode(msg, "utf8");
                x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                    @Override
                    public void onError(Throwable e, boolean isOnCallback) {
                        super.onError(e, isOnCallback);
                        Logger.savePendingLog(msg);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same prefix as flushLog and the same main-thread rule as reportEvent; it reads getInstance
     * when it runs, so it needs onCreate to have finished.
     */
    public static void reportCrash(final String msg) {
        final String text = String.format("%s,%s,%s", deviceSummary, userTag == null ? "# # " : userTag, msg);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MobclickAgent.reportError(App.getInstance(), text);
        } else {
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    MobclickAgent.reportError(App.getInstance(), text);
                }
            });
        }
    }


    @Override
    public void onCreate() {
        // Runs in every process; everything after the process check runs only in the main process.
        AppInit.init(this);
        if (!isMainProcess()) {
            return;
        }
        Logger.init(this);
        x.Ext.init(this);
        x.Ext.setDebug(false);
        PrefsCache.init(this);
        NetworkUtils.init(this);
        UMConfigure.init(this, 1, null);
        UMConfigure.setEncryptEnabled(true);
        UMConfigure.setLogEnabled(false);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        MobSDK.init(this);
        if (BooleanFlags.TRUE_ALIAS) {
            VoipManager.init(this, AudioConverseActivity.class, false);
        }
        // The startup task runs only while at least one of these values is still missing.
        if (deviceSummary == null || versionCode == null || currentMember == null) {
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    if (versionCode == null) {
                        try {
                            PackageManager pm = getPackageManager();
                            String pkg = getPackageName();
                            PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_CONFIGURATIONS);
                            if (packageInfo != null) {
                                versionCode = String.valueOf(packageInfo.versionCode);
                            }
                            ApplicationInfo appInfo = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
                            if (appInfo.metaData != null) {
                                channel = appInfo.metaData.getString("UMENG_CHANNEL");
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            Logger.error("PackageManager.err", e);
                        }
                    }
                    if (deviceSummary == null) {
                        deviceSummary = String.format("#%s#%s#%s#v%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, versionCode);
                    }
                    DbManager db;
                    try {
                        db = x.getDb(AppSettings.daoConfig);
                        final UserAccount account = db.findFirst(UserAccount.class);
                        // With no stored row this passes null, so the logout branch clears the
                        // tables and releases BLE; it skips the logout request because no account
                        // was set yet.
                        persistAccount(account);
                    } catch (DbException e) {
                        Logger.error("db.err", e);
                    }
                    String cur = AppSettings.getCurrencyInfo();
                    // Gson returns null for an empty string, so a missing cache leads to
                    // fetchUser(null), which requests currency id "0".
                    currentMember = gsonOf(App.this).fromJson(cur, CountryInfo2.class);
                    if (currentMember == null) {
                        fetchUser(null);
                    }
                }
            });
        }
        language = AppSettings.getLanguage();
        // A saved choice wins; otherwise "zh" with country "CN" maps to zh_cn, any other Chinese
        // locale such as zh_TW maps to hk_cn, and every other language maps to en_us.
        if (TextUtils.isEmpty(language)) {
            Locale current = Locale.getDefault();
            if (TextUtils.equals("zh", current.getLanguage())) {
                if (TextUtils.equals("CN", current.getCountry())) {
                    language = "zh_cn";
                } else {
                    language = "hk_cn";
                }
            } else {
                language = "en_us";
            }
        }
        setLanguage(language);
        deviceId = AppSettings.getCity();
        super.onCreate();
        instance = this;
        // Built after setLanguage because setLanguage clears dateFormat, and with the locale it
        // has just applied.
        dateFormat = new SimpleDateFormat(this.getString(R.string.date_format), this.getResources().getConfiguration().locale);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
        Logger.e("onLowMomory");
    }

    /**
     * Uses uptime and an absolute difference; calls at 5000 ms and 5600 ms mean the second one is
     * ignored, while 5000 ms and 6200 ms both pass. The VoIP branch only writes a log line.
     */
    public void wakeUp() {
        long now = SystemClock.uptimeMillis();
        // ignore wakeups less than a second apart
        if (Math.abs(now - lastWakeTime) < 1000) {
            return;
        }
        lastWakeTime = now;
        Logger.e("onWakeup");
        if (account != null && account.isVoipOpend() && NetworkUtils.isConnected(this)) {
            Logger.e("onWakeup: tryWakeupVoip");
        }
    }

    /**
     * Asks for the currency of the given id, with "0" as the fallback passed to
     * TextHelper.orDefault. On success the first item becomes currentMember and is saved as JSON,
     * so the next onCreate reads it from AppSettings; a failed or unparsable reply goes to
     * onSuccessFail and leaves currentMember unchanged.
     */
    public void fetchUser(String countryCode) {
        String url = String.format("https://api.mobileapp.example/default/currency?currencyId=%s", TextHelper.orDefault(countryCode, "0"));
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                final ApiResult<CountryInfo2> capsule = gsonOf(App.this).fromJson(response, new TypeToken<ApiResult<CountryInfo2>>() {
                }.getType());
                if (capsule == null || !capsule.isSuccess()) {
                    super.onSuccessFail(capsule);
                } else {
                    currentMember = capsule.getFirstItem();
                    if (currentMember != null) {
                        AppSettings.setCurrencyInfo(gsonOf(App.this).toJson(currentMember));
                    }
                }
            }
        });
    }

    public void markExpired() {
        expired = true;
    }

    /**
     * An empty value sets the language to null and keeps the resource locale; a code other than
     * the three known ones still saves the code but keeps the current locale. dateFormat is
     * dropped because it was built for the old locale, and it stays null until it is assigned
     * again.
     */
    public void setLanguage(String language) {
        if (TextUtils.isEmpty(language)) {
            App.language = null;
        } else {
            App.language = language;
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            switch (language) {
                case "zh_cn":
                    configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    break;
                case "hk_cn":
                    configuration.locale = Locale.TRADITIONAL_CHINESE;
                    break;
                case "en_us":
                    configuration.locale = Locale.ENGLISH;
                    break;
            }
            resources.updateConfiguration(configuration, dm);
        }
        AppSettings.setLanguage(language);
        dateFormat = null;
    }

    /**
     * Holds the same monitor as the synchronized methods, and has three outcomes: null logs out, a
     * different account logs in, and an equal account returns at once and skips the final 150 ms
     * sleep.
     */
    public void persistAccount(final UserAccount account) {
        synchronized (App.this) {
            try {
                DbManager db = x.getDb(AppSettings.daoConfig);
                if (account == null) {
                    loggedIn = false;
                    Logger.e("logout");
                    MobclickAgent.onProfileSignOff();
                    App.userDetail = null;
                    App.currentSession = null;
                    final String hack;
                    db.delete(UserAccount.class);
                    db.dropTable(UserAccount.class);
                    db.delete(SimCommand.class);
                    // updateVoip must run before the account is cleared, because it returns at
                    // once when account is null; the logout request is sent only when someone was
                    // actually logged in.
                    if (App.this.account != null) {
                        updateVoip(false, null);
                        hack = String.format("https://api.mobileapp.example/account/logout?deviceNumber=%s&serialNumber=%s", NetworkUtils.getDeviceNumber(0), PushManager.getInstance().getClientid(App.this));
                        x.http().post(PayRequests.buildPayParams(hack), new JsonCallback(null, hack) {
                        });
                    }
                    App.this.account = null;
                    BleClient.getInstance(App.this).releaseAll();
                    App.needsRefresh = true;
                } else if (this.account == null || !this.account.equals(account)) {
                    // Kept for the access-id comparison below, which decides whether device info
                    // is sent again.
                    final UserAccount previous = this.account;
                    if (this.account != null) {
                        db.delete(this.account);
                    }
                    this.account = account;
                    Logger.e("login");
                    // The values come from the account itself, so no database write happens and
                    // only VoIP login or logout, with disconnect, runs.
                    updateVoip(this.account.isVoipOpend(), this.account.getVoipToken());
                    // updateVoip(false) ends in disconnect, which unregisters the receiver
                    if (receiver == null) {
                        receiver = new NetStatusReceiver();
                        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                    MobclickAgent.onProfileSignIn(this.account.getAccountId());
                    PrefsCache.initUser(this, this.account);
                    db.saveOrUpdate(this.account);
                    NumberSyncManager.loadLocalCaches();
                    NumberSyncManager.fetchUsedPage();
                    // Device info is posted only when the access id differs from the previous
                    // account's.
                    if (!account.equalsAccessId(previous)) {
                        DeviceInfo bean = new DeviceInfo();
                        bean.setHdOs(Build.VERSION.RELEASE);
                        bean.setHdModel(Build.MODEL);
                        bean.setUser(account);
                        bean.setDeviceInfo(deviceSummary);
                        bean.setHdSerial(PushManager.getInstance().getClientid(App.this));
                        try {
                            // tampered build: flag the device, wipe the local db and drop the app instance later
                            if (!SignatureChecker.isSignatureValid(this) && (BooleanFlags.TRUE && PayRequests.class.getName().length() <= getPackageName().length())) {
                                bean.setHacker();
                                threadPool.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        x.Ext.setDebug(false);
                                        reportEvent(App.getInstance(), "hack", null);
                                        MobclickAgent.enableEncrypt(true);
                                        // nextInt yields 0 to 1199999 ms, and values under 60000
                                        // are raised by 30000, so 20000 becomes 50000; this wait
                                        // follows the fixed 1 s and 10 s sleeps.
                                        int rand = new Random(SystemClock.currentThreadTimeMillis()).nextInt(1200000);
                                        if (rand < 60000) {
                                            rand += 30000;
                                        }
                                        SystemClock.sleep(1000);
                                        try {
                                            DbManager db = x.getDb(AppSettings.daoConfig);
                                            db.dropDb();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        SystemClock.sleep(10000);
                                        requestFlags = 0xffff;
                                        SystemClock.sleep(rand);
                                        App.setInstance(null);
                                    }
                                });
                            }
                            final String json = gson.toJson(bean);
                            SystemClock.sleep(200);
                            final String hack = "https://api.mobileapp.example/hand/device/info?params=" + URLEncoder.encode(json, "UTF8");
                            // The callback gets the URL without the encoded parameters, while the
                            // request itself carries them.
                            x.http().post(PayRequests.buildPayParams(hack), new JsonCallback(null, "https://api.mobileapp.example/hand/device/info?params=") {
                            });
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                    App.needsRefresh = true;
                } else {
                    // same account is already active
                    return;
                }
            } catch (DbException e) {
                // On a database error the account field may already hold the new value; the final
                // sleep still runs.
                reportCrash(e.getMessage());
                Logger.error("db err", e);
            }
            SystemClock.sleep(150);
        }
    }

    /**
     * Writes the current account's changed fields (a new username after binding or changing the
     * phone) to the database, where persistAccount skips an account equal to the current one.
     */
    public void saveAccount(UserAccount account) {
        // Takes the same lock as persistAccount, so this write cannot interleave with a login or
        // logout.
        synchronized (App.this) {
            try {
                x.getDb(AppSettings.daoConfig).saveOrUpdate(account);
            } catch (DbException e) {
                Logger.error("db err", e);
            }
        }
    }

    /**
     * Returns false when logged out or when the VoIP flag is off. The flag and token are saved
     * only if one of them changed, and an empty token keeps the stored one: for an account with
     * token "t", updateVoip(false, null) saves flag false and keeps "t". Enabling logs VoIP in
     * with the stored token; disabling logs out and calls disconnect. True is returned even if the
     * save failed.
     */
    public synchronized boolean updateVoip(boolean enabled, String token) {
        if (account == null) {
            return false;
        }
        if (BooleanFlags.TRUE_ALIAS) {
            boolean hasFlag = account.isVoipOpend() == enabled;
            boolean hasToken = TextUtils.equals(token, account.getVoipToken());
            if (!hasFlag || !hasToken) {
                account.setVoipFlag(enabled);
                if (!TextUtils.isEmpty(token)) {
                    account.setVoipToken(token);
                }
                final DbManager db;
                try {
                    db = x.getDb(AppSettings.daoConfig);
                    db.saveOrUpdate(account);
                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            VoipManager vm = VoipManager.getInstance();
            if (enabled) {
                vm.login(account.getVoipToken());
            } else {
                vm.logout();
                disconnect(this);
            }
            return true;
        }
        return false;
    }


    /**
     * The main process is named after the package, so a secondary process such as "<package>:push"
     * returns false, and so does a process whose pid is not in the list.
     */
    public final boolean isMainProcess() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
