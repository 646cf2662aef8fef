/*
 * Screen content that binds a phone number to the signed-in account after SMS verification.
 * initViews sets a default country and adds text watchers that control the clear, get-code and OK
 * buttons, and the country picker's reply replaces the country fields. The get-code click starts a
 * 60-second countdown through the base class handler with message 12 and posts an SMS request;
 * that reply may fill the phone field through message 11. The OK click posts the phone, code and
 * country to the bind endpoint. On success, completeBinding stores the phone as the username and
 * finishes the host activity with a result.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.account.AccountMergeHelper;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.PhoneHolder;
import app.model.UserAccount;
import app.util.AppSettings;
import app.util.PayRequests;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.SelectCountryActivity;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.bind_mobile)
public class BindMobileActivity2 extends BaseFragment implements View.OnClickListener {
    @ViewInject(R.id.user_phone)
    public EditText mEtPhone;
    @ViewInject(android.R.id.closeButton)
    public View mViewClear;
    @ViewInject(R.id.user_code)
    public EditText tvUserCode;
    @ViewInject(R.id.view_ok)
    public TextView viewOk;
    @ViewInject(R.id.user_code_get)
    public TextView tvGetCode;// 点击获取验证码
    @ViewInject(R.id.tv_country_code)
    public TextView tvCountryCode;
    @ViewInject(R.id.tv_country_name)
    public TextView tvCountryName;

    /**
     * Set from the en_number argument when arguments were passed.
     */
    public String presetPhone;
    public String countryName;
    /**
     * countryId and countryCode default to 1 and 86 in initViews, and the country picker replaces
     * them. Both are URL-encoded into every request.
     */
    public String countryId;
    public String countryCode;
    /**
     * Built only in onActivityResult, as id#code followed by three localized names.
     * completeBinding puts it in front of the phone when it records the last login.
     */
    public String countryInfo;
    /**
     * The number sent by the OK click. It is kept so completeBinding can store it once the server
     * confirms the bind.
     */
    public String phone;

    @Override
    public void initViews(View view) {
        Bundle args = getArguments();
        if (args != null) {
            presetPhone = args.getString("en_number");
        }
        // These defaults stay until onActivityResult replaces them with the picked country.
        countryName = getString(R.string.hint_user_country);
        countryId = "1";
        countryCode = "86";
        super.initViews(view);
        viewOk.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
        mViewClear.setOnClickListener(this);
        mEtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int length = s.length();
                // An empty phone field hides the clear button and disables OK. A non-empty one
                // only shows the button and leaves OK to the code watcher.
                if (length > 0) {
                    mViewClear.setVisibility(View.VISIBLE);
                } else {
                    mViewClear.setVisibility(View.GONE);
                    viewOk.setEnabled(false);
                }
                // While a countdown tick is queued, the get-code button keeps the state the
                // countdown gave it, so typing cannot re-enable it mid-countdown.
                if (handler != null && handler.hasMessages(12)) {
                    return;
                }
                boolean enableCode;
                // The rule reads the shown prefix, not countryCode. With +86 shown, 10 characters
                // keep get-code disabled and 11 enable it; any other prefix needs 5.
                if (TextUtils.equals(tvCountryCode.getText(), "+86")) {
                    enableCode = length >= 11;
                } else {
                    enableCode = length >= 5;
                }
                tvGetCode.setEnabled(enableCode);
            }
        });
        tvUserCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int lengthV2 = s.length();
                int lengthV1 = mEtPhone.length();
                // OK needs a non-empty phone and at least 4 code characters, so a 3-character code
                // keeps it disabled even when the phone is filled.
                viewOk.setEnabled(lengthV1 > 0 && lengthV2 >= 4);
                // At 6 or more characters exitActivity from the base class is called, and again on
                // every later edit that keeps the length at 6 or above.
                boolean isSubmit = lengthV2 >= 6;
                if (isSubmit) {
                    exitActivity();
                }
            }
        });
        // Sets the starting state, since the watchers fire only on later edits.
        if (tvUserCode.getText().toString().length() < 4) {
            viewOk.setEnabled(false);
        }
    }

    @Event(R.id.title_cancel)
    private void onCancel(View v) {
        Activity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    @Event(R.id.id_distinct)
    private void onSelectCountry(View v) {
        Activity act = getActivity();
        Intent intent = new Intent(act, SelectCountryActivity.class);
        // Opens the picker for selection. Its reply comes back through onActivityResult with
        // request code 13.
        intent.putExtra("en_select", 1);
        startActivityForResult(intent, 13);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any RESULT_OK reply with data is treated as a country
        // pick.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String id = data.getStringExtra("en_id");
            String code = data.getStringExtra("en_number");
            String name = data.getStringExtra("en_country_name");
            String s1 = data.getStringExtra("zh_cn");
            String s2 = data.getStringExtra("hk_cn");
            String s3 = data.getStringExtra("en_us");
            // For example, id 1, code 86 and names a, b, c give 1#86#a#b#c; a missing extra is
            // written as null.
            countryInfo = String.format(String.format("%s#%s#%s#%s#%s", id, code, s1, s2, s3));
            tvCountryCode.setText("+" + code);
            tvCountryName.setText(name);
            countryCode = code;
            countryName = name;
            countryId = id;
            LogUtil.d("onActivityResult:"
                    + "countryCode=" + code
                    + ",countryName=" + name
            );
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing the phone triggers the phone watcher, which hides this button and disables
            // OK.
            case android.R.id.closeButton: {
                if (mEtPhone != null) {
                    mEtPhone.setText("");
                    mEtPhone.requestFocusFromTouch();
                }
                break;
            }
            case R.id.view_ok: {
                // exitActivity runs before the request. The button then stays disabled until the
                // callback re-enables it on error or on success.
                exitActivity();
                v.setEnabled(false);
                phone = mEtPhone.getText().toString();
                String userCode = tvUserCode.getText().toString();
                String httpUrl = String.format("https://api.app.example/account/bind/phone/v2?phone=%s&validateCode=%s&countryId=%s&countryCode=%s", Uri.encode(phone), Uri.encode(userCode), Uri.encode(countryId), Uri.encode(countryCode));
                RequestParams params = PayRequests.buildPayParams(httpUrl);
                org.xutils.x.http().post(params, new JsonCallback(null, httpUrl) {
                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        super.onError(throwable, b);
                        viewOk.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        viewOk.setEnabled(true);
                        // The body is parsed as an ApiResult of UserAccount with the base
                        // callback's gson. A null parse goes to the base failure path.
                        ApiResult<?> apiResult = gson.fromJson(result, new TypeToken<ApiResult<UserAccount>>() {
                        }.getType());
                        if (apiResult == null) {// 异常数据，需要显示错误数据对象
                            super.onSuccessFail(apiResult);
                            return;
                        }
                        if (apiResult.isSuccess()) { // 绑定成功
                            completeBinding();
                        } else { // 绑定失败
                            // AccountMergeHelper handles the failed result under the bindPhone tag
                            // before the base class reports the failure.
                            new AccountMergeHelper(getActivity()).handleResponse(apiResult, "bindPhone");
                            super.onSuccessFail(apiResult);
                        }
                    }
                });
                break;
            }
            case R.id.user_code_get: { // 获取验证码
                v.setEnabled(false);
                String phone = mEtPhone.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    return;
                }
                // start timing down
                Message msg = handler.obtainMessage(12);
                // Message 12 with arg1 60 starts the countdown at once. handleLoadingMessage then
                // re-posts it every second with arg1 one lower.
                msg.arg1 = 60;
                msg.sendToTarget();
                // The SMS request carries the same bindPhone type tag that a failed bind passes to
                // AccountMergeHelper.
                String httpUrl = String.format("https://api.app.example/send/short/message/v2?phone=%s&countryId=%s&countryCode=%s&type=%s", Uri.encode(phone), Uri.encode(countryId), Uri.encode(countryCode), "bindPhone");
                RequestParams params = PayRequests.buildPayParams(httpUrl);
                org.xutils.x.http().post(params, new JsonCallback(null, httpUrl) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        // A null handler ends the callback here, since both outcomes post messages
                        // to it.
                        if (handler == null) {
                            return;
                        }
                        ApiResult<?> apiResult = gson.fromJson(result, new TypeToken<ApiResult<PhoneHolder>>() {
                        }.getType());
                        if (apiResult != null && apiResult.isSuccess()) {
                            // The first item's phone goes back to the UI as message 11, which
                            // overwrites the phone field.
                            PhoneHolder holder = (PhoneHolder) apiResult.getFirstItem();
                            if (holder != null) {
                                Message msg = handler.obtainMessage(11);
                                msg.obj = holder.getPhone();
                                msg.sendToTarget();
                            }
                        } else { // 请求验证码失败
                            super.onSuccessFail(apiResult);
                            // Queued countdown ticks are removed and a tick with arg1 0 is posted,
                            // which shows the get-again text and re-enables the button.
                            handler.removeMessages(12);
                            Message msg2 = handler.obtainMessage(12);
                            msg2.arg1 = 0;
                            msg2.sendToTarget();
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Call only after a successful bind. If the fragment is already detached, no result is set.
     */
    public final void completeBinding() {
        // The cached account gets the phone as its username and is saved before the host is
        // checked, so it is updated even when the fragment is detached.
        UserAccount account = App.requireInstance().getAccount();
        account.setUsername(phone);
        App.requireInstance().saveAccount(account);
        String usernameV2 = phone;
        if (!TextUtils.isEmpty(usernameV2)) {
            // For example, with countryInfo 1#86#a#b#c and phone 555, this stores 1#86#a#b#c#555.
            AppSettings.setLastLogin(this.countryInfo + "#" + usernameV2);
        }
        Activity active = getActivity();
        if (active == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("value_type", 14);
        active.setResult(Activity.RESULT_OK, intent);
        // The calling thread pauses for 300 ms between setting the result and finishing.
        SystemClock.sleep(300);
        active.finish();
    }

    @Override
    public boolean onBackPressed() {
        // Back goes through onCancel, which ignores its null view argument and finishes the host
        // activity, and then returns true.
        onCancel(null);
        return true;
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        int what = msg.what;
        switch (what) {
            case 12:// 获取验证码倒计时
                int count = msg.arg1;
                tvGetCode.setText(count + "s");
                // From arg1 60 the text runs 60s, 59s and so on down to 0s, one step per second.
                // At 0 the get-again text replaces 0s and the button is enabled.
                if (count > 0) {
                    Message msg2 = handler.obtainMessage(12);
                    msg2.arg1 = count - 1;
                    handler.sendMessageDelayed(msg2, 1000L);
                } else {
                    // Removing the queued 12 messages stops any other tick chain still pending, so
                    // the countdown ends in a single state.
                    handler.removeMessages(12);
                    tvGetCode.setText(R.string.user_code_get_again);
                    tvGetCode.setEnabled(true);
                }
                break;
            case 11:
                String mPhone = (String) msg.obj;
                // This is skipped when the reply carried no phone or the field view is gone.
                if (mPhone != null && mEtPhone != null) {
                    mEtPhone.setText(mPhone);
                }
                break;
        }
    }

    @Override
    public int getStatsIdRes() {
        return 103;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_bind_mobile;
    }

    @Override
    public void load(HttpManager http) {
    }

    @Override
    public boolean isActionBarEnabled() {
        return false;
    }
}
