/*
 * Screen content that checks an email address with a mailed code and sends it to the account email
 * upgrade endpoint. initViews prefills the email from the arguments and adds watchers that
 * recolour the get-code label, show the clear button and control OK. The get-code click posts the
 * code request and starts a 60-second countdown through handler message 12, and a failed request
 * resets that countdown to zero. The OK click posts the email and code. When the status is 1, it
 * returns the arguments plus the email to the host activity as a result.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.util.PayRequests;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_input_mail)
public class EmailUpgradeActivity extends BaseFragment implements View.OnClickListener {
    @ViewInject(android.R.id.input)
    public EditText mEtEmail;
    @ViewInject(android.R.id.closeButton)
    public View mViewClear;
    @ViewInject(R.id.user_code)
    public EditText tvUserCode;
    @ViewInject(R.id.user_code_get)
    public TextView tvGetCode;
    @ViewInject(R.id.view_ok)
    public View viewOk;

    /**
     * Both start at -1 and hold real colours only after initViews reads them. The email watcher
     * uses them.
     */
    public int activeColor = -1;
    public int inactiveColor = -1;

    @Override
    public void initViews(View view) {
        super.initViews(view);
        Resources resources = getResources();
        activeColor = resources.getColor(R.color.blue);
        inactiveColor = resources.getColor(R.color.textLoginGray);
        // arguments is the base class field. Its en_data_text entry prefills the email before the
        // watcher is added, so this setText does not recolour the label.
        Bundle args = arguments;
        String phone = args != null ? args.getString("en_data_text") : null;
        if (phone != null) {
            mEtEmail.setText(phone);
        }
        mEtEmail.invalidate();
        mEtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String valueOfPhone = s.toString();
                // The label colour tracks whether the email is empty, and OK is re-evaluated.
                // Whether the get-code button can be clicked is not changed here.
                if (TextUtils.isEmpty(valueOfPhone)) {
                    tvGetCode.setTextColor(inactiveColor);
                } else {
                    tvGetCode.setTextColor(activeColor);
                }
                viewOk.setEnabled(tvUserCode.length() >= 4 && s.length() > 0);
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
                int length = s.length();
                // The clear button follows the code field's length, even though clicking it clears
                // the email field.
                if (length > 0) {
                    mViewClear.setVisibility(View.VISIBLE);
                } else {
                    mViewClear.setVisibility(View.GONE);
                }
                boolean enableOk;
                // OK needs at least 4 code characters and a non-empty email. For example, a
                // 4-character code with an empty email stays disabled.
                enableOk = length >= 4 && mEtEmail.length() > 0;
                viewOk.setEnabled(enableOk);
                // exitActivity is called only at a length of exactly 6, so pasting 7 characters at
                // once skips it.
                if (length == 6) {
                    exitActivity();
                }
            }
        });
        viewOk.setOnClickListener(this);
        tvGetCode.setOnClickListener(this);
        mViewClear.setOnClickListener(this);
        // OK starts disabled when there is no code yet, since the watchers fire only on later
        // edits.
        if (TextUtils.isEmpty(tvUserCode.getText().toString())) {
            viewOk.setEnabled(false);
        }
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case 12:// 获取验证码倒计时
                // This shows 60s down to 0s, one step per second. At 0 it clears the queued ticks,
                // restores the get-code text and re-enables the button.
                int count = msg.arg1;
                tvGetCode.setText(count + "s");
                if (count > 0) {
                    Message msg2 = handler.obtainMessage(12);
                    msg2.arg1 = count - 1;
                    handler.sendMessageDelayed(msg2, 1000L);
                } else {
                    handler.removeMessages(12);
                    tvGetCode.setText(R.string.user_code_get);
                    tvGetCode.setEnabled(true);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The email is read once per click and captured by the callbacks below, so later edits do
        // not change what is sent.
        final String email = mEtEmail.getText().toString();
        switch (v.getId()) {
            case android.R.id.closeButton: {
                if (mEtEmail != null) {
                    mEtEmail.setText("");
                    mEtEmail.requestFocusFromTouch();
                }
                break;
            }
            case R.id.user_code_get: {// 获取验证码
                // An empty email returns before the button is disabled, so the button stays
                // usable.
                if (TextUtils.isEmpty(email)) {
                    return;
                }
                v.setEnabled(false);
                String base = "https://api.app.example/send/email/code?email=" + Uri.encode(email);
                RequestParams params = PayRequests.buildPayParams(base);
                // The callback gets the URL without the email value, unlike the request that is
                // posted.
                org.xutils.x.http().post(params, new JsonCallback(null, "https://api.app.example/send/email/code?email=") {
                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        super.onError(throwable, b);
                        // A failed request posts a tick with arg1 0. That tick's 0 branch clears
                        // the running countdown's ticks and re-enables the button.
                        Message msg2 = handler.obtainMessage(12);
                        msg2.arg1 = 0;
                        msg2.sendToTarget();
                    }
                });
                // start timing down
                Message msg = handler.obtainMessage(12);
                // The countdown starts right after the asynchronous post is issued, so it runs
                // while the request is still in flight.
                msg.arg1 = 60;
                msg.sendToTarget();
                break;
            }
            case R.id.view_ok: {// 提交
                v.setEnabled(false);
                String httpUrl = String.format("https://api.app.example/account/email/upgrade?email=%s&validcode=%s", Uri.encode(email), Uri.encode(tvUserCode.getText().toString()));
                String base = httpUrl;
                RequestParams params = PayRequests.buildPayParams(base);
                org.xutils.x.http().post(params, new JsonCallback(null, base) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        ApiResult<?> apiResult = gson.fromJson(result, new TypeToken<ApiResult<?>>() {
                        }.getType());
                        // Only status 1 counts as success. A null parse or any other status goes
                        // to the base failure path and re-enables OK.
                        if (apiResult == null || apiResult.status != 1) {
                            super.onSuccessFail(apiResult);
                            viewOk.setEnabled(true);
                            return;
                        }
                        Intent intent = new Intent();
                        // The result carries every original argument plus the checked email under
                        // en_data_text, which replaces any prefilled value.
                        intent.putExtras(arguments);
                        intent.putExtra("en_data_text", email);
                        FragmentActivity parentActivity = getActivity();
                        if (parentActivity != null) {
                            parentActivity.setResult(Activity.RESULT_OK, intent);
                            // The parent's back handling closes the screen after the result is
                            // set. Nothing happens if the fragment is already detached.
                            parentActivity.onBackPressed();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable, boolean b) {
                        super.onError(throwable, b);
                        viewOk.setEnabled(true);
                    }
                });
                // The post is asynchronous, so OK stays disabled until the request fails or
                // finishes.
                break;
            }
        }
    }

    @Override
    public int getStatsIdRes() {
        return 124;
    }

    @Override
    public int getTitleRes() {
        return R.string.user_email;
    }

    @Override
    public void load(HttpManager http) {
    }
}
