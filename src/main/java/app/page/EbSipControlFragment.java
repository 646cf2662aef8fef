/*
 * Shows the user's call-service state and drives VoIP registration through the shared VoipManager
 * singleton. load() starts three server requests (bound-number status, call log, SMS list) and
 * fills the call list from local storage at once. When the status reply arrives, refreshPhoneViews
 * pushes minutes, package and trust status into VoipManager and enables controls according to the
 * trust state. The bind button runs canRegisterNow, then startVoipCall, which checks permissions
 * and then opens a bind screen, shows a package dialog or registers; registration results come
 * back through the VoipListener callbacks. Most methods read phoneBinding, which stays null until
 * a status reply succeeds.
 */
package app.page;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.ebauth.biz.auth.OnTokenListener;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.ApiResult;
import app.model.CallLog;

import app.util.NoticeUtils;
import app.util.PayRequests;

import app.base.JsonCallback;

import app.ui.BindMobileActivity;
import app.ui.BindMobileActivity2;

import app.ui.adapter.CallHistoryAdapter;

import app.telephone.model.CallContact;
import app.telephone.model.CallSummary;
import app.telephone.model.SmsItem;
import app.telephone.model.SmsRecord;
import app.telephone.model.UserPackageStatus;

import app.common.MessageCipher;

import app.common.Logger;
import app.common.NetworkUtils;

import app.widget.BadgeView;
import app.dialog.MessageDialog;

import app.dialog.Dialog2;
import app.dialog.DialogClickListener;

import app.voip.VoipManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 通话服务主界面
 *
 */
@ContentView(R.layout.fragment_ebsipcontrol)
public class EbSipControlFragment extends BaseBindActivity implements View.OnClickListener, VoipManager.VoipListener {
    /**
     * Static, so one flag is shared by every instance; onResume clears it before showing the trust
     * dialog, so each setting yields one dialog.
     */
    public static boolean showTrustDialogOnResume;
    /**
     * Attached to messageView in initViews and shows the unread SMS count read from SmsRecord.
     */
    public BadgeView unreadBadge;

    @ViewInject(R.id.toolbar_menu)
    public TextView toolbarMenu;
    @ViewInject(R.id.tv_phone_number)
    public TextView phoneNumberView;
    @ViewInject(R.id.tv_bind)
    public TextView bindView;
    @ViewInject(R.id.tv_message)
    public TextView messageView;
    @ViewInject(R.id.tv_call_minute)
    public TextView callMinuteView;
    @ViewInject(R.id.lv_call)
    public ListView callListView;
    @ViewInject(R.id.rl_empty)
    public RelativeLayout emptyLayout;
    @ViewInject(R.id.fragment_toolbar)
    public View toolbarView;
    @ViewInject(R.id.rl_top_tip)
    public RelativeLayout topTipLayout;
    @ViewInject(R.id.tv_top_tips)
    public TextView topTipsView;
    @ViewInject(R.id.ll_to_package)
    public View packageLayout;
    @ViewInject(R.id.tv_change_phone)
    public TextView changePhoneView;

    //用户的套餐绑定状态
    public UserPackageStatus phoneBinding;
    /**
     * Created in initViews; load() and loadCallLog refill it from CallSummary.queryCallAll().
     */
    public CallHistoryAdapter callListAdapter;
    /**
     * While true, onVoipReady posts requestTrust for an untrusted number; error 20000010 turns it
     * off and bindPhoneNumber turns it back on.
     */
    public boolean autoTrustEnabled = true;
    public VoipManager voipManager;
    /**
     * Built lazily by showVerifyTipDialog and reused; onAuthCodeSuccess treats a non-null value as
     * proof that the verify tip was shown.
     */
    public MessageDialog tipDialog;

    /**
     * One-shot flags: the package dialog and the not-supported toast appear at most once until
     * onDestroy resets them.
     */
    public boolean packageHintPending = true;
    public boolean notSupportTipPending = true;

