/*
 * Runs a sign-in screen with two modes. Phone mode asks for an SMS code and then submits the
 * number and the code. SIM mode submits a card identifier that is typed in or read from a QR scan.
 * onCreate wires both layouts, restores the last country and phone from AppSettings, and opens
 * phone mode. switchLoginMode sets loginMode, and doLogin and the shared clear button read it to
 * pick their fields. A WeakHandler runs the delayed loading dialog and the code-button countdown,
 * and feeds scanned or returned values into fields. Child screens report back through
 * onActivityResult, keyed by a "value_type" extra.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.BindMobileActivity2;
import app.ui.CardActivationFragment;
import app.ui.ValidatePhoneFragment;
import app.ui.WebFragment;

import app.base.JsonCallback;

import app.model.ApiResult;
import app.model.PhoneHolder;
import app.model.UserAccount;

import app.util.AppSettings;
import app.util.PayRequests;

import app.common.CipherUtils;
import app.common.NetworkUtils;

import com.base.abs.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.scrollView)
    public NestedScrollView scrollView;
    @ViewInject(R.id.tv_title)
    public TextView titleText;
    @ViewInject(R.id.view_login_sim)
    public View simLoginView;
    @ViewInject(R.id.view_login_phone)
    public View phoneLoginView;

    /**
     * loginButton and simLoginButton are both looked up by R.id.view_ok, each inside its own
     * layout. The onClick case for view_ok therefore serves both, and doLogin decides what to
     * submit from loginMode.
     */
    public TextView loginButton;
    public TextView simLoginButton;
    public TextView getCodeButton;
    public TextView countryCodeText;
    public TextView countryNameText;
    public EditText iccidInput;
    public EditText phoneInput;
    public EditText codeInput;

    /**
     * Holds the upper-cased identifier last submitted in SIM mode. It is reused when the server
     * sends the user on to activation or binding.
     */
    public String iccid = null;
    /**
     * 0 means phone mode, 1 means SIM mode and -1 means no valid mode. doLogin shows a system
     * error and reports a crash for -1.
     */
    public int loginMode = -1;

    public String countryName;
    public String countryCode;
    public String countryId;
    public String lastPhone;
    /**
     * Holds the last-login record without its trailing "#phone" part. finishLogin appends the
     * phone to it. It is set only from a six-part stored record or from a country-picker result.
     */
    public String savedLoginInfo;

    public ProgressDialog progressDialog;

    /**
     * Message codes: 3 shows the loading dialog, 1 carries a scanned identifier, 11 carries a
     * phone number echoed by the server, and 12 is a countdown tick whose arg1 holds the seconds
     * left.
     */
    @SuppressLint("HandlerLeak")
    public WeakHandler messageHandler = new WeakHandler<LoginActivity>(this) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Stops handling when the weakly held activity is no longer available.
            LoginActivity activityInstance = get();
            if (activityInstance == null) {
                return;
            }
            switch (msg.what) {
                // doLogin posts this code with a 200 ms delay. If setLoadingState removes the
                // message before then, the dialog never appears. The dialog is created once and
                // then reused.
                case 3: {
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(LoginActivity.this);
                        progressDialog.setMessage(getString(R.string.tip_loading));
                    }
                    progressDialog.show();
                    break;
                }
                // A scan result switches to SIM mode, fills the field and logs in at once. If the
                // field was never bound, the code reports a crash instead.
                case 1: {
                    switchLoginMode(1);
                    String iccidNumber = (String) msg.obj;
                    if (iccidNumber != null && iccidInput != null) {
                        iccidInput.setText(iccidNumber);
                        doLogin();
                    } else if (iccidInput == null) {
                        App.reportCrash("LoginQR.return but EditText is NullPoint");
                    }
                    break;
                }
                case 11: {
                    String phoneNumber = (String) msg.obj;
                    if (phoneNumber != null && activityInstance.phoneInput != null) {
                        activityInstance.phoneInput.setText(phoneNumber);
                    }
                    break;
                }
                // Each tick shows the seconds left and reposts itself one second later with arg1
                // minus 1. Starting from 60, the button reads 60s down to 1s. On the tick with 0
                // the label is restored and the button is enabled again.
                case 12: {
                    getCodeButton.setText(msg.arg1 + "s");
                    if (msg.arg1 > 0) {
                        Message remsg = obtainMessage(12);
                        remsg.arg1 = msg.arg1 - 1;
                        sendMessageDelayed(remsg, 1000);
                    } else {
                        removeMessages(12);
                        getCodeButton.setText(R.string.user_code_get_again);
                        getCodeButton.setEnabled(true);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Posts the scroll 200 ms after the click so that it runs after the click has been handled.
     */
    public View.OnClickListener phoneFieldClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.postDelayed(scrollToBottomTask, 200);
        }
    };
    /**
     * Returns false so the touch still reaches the EditText for focus and cursor handling. The
     * scroll is only scheduled alongside it.
     */
    public View.OnTouchListener fieldTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            messageHandler.postDelayed(scrollToBottomTask, 200);
            return false;
        }
    };

    public Runnable scrollToBottomTask = new Runnable() {
        @Override
        public void run() {
            // Scrolls to half of the view's bottom coordinate. For example, a bottom of 1600 gives
            // y = 800.
            scrollView.scrollTo(0, scrollView.getBottom() / 2);
        }
    };

    public final void initData() {
    }

    /**
     * Any value other than 0 or 1 leaves both layouts as they are and stores -1.
     */
    public final void switchLoginMode(int newInitmoodmode) {
        loginMode = newInitmoodmode;
        if (newInitmoodmode == 1) {
            titleText.setText(R.string.user_login_sim);
            simLoginView.setVisibility(View.VISIBLE);
            phoneLoginView.setVisibility(View.GONE);
        } else if (newInitmoodmode == 0) {
            titleText.setText(R.string.user_login_phone);
            simLoginView.setVisibility(View.GONE);
            phoneLoginView.setVisibility(View.VISIBLE);
        } else {
            loginMode = -1;
        }
    }

    /**
     * Views are looked up inside the phone container because the SIM layout reuses the ids view_ok
     * and closeButton. A lookup on the whole activity could return the wrong one.
     */
    public final void initPhoneMode(View mainView) {
        countryNameText = (TextView) mainView.findViewById(R.id.tv_country_name);
        countryCodeText = (TextView) mainView.findViewById(R.id.tv_country_code);
        loginButton = (TextView) mainView.findViewById(R.id.view_ok);
        getCodeButton = (TextView) mainView.findViewById(R.id.user_code_get);
        phoneInput = (EditText) mainView.findViewById(R.id.user_phone);
        codeInput = (EditText) mainView.findViewById(R.id.user_code);

        mainView.findViewById(R.id.ll_country).setOnClickListener(this);
        mainView.findViewById(R.id.btn_login_sim).setOnClickListener(this);
        mainView.findViewById(R.id.btn_code_help).setOnClickListener(this);

        final View clearButton = mainView.findViewById(android.R.id.closeButton);
        clearButton.setOnClickListener(this);

        loginButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        phoneInput.setOnClickListener(phoneFieldClickListener);
        codeInput.setOnClickListener(phoneFieldClickListener);
        phoneInput.setOnTouchListener(fieldTouchListener);
        codeInput.setOnTouchListener(fieldTouchListener);

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button follows whether the field has text. Emptying the number also
                // disables login.
                int length = s.length();
                if (length > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                    loginButton.setEnabled(false);
                }
                // While a countdown tick is pending, the get-code button stays disabled whatever
                // the length.
                if (messageHandler.hasMessages(12)) {
                    return;
                }
                // +86 needs at least 11 characters and any other code needs 5. For example, 10
                // characters under +86 keep the button off, and 5 characters under +44 turn it on.
                boolean isCorrectLength;
                if (TextUtils.equals(countryCodeText.getText(), "+86")) {
                    isCorrectLength = length >= 11;
                } else {
                    isCorrectLength = length >= 5;
                }
                getCodeButton.setEnabled(isCorrectLength);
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
                int length = s.length();
                // Login is enabled once a number exists and the code has 4 or more characters.
                // Reaching 6 characters also closes the keyboard.
                loginButton.setEnabled(phoneInput.length() > 0 && length >= 4);
                if (length >= 6) {
                    hideKeyboard();
                }
            }
        });

        // The stored record is split on '#'. Two parts give the phone in [1]. Three parts give
        // code, name and phone. Six parts give id, code, three localized names and phone. Any
        // other count keeps the defaults set in onCreate.
        String lastLoginString = AppSettings.getLastLogin();
        if (lastLoginString != null) {
            String[] lastLoginInfo = lastLoginString.split("#");
            if (lastLoginInfo != null) {
                if (lastLoginInfo.length == 2) {
                    lastPhone = lastLoginInfo[1];
                } else if (lastLoginInfo.length == 3) {
                    countryCode = lastLoginInfo[0];
                    countryName = lastLoginInfo[1];
                    lastPhone = lastLoginInfo[2];
                } else if (lastLoginInfo.length == 6) {
                    countryId = lastLoginInfo[0];
                    countryCode = lastLoginInfo[1];
                    // An explicit app language wins: zh_cn maps to [2], hk_cn to [3] and anything
                    // else to [4]. Without one, the device locale decides: zh-CN maps to [2],
                    // other zh locales to [3], and the rest to [4].
                    String language = AppSettings.getLanguage();
                    if (TextUtils.isEmpty(language)) {
                        Locale locale = Locale.getDefault();
                        if (TextUtils.equals("zh", locale.getLanguage())) {
                            if (TextUtils.equals("CN", locale.getCountry())) {
                                countryName = lastLoginInfo[2];
                            } else {
                                countryName = lastLoginInfo[3];
                            }
                        } else {
                            countryName = lastLoginInfo[4];
                        }
                    } else {
                        switch (language) {
                            case "zh_cn": {
                                countryName = lastLoginInfo[2];
                                break;
                            }
                            case "hk_cn": {
                                countryName = lastLoginInfo[3];
                                break;
                            }
                            default: {
                                countryName = lastLoginInfo[4];
                                break;
                            }
                        }
                    }
                    lastPhone = lastLoginInfo[5];
                    // Drops the last '#' segment, which is the phone. For example,
                    // "1#86#A#B#C#555" becomes "1#86#A#B#C", ready for finishLogin to append a new
                    // phone.
                    savedLoginInfo = lastLoginString.substring(0, lastLoginString.lastIndexOf('#'));
                }
            }
        } else {
            LogUtil.d("no last login info");
        }
        // onCreate sets the default code "86", so this block runs unless the stored record
        // supplied an empty code. The phone is restored only together with a country code.
        if (!TextUtils.isEmpty(countryCode)) {
            countryCodeText.setText("+" + countryCode);
            if (TextUtils.isEmpty(countryName)) {
                countryNameText.setText(R.string.hint_user_country);
            } else {
                countryNameText.setText(countryName);
            }
            if (!TextUtils.isEmpty(lastPhone)) {
                phoneInput.setText(lastPhone);
            }
        }
    }

    /**
     * Wires the SIM layout. Its close button and view_ok are found inside this container, separate
     * from the phone layout's.
     */
    public final void initSimMode(View mainView) {
        simLoginButton = (TextView) mainView.findViewById(R.id.view_ok);
        iccidInput = (EditText) mainView.findViewById(R.id.user_code_iccid);
        final View clearButton = mainView.findViewById(android.R.id.closeButton);
        clearButton.setOnClickListener(this);
        mainView.findViewById(R.id.btn_login_phone).setOnClickListener(this);
        simLoginButton.setOnClickListener(this);
        iccidInput.setOnClickListener(phoneFieldClickListener);
        iccidInput.setOnTouchListener(fieldTouchListener);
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
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // Uses the 20-character minimum. For example, 19 characters keep login disabled,
                // while 20 enable it and close the keyboard.
                if (isValidIccidLength(length)) {
                    hideKeyboard();
                    simLoginButton.setEnabled(true);
                } else {
                    simLoginButton.setEnabled(false);
                }
            }
        });
    }

    /*
     * 登录接口校验
     */
    public final void doLogin() {
        // Without a network connection the method returns before any dialog is scheduled.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showToastRes(R.string.title_network_err);
            return;
        }
        // The dialog appears only if the request is still running 200 ms later. Each early return
        // below calls setLoadingState(false) to cancel it.
        messageHandler.sendEmptyMessageDelayed(3, 200);
        if (loginMode == 0) {
            // The button is re-enabled in both the success and the error callback.
            loginButton.setEnabled(false);
            lastPhone = phoneInput.getText().toString();
            String codeText = codeInput.getText().toString();
            if (TextUtils.isEmpty(lastPhone) || TextUtils.isEmpty(codeText)) {
                setLoadingState(false);
                return;
            }

            String encodePhone;
            try {
                // Phone, code, country id and country code are joined as '#'-separated key=value
                // pairs, encrypted by CipherUtils, URL-encoded as UTF-8 and sent as the params
                // query value. If encryption throws, params is empty and the request is still
                // posted.
                encodePhone = URLEncoder.encode(CipherUtils.encrypt(
                        String.format("username=%s#validatecode=%s#countryId=%s#countryCode=%s", lastPhone, codeText, countryId, countryCode)), "UTF-8");
            } catch (Exception e) {
                LogUtil.e("DES3 fail:", e);
                encodePhone = "";
            }
            final String api = "https://api.carrier.example/register?registerType=phone" + "&params=" + encodePhone;
            RequestParams requestParams = PayRequests.buildPayParams(api);
            x.http().post(requestParams, new JsonCallback(this, api) {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    loginButton.setEnabled(true);
                    // The response is parsed as ApiResult<UserAccount>. On success the first item
                    // is passed to finishLogin. Otherwise the base callback's onSuccessFail
                    // handles the result.
                    ApiResult<UserAccount> result = LoginActivity.this.gson.fromJson(response, new TypeToken<ApiResult<UserAccount>>() {
                    }.getType());
                    if (result != null && result.isSuccess()) {
                        finishLogin(result.getFirstItem());
                    } else {
                        super.onSuccessFail(result);
                    }
                }

                @Override
                public void onError(Throwable error, boolean error1) {
                    super.onError(error, error1);
                    // A timeout adds a network-error toast on top of the base error handling.
                    if (error instanceof SocketTimeoutException) {
                        showToastRes(R.string.title_network_err);
                    }
                    loginButton.setEnabled(true);
                }
            });
        } else if (loginMode == 1) {
            simLoginButton.setEnabled(false);
            // The identifier is upper-cased with the default locale before sending and kept in
            // iccid for the follow-up screens.
            iccid = iccidInput.getText().toString().toUpperCase(Locale.getDefault());
            if (TextUtils.isEmpty(iccid)) {
                setLoadingState(false);
                return;
            }
            final String api = "https://api.carrier.example/sim/login/v2?iccid=" + iccid;
            RequestParams requestParams = PayRequests.buildPayParams(api);
            x.http().post(requestParams, new JsonCallback(LoginActivity.this, api) {
                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    simLoginButton.setEnabled(true);
                    ApiResult<UserAccount> result = LoginActivity.this.gson.fromJson(response, new TypeToken<ApiResult<UserAccount>>() {
                    }.getType());
                    if (result == null) {
                        super.onSuccessFail(result);
                        return;
                    }
                    // The status checks come before isSuccess. Status -1 opens phone validation
                    // (request 14). Status -2 opens card activation (request 15), whose result
                    // retries doLogin. A plain success opens mobile binding and closes this
                    // screen.
                    if (result.status == -1) {
                        openValidatePhone(result.getFirstItem());
                    } else if (result.status == -2) {
                        openNumberDetailPage(iccid);
                    } else if (result.isSuccess()) {
                        openBindMobile(result.getFirstItem(), iccid);
                    } else {
                        super.onSuccessFail(result);
                        // The button is re-enabled only if the field still holds an identifier of
                        // valid length.
                        simLoginButton.setEnabled(isValidIccidLength(iccidInput.length()));
                    }
                }

                @Override
                public void onError(Throwable error, boolean error1) {
                    super.onError(error, error1);
                    if (error instanceof SocketTimeoutException) {
                        showToastRes(R.string.title_network_err);
                    }
                    simLoginButton.setEnabled(isValidIccidLength(iccidInput.length()));
                }
            });
        } else {
            // Reached when loginMode is -1, for example after switchLoginMode received an unknown
            // value.
            showToastRes(R.string.tip_sys_err);
            App.reportCrash("!!onLogin:Error.currentTab=" + loginMode);
        }
    }

    /*
     * 登陆成功处理
     */
    public final void finishLogin(UserAccount userAccount) {
        // 登陆成功
        MobclickAgent.onProfileSignIn(userAccount.getUsername());
        // Stores the account and records the phone for the next visit. It then posts a currency
        // sync, returns RESULT_OK and closes.
        App.requireInstance().persistAccount(userAccount);
        // The record is stored as savedLoginInfo + "#" + phone. With a five-part prefix from the
        // country picker, this produces the six-part format that initPhoneMode parses.
        if (!TextUtils.isEmpty(lastPhone)) {
            AppSettings.setLastLogin(savedLoginInfo + "#" + lastPhone);
        }
        //同步更新币种
        String reqCurrencyApi = "https://api.carrier.example/account/currency/change?currencyId=" + App.requireInstance().getCurrencyId();
        // The currency sync is posted with no context and an empty callback, and the screen
        // finishes without waiting for its reply.
        x.http().post(PayRequests.buildPayParams(reqCurrencyApi), new JsonCallback(null, reqCurrencyApi) {
        });
        // RESULT_OK with no data tells the caller that sign-in completed.
        LoginActivity.this.setResult(Activity.RESULT_OK, null);
        hideKeyboard();
        LoginActivity.this.finish();
    }

    /*
     * 设置绑定手机号码
     */
    public final void openBindMobile(UserAccount userAccount, String iccid) {
        // The account is stored only when the server returned one. The ICCID is passed on as
        // en_number, and this screen finishes with RESULT_OK without waiting for the binding
        // result.
        if (userAccount != null) {
            App.requireInstance().persistAccount(userAccount);
        }
        Intent intent = new Intent(LoginActivity.this, DetailActivity.class);
        intent.putExtra("fragment_dst", BindMobileActivity2.class.getName());
        intent.putExtra("en_number", iccid);
        startActivity(intent);
        overridePendingTransition(R.anim.right_in, R.anim.left_out_25);
        LoginActivity.this.setResult(Activity.RESULT_OK);
        LoginActivity.this.finish();
    }

    /*
     * 触发扫码
     */
    public final void startQrScan() {
        // Without camera permission the method requests it with code 2. onRequestPermissionsResult
        // then calls this method again on grant.
        if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            // The scanner is started with value_type 1. onActivityResult switches on the
            // value_type extra in the returned data, not on the request code.
            Intent intent = new Intent(LoginActivity.this, CaptureActivity.class);
            intent.putExtra("value_type", 1);
            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.right_in, R.anim.left_out_25);
        }
    }

    /*
     * 开卡认证页面
     */
    public final void openNumberDetailPage(String iccid) {
        // The activation page receives the ICCID as en_number. Its result, with value_type 15,
        // triggers another doLogin.
        Intent intent = new Intent(LoginActivity.this, DetailActivity.class);
        intent.putExtra("fragment_dst", CardActivationFragment.class.getName());
        intent.putExtra("en_number", iccid);
        startActivityForResult(intent, 15);
        overridePendingTransition(R.anim.right_in, R.anim.left_out_25);
    }

    /*
     * 绑定手机号码
     */
    public final void openValidatePhone(@NonNull UserAccount userAccount) {
        // Passes the account id, the username, and the account's country code under en_country_id.
        // A result with value_type 14 closes this screen.
        Intent intent = new Intent(LoginActivity.this, DetailActivity.class);
        intent.putExtra("fragment_dst", ValidatePhoneFragment.class.getName());
        intent.putExtra("en_id", userAccount.getAccountId());
        intent.putExtra("en_number", userAccount.getUsername());
        intent.putExtra("en_country_id", userAccount.getCountryCode());
        startActivityForResult(intent, 14);
        overridePendingTransition(R.anim.right_in, R.anim.left_out_25);
    }

    /**
     * Only a lower bound is checked. Any length of 20 or more counts as valid.
     */
    public final boolean isValidIccidLength(int length) {
        return length >= 20;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These defaults must be set before initPhoneMode, so a missing or unparsed record still
        // shows +86 and sends country id "1".
        countryName = getString(R.string.hint_user_country);
        countryId = "1";
        countryCode = "86";
        if (scrollView != null) {
            // The vertical scroll bar is shown only when App.stateFlag is negative.
            scrollView.setVerticalScrollBarEnabled(App.stateFlag < 0);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.si_close);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        findViewById(R.id.btn_qr).setOnClickListener(this);
        TextView agreementText = (TextView) findViewById(R.id.btn_agreement);
        if (agreementText != null) {
            agreementText.setOnClickListener(this);
            agreementText.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
        // The agreement row is stacked vertically for en_us and laid out horizontally for any
        // other language.
        if (TextUtils.equals("en_us", App.language)) {
            ((LinearLayout) findViewById(R.id.ll_agreement)).setOrientation(LinearLayout.VERTICAL);
        } else {
            ((LinearLayout) findViewById(R.id.ll_agreement)).setOrientation(LinearLayout.HORIZONTAL);
        }
        // Both layouts are wired before switchLoginMode(0), because the mode switch and the clear
        // and login handlers read the fields set here.
        initSimMode(simLoginView);
        initPhoneMode(phoneLoginView);
        switchLoginMode(0);
        initData();
    }

    @Override
    public void setLoadingState(boolean state) {
        // Removes a pending message 3 so a scheduled dialog never opens, then dismisses one that
        // is already showing. The null check covers calls made after onDestroy.
        if (messageHandler != null) {
            messageHandler.removeMessages(3);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public int getPageId() {
        return 15;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on RESULT_OK with data present, and dispatches on the value_type extra.
        if (Activity.RESULT_OK == resultCode && data != null) {
            int valueType = data.getIntExtra("value_type", -1);
            switch (valueType) {
                case 1: {
                    //扫码
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String resultString = bundle.getString("en_data_text");
                    // The scanned text goes through handler message 1, which switches to SIM mode
                    // and logs in.
                    Message message = messageHandler.obtainMessage(1);
                    message.obj = resultString;
                    message.sendToTarget();
                    break;
                }
                case 15: {
                    //激活成功直接登陆
                    String extra = data.getStringExtra("en_data_text");
                    // Uses the activated identifier when one is returned. Otherwise the current
                    // field content is submitted again.
                    if (!TextUtils.isEmpty(extra)) {
                        iccid = extra;
                        iccidInput.setText(extra);
                    }
                    doLogin();
                    break;
                }
                case 14: {
                    //绑定成功
                    setResult(Activity.RESULT_OK, null);
                    hideKeyboard();
                    LoginActivity.this.finish();
                    break;
                }
                case 13: {
                    String id = data.getStringExtra("en_id");
                    String number = data.getStringExtra("en_number");
                    String country = data.getStringExtra("en_country_name");
                    // For the country picker, en_number carries the dialing code. The id, code and
                    // three localized names form the five-part prefix that finishLogin completes
                    // with the phone.
                    savedLoginInfo = String.format(String.format("%s#%s#%s#%s#%s",
                            id,
                            number,
                            data.getStringExtra("zh_cn"),
                            data.getStringExtra("hk_cn"),
                            data.getStringExtra("en_us")));
                    if (countryCodeText != null) {
                        countryCodeText.setText("+" + number);
                    }
                    if (countryNameText != null) {
                        countryNameText.setText(country);
                    }
                    if (phoneInput != null) {
                        // Clears and focuses the phone field so a number for the newly chosen
                        // country is entered.
                        phoneInput.setText("");
                        phoneInput.requestFocus();
                    }
                    countryCode = number;
                    countryId = id;
                    LogUtil.d("onActivityResult:" + data.getExtras());
                    break;
                }
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish path, including finishLogin and the bind and validate flows, uses the
        // downward exit animation.
        overridePendingTransition(0, R.anim.down_pop_exit);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the activity closes.
        hideKeyboard();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        // view_ok and closeButton each occur in both layouts, so their cases rely on loginMode or
        // doLogin to act on the visible one.
        switch (view.getId()) {
            case R.id.ll_country: {
                intent = new Intent(LoginActivity.this, SelectCountryActivity.class);
                intent.putExtra("en_select", 1);
                intent.putExtra("value_type", 13);
                startActivityForResult(intent, 13);
                break;
            }
            case R.id.btn_qr: {
                startQrScan();
                break;
            }
            case R.id.btn_agreement: {
                intent = new Intent(LoginActivity.this, DetailActivity.class);
                intent.putExtra("fragment_dst", WebFragment.class.getName());
                intent.putExtra("en_title", getString(R.string.user_agreement_yyb));
                intent.putExtra("en_url", "https://api.carrier.example/userAgreement?lang=" + App.language);
                intent.putExtra("en_statistics_id", String.valueOf(11));
                startActivity(intent);
                break;
            }
            case R.id.view_ok: {
                doLogin();
                break;
            }
            case android.R.id.closeButton: {
                // Clears and focuses only the field of the current mode.
                if (loginMode == 0) {
                    if (phoneInput != null) {
                        phoneInput.setText("");
                        phoneInput.requestFocusFromTouch();
                    }
                }
                if (loginMode == 1) {
                    if (iccidInput != null) {
                        iccidInput.setText("");
                        iccidInput.requestFocusFromTouch();
                    }
                }
                break;
            }
            case R.id.user_code_get: {
                // The button is disabled first. An empty number returns with it still off until
                // the phone watcher re-enables it on the next edit.
                view.setEnabled(false);
                String number = phoneInput.getText().toString();
                if (TextUtils.isEmpty(number)) {
                    return;
                }
                // The 60-second countdown starts before the request is sent, which also blocks
                // repeat taps through the phone watcher.
                Message message = messageHandler.obtainMessage(12);
                message.arg1 = 60;
                message.sendToTarget();
                // Number, country id and country code are URI-encoded into the query, with type
                // fixed to login.
                final String smsApi = String.format("https://api.carrier.example/send/short/message/v2?phone=%s&countryId=%s&countryCode=%s&type=%s", Uri.encode(number), Uri.encode(countryId), Uri.encode(countryCode), "login");
                RequestParams requestParams = PayRequests.buildPayParams(smsApi);
                x.http().post(requestParams, new JsonCallback(null, smsApi) {
                    @Override
                    public void onSuccess(String response) {
                        super.onSuccess(response);
                        // The handler is null after onDestroy, so a reply that arrives late is
                        // dropped.
                        if (messageHandler == null) {
                            return;
                        }
                        ApiResult<PhoneHolder> result = LoginActivity.this.gson.fromJson(response, new TypeToken<ApiResult<PhoneHolder>>() {
                        }.getType());
                        if (result != null && result.isSuccess()) {
                            PhoneHolder phoneHolder = result.getFirstItem();
                            if (phoneHolder != null) {
                                // The phone echoed by the server is written into the field through
                                // message 11.
                                Message message = messageHandler.obtainMessage(11);
                                message.obj = phoneHolder.getPhone();
                                message.sendToTarget();
                            }
                        } else {
                            super.onSuccessFail(result);
                            // On failure, pending ticks are removed and a zero tick is sent, which
                            // restores and enables the button at once.
                            messageHandler.removeMessages(12);
                            Message message = messageHandler.obtainMessage(12);
                            message.arg1 = 0;
                            message.sendToTarget();
                        }
                    }
                });
                break;
            }
            case R.id.btn_login_sim: {
                switchLoginMode(1);
                break;
            }
            case R.id.btn_login_phone: {
                switchLoginMode(0);
                break;
            }
            default:
                break;
        }
    }

    /*
     * 权限申请结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, because the request asks for the camera alone.
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startQrScan();
        } else {
            // 没有获取到权限
            showToastRes(R.string.tip_permission_camera);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        // The handler is cleared and then nulled. Callbacks and setLoadingState check for null so
        // work that arrives late does nothing.
        messageHandler.clear();
        messageHandler = null;
        progressDialog = null;
        super.onDestroy();
    }
}
