/*
 * Lets the user set a wallet payment password. initViews binds a PhoneVerifyForm to the inputs and
 * defaults the country to id "1" and code "86". load then asks the server whether a phone is
 * already bound and, if so, locks the phone and country fields to its values. Picking a country
 * opens SelectCountryActivity, and the choice arrives in onActivityResult, replacing the countryId
 * and countryCode used by sendCode and the submit. Submitting hashes the password and packs all
 * fields into one '#'-separated string, which is encrypted, URL-encoded and posted; success closes
 * the activity with RESULT_OK. Back is intercepted by a confirm dialog whose cancel button
 * finishes the activity through onCancel.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.activitys.SelectCountryActivity;
import com.elmevik.ws.myapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.ConfirmDialog;
import app.model.ApiResult;
import app.model.Country;
import app.model.PhoneVerifyForm;
import app.common.CipherUtils;
import app.common.PasswordHasher;
import app.util.PayRequests;

/**
 * 设置支付密码页面
 */
@ContentView(R.layout.fragment_settingwalletpsd)
public class WalletPasswordFragment extends BaseFragment implements
        ConfirmDialog.CancelListener {

    @ViewInject(R.id.tv_top_tip)
    public TextView topTipView;
    @ViewInject(R.id.ll_country)
    public View countryLayout;
    @ViewInject(R.id.tv_country_name)
    public TextView countryNameView;
    @ViewInject(R.id.et_phone)
    public EditText phoneEdit;
    @ViewInject(R.id.tv_user_code_get)
    public TextView sendCodeButton;
    @ViewInject(R.id.et_user_code)
    public EditText codeEdit;
    @ViewInject(R.id.et_new_psd)
    public EditText newPsdEdit;
    @ViewInject(R.id.et_new_psd_again)
    public EditText newPsdAgainEdit;
    @ViewInject(R.id.tv_confrim_change)
    public TextView confirmButton;
    @ViewInject(R.id.tv_country_code)
    public TextView countryCodeView;

    /**
     * These are replaced by the defaults in initViews, by applyPhoneInfo, or by a country pick in
     * onActivityResult. Only countryId and countryCode are sent to the server.
     */
    public String countryName;
    public String countryCode;
    public String countryId;
    public String countryInfo;

    public PhoneVerifyForm formHelper;

    /**
     * One handler serves three views and dispatches by id: it picks the country, sends the code
     * and submits.
     */
    @Event({R.id.tv_user_code_get, R.id.ll_country, R.id.tv_confrim_change})
    private void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.ll_country:
                Intent intent = new Intent(getActivity(), SelectCountryActivity.class);
                intent.putExtra("en_select", 1);
                startActivityForResult(intent, 13);
                break;
            case R.id.tv_user_code_get:
                // The code is requested for whatever country id and code are current at the time
                // of the tap.
                formHelper.sendCode(countryId, countryCode);
                break;
            case R.id.tv_confrim_change:
                // Nothing is submitted, and nothing else happens here, unless the form reports
                // that the two password fields match.
                if (formHelper.isPsdEquals()) {
                    submitNewPassword();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.app.example/wallet/pwd/set/page";
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Country> data = gson.fromJson(result, new TypeToken<ApiResult<Country>>() {
                }.getType());
                // A successful reply with no first item reaches applyPhoneInfo as null, and
                // nothing changes.
                if (data != null && data.isSuccess()) {
                    applyPhoneInfo(data.getFirstItem());
                } else {
                    super.onSuccessFail(data);
                }
            }
        });
    }

    /**
     * An empty phone leaves the phone and country fields editable and shows the top tip. A bound
     * phone hides the tip, locks both fields and copies the phone, +code and name into the views.
     * For example, code "86" is shown as "+86". The server values overwrite countryId and
     * countryCode, but countryName is not updated.
     */
    public final void applyPhoneInfo(Country country) {
        if (country == null) {
            return;
        }

        String phone = country.getPhone();
        if (TextUtils.isEmpty(phone)) {
            countryLayout.setEnabled(true);
            phoneEdit.setEnabled(true);
            topTipView.setVisibility(View.VISIBLE);
        } else {
            topTipView.setVisibility(View.GONE);
            countryLayout.setEnabled(false);
            phoneEdit.setEnabled(false);
            countryCodeView.setText("+" + country.getCountryCode());
            countryNameView.setText(country.getCountryName());
            phoneEdit.setText(phone);
            this.countryId = country.getCountryId();
            this.countryCode = country.getCountryCode();
        }
    }

    /**
     * 提交新的支付密码
     */
    public final void submitNewPassword() {
        showLoadingDelayed();
        String phoneStr = phoneEdit.getText().toString().trim();
        String codeStr = codeEdit.getText().toString().trim();
        // The password comes from the repeat field, which onViewClick has already checked against
        // the first one before calling here.
        String psdStr = newPsdAgainEdit.getText().toString().trim();
        String pwdEncoded = PasswordHasher.hash(psdStr);
        // For example, phone 123, code 4567, country id 1, code 86 and hash H give
        // "phone=123#validatecode=4567#countryId=1#countryCode=86#pwd=H". That whole string is
        // what gets encrypted.
        String param = String.format("phone=%s#validatecode=%s#countryId=%s#countryCode=%s#pwd=%s", phoneStr, codeStr, countryId, countryCode, pwdEncoded);
        try {
            // The ciphertext is URL-encoded as UTF-8 before being put in the query. The catch
            // handles URLEncoder's checked exception, which Java's required UTF-8 support means is
            // not thrown here.
            param = CipherUtils.encrypt(param);
            String url = "https://api.app.example/wallet/pwd/set?param=" + URLEncoder.encode(param, "UTF-8");
            x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<Object> data = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                    }.getType());
                    // The server message is toasted for both success and failure. Only success
                    // sets RESULT_OK and finishes the activity, while a null reply shows nothing.
                    if (data != null) {
                        showToast(data.getMsg());
                        if (data.isSuccess()) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        }
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any RESULT_OK result with data is treated as a country pick, because requestCode 13 is
        // not checked.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }

        String countryId = data.getStringExtra("en_id");
        String countryAreaCode = data.getStringExtra("en_number");
        String countryEnName = data.getStringExtra("en_country_name");

        // Joins the id, area code and three localized names with '#', in that order.
        countryInfo = String.format(String.format("%s#%s#%s#%s#%s",
            countryId, countryAreaCode, data.getStringExtra("zh_cn"),
            data.getStringExtra("hk_cn"), data.getStringExtra("en_us")));

        // The picked area code and English name replace what is shown, even though applyPhoneInfo
        // may have disabled the country row.
        countryCodeView.setText("+" + countryAreaCode);
        countryNameView.setText(countryEnName);

        this.countryName = countryEnName;
        this.countryCode = countryAreaCode;
        this.countryId = countryId;

        LogUtil.d("onActivityResult:countryCode=" + countryCode
      + ",countryName=" + countryName);
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        // The form must be built after view injection, because every setter receives an injected
        // view; onViewClick relies on it being non-null.
        formHelper = new PhoneVerifyForm()
                .setBt_confirm(confirmButton)
                .setBt_sendcode(sendCodeButton)
                .setEt_phone(phoneEdit)
                .setEt_VerificationCode(codeEdit)
                .setEt_newpsd(newPsdEdit)
                .setEt_newpsd_again(newPsdAgainEdit)
                .setCountrycode(countryCodeView)
                .init();

        countryName = getString(R.string.hint_user_country);
        showLoadingDelayed();

        // Country id "1" and code "86" are the starting values until the server reply or a country
        // pick replaces them.
        this.countryId = "1";
        this.countryCode = "86";
        countryCodeView.setText("+" + countryCode);
        countryNameView.setText(countryName);
    }


    @Override
    public boolean onBackPressed() {
        // Back is always intercepted (returns true). The cancel button ("stop") reaches
        // onCancel through CancelListener; confirm keeps the user on the page.
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setSingleButton(false);
        dialog.setCancelText(getString(R.string.stop_set));
        dialog.setConfirmText(getString(R.string.continue_set));
        dialog.setMessage(getString(R.string.wallet_setpsd_tips));
        dialog.setCancelListener(this);

        dialog.show(getFragmentManager(), "CommonDialog");
        return true;
    }

    @Override
    public int getStatsIdRes() {
        return 163;
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_pay_password;
    }

    @Override
    public void onCancel() {
        getActivity().finish();
    }
}