    @Override
    public void load(HttpManager client) {
        super.load(client);
        // The status reply is asynchronous, so the steps after this call run first; at that point
        // phoneBinding is still null on a first load, and refreshVoipStatus returns at once.
        client.post(PayRequests.buildPayParams("https://api.callservice.example/phoneTrusted"), new JsonCallback(this, "https://api.callservice.example/phoneTrusted") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<UserPackageStatus> apiResult = gson.fromJson(result, new TypeToken<ApiResult<UserPackageStatus>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    // On failure phoneBinding is reset to null, so refreshPhoneViews falls into
                    // its unbound branch and zeroes VoipManager's minutes, package and trust
                    // values.
                    phoneBinding = apiResult.getFirstItem();
                } else {
                    super.onSuccessFail(apiResult);
                    phoneBinding = null;
                    App.reportCrash("EbControl.json Fail:" + result);
                }
                // Runs on both branches, so the views always match the latest reply.
                refreshPhoneViews();
            }
        });
        loadCallLog();
        loadSmsList();
        List l = CallSummary.queryCallAll();
        // Shows locally stored calls right away; loadCallLog replaces them once the server list
        // has been stored.
        callListAdapter.setData(l);
        updateUnreadBadge();
        refreshVoipStatus();
    }


    /**
     * Without a status there is nothing to trust, so only the loader is hidden. For an untrusted
     * number with auto-trust on, requestTrust is posted and its own callback hides the loader.
     */
    @Override
    public void onVoipReady() {
        refreshVoipStatus();
        if (phoneBinding == null) {
            hideLoading();
            return;
        }
        boolean trusted = phoneBinding.isTrusted();
        if (autoTrustEnabled && !trusted) {
            requestTrust();
            return;
        }
        hideLoading();
    }

    @Override
    public void onLoginFailed(int errorCode, String message) {
        hideLoading();
        showToast(R.string.eb_login_fail);
    }

    @Override
    public void onVoipError(int errorCode, String message) {
        hideLoading();
        switch (errorCode) {
            case 20000010:
                // Stops a later onVoipReady from posting requestTrust until bindPhoneNumber sets
                // the flag again.
                autoTrustEnabled = false;
                // With a network, a fresh token is fetched and login is retried with the bound
                // number. Otherwise the verify tip is shown.
                if (NetworkUtils.isNetworkAvailable(getContext())) {
                    VoipManager.getInstance().getToken(new OnTokenListener() {
                        @Override
                        public void onTokenSuccess(String token, String userId) {
                            // The status may have become null through a failed reload while the
                            // token was being fetched.
                            if (phoneBinding == null) {
                                return;
                            }
                            voipManager.login(phoneBinding.getPhoneNum(), EbSipControlFragment.this);
                        }

                        @Override
                        public void onTokenFailed(String code) {
                            Logger.log("eb", "onTokenFail:" + code);
                            showVerifyTipDialog();
                            // Only the token failure code "4000001" also ends the VoIP session;
                            // other codes just show the tip.
                            if ("4000001".equalsIgnoreCase(code)) {
                                VoipManager.logout(null, null, false);
                            }

                        }
                    });
                } else {
                    showVerifyTipDialog();

                }
                break;
            case 20000009:
                showToast(R.string.auth_code_invalid);
                break;
            case 20000008:
                //验证码错误
                showToast(R.string.auth_code_error);
                break;
            case 40000004:
                showVerifyTipDialog();
                break;
            default:
                // Codes not listed above show the message text sent with the error.
                showToast(message);
                break;
        }

    }

    @Override
    public void onAuthCodeSuccess() {
        // The toast appears only if the verify tip was built. Dropping the reference makes the
        // next showVerifyTipDialog build a new dialog.
        if (tipDialog != null) {
            tipDialog = null;
            showToast(R.string.eb_auth_code_success);
        }
    }

    /**
     * Precondition: phoneBinding is non-null; onVoipReady checks this before calling.
     */
    public final void requestTrust() {
        x.http().post(PayRequests.buildPayParams("https://api.callservice.example/phoneTrusted/trusted"), new JsonCallback(this, "https://api.callservice.example/phoneTrusted/trusted") {
            @Override
            public void onError(Throwable t, boolean isOnCallback) {
                hideLoading();
                super.onError(t, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                hideLoading();
                ApiResult apiResult = gson.fromJson(result, ApiResult.class);
                if (apiResult != null && apiResult.isSuccess()) {

                    // Marks the cached status trusted (1) locally without fetching it again, so
                    // refreshVoipStatus can show the bound state if registration has already
                    // succeeded.
                    phoneBinding.setTrustedStatus(1);
                    refreshVoipStatus();

                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }

    public final void refreshPhoneViews() {
        if (null == phoneBinding) {
            bindView.setEnabled(false);
            phoneNumberView.setText(R.string.eb_tip_nobind);
            bindView.setText(R.string.btn_bind);
            toolbarMenu.setEnabled(false);
            voipManager.setCallMinutes(0);
            voipManager.setPackageStatus(0);
            voipManager.setTrustedStatus(0);
            return;
        } else {
            // getSurplusMin() is a string; a null or non-numeric value makes Integer.valueOf throw
            // NumberFormatException before any view is updated.
            int callMinutes = Integer.valueOf(phoneBinding.getSurplusMin());

            voipManager.setCallMinutes(callMinutes);
            voipManager.setPackageStatus(phoneBinding.getPackageStatus());
            voipManager.setTrustedStatus(phoneBinding.getTrustedStatus());
            // Passes the trust flag and number to the app-wide instance as well as to VoipManager.
            App.requireInstance().updateVoip(phoneBinding.isTrusted(), phoneBinding.getPhoneNum());
            String phoneNum = phoneBinding.getPhoneNum();
            if (!TextUtils.isEmpty(phoneNum)) {
                phoneNumberView.setText(phoneNum);
            }
            // The tip bar is hidden only when registration is supported; trust state 3 shows it
            // again below.
            if (!phoneBinding.notSupportRegist()) {
                topTipLayout.setVisibility(View.GONE);
            }
            callMinuteView.setText(phoneBinding.getSurplusMin());
            // These defaults hold for any trust state the switch does not list; states 1, 2 and 3
            // override them.
            bindView.setText(R.string.ebsip_start);
            bindView.setEnabled(true);
            toolbarMenu.setEnabled(true);
            packageLayout.setEnabled(true);

            int trustState = phoneBinding.getTrustedStatus();
            switch (trustState) {
                // State 2 reverts to the unbound look even though a number exists, and reports
                // that number.
                case 2:
                    phoneNumberView.setText(R.string.eb_tip_nobind);
                    bindView.setText(R.string.btn_bind);
                    toolbarMenu.setEnabled(false);
                    packageLayout.setEnabled(false);
                    if (!TextUtils.isEmpty(phoneNum)) {
                        App.reportCrash("sipErrStatus:NOBIND:" + phoneNum);
                    }
                    break;
                case 1:

                    // An inactive package leaves the start button enabled; startVoipCall then
                    // shows the package dialog instead of registering.
                    if (!phoneBinding.isPackageActived()) {
                        bindView.setText(R.string.ebsip_start);
                        bindView.setEnabled(true);
                        break;
                    }
                    // With an active package, the button shows success only when VoipManager is
                    // already registered.
                    if (voipManager.isRegistered()) {
                        markBindSuccess();
                    } else {
                        bindView.setText(R.string.ebsip_start);
                        bindView.setEnabled(true);
                    }

                    break;
                case 3:
                    topTipLayout.setVisibility(View.VISIBLE);
                    bindView.setText(R.string.ebsip_start);
                    toolbarMenu.setEnabled(true);

                    // When registration is unsupported, every action is disabled and the
                    // change-phone link is offered; the toast with the server's tip shows only
                    // once.
                    if (phoneBinding.notSupportRegist()) {
                        bindView.setEnabled(false);
                        toolbarMenu.setEnabled(false);
                        packageLayout.setEnabled(false);
                        if (notSupportTipPending) {
                            showToast(phoneBinding.getNotSupportRegisterTips());
                            notSupportTipPending = false;
                        }
                        topTipsView.setText(R.string.eb_not_surpport_regist);
                        changePhoneView.setVisibility(View.VISIBLE);

                    } else {
                        topTipsView.setText(R.string.ebsip_vertify_tips);
                        changePhoneView.setVisibility(View.GONE);

                    }
                    break;
            }

        }

        // Reached only with a non-null status, because the null branch returns. Any trust state
        // below 2 (for example 0 or 1) shows the package dialog once per flag reset.
        if (phoneBinding.getTrustedStatus() < 2 && packageHintPending) {
            packageHintPending = false;
            showPackageStatusDialog();
        }

    }

    /**
     * Checks three runtime permissions and requests the missing ones in one batch with request
     * code 10. The order of the request is phone state, location, storage, so with only location
     * missing the array is [ACCESS_COARSE_LOCATION].
     */
    public final boolean checkPermissions(boolean invoke) {

        FragmentActivity activity = getActivity();
        boolean locationAllow = (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        boolean isSDCardPer = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean isPhonePer = (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);

        ArrayList<String> permissions = new ArrayList<>();
        if (!isPhonePer) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!locationAllow) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!isSDCardPer) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (permissions.size() > 0) {
            permissions.trimToSize();
            String permissionsArr[] = new String[permissions.size()];
            permissions.toArray(permissionsArr);
            /**
             * 第一个参数是activity
             * 第二个参数 是String[]
             * 第三个参数 是请求码
             */
            ActivityCompat.requestPermissions(activity, permissionsArr, 10);
            // Returning false stops the caller; onRequestPermissionsResult restarts startVoipCall
            // once the user answers.
            return false;

        }
        return true;
    }


    /**
     * Does nothing when the package is active. Otherwise it picks a dialog from VoipManager's call
     * state: 0 or 2 gives the buy dialog with action 2, 1 gives the activate dialog with action 1,
     * and any other state shows nothing.
     */
    public final void showPackageStatusDialog() {
        if (null == phoneBinding) {
            return;
        }
        String msg;
        int msgAct = 0;
        if (!phoneBinding.isPackageActived()) {
            switch (voipManager.getCallState()) {
                case 0:
                case 2:
                    // 套餐出现异常
                    msg = getString(R.string.package_error, phoneBinding.getPhoneNum());
                    msgAct = 2;
                    showActionDialog(msg, getString(R.string.not_buy), getString(R.string.buy_now), msgAct);
                    break;
                case 1:
                    msg = getString(R.string.package_not_active, phoneBinding.getPhoneNum());
                    msgAct = 1;
                    showActionDialog(msg, getString(R.string.use_stop), getString(R.string.use_now), msgAct);
                    break;
            }
        }
    }


    /**
     * Disabling the button blocks a second registration.
     */
    public final void markBindSuccess() {
        bindView.setText(R.string.ebsip_has_success);
        bindView.setEnabled(false);
    }

    /**
     * Blocks only when a status exists, its trust state is not 2 and registration is unsupported.
     * A null status passes here, and startVoipCall then returns early.
     */
    public final boolean canRegisterNow() {
        if (phoneBinding != null && phoneBinding.getTrustedStatus() != 2) {
            if (phoneBinding.notSupportRegist()) {
                showToast(phoneBinding.getNotSupportRegisterTips());
                return false;
            }
        }
        return true;
    }

    /**
     * Requires a status and all three permissions. State 2 opens the bind screen with request code
     * 1. State 1 shows the package dialog and registers only when the package is active and
     * VoipManager is not registered. Any other state shows the dialog and registers when the
     * package is active.
     */
    public final void startVoipCall() {
        if (null == phoneBinding) {
            return;
        }
        if (checkPermissions(true)) {
            int trustState = phoneBinding.getTrustedStatus();
            switch (trustState) {
                case 2:
                    startDetailForResult(BindMobileActivity2.class, 1, null);
                    break;
                case 1:
                    showPackageStatusDialog();
                    // showPackageStatusDialog shows nothing for an active package, so here only
                    // the registration state decides the outcome.
                    if (!phoneBinding.isPackageActived()) {
                        break;
                    }
                    if (voipManager.isRegistered()) {
                        markBindSuccess();
                    } else {
                        bindPhoneNumber();
                    }

                    break;
                default:
                    showPackageStatusDialog();
                    if (phoneBinding.isPackageActived()) {
                        bindPhoneNumber();
                    }

                    break;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Only a RESULT_OK for request code 10 restarts the call flow; other request codes
                // are ignored.
                case 10:
                    startVoipCall();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.content:
                // List rows carry their position as the tag; a tag that is not an Integer makes
                // this cast throw.
                int position = (int) v.getTag();
                if (callListAdapter != null) {
                    CallSummary call = (CallSummary) callListAdapter.getItem(position);
                    if (call != null) {
                        callNumber(call.phone);
                    }
                }
                break;
            case R.id.tv_change_phone:
                startDetail(BindMobileActivity.class, null);
                break;
            case R.id.ll_to_package:
            case R.id.toolbar_menu:
                // The package row and the toolbar menu both open the ordering screen, gated by the
                // same registration check.
                if (canRegisterNow()) {
                    //开通套餐
                    startDetail(PackageOrderFragment.class, null);
                }
                break;
            case R.id.tv_message:
                startDetail(SmsListFragment.class, null);
                break;
            case R.id.tv_bind:
                if (canRegisterNow()) {
                    startVoipCall();
                }
                break;
            case R.id.tv_sos:
                startDetail(SosFragment.class, null);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the one-shot hints so they can show again if this instance is used again.
        packageHintPending = true;
        notSupportTipPending = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result is checked, and the request code is ignored. Example: phone state
        // granted but location denied gives grantResults[0] as granted, so startVoipCall runs and
        // checkPermissions asks for location again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startVoipCall();
        } else {
            showToast(R.string.tip_permission_voip);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (showTrustDialogOnResume) {
            showTrustDialogOnResume = false;
            showTrustDialog();
        }
    }

    /**
     * 获取通话记录
     */
    public final void loadCallLog() {
        // Each returned contact becomes a CallLog with a parsed timestamp and is passed to
        // release(). The adapter is refilled from CallSummary only if at least one entry arrived,
        // so an empty list leaves the current rows in place.
        x.http().post(PayRequests.buildPayParams("https://api.callservice.example/phoneTrusted/call/log"), new JsonCallback(this, "https://api.callservice.example/phoneTrusted/call/log") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<CallContact> results = gson.fromJson(result, new TypeToken<ApiResult<CallContact>>() {
                }.getType());
                if (results != null && results.isSuccess()) {
                    List<CallContact> list = results.getResults();
                    if (list != null) {
                        for (CallContact item : list) {
                            CallLog callLog = new CallLog();
                            callLog.phone = item.getContactsPhone();
                            callLog.date = NoticeUtils.parseTime(item.getCallTime(), "yyyy-MM-dd HH:mm:ss");
                            callLog.release();
                        }
                        if (list.size() > 0) {
                            List ls = CallSummary.queryCallAll();
                            callListAdapter.setData(ls);
                        }
                    }
                } else {
                    super.onSuccessFail(results);
                }

            }
        });
    }

    public final void loadSmsList() {
        // Unlike the other requests, the callback gets a null first argument, and a failed result
        // is not passed to onSuccessFail.
        x.http().post(PayRequests.buildPayParams("https://api.callservice.example/phoneTrusted/sms/list"), new JsonCallback(null, "https://api.callservice.example/phoneTrusted/sms/list") {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<SmsItem> results = gson.fromJson(result, new TypeToken<ApiResult<SmsItem>>() {
                }.getType());
                if (results != null && results.isSuccess()) {
                    List<SmsItem> list = results.getResults();
                    if (list != null) {
                        for (SmsItem item : list) {
                            long time = NoticeUtils.parseTime(item.getDate(), "yyyy-MM-dd HH:mm:ss");
                            // Message bodies are decrypted with VoipManager's key and IV before
                            // being stored, and the badge is updated once after the whole list has
                            // been saved.
                            String content = MessageCipher.decrypt(item.getContent(), VoipManager.cipherKey, VoipManager.cipherIv);
                            SmsRecord.saveSms(item.getContactsPhone(), time, content);

                        }
                        updateUnreadBadge();
                    }

                }
            }
        });
    }

    /**
     * 请及时进行认证
     */
    public final void showTrustDialog() {
        Context context = getContext();
        // Returns without a dialog when the page has no context.
        if (context == null) {
            return;
        }
        Dialog2 dialog = new Dialog2(null, getString(R.string.trust_tip), getString(R.string.trust_later), null,
                new String[]{getString(R.string.trust_now)}, context, Dialog2.DialogStyle.Alert, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int which) {
                // Only a non-negative which value starts the call flow.
                if (which >= 0) {
                    startVoipCall();
                }
            }
        });
        dialog.show();
    }

    public final void showVerifyTipDialog() {

        // Built once, set to cancellable and shown again on later calls, until onAuthCodeSuccess
        // drops the reference.
        if (tipDialog == null) {
            tipDialog = new MessageDialog(null, getString(R.string.ebsip_vertify_tips), getString(R.string.btn_i_know), null, null, getContext(),
                    Dialog2.DialogStyle.Alert, null);
            tipDialog.setCancelable(true);
        }
        tipDialog.show();
    }

    public final void showActionDialog(String msg, String leftValue, String rightValue, final int action) {
        Dialog2 dialog2 = new Dialog2(null, msg, leftValue, null,
                new String[]{rightValue}, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int which) {
                if (which >= 0) {
                    // Actions 0 and 2 open the ordering screen and 1 opens the package list; any
                    // other value does nothing.
                    switch (action) {
                        case 0://开通套餐
                        case 2:
                            startDetail(PackageOrderFragment.class, null);
                            break;
                        case 1://未开通套餐
                            startDetail(EbPackageListFragment.class, null);
                            break;
                    }

                }
            }
        });
        dialog2.show();
    }


    public final void bindPhoneNumber() {
        // The loader is shown before the null check. On a normal path the VoipListener callbacks
        // for this registration hide it.
        showLoading();
        if (null == phoneBinding) {
            return;
        }
        // Lets onVoipReady after this registration post requestTrust again, undoing the change
        // made for error 20000010.
        autoTrustEnabled = true;
        String callNumber = phoneBinding.getPhoneNum();
        voipManager.register(callNumber, this);
    }

    public final void refreshVoipStatus() {
        if (phoneBinding == null) {
            return;
        }
        boolean trusted = phoneBinding.isTrusted();
        /**
         * 如果用户已经认证，并且registerSip成功，则标记为已开通
         */
        if (voipManager.isRegistered() && trusted) {
            markBindSuccess();
        }
    }

    @Override
    public void initViews(View rootView) {
        callListAdapter = new CallHistoryAdapter();
        callListAdapter.setOnClickListener(this);

        // The null check keeps a repeated initViews from attaching a second badge to messageView.
        if (unreadBadge == null) {
            unreadBadge = new BadgeView(getContext());
            unreadBadge.setTargetView(messageView);
        }

        voipManager = VoipManager.getInstance();
        super.initViews(rootView);
        callListView.setEmptyView(emptyLayout);
        toolbarMenu.setText(R.string.ebsip_buy);
        toolbarMenu.setEnabled(false);
        toolbarMenu.setOnClickListener(this);

        changePhoneView.setOnClickListener(this);
        Toolbar toolbar = (Toolbar) toolbarView.findViewById(R.id.toolbar);
        // The title and back navigation are set only when the toolbar layout contains a Toolbar.
        if (toolbar != null) {
            TextView titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
            titleView.setText(getString(R.string.ebsip_title));
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
        messageView.setOnClickListener(this);
        rootView.findViewById(R.id.tv_sos).setOnClickListener(this);
        bindView.setOnClickListener(this);
        packageLayout.setOnClickListener(this);
        callListView.setAdapter(callListAdapter);
        // Bind and package controls stay disabled until a status reply reaches refreshPhoneViews.
        if (phoneBinding == null) {
            bindView.setEnabled(false);
            packageLayout.setEnabled(false);
        }

    }

    public final void updateUnreadBadge() {
        // Read from the local SMS store, so it reflects what loadSmsList has saved so far.
        int number = SmsRecord.getUnreadCount();
        unreadBadge.setBadgeCount(number);

    }

    @Override
    public int getTitleRes() {
        return R.string.ebsip_title;
    }

    @Override
    public int getStatsIdRes() {
        return 170;
    }

}
