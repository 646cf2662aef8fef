/*
 * Adds another account to the current one through a merge request, using either a phone number
 * plus an SMS verification code or a SIM card's ICCID, which can be typed or read from a QR scan.
 * onCreate wires both input panels, then setCurrentTab chooses which one is visible. currentTab
 * later steers submit and the handling of the button ids the two panels share in onClick. Delayed
 * UI work runs through one WeakHandler, which onDestroy clears and sets to null: the resend
 * countdown, the deferred loading dialog, the QR hand-off and the phone prefill. A successful
 * merge closes the screen with RESULT_OK; a failed one is handed to AccountMergeHelper.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.base.abs.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.account.AccountMergeHelper;
import app.base.JsonCallback;
import app.model.UserAccount;
import app.model.ApiResult;
import app.model.PhoneHolder;
import app.util.PayRequests;

import java.util.Locale;

import app.common.Logger;
import app.common.NetworkUtils;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_account_add)
public class AddAccountActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set in onCreate and cleared in onDestroy, so finishCurrentActivity can close the live
     * instance from outside; it holds null while no instance exists.
     */
    public static Activity currentActivity;
    @ViewInject(R.id.tv_title)
    private TextView titleView;
    /**
     * 0 means the phone panel, 1 means the SIM panel, and -1 means no panel chosen yet. submit and
     * the close button branch on this value.
     */
    private int currentTab = -1;
    @ViewInject(R.id.view_login_sim)
    private View simLoginView;
    @ViewInject(R.id.view_login_phone)
    private View phoneLoginView;

    private String countryName, countryId, countryCode;
    private TextView countryNameView, countryCodeView;
    private TextView phoneSubmitView, simSubmitView;
    private TextView codeGetView;
    private EditText phoneInput, iccidInput, codeInput;
    private ProgressDialog progressDialog;
    /**
     * Phone number read in the last phone submit; initPhoneView puts it back into the input when
     * it is non-empty.
     */
    private String phone;
    @ViewInject(R.id.scrollView)
    private NestedScrollView scrollView;

    /**
     * Does nothing when no instance is registered or the registered one is already finishing, so
     * repeated calls are harmless.
     */
    public static void finishCurrentActivity(){
        if (currentActivity != null && !currentActivity.isFinishing()){
            currentActivity.finish();
        }
    }

    /**
     * Sends the merge request for the visible panel. The loading dialog is scheduled first, so
     * every early return goes through setLoadingState to cancel it.
     */
    private void submit() {
        if(!NetworkUtils.isNetworkAvailable(this)){
            showToastRes(R.string.title_network_err);
            return;
        }
        // The loading dialog is only scheduled here, 200 ms ahead, so a request that finishes
        // sooner never shows it. setLoadingState removes the pending SHOW_LOADING before dismissing.
        handler.sendEmptyMessageDelayed(SHOW_LOADING, 200L);
        // The phone merge uses countryId and countryCode as they currently stand: the defaults
        // from onCreate, or the last pick returned by the country screen.
        if (currentTab == 0){
            phoneSubmitView.setEnabled(false);
            phone = phoneInput.getText().toString();
            String code = codeInput.getText().toString();
            // Both the phone and the code must be non-empty; otherwise the pending dialog is
            // cancelled and no request is sent.
            if (TextUtils.isEmpty(phone) ||TextUtils.isEmpty(code)) {
                setLoadingState(false);
                return;
            }
            String params = String.format("https://api.service-host.example/account/merge/phone/add?phone=%s&validateCode=%s&countryId=%s&countryCode=%s",
                    phone, code, countryId, countryCode);
            x.http().post(PayRequests.buildPayParams(params), new JsonCallback(this,params) {

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    // Re-enables the button after a transport error so the user can try again.
                    phoneSubmitView.setEnabled(true);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    phoneSubmitView.setEnabled(true);

                    // Parses the body as a list-style result; getFirstItem supplies the account
                    // that is passed on to finishWithResult.
                    ApiResult<UserAccount> response = gson.fromJson(result, new TypeToken<ApiResult<UserAccount>>() {}.getType());

                    if (response != null && response.isSuccess()){
                        finishWithResult(response.getFirstItem());
                    }else {
                        // The tag passed to handleResponse names the path that failed:
                        // "addAccountByPhone" here, "addAccountByCard" in the SIM branch.
                        AccountMergeHelper mergeHelper = new AccountMergeHelper(AddAccountActivity.this);
                        mergeHelper.handleResponse(response,"addAccountByPhone");
                        super.onSuccessFail(response);
                    }
                }
            });
        }
        else if (currentTab == 1){
            simSubmitView.setEnabled(false);
            // The ICCID is upper-cased with the default locale before it is appended to the
            // request URL.
            String iccid = iccidInput.getText().toString().toUpperCase(Locale.getDefault());
            if (TextUtils.isEmpty(iccid)) {
                setLoadingState(false);
                return;
            }
            String params = "https://api.service-host.example/account/merge/sim/add?iccid=" + iccid;
            x.http().post(PayRequests.buildPayParams(params), new JsonCallback(this,params) {

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    // After an error the button is enabled only if the field still holds at least
                    // 20 characters, matching the rule in the ICCID watcher.
                    simSubmitView.setEnabled(isIccidLengthValid(iccidInput.length()));
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    simSubmitView.setEnabled(true);
                    ApiResult<UserAccount> response = gson.fromJson(result, new TypeToken<ApiResult<UserAccount>>() {}.getType());
                    if (response != null && response.isSuccess()){
                        finishWithResult(response.getFirstItem());
                    }else {
                        AccountMergeHelper mergeHelper = new AccountMergeHelper(AddAccountActivity.this);
                        mergeHelper.handleResponse(response,"addAccountByCard");
                        super.onSuccessFail(response);
                    }

                }
            });
        }else{
            // Reached only while currentTab is -1, for example when setCurrentTab got a value
            // other than 0 or 1.
            showToastRes(R.string.tip_sys_err);
            App.reportCrash("!!onLogin:Error.currentTab="+currentTab);
        }
    }

    /**
     * Only 0 and 1 change the title and swap the two panels. Any other value resets currentTab to
     * -1 and leaves the views as they were.
     */
    private void setCurrentTab(int tab) {
        this.currentTab = tab;
        if(tab==1){
            titleView.setText(R.string.user_account_add_sim);
            simLoginView.setVisibility(View.VISIBLE);
            phoneLoginView.setVisibility(View.GONE);
        }
        else if (tab==0){
            titleView.setText(R.string.user_account_add_phone);
            simLoginView.setVisibility(View.GONE);
            phoneLoginView.setVisibility(View.VISIBLE);
        }else{
            this.currentTab = -1;
        }
    }

    /**
     * Must run after onCreate sets the country defaults, because its last block copies countryCode
     * and countryName into the views.
     */
    private void initPhoneView(View loginView) {
        countryNameView = (TextView) loginView.findViewById(R.id.tv_country_name);
        countryCodeView = (TextView) loginView.findViewById(R.id.tv_country_code);
        phoneSubmitView = (TextView) loginView.findViewById(R.id.view_ok);

        codeGetView = (TextView) loginView.findViewById(R.id.user_code_get);
        phoneInput = (EditText) loginView.findViewById(R.id.user_phone);
        codeInput = (EditText) loginView.findViewById(R.id.user_code);
        // Tapping the country row opens SelectCountryActivity with request 13, and its reply is
        // applied in onActivityResult.
        loginView.findViewById(R.id.ll_country).setOnClickListener(this);
        TextView loginSimButton = (TextView) loginView.findViewById(R.id.btn_login_sim);
        loginSimButton.setOnClickListener(this);
        loginView.findViewById(R.id.btn_code_help).setOnClickListener(this);
        loginSimButton.setText(R.string.user_account_add_sim);

        // Both panels contain a view with android.R.id.closeButton, so onClick clears whichever
        // field belongs to currentTab.
        final View closeButton = loginView.findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(this);

        // The submit buttons in both panels carry the id view_ok, so onClick routes each of them
        // to submit, which branches on currentTab.
        phoneSubmitView.setOnClickListener(this);
        codeGetView.setOnClickListener(this);
        phoneInput.setOnClickListener(focusScrollListener);
        codeInput.setOnClickListener(focusScrollListener);
        phoneInput.setOnTouchListener(touchScrollListener);
        codeInput.setOnTouchListener(touchScrollListener);
        phoneSubmitView.setText(R.string.btn_add_sim);
        loginSimButton.setText(R.string.user_account_add_sim);
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty phone field hides the clear button and disables submit, even when a
                // code is already typed.
                int length = s.length();
                if (length > 0) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                    phoneSubmitView.setEnabled(false);
                }
                // While a countdown message is queued, the resend button stays disabled whatever
                // the phone length, so editing the number cannot cut the wait short.
                if(handler.hasMessages(NO_CACHE_COUNT_DOWN)){
                    return;
                }
                //+86 号码至少 11 位，其他地区至少 5 位
                boolean enabled = TextUtils.equals(countryCodeView.getText(), "+86") ? length >= 11 : length >= 5;
                codeGetView.setEnabled(enabled);
            }
        });
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Submit needs a non-empty phone and a code of at least 4 characters; at 6
                // characters the keyboard is hidden on the assumption that the code is complete.
                int length = s.length();
                int length2 = phoneInput.length();
                phoneSubmitView.setEnabled(length2 > 0 && length >= 4);
                if (length >= 6) {
                    hideKeyboard();
                }
            }
        });
        // countryCode is "86" after onCreate, so on the first call the code view shows "+86" and
        // the name falls back to the hint text when countryName is empty.
        if (!TextUtils.isEmpty(countryCode)) {
            countryCodeView.setText("+" + countryCode);
            if (TextUtils.isEmpty(countryName)){
                countryNameView.setText(R.string.hint_user_country);
            }else{
                countryNameView.setText(countryName);
            }
            if (!TextUtils.isEmpty(phone)) {
                phoneInput.setText(phone);
            }
        }
    }

    /**
     * Both listeners delay the scroll by 200 ms so it runs after the view has reacted to the tap.
     */
    View.OnClickListener focusScrollListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.postDelayed(scrollToBottomTask,200);
        }
    };

    View.OnTouchListener touchScrollListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handler.postDelayed(scrollToBottomTask,200);
            // Returning false leaves the event unconsumed, so the EditText still gets focus and
            // its cursor as usual.
            return false;
        }
    };

    Runnable scrollToBottomTask = new Runnable() {
        @Override
        public void run() {
            // Scrolls to half of the scroll view's bottom coordinate rather than to the real end.
            // For example, a bottom of 1200 px scrolls to y = 600.
            scrollView.scrollTo(0,scrollView.getBottom()/2);
        }
    };

    private void initSimView(View loginView){
        simSubmitView = (TextView) loginView.findViewById(R.id.view_ok);
        iccidInput = (EditText) loginView.findViewById(R.id.user_code_iccid);
        final View closeButton = loginView.findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(this);
        TextView loginPhoneButton = (TextView) loginView.findViewById(R.id.btn_login_phone);
        loginPhoneButton.setOnClickListener(this);
        simSubmitView.setOnClickListener(this);
        iccidInput.setOnClickListener(focusScrollListener);
        iccidInput.setOnTouchListener(touchScrollListener);
        // The SIM submit button starts with the same label as the phone submit button; it stays
        // disabled until the ICCID watcher sees a valid length.
        simSubmitView.setText(R.string.btn_add_sim);
        loginPhoneButton.setText(R.string.user_account_add_phone);
        iccidInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                if (length > 0) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    closeButton.setVisibility(View.GONE);
                }
                // Once 20 characters are reached, the keyboard is hidden and submit is enabled;
                // below that, submit is disabled.
                boolean b = isIccidLengthValid(length);
                if (b){
                    hideKeyboard();
                    simSubmitView.setEnabled(true);
                }
                else{
                    simSubmitView.setEnabled(false);
                }

            }
        });
    }

    /**
     * Checks only the character count; shared by the ICCID watcher and the SIM error callback.
     */
    private boolean isIccidLengthValid(int length){
        return length >= 20;
    }
    /**
     * 添加账号成功，带结果关闭当前界面
     */
    private void finishWithResult(@Nullable UserAccount account) {
        // Returns RESULT_OK with no data Intent, so the caller learns only that an account was
        // added, not which one.
        setResult(Activity.RESULT_OK, null);
        hideKeyboard();
        finish();
    }

    private void startQrScan() {
        // Without camera permission, it asks for it with request code 2 and goes no further;
        // onRequestPermissionsResult calls this method again on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            // value_type 1 is read back in onActivityResult to tell a scan result apart from a
            // country pick.
            intent.putExtra("value_type", 1);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.right_in, R.anim.left_out_25);
        }
    }



    @Override
    public void setLoadingState(boolean loading) {
        // Cancels a SHOW_LOADING that has not fired yet and hides the dialog if it is showing.
        // Both true and false take this same path.
        handler.removeMessages(SHOW_LOADING);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public int getPageId() {
        return 21;
    }

    @Override
    public void finish() {
        // The exit animation applies to every finish, including finishWithResult and
        // finishCurrentActivity.
        super.finish();
        overridePendingTransition(0,R.anim.down_pop_exit);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Dispatch uses the value_type extra in the returned Intent instead of the request code
        // passed in: 1 for a QR scan, 13 for a country pick.
        requestCode = data.getIntExtra("value_type", -1);
        LogUtil.d("requestCode:" + requestCode);
        if (requestCode == 1) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            String result = extras.getString("en_data_text");
            // The scanned text is handed to the handler, which switches to the SIM tab, fills the
            // ICCID field and submits.
            Message msg = handler.obtainMessage(NO_CACHE_ADD_SIM_QR);
            msg.obj=result;
            msg.sendToTarget();
        }else if(requestCode == 13){
            String countryId = data.getStringExtra("en_id");
            String countryCode = data.getStringExtra("en_number");
            String countryName = data.getStringExtra("en_country_name");
            if (countryCodeView != null) {
                countryCodeView.setText("+" + countryCode);
            }
            if (countryNameView != null) {
                countryNameView.setText(countryName);
            }
            // Clearing the number after a country change forces it to be typed again, so the
            // length rule is checked against the new prefix.
            if (phoneInput != null) {
                phoneInput.setText("");
                phoneInput.requestFocus();
            }
            // Stored so that later verification-code and phone-merge requests send the newly
            // chosen country.
            this.countryCode = countryCode;
            this.countryId = countryId;
            LogUtil.d("onActivityResult:" + data.getExtras());
        }
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the default back handling runs, which ends with the overridden
        // finish.
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_phone:
                setCurrentTab(0);
                break;
            case R.id.btn_login_sim:
                setCurrentTab(1);
                break;
            case R.id.user_code_get:
                // The resend button is disabled before the empty-phone check, so it stays disabled
                // when the phone field is empty.
                v.setEnabled(false);
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    return;
                }
                //获取验证倒计时发送“no-cache”message
                Message msg = handler.obtainMessage(NO_CACHE_COUNT_DOWN);
                // The countdown starts at 60 before the request returns, so it blocks repeat taps
                // at once; the handler then counts down once per second.
                msg.arg1 = 60;
                msg.sendToTarget();
                String params = String.format("https://api.service-host.example/send/short/message/v2?phone=%s&countryId=%s&countryCode=%s&type=%s",
                        phone,countryId,countryCode,"addAccont");
                x.http().post(PayRequests.buildPayParams(params), new JsonCallback(null,params) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        // onDestroy sets handler to null, so a reply that arrives after the screen
                        // is gone is dropped here.
                        if (handler == null) {
                            return;
                        }
                        ApiResult<PhoneHolder> response = gson.fromJson(result, new TypeToken<ApiResult<PhoneHolder>>() {
                        }.getType());
                        if (response != null && response.isSuccess()) {
                            PhoneHolder phoneHolder = response.getFirstItem();
                            if (phoneHolder != null) {
                                // On success the number the server returns is posted to the
                                // handler, which writes it back into the phone input.
                                Message msg = handler.obtainMessage(NO_CACHE_DATA_SUCCESS);
                                msg.obj=phoneHolder.getPhone();
                                msg.sendToTarget();
                            }
                        } else {
                            super.onSuccessFail(response);
                            // On failure, pending countdown ticks are removed and a tick of 0 is
                            // sent, which at once shows the "get again" text and re-enables the
                            // button.
                            handler.removeMessages(DEFAULT_COUNT_DOWN);
                            Message msg = handler.obtainMessage(NO_CACHE_COUNT_DOWN);
                            msg.arg1 = 0;
                            msg.sendToTarget();

                        }
                    }
                });

                break;
            case R.id.view_ok:
                submit();
                break;
            case R.id.btn_qr:
                startQrScan();
                break;
            case R.id.ll_country:
                // en_select 1 and value_type 13 are sent to the country screen; onActivityResult
                // reads value_type 13 back from its reply.
                Intent intent=new Intent(this, SelectCountryActivity.class);
                intent.putExtra("en_select", 1);
                intent.putExtra("value_type", 13);
                startActivityForResult(intent,13);
                break;
            case android.R.id.closeButton:
                //删除
                if (currentTab == 0 && phoneInput != null) {
                    phoneInput.setText("");
                    phoneInput.requestFocusFromTouch();
                } else if (currentTab == 1 && iccidInput != null) {
                    iccidInput.setText("");
                    iccidInput.requestFocusFromTouch();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The xUtils annotations on the class and fields are expected to have inflated the layout
        // and injected the annotated views by the time super.onCreate returns.
        super.onCreate(savedInstanceState);
        // These defaults must be set before initPhoneView, which reads countryCode and
        // countryName.
        countryName = getString(R.string.hint_user_country);
        countryId = "1";
        countryCode = "86";
        AddAccountActivity.currentActivity = this;
        if(scrollView!=null){
            // The vertical scrollbar is shown only while App.stateFlag is negative.
            scrollView.setVerticalScrollBarEnabled(App.stateFlag < 0);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeAsUpIndicator(R.drawable.si_close);
        actionbar.setDisplayShowTitleEnabled(false);

        findViewById(R.id.btn_qr).setOnClickListener(this);

        // Both panels are wired up front; setCurrentTab(0) then shows the phone panel first.
        initSimView(simLoginView);
        initPhoneView(phoneLoginView);

        setCurrentTab(0);
        initData();
    }


    private void initData() {
    }


    @Override
    public void onDestroy() {
        // Clearing the handler drops pending countdown ticks and a deferred loading dialog, and
        // the null value lets late callbacks detect that the screen is gone.
        handler.clear();
        handler = null;
        AddAccountActivity.currentActivity = null;
        super.onDestroy();
    }

    //无缓存的message
    private static final int NO_CACHE_COUNT_DOWN = 12;
    /**
     * 12 and 1 are message codes for the handler below; they are not request codes.
     */
    private static final int NO_CACHE_ADD_SIM_QR = 1;
    //设置countdown发送延迟消息，防止验证码反复发送
    private static final int DEFAULT_COUNT_DOWN = NO_CACHE_COUNT_DOWN;
    //验证码请求成功后回填手机号
    private static final int NO_CACHE_DATA_SUCCESS = 11;
    /**
     * Message code for the deferred loading dialog that submit schedules and setLoadingState
     * cancels.
     */
    private static final int SHOW_LOADING = 3;

    @SuppressLint("HandlerLeak")
    WeakHandler<AddAccountActivity> handler = new WeakHandler<AddAccountActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddAccountActivity outterClass = get();
            if (outterClass == null) {
                return;
            }
            switch (msg.what) {
                case NO_CACHE_COUNT_DOWN:
                    // Each tick shows its seconds and queues the next one 1000 ms later. For
                    // example, 60 shows "60s" and queues 59, until the tick of 0 re-enables the
                    // button.
                    codeGetView.setText(msg.arg1 + "s");
                    if (msg.arg1 > 0) {
                        Message msgNext = obtainMessage(DEFAULT_COUNT_DOWN);
                        msgNext.arg1 = msg.arg1 - 1;
                        sendMessageDelayed(msgNext, 1000);
                    } else {
                        // Stops any tick that is still queued, so a reset of 0 sent during a
                        // running countdown ends it.
                        removeMessages(DEFAULT_COUNT_DOWN);
                        codeGetView.setText(R.string.user_code_get_again);
                        codeGetView.setEnabled(true);
                    }
                    break;
                case NO_CACHE_DATA_SUCCESS:  //填入手机号
                    String phone = (String) msg.obj;
                    if (phone != null && phoneInput != null) {
                        phoneInput.setText(phone);
                    }
                    break;
                case SHOW_LOADING:
                    // The dialog is created once, on first use, and is reused for later submits.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(AddAccountActivity.this);
                        progressDialog.setMessage(getString(R.string.tip_loading));
                    }
                    progressDialog.show();
                    break;
                case NO_CACHE_ADD_SIM_QR:
                    // The tab is switched before the text is set, so the ICCID watcher runs while
                    // the SIM panel is visible and the submit call sees currentTab 1.
                    setCurrentTab(1);
                    String result = (String) msg.obj;
                    if (result != null && iccidInput != null) {
                        iccidInput.setText(result);
                        submit();
                    } else if (iccidInput == null) {
                        App.reportCrash("LoginQR.return but EditText is NullPoint");
                    }
                    break;
                default:
                    Logger.e("noCacheHandler:" + msg.what);
                    break;
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts the scan again only when the first requested permission was granted; any other
        // answer shows a camera-permission toast.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQrScan();
        } else {
            showToastRes(R.string.tip_permission_camera);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
