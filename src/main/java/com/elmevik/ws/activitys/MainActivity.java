/*
 * Hosts four tab fragments in one container, showing one and hiding the rest, and passes back
 * presses, permission results and activity results on to the fragment that owns them. onCreate
 * either builds the fragments or looks up restored ones by their class-name tags, then selectTab
 * shows the requested one and reports page start and end to the analytics agent. When the
 * CHECK_UPDATE extra is set, onResume asks the server for a newer version. A qualifying reply
 * opens an update dialog, and a finished download stores its tag on the App instance before going
 * through installApk. Request codes 1 and 2 belong to the install flow, while other codes carry a
 * tab index in bits 13-15.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.ui2.DestinationFragment;
import app.dialog.VersionUpdateDialog;
import app.model.ApiResult;
import app.model.UserAccount;
import app.model.VersionInfo;
import app.ui.HomeFragment;
import app.ui.MineFragment;
import app.ui.NumberManagerFragment;
import app.util.AppSettings;
import app.util.PayRequests;

import com.base.abs.BaseActivity;
import com.base.widget.HomeTab;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;

import app.common.Logger;
import app.common.NetworkUtils;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.voip.VoipManager;
import ui.guide.GuideOverlayView;

/**
 * 主界面，底部标签切换四个页面
 */
