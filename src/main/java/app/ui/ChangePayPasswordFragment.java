/*
 * Lets the user change a payment password by entering the old password once and the new one twice.
 * A single text watcher shared by all three fields keeps the confirm button enabled only while
 * every field holds six characters after trimming. Clicking the button checks that both new
 * entries match, then shows a loading indicator and submits the request. The request hashes both
 * passwords, encrypts them into one URL-encoded query parameter and posts it. On a successful
 * reply the host activity finishes with RESULT_OK.
 */
package app.ui;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.CipherUtils;
import app.common.PasswordHasher;
import app.model.ApiResult;
import app.util.PayRequests;
import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_change_pay_password)
public class ChangePayPasswordFragment extends BaseFragment {

    @ViewInject(R.id.et_old_psd)
    public EditText oldPasswordEdit;
    @ViewInject(R.id.et_new_psd)
    public EditText newPasswordEdit;
    @ViewInject(R.id.et_new_psd_again)
    public EditText confirmPasswordEdit;
    @ViewInject(R.id.tv_confrim_change)
    public View confirmButton;

    /**
     * Shared by all three fields, so an edit in any one of them rechecks all three together.
     */
    public TextWatcher passwordTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The length check runs on each field's trimmed text and counts characters, not
            // digits, so " 12345 " trims to five characters and keeps the button disabled.
            if (isSixDigitPassword(newPasswordEdit)
                    && isSixDigitPassword(confirmPasswordEdit)
                    && isSixDigitPassword(oldPasswordEdit)) {
                confirmButton.setEnabled(true);
            } else {
                confirmButton.setEnabled(false);
            }
        }
    };

    @Override
    public int getTitleRes() {
        return R.string.change_pay_password;
    }

    @Override
    public int getStatsIdRes() {
        return 162;
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);

        oldPasswordEdit.addTextChangedListener(passwordTextWatcher);
        newPasswordEdit.addTextChangedListener(passwordTextWatcher);
        confirmPasswordEdit.addTextChangedListener(passwordTextWatcher);

        // The button must start disabled because the watcher only runs after a field changes, and
        // all three fields start empty.
        confirmButton.setEnabled(false);
    }

    @Override
    public void load(HttpManager http) {
    }

    @Event(value = {R.id.tv_confrim_change})
    private void onClick(View view) {
        // The button is disabled while this runs and enabled again when the method returns,
        // without waiting for the request's reply.
        view.setEnabled(false);
        switch (view.getId()) {
            case R.id.tv_confrim_change:
                String newPassword = newPasswordEdit.getText().toString();
                String confirmPassword = confirmPasswordEdit.getText().toString();
                String oldPassword = oldPasswordEdit.getText().toString();
                // The two new entries must match exactly before trimming, so "123456" and "123456
                // " are rejected with the mismatch toast even though both trim to six characters.
                if (TextUtils.equals(newPassword, confirmPassword)
                        && TextUtils.getTrimmedLength(newPassword) == 6
                        && oldPassword != null) {
                    showLoading();
                    // Both passwords are trimmed here, so any surrounding spaces never reach the
                    // hash.
                    submitPasswordChange(oldPassword.trim(), newPassword.trim());
                } else {
                    showToast(R.string.input_psd_not_equals);
                }
                break;
        }
        view.setEnabled(true);
    }

    public final boolean isSixDigitPassword(EditText editor) {
        String inputText = editor.getText().toString().trim();
        return inputText != null && inputText.length() == 6;
    }

    public final void submitPasswordChange(String oldPassword, String newPassword) {
        // For an old password of 123456 and a new one of 654321, this builds "oldPwd=" plus the
        // hash of 123456, then "#pwd=" plus the hash of 654321, before encryption.
        String changePasswordInfo = String.format("oldPwd=%s#pwd=%s",
                PasswordHasher.hash(oldPassword), PasswordHasher.hash(newPassword));
        try {
            // The encrypted text is URL-encoded so it can be sent as the value of the query
            // parameter.
            String path = "https://api.walletapp.example/wallet/pwd/update"
                    + "?param=" + URLEncoder.encode(CipherUtils.encrypt(changePasswordInfo), "UTF-8");
            x.http().post(PayRequests.buildPayParams(path),
                    new JsonCallback(null, path) {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            hideLoading();
                            ApiResult<Object> apiResult = gson.fromJson(result,
                                    new TypeToken<ApiResult<Object>>() {}.getType());
                            if (apiResult != null) {
                                // The server's message is shown whether the change succeeded or
                                // failed.
                                showToast(apiResult.getMsg());
                                if (apiResult.isSuccess()) {
                                    // getActivity() returns null once the fragment is detached, so
                                    // the result and finish steps are skipped in that case.
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.setResult(Activity.RESULT_OK);
                                        activity.finish();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            super.onError(ex, isOnCallback);
                            // On an error this only hides the loading indicator; the fragment
                            // stays open so the user can retry.
                            hideLoading();
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
