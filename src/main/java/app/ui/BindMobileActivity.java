/*
 * Lets the user replace the account's bound phone number with a new one checked by an SMS code.
 * The user picks a country through SelectCountryActivity, whose result fills the country fields
 * and the '#'-joined countryInfo. Typing a phone number enables the get-code button. Tapping it
 * starts a 60-second countdown, driven by handler message 12 reposting itself, and posts the code
 * request. The OK button opens a confirm dialog, and only a confirmed dialog posts the change
 * request. On success, saveChangedPhone stores the new username and the last-login string, then
 * finishes the host activity with a result.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.SelectCountryActivity;
import com.elmevik.ws.myapp.R;

import app.account.AccountMergeHelper;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.PhoneHolder;
import app.model.UserAccount;
import app.page.BaseBindActivity;
import app.util.AppSettings;
import app.util.PayRequests;

import app.voip.VoipManager;

import org.xutils.HttpManager;
import org.xutils.x;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.bind_mobile)
public class BindMobileActivity extends BaseBindActivity implements View.OnClickListener {

    @ViewInject(R.id.user_phone)
    public EditText phoneInput;
    @ViewInject(android.R.id.closeButton)
    public View clearView;
    @ViewInject(R.id.view_ok)
    public TextView okButton;
    @ViewInject(R.id.user_code)
    public EditText codeInput;
    @ViewInject(R.id.tv_country_code)
    public TextView countryCodeView;                      //编辑 国家号码
    @ViewInject(R.id.tv_country_name)
    public TextView countryNameView;                      //编辑 国家名称
    @ViewInject(R.id.user_code_get)
    public TextView getCodeButton;

    /**
     * Filled only in onActivityResult, in the order shown; saveChangedPhone appends "#" plus the
     * phone and stores the whole string as the last login.
     */
    public String countryInfo;  //"countryId#countryCode#zh_cn#hk_cn#en_us"
    public String countryId;
    public String countryCode;
    public String countryName;
    public String phoneNumber;

    @Override
    public int getStatsIdRes() {
        return 104;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_rebind_mobile;
    }

    @Override
    public boolean autoLoad() {
        return false;
    }

    @Override
    public void load(HttpManager http) {
    }

    @Override
    public void initViews(View rootView) {
        getArguments();
        countryName = getString(R.string.hint_user_country);
        // Defaults stay in force until a country is picked; both request URLs send countryId and
        // countryCode from these fields.
        countryId = "1";
        countryCode = "86";

        super.initViews(rootView);

        okButton.setOnClickListener(this);

        getCodeButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
        phoneInput.addTextChangedListener(new TextWatcher() {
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
                    clearView.setVisibility(View.VISIBLE);
                } else {
                    clearView.setVisibility(View.GONE);
                    okButton.setEnabled(false);
                }
                // While a countdown tick is pending, the countdown alone owns the get-code button,
                // so typing cannot re-enable it before the seconds run out.
                if (handler.hasMessages(12)) {
                    return;
                }
                //判断是否可以获取验证码
                CharSequence tips = countryCodeView.getText();
                boolean enabled;
                // The test reads the displayed code, not the countryCode field: with "+86" the
                // phone needs 11 characters, for example 10 leaves the button disabled; any other
                // country needs 5.
                if (TextUtils.equals(tips, "+86")) {
                    enabled = length >= 11;
                } else {
                    enabled = length >= 5;
                }
                getCodeButton.setEnabled(enabled);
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
                int size = phoneInput.length();
                // OK needs a non-empty phone and a code of at least 4 characters; for example,
                // phone "13800000000" with code "123" keeps it disabled.
                okButton.setEnabled(size > 0 && length >= 4);
                if (length >= 6) {
                    //已经收到验证码，自动关闭键盘
                    exitActivity();
                }
            }
        });
        // Sets the initial state, because the watchers only run after the first edit.
        if (codeInput.getText().toString().length() < 4) {
            okButton.setEnabled(false);
        }
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        // Message 11 carries a phone string from the code request to put into the input; message
        // 12 is one countdown tick whose arg1 holds the seconds left.
        switch (msg.what) {
            case 11:
                String account = (String) msg.obj;
                if (account != null && phoneInput != null) {
                    phoneInput.setText(account);
                }
                break;
            case 12: //验证码倒计时
                // Starting from 60, the button shows 60s down to 0s, one step per 1000 ms; at 0 it
                // switches back to the "get again" label and becomes clickable.
                getCodeButton.setText(msg.arg1 + "s");
                if (msg.arg1 > 0) {
                    Message message = handler.obtainMessage(12);
                    message.arg1 = msg.arg1 - 1;
                    handler.sendMessageDelayed(message, 1000);
                } else {
                    handler.removeMessages(12);
                    getCodeButton.setText(R.string.user_code_get_again);
                    getCodeButton.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back goes through the same path as the cancel button; returning true marks the press as
        // handled.
        onCancel(null);
        return true;
    }

    @Event(value = R.id.cancel)
    private void onCancel(View v) {
        exitActivity();
        getActivity().finish();
    }

    @Event(value = R.id.tv_select_country)
    private void onSelectCountry(View v) {
        Intent intent = new Intent(getActivity(), SelectCountryActivity.class);
        intent.putExtra("en_select", 1);
        // onActivityResult below ignores this request code 13 and only checks for RESULT_OK with
        // non-null data.
        startActivityForResult(intent, 13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            String countryId = data.getStringExtra("en_id");
            String countryCode = data.getStringExtra("en_number");
            String countryName = data.getStringExtra("en_country_name");
            String zhcn = data.getStringExtra("zh_cn");
            String hkcn = data.getStringExtra("hk_cn");
            String enus = data.getStringExtra("en_us");
            // Builds id#code#zh_cn#hk_cn#en_us from the extras; the locals shadow the fields until
            // the assignments below copy them over.
            this.countryInfo = String.format(String.format("%s#%s#%s#%s#%s", countryId, countryCode, zhcn, hkcn, enus));
            countryCodeView.setText("+" + countryCode);
            countryNameView.setText(countryName);

            this.countryName = countryName;
            this.countryCode = countryCode;
            this.countryId = countryId;
            LogUtil.d("onActivityResult:countryCode=" + countryCode + ",countryName=" + countryName);
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.user_code_get) {
            // The button is disabled before the empty check, so an empty phone leaves it disabled
            // until the phone watcher enables it again.
            v.setEnabled(false);
            final String phone = phoneInput.getText().toString();
            if (TextUtils.isEmpty(phone)) {
                return;
            }
            //倒计时60s
            Message message = handler.obtainMessage(12);
            // The countdown starts before the request is sent, so the button stays locked even
            // while the request is still pending.
            message.arg1 = 60;
            message.sendToTarget();
            // Phone, country id and country code are URI-encoded; "changePhone" marks the code as
            // meant for a phone change.
            final String cloudUrl = String.format("https://api.service.example/send/short/message/v2?phone=%s&countryId=%s&countryCode=%s&type=%s", Uri.encode(phone), Uri.encode(countryId), Uri.encode(countryCode), "changePhone");

            x.http().post(PayRequests.buildPayParams(cloudUrl), new JsonCallback(null, cloudUrl) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    // Stops if the handler is gone, since every branch below posts to it.
                    if (handler == null) {
                        return;
                    }
                    ApiResult<PhoneHolder> apiResult = (ApiResult<PhoneHolder>) gson.fromJson(result, new TypeToken<ApiResult<PhoneHolder>>() {
                    }.getType());
                    // On failure, the pending tick is removed and a tick with 0 seconds is posted,
                    // which ends the countdown at once and re-enables the get-code button.
                    if (apiResult == null || !apiResult.isSuccess()) {
                        super.onSuccessFail(apiResult);
                        handler.removeMessages(12);
                        Message message = handler.obtainMessage(12);
                        message.arg1 = 0;
                        message.sendToTarget();
                    } else {
                        // On success, the phone in the first returned item goes back through
                        // message 11 and overwrites phoneInput.
                        PhoneHolder holder = apiResult.getFirstItem();
                        if (holder != null) {
                            Message message = handler.obtainMessage(11);
                            message.obj = holder.getPhone();
                            message.sendToTarget();
                        }
                    }
                }
            });
        } else if (id == android.R.id.closeButton) {
            if (phoneInput != null) {
                phoneInput.setText("");
                phoneInput.requestFocusFromTouch();
            }
        } else if (id == R.id.view_ok) {
            exitActivity();
            // OK stays disabled while the confirm dialog is open; onCancel, or either outcome of
            // the change request, enables it again.
            v.setEnabled(false);
            showConfirm(getString(R.string.trust_change_mobile), new VoipManager.ConfirmCallback() {
                @Override
                public void onCancel() {
                    okButton.setEnabled(true);
                }

                @Override
                public void onConfirm() {
                    // The phone is read at confirm time; saveChangedPhone relies on this field,
                    // not on the live input.
                    phoneNumber = phoneInput.getText().toString();
                    final String changeUrl = String.format("https://api.service.example/account/phone/change/v2?phone=%s&validateCode=%s&countryId=%s&countryCode=%s", Uri.encode(phoneNumber), Uri.encode(codeInput.getText().toString()), Uri.encode(countryId), Uri.encode(countryCode));
                    x.http().post(PayRequests.buildPayParams(changeUrl), new JsonCallback(null, changeUrl) {

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            super.onError(ex, isOnCallback);
                            okButton.setEnabled(true);
                        }

                        @Override
                        public void onSuccess(final String result) {
                            super.onSuccess(result);
                            okButton.setEnabled(true);
                            ApiResult<UserAccount> apiResult = (ApiResult<UserAccount>) gson.fromJson(result, new TypeToken<ApiResult<UserAccount>>() {
                            }.getType());
                            // A null result goes straight to the generic failure handling. A
                            // non-success result is first passed to AccountMergeHelper with the
                            // tag "changePhone" and then to the same failure handling.
                            if (apiResult != null) {
                                if (apiResult.isSuccess()) {
                                    saveChangedPhone();
                                } else {
                                    AccountMergeHelper helper = new AccountMergeHelper(getActivity());
                                    helper.handleResponse(apiResult, "changePhone");
                                    super.onSuccessFail(apiResult);
                                }
                                return;
                            }
                            super.onSuccessFail(apiResult);
                        }
                    });
                }
            });
        }
    }

    /**
     * Saves the new phone as the stored account's username and records countryInfo + "#" + phone
     * as the last login. It then sets RESULT_OK with value_type 14 on the host activity and
     * finishes it. The account is saved even when the activity is already gone.
     */
    public final void saveChangedPhone() {
        Activity activity = getActivity();
        UserAccount account = App.requireInstance().getAccount();
        account.setUsername(phoneNumber);
        App.requireInstance().saveAccount(account);
        if (!TextUtils.isEmpty(phoneNumber)) {
            AppSettings.setLastLogin(this.countryInfo + "#" + phoneNumber);
        }
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("value_type", 14);
        activity.setResult(Activity.RESULT_OK, intent);
        // Blocks the calling thread for 300 ms before finishing.
        SystemClock.sleep(300l);
        activity.finish();
    }
}