@ContentView(R.layout.content_main)
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key in AppSettings whose stored value is the key itself; any non-null value means the guide
     * has already been shown.
     */
    public static final String firstRunKey = MainActivity.class.getCanonicalName() + "_first_run";
    /**
     * Taken from the CHECK_UPDATE intent extra in onCreate and cleared once a version reply
     * parses, so a later onResume does not check again.
     */
    public boolean checkUpdate = false;

    @ViewInject(R.id.tab_home)
    public HomeTab homeTab;
    @ViewInject(R.id.tab_number)
    public HomeTab numberTab;
    @ViewInject(R.id.tab_destination)
    public HomeTab destinationTab;
    @ViewInject(R.id.tab_mine)
    public HomeTab mineTab;

    /**
     * Array order fixes the tab indices: 0 home, 1 destination, 2 number, 3 mine. This order must
     * match the setActivated calls in selectTab and the ids in onClick, and the names double as
     * fragment tags in onCreate.
     */
    public String[] fragmentClassNames = new String[]{
            HomeFragment.class.getName(),
            DestinationFragment.class.getName(),
            NumberManagerFragment.class.getName(),
            MineFragment.class.getName(),
    };

    /**
     * Parallel to fragmentClassNames and filled once in onCreate; currentTab indexes it and starts
     * at 0.
     */
    public List<BaseFragment> tabFragments;
    public int currentTab;

    /**
     * On Android O and up, installing needs the unknown-sources grant. Without it, showNoticeTips
     * decides whether to ask, with code 1, whose answer arrives in onRequestPermissionsResult. The
     * false case is used after returning from the settings screen, so a still-missing grant does
     * not start the request again.
     */
    public final void installApk(boolean showNoticeTips) {
        String path = App.getInstance().pendingTag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean canInstallApk = getPackageManager().canRequestPackageInstalls();
            if (canInstallApk) {
                NetworkUtils.installApk(this, path, 1);
            } else if (showNoticeTips) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
            }
        } else {
            NetworkUtils.installApk(this, path, 1);
        }
    }

    public final void checkVersion() {
        String url = "https://api.vendor.example/check/version?hdtype=android&ver=" + App.versionCode;

        RequestParams requestParams = PayRequests.buildPayParams(url);

        Callback.CommonCallback<String> commonCallback = new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                // Replies are parsed into ApiResult<VersionInfo>; a null parse leaves checkUpdate
                // set, so the next onResume tries again.
                ApiResult<VersionInfo> apiResult = gson.fromJson(result, new TypeToken<ApiResult<VersionInfo>>() {
                }.getType());
                if (apiResult != null) {
                    // Cleared before the status test, so a reply that offers no update also stops
                    // further checks.
                    checkUpdate = false;
                    // Status 0 and up, or -1, offer no update. Status -3 gives an optional update
                    // and any other negative status a forced one: -2 gives forceUpdate true, and
                    // -3 gives false.
                    if (apiResult.status >= 0 || apiResult.status == -1) {
                        return;
                    }
                    boolean forceUpdate = apiResult.status != -3;
                    performDownload(forceUpdate, apiResult.getFirstItem());
                }
            }
        };

        x.http().post(requestParams, commonCallback);
    }

    /**
     * Index normalisation: a negative index is negated. From the tab count up, bits 13-15 are used
     * instead, e.g. 0x4005 & 0xE000 = 0x4000, >> 13 = 2. Anything still out of range is taken
     * modulo the count.
     */
    public void selectTab(int tabIndex) {
        if (tabIndex < 0) {
            tabIndex = -tabIndex;
        }
        if (tabIndex >= fragmentClassNames.length) {
            tabIndex = ((tabIndex & 0xE000) >> 13);
        }
        // Bits 13-15 yield 0 to 7, so this second pass can still be needed: 0xE000 gives 7, and 7
        // % 4 = 3.
        if (tabIndex >= fragmentClassNames.length) {
            tabIndex = tabIndex % fragmentClassNames.length;
        }
        homeTab.setActivated(tabIndex == 0);
        destinationTab.setActivated(tabIndex == 1);
        numberTab.setActivated(tabIndex == 2);
        mineTab.setActivated(tabIndex == 3);

        BaseFragment fragment = tabFragments.get(tabIndex);
        // The old page id is read from currentTab before it is overwritten at the end. onPageEnd
        // is sent only when the tab actually changes.
        String oldPageId = getString(tabFragments.get(currentTab).getTitleRes());
        String curPageId = getString(fragment.getTitleRes());
        if (currentTab != tabIndex) {
            MobclickAgent.onPageEnd(oldPageId);
        }
        MobclickAgent.onPageStart(curPageId);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < fragmentClassNames.length; i++) {
            if (i == tabIndex) {
                // The activity intent's extras are merged into the shown fragment's own arguments
                // each time it is selected. This only happens when both bundles exist.
                Bundle args = fragment.getArguments();
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (args != null && extras != null) {
                    args.putAll(extras);
                }
                transaction.show(fragment);
            } else {
                transaction.hide(tabFragments.get(i));
            }
        }
        // commitAllowingStateLoss lets selectTab run from onActivityResult or after state was
        // saved without throwing IllegalStateException.
        transaction.commitAllowingStateLoss();
        currentTab = tabIndex;
    }

    /**
     * The key is written before the overlay is shown, so the guide appears at most once unless the
     * TEST extra clears it.
     */
    public final void showGuide(View view) {
        String firstRun = AppSettings.getString(firstRunKey);
        if (firstRun != null) {
            return;
        }
        AppSettings.putString(firstRunKey, firstRunKey);
        GuideOverlayView overlay = new GuideOverlayView(this);
        overlay
                .setHighView(view)
                .setHighlightSize(46, 51)
                .setType(2)
                .show();
    }

    public final void performDownload(boolean forceUpdate, VersionInfo item) {
        VersionUpdateDialog d = new VersionUpdateDialog(this);
        d.updateVersion(item);
        d.setForceUpdate(forceUpdate);
        d.setOnDownloadCompletedListener(new VersionUpdateDialog.DownloadCompletionListener() {
            @Override
            public void onDownloadComplete(String tag) {
                App app = App.getInstance();
                // The tag is kept on the App instance, so a later installApk or permission result
                // can still find it after a settings round-trip.
                app.pendingTag = tag;
                installApk(true);
            }
        });
        d.showDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: 安装界面返回；2: 从未知来源设置界面返回
        if (requestCode == 1 || requestCode == 2) {
            // Code 1 means the installer screen returned, and the activity finishes. Code 2 means
            // the unknown-sources settings screen returned, and the install is retried without
            // asking again.
            if (requestCode == 1) {
                finish();
            } else {
                installApk(false);
            }
        } else {
            // 请求码的第13-15位表示标签位置，低12位为原请求码
            int viewPos = (requestCode & 0xE000) >> 13;
            // viewPos is always 0 to 7, so the size check rejects 4 to 7. For example, requestCode
            // 0x4005 goes to tab 2 and the fragment receives code 5.
            boolean inCache = viewPos >= 0 && viewPos < tabFragments.size();
            Logger.e("onAR: viewPos=" + viewPos + ",inCache=" + inCache);
            if (inCache) {
                UserAccount account = App.getInstance().getAccount();
                // The tab switches only for an account with a valid token, but the result is
                // delivered to the fragment either way.
                if (account != null && account.validToken()) {
                    selectTab(viewPos);
                }
                tabFragments.get(viewPos).onActivityResult(requestCode & 0xFFF, resultCode, data);
            } else {
                Logger.i("notInCache,resultCode=0x" + Integer.toHexString(resultCode));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The current fragment may consume the press first. Otherwise, a non-home tab returns to
        // home, and home leaves the activity.
        if (tabFragments.get(currentTab).onBackPressed()) {
            return;
        }
        if (currentTab == 0) {
            super.onBackPressed();
        } else {
            selectTab(0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_destination:
                selectTab(1);
                break;
            case R.id.tab_home:
                selectTab(0);
                break;
            case R.id.tab_mine:
                selectTab(3);
                break;
            case R.id.tab_number:
                selectTab(2);
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // These are set before super.onCreate, so they are already in place while the base class's
        // onCreate runs.
        pageTrackingEnabled = false;
        featureFlags = 0x05;
        super.onCreate(savedInstanceState);
        // Layout and tab views are bound explicitly here as well as through the annotations.
        setContentView(R.layout.content_main);

        this.homeTab = findViewById(R.id.tab_home);
        this.numberTab = findViewById(R.id.tab_number);
        this.destinationTab = findViewById(R.id.tab_destination);
        this.mineTab = findViewById(R.id.tab_mine);

        this.homeTab.setOnClickListener(this);
        this.numberTab.setOnClickListener(this);
        this.destinationTab.setOnClickListener(this);
        this.mineTab.setOnClickListener(this);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // The TEST extra clears the first-run key, so showGuide displays the overlay again.
        if (extras.getBoolean("TEST")) {
            AppSettings.putString(firstRunKey, null);
        }
        // The current field value is the default, so without the extra checkUpdate stays false.
        checkUpdate = extras.getBoolean("CHECK_UPDATE", checkUpdate);
        extras.putBoolean("en_hide_title", false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        tabFragments = new ArrayList<>(fragmentClassNames.length);
        // After recreation, the FragmentManager has already re-added the fragments under their
        // class-name tags. Looking them up by tag avoids adding duplicates, and all are hidden
        // until selectTab shows one.
        if (savedInstanceState != null) {
            FragmentManager manager = getSupportFragmentManager();
            for (String clsName : fragmentClassNames) {
                BaseFragment fragment = (BaseFragment) manager.findFragmentByTag(clsName);
                transaction.hide(fragment);
                tabFragments.add(fragment);
            }
        } else {
            for (String clsName : fragmentClassNames) {
                // New fragments receive the extras bundle, including en_hide_title, as their
                // arguments.
                BaseFragment fragment = (BaseFragment) Fragment.instantiate(this, clsName, extras);
                transaction.add(android.R.id.tabcontent, fragment, clsName).hide(fragment);
                tabFragments.add(fragment);
            }
        }
        // The initial tab comes from the en_jump extra, defaulting to 0, after the fragments are
        // committed.
        transaction.commit();
        selectTab(getIntent().getIntExtra("en_jump", 0));
        showGuide(numberTab);

        UserAccount account = App.getInstance().getAccount();
        // VoIP is started only for an account that exists and reports it as opened.
        if (account != null) {
            if (account.isVoipOpend()) {
                VoipManager voipMgr = VoipManager.getInstance();
                voipMgr.start(null);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the install-packages request from installApk. If it is denied on O and up, the
        // unknown-sources settings screen opens with code 2, which returns through
        // onActivityResult. Any other code is forwarded to the current fragment.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String path = App.getInstance().pendingTag;
                NetworkUtils.installApk(this, path, 1);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 2);
                }
            }
        } else {
            if (currentTab >= 0 && currentTab < tabFragments.size()) {
                tabFragments.get(currentTab).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        if (checkUpdate) {
            checkVersion();
        }
    }

    @Override
    public void onStop() {
        // Every stop of this activity resets the App-wide loggedIn flag.
        App.loggedIn = false;
        super.onStop();
    }

    @Override
    public int getPageId() {
        return -11;
    }

}
