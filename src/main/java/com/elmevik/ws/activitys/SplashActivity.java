/*
 * Launch screen that gates the app behind a privacy-consent dialog, registers Getui push, asks the
 * server for a version verdict and a lease flag, then routes to WelcomeActivity or MainActivity.
 * Routing is driven by message 0 on the weak handler. startSplashFlow posts it with a 3 second
 * delay, a required update cancels it and the update dialog re-sends it on dismissal, and the
 * handler turns it into startHomeActivity(true), which also needs the static splashReady flag set
 * in onCreate. computeVersionCode compares the installed version with the one saved when the guide
 * was last shown, and so picks the target screen.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import app.dialog.VersionUpdateDialog;
import app.model.ApiResult;
import app.model.VersionInfo;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.common.NetworkUtils;
import app.ui.WebFragment;
import app.util.AppSettings;
import app.util.PayRequests;

import com.base.abs.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.PushService;
import com.mob.MobSDK;
import com.elmevik.ws.App;
import com.elmevik.ws.NetStatusReceiver;
import com.elmevik.ws.getui.PushIntentService;
import com.elmevik.ws.myapp.R;

import app.base.JsonCallback;

import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.x;

@ContentView(R.layout.activity_splash)
@TargetApi(Build.VERSION_CODES.M) //6.0
public class SplashActivity extends BaseActivity {
    /**
     * Process-wide flag shared by every instance; startHomeActivity(true) returns early while it
     * is false, and back presses are swallowed until it is set.
     */
    public static Boolean splashReady = Boolean.FALSE;
    String versionName;
    /**
     * True while an update dialog is pending, so a permission result cannot route past it; the
     * dialog's dismissal or a missing VersionInfo clears it.
     */
    Boolean updateRequired = false;//是否需要更新
    /**
     * Stays true unless a version response was parsed before routing, and is forwarded as the
     * CHECK_UPDATE extra.
     */
    boolean checkUpdate = true;
    /**
     * Any message 0 means route now: the 3 second timer, an update dialog dismissal and a null
     * VersionInfo all send it.
     */
    @SuppressLint("HandlerLeak")
    WeakHandler handler = new WeakHandler<SplashActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SplashActivity o = get();
            if (o == null) return;
            // Drops any other queued message 0, such as a still-pending timer after a dialog
            // dismissal, so only one routing attempt runs.
            removeMessages(0);
            o.startHomeActivity(true);
        }
    };
    /**
     * Cache for computeVersionCode; 0 means either not computed yet or no newer version found, and
     * in that case it is recomputed on each call.
     */
    private int versionCode = 0;

    /**
     * Installs the APK whose download tag sits in App.pendingTag. prompt is true after a download
     * and false when returning from the settings screen, so a refusal there does not lead to
     * another permission request.
     */
    private void installUpdate(boolean prompt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//兼容8.0
            boolean b = getPackageManager().canRequestPackageInstalls();
            if (b) {
                NetworkUtils.installApk(this, App.requireInstance().pendingTag, 1);
            } else if (prompt) {
                // Only reached when prompt is true; the answer arrives in
                // onRequestPermissionsResult with code 1.
                String permission = Manifest.permission.REQUEST_INSTALL_PACKAGES;
                ActivityCompat.requestPermissions(this, new String[]{permission}, 1);
            }
        } else {
            // Before API 26 there is no per-app install permission to check, so the install starts
            // directly.
            NetworkUtils.installApk(this, App.requireInstance().pendingTag, 1);
        }
    }

    /**
     * 请求版本检查
     */
    private void requestVersionCheck() {
        // Marks the check as outstanding until a version response is parsed.
        checkUpdate = true;
        String url = "https://api.service.example/check/version?hdtype=android&ver=" + App.versionCode;
        RequestParams params = PayRequests.buildPayParams(url);
        JsonCallback callback = new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // handler is nulled in onDestroy, so a response that arrives after the activity is
                // gone is ignored.
                if (handler == null) return;
                ApiResult apiResult = SplashActivity.this.gson.fromJson(result, new TypeToken<ApiResult<VersionInfo>>() {
                }.getType());
                if (apiResult != null) {
                    int status = apiResult.status;
                    // Any parsed response counts as a finished check, whatever its status.
                    checkUpdate = false;
                    updateRequired = false;
                    // Status -2 or lower asks for an update; -1 and above leave the 3 second timer
                    // running, so routing goes ahead as normal.
                    if (status < -1) {
                        // Cancels the pending timer so that routing waits for the update dialog.
                        handler.removeMessages(0);
                        updateRequired = true;
                        // Only -3 makes the update optional; for example -2 or -4 force it.
                        boolean mustUpdate = status != -3;
                        showUpdateDialog(mustUpdate, (VersionInfo) apiResult.getFirstItem());
                    }
                }
            }
        };
        x.http().post(params, callback);

        //是否是租赁版本
        url = "https://api.service.example/leaseFlag";
        params = PayRequests.buildPayParams(url);
        callback = new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult apiResult = SplashActivity.this.gson.fromJson(result, new TypeToken<ApiResult<String>>() {
                }.getType());
                if (apiResult != null) {
                    // Set only when the lease response parses; this request has no effect on
                    // routing.
                    App.safeMode = apiResult.isSuccess();
                }
            }
        };
        x.http().post(params, callback);
    }

    /**
     * Derives an entry code from the installed version and the one saved under sp_first_run. If
     * the installed major is higher, the code is major*1000. Otherwise, if the installed minor is
     * higher, it is major*1000 + minor*100. Otherwise it is 0. For example, 3.2 over a saved 2.5
     * gives 3000, 2.3 over 2.1 gives 2300, 2.1 over 2.1 gives 0, and a fresh install of 2.0 gives
     * 2000.
     */
    private int computeVersionCode() {
        int versionCode = this.versionCode;
        // A positive cached result is returned as is.
        if (versionCode > 0) return versionCode;
        String versionName = getVersionName();
        String first_version = AppSettings.getString("sp_first_run", "");
        int c1 = 0, c1_1 = 0;
        String[] v1 = versionName.split("\\.");
        // A version without a dot leaves major and minor at 0; an unparsable major becomes 2.
        if (v1.length >= 2) {
            int c0 = 2;
            try {
                c0 = Integer.valueOf(v1[0]);
            } catch (NumberFormatException ignore) {
            }
            c1 = 0;
            try {
                c1 = Integer.valueOf(v1[1]);
            } catch (NumberFormatException ignore) {
            }

            c1_1 = c0;
        }
        int c2 = 0, c2_1 = 0;
        // An empty saved value splits into a single element, so a first run leaves the saved major
        // and minor at 0.
        String[] v2 = first_version.split("\\.");
        if (v2.length >= 2) {
            int c0 = 1;
            try {
                c0 = Integer.valueOf(v2[0]);
            } catch (NumberFormatException ignore) {
            }
            try {
                c2 = Integer.valueOf(v2[1]);
                // The saved major is kept only when the saved minor also parses.
                c2_1 = c0;
            } catch (NumberFormatException ignore) {
            }
        }

        if (c1_1 > c2_1) {
            this.versionCode = c1_1 * 1000;
        } else if (c1 > c2) {
            this.versionCode = c1_1 * 1000 + c1 * 100;
        }
        return this.versionCode;
    }

    /**
     * Reads versionName from the package once, caches it and strips every v or V, so v2.3 becomes
     * 2.3; if the lookup fails, the field stays as it was.
     */
    private String getVersionName() {
        if (TextUtils.isEmpty(versionName)) {
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
                if (pi != null) {
                    versionName = pi.versionName.replaceAll("[vV]", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return versionName;
    }

    /**
     * route is true for handler-driven calls, which also need splashReady; the expired-access path
     * passes false. markExpired runs before that check in both cases.
     */
    private void startHomeActivity(boolean route) {
        App.requireInstance().markExpired();
        if (route && !splashReady) return;
        int enterVersion = computeVersionCode();
        Class target;
        if (enterVersion >= 2000) {//newer major version than the one last run: show the guide pages
            target = WelcomeActivity.class;
            // Saving the current version makes the next launch compute 0 and open MainActivity.
            // For example, 2300 opens WelcomeActivity, while 1500 or 0 opens MainActivity.
            AppSettings.putString("sp_first_run", getVersionName());
        } else {
            target = MainActivity.class;
        }
        Intent intent = new Intent(SplashActivity.this, target);
        intent.putExtra("CHECK_UPDATE", checkUpdate);
        // en_id carries the entry code, which WelcomeActivity uses to pick its image set.
        intent.putExtra("en_id", enterVersion);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(0, R.anim.fade_out);
        finish();
    }

    @Override
    public int getPageId() {
        return 10;
    }

    /**
     * With no App instance, access is granted; otherwise the result depends on isExpired.
     */
    protected boolean checkAppAccess() {
        App i = App.requireInstance();
        return i != null ? !i.isExpired() : true;
    }

    /**
     * Initialises Getui with the application context and its PushService, then registers
     * PushIntentService for push events; permission result code 0 calls this again.
     */
    private void registerPush() {
        PushManager instance = PushManager.getInstance();
        instance.initialize(this.getApplicationContext(), PushService.class);
        instance.registerPushIntentService(this.getApplicationContext(), PushIntentService.class);
    }

    /**
     * A null VersionInfo drops the update and routes at once; otherwise the dialog holds routing
     * until it is dismissed.
     */
    private void showUpdateDialog(boolean isForce, VersionInfo versionInfo) {
        if (versionInfo == null) {
            updateRequired = false;
            handler.sendEmptyMessage(0);
            return;
        }
        VersionUpdateDialog dialog = new VersionUpdateDialog(this);
        dialog.updateVersion(versionInfo);
        dialog.setForceUpdate(isForce);
        dialog.setOnDownloadCompletedListener(new VersionUpdateDialog.DownloadCompletionListener() {
            @Override
            public void onDownloadComplete(String tag) {
                // The download tag is kept on App so that installUpdate and the permission and
                // settings callbacks can reach it later.
                App.requireInstance().pendingTag = tag;
                installUpdate(true);
            }
        });
        dialog.setDissMissListerner(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Any dismissal clears updateRequired and routes.
                updateRequired = false;
                handler.sendEmptyMessage(0);
            }
        });
        dialog.showDialog();
    }

    private void showPrivacyDialog() {
        Dialog2 dialog2 = new Dialog2(getString(R.string.privacy_title),
                getString(R.string.privacy_content),
                getString(R.string.privacy_cancle), null,
                new String[]{getString(R.string.privacy_agree)},
                this,
                Dialog2.DialogStyle.Alert, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int currentSelection) {
                // A negative selection is the cancel button: the activity closes without storing
                // consent, so the dialog shows again on the next launch.
                if (currentSelection < 0) {
                    finish();
                } else {
                    // Stores the version code, at least 1, as the consent marker; onPostCreate
                    // treats any value above 0 as agreed.
                    AppSettings.setUserPrivacy(Math.max(1, computeVersionCode()));
                    startSplashFlow();
                }
                // Reports the choice to MobSDK in both branches, true only for agree.
                MobSDK.submitPolicyGrantResult(currentSelection >= 0, null);
            }
        });
        dialog2.setMsgSpannable(new Dialog2.OnMessageClickListener() {
            @Override
            public void onMessageClick(String fullText, int index) {
                Bundle bundle = new Bundle();
                // An empty link text falls back by index: 0 opens the user agreement in
                // App.language, and any other index opens the privacy page.
                if (TextUtils.isEmpty(fullText)) {
                    if (index == 0) {
                        fullText = "https://api.service.example/userAgreement?lang=" + App.language;
                    } else {
                        fullText = "http://global.service.example/privacy.html";
                    }
                }
                bundle.putString("en_url", fullText);
                Intent intent = new Intent(SplashActivity.this, DetailActivity.class);
                intent.putExtra("fragment_dst", WebFragment.class.getName());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Not cancelable, so only the two buttons close it.
        dialog2.setCancelable(false);
        dialog2.show();
    }

    /**
     * While access is still valid, it starts the network checks and the 3 second route timer;
     * otherwise it routes at once without needing splashReady.
     */
    private void startSplashFlow() {
        if (checkAppAccess()) {
            NetStatusReceiver.onNetworkAvailable();
            requestVersionCheck();
            handler.sendEmptyMessageDelayed(0, 3000);
        } else {
            startHomeActivity(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 ends the activity; any other code, such as 2 from the unknown-sources settings,
        // retries installUpdate without prompting again.
        if (requestCode == 1) {
            finish();
        } else {
            installUpdate(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until splashReady is set.
        if (splashReady) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pageTrackingEnabled = false;
        featureFlags = 0;
        // Window features must be requested before any content view exists, so this runs before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        registerPush();//推送

        // Sets the process-wide flag that startHomeActivity(true) checks.
        synchronized (splashReady) {
            if (!splashReady) splashReady = true;
        }
        // Classifies the screen once per process by diagonal inches: 3.0 gives -1, 5.5 gives 1 and
        // 10.1 gives 2.
        if (App.stateFlag == 0) {//Make sure detect the screen size
            double size = NetworkUtils.getScreenInches(this);
            if (size > 0) {//屏幕尺寸
                if (size < 3.51d) {
                    App.stateFlag = -1;
                } else if (size > 7.88d) {
                    App.stateFlag = 2;
                } else {
                    App.stateFlag = 1;
                }
            } else {
                // A non-positive size leaves stateFlag at 0, so the next creation measures again.
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        // With the handler nulled, the version callback returns without acting.
        handler.clear();
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A stored value of 0 or below means consent was never given.
        int isPrivacy = AppSettings.getUserPrivacy();
        if (isPrivacy <= 0) {
            showPrivacyDialog();
        } else {
            startSplashFlow();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // Code 1 is the install permission. A refusal on API 26+
            // opens the unknown-sources settings with code 2, which onActivityResult handles.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                NetworkUtils.installApk(this, App.requireInstance().pendingTag, 1);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//兼容8.0 提示用户授权参见通知提示安装应用
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri packageURI = Uri.parse("package:" + getPackageName());
                intent.setData(packageURI);
                startActivityForResult(intent, 2);
            }
            return;
        } else if (requestCode == 0) {
            // Code 0 retries push registration, then falls through to the routing check below.
            registerPush();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Results other than code 1 also set splashReady. They route at once only when no update
        // dialog is pending and no message 0 is queued; otherwise the queued message routes later.
        synchronized (splashReady) {
            if (!splashReady) splashReady = true;
        }
        if (!updateRequired && !handler.hasMessages(0))
            startHomeActivity(true);
    }
}
