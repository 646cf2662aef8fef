/*
 * A fragment screen for resetting a wallet payment password. A loading indicator is shown from
 * initViews, and load posts to the password-set page endpoint. On success, the first returned
 * Country fills and locks the phone field and stores countryId and countryCode. Button taps go
 * through onClick. The confirm button submits only when the form's two password fields match,
 * sending an encrypted, URL-encoded parameter string. A successful reply finishes the host
 * activity with RESULT_OK.
 */
package app.ui;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.Country;
import app.model.PhoneVerifyForm;
import app.common.CipherUtils;
import app.common.PasswordHasher;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 重置支付密码
 */
@ContentView(R.layout.fragment_forgetwalletpsd)
public class ForgetPasswordActivity extends BaseFragment {
	@Override public int getStatsIdRes() {
		return 161;
	}
	@Override public int getTitleRes() {
		return R.string.forget_pay_password;
	}

	@ViewInject(R.id.et_phone) public EditText etPhone;
	@ViewInject(R.id.et_user_code) public EditText etCode;
	@ViewInject(R.id.tv_user_code_get) public TextView tvGetCode;
	@ViewInject(R.id.et_new_psd) public EditText etNewPsd;
	@ViewInject(R.id.et_new_psd_again) public EditText etNewPsdAgain;
	@ViewInject(R.id.tv_confrim_change) public TextView tvConfirm;
	/**
	 * Built in initViews and destroyed in onDestroy; it wraps the phone, code and both password
	 * fields and sends the verification code.
	 */
	public PhoneVerifyForm pwdForm;
	/**
	 * Set only from the loaded Country, so these stay null until the page load succeeds.
	 */
	public String countryId;
	public String countryCode;

	@Override
	public void load(HttpManager http) {
		super.load(http);
		String url = "https://api.vendor.example/wallet/pwd/set/page";
		http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				super.onError(ex, isOnCallback);
				onPwdPageFailed(ForgetPasswordActivity.this);
			}

			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				onPwdPageLoaded(ForgetPasswordActivity.this);

				ApiResult<Country> result = gson.fromJson(s, new TypeToken<ApiResult<Country>>(){}.getType());
				// A status other than 1, or a body that parses to null, goes to onSuccessFail
				// instead of filling the phone info.
				if (result != null && result.status == 1) {
					// Only the first entry of the results list is used.
					applyPhoneInfo(ForgetPasswordActivity.this, result.getResults().get(0));
				} else
					super.onSuccessFail(result);
			}
		});
	}
	
	public final void fillPhoneInfo(Country country) {
		String phone = country.getPhone();
		etPhone.setText(phone);
		// The field is disabled, so the phone number submitted is the one returned by the server.
		etPhone.setEnabled(false);
		countryId = country.getCountryId();
		countryCode = country.getCountryCode();
	}

	@Override
	public void initViews(View view) {
		super.initViews(view);
		pwdForm = new PhoneVerifyForm()
				.setBt_confirm(tvConfirm)
				.setBt_sendcode(tvGetCode)
				.setEt_phone(etPhone)
				.setEt_VerificationCode(etCode)
				.setEt_newpsd(etNewPsd)
				.setEt_newpsd_again(etNewPsdAgain)
				.init();
		// The indicator stays visible until load's callback hides it through onPwdPageLoaded or
		// onPwdPageFailed.
		showLoading();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		pwdForm.destroy();
	}
	
	public final void submitNewPassword() {
		showLoading();
		String phone = etPhone.getText().toString().trim();
		String code = etCode.getText().toString().trim();
		// Only the second password field is read, which is enough because onClick calls this only
		// after isPsdEquals reports that both fields match.
		String newPwd = etNewPsdAgain.getText().toString().trim();
		String newParams = "phone=%s" +
				"#validatecode=%s" +
				"#countryId=%s" +
				"#countryCode=%s" +
				"#pwd=%s";
		// The password is hashed before formatting, giving for example
		// phone=123#validatecode=456#countryId=...#countryCode=...#pwd=<hash>, with '#' separating
		// the fields.
		newParams = String.format(newParams, phone, code, countryId, countryCode, PasswordHasher.hash(newPwd));
		try {
			newParams = CipherUtils.encrypt(newParams);
			// The encrypted text is URL-encoded because it travels as the value of the param query
			// parameter.
			newParams = URLEncoder.encode(newParams, "UTF-8");
			String url = "https://api.vendor.example/wallet/pwd/set?param=" + newParams;
			x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					super.onError(ex, isOnCallback);
					onPwdSetFailed(ForgetPasswordActivity.this);
				}

				@Override
				public void onSuccess(String s) {
					super.onSuccess(s);
					// Loading is hidden before parsing, so it disappears even if the body parses
					// to null.
					onPwdSetSuccess(ForgetPasswordActivity.this);
					ApiResult<Object> result = gson.fromJson(s, new TypeToken<ApiResult<Object>>(){}.getType());
					if (result != null) {
						if (getContext() != null) {
							// The server's message is shown whether or not the result is a
							// success.
							Toast.makeText(getContext(), result.getMsg(), Toast.LENGTH_SHORT).show();
						}
						if (result.isSuccess()) {
							Activity activity = getActivity();
							if (activity != null) {
								// RESULT_OK tells the activity that started this one that the
								// password was reset.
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

	@Event({R.id.tv_user_code_get, R.id.tv_confrim_change})
	private void onClick(View view) {
		view.setEnabled(false);
		switch (view.getId()) {
			case R.id.tv_confrim_change: // 设置新密码
				// If the passwords differ, nothing is submitted and no loading is shown.
				if (this.pwdForm.isPsdEquals()){
					submitNewPassword(); // 提交新密码
				}
				break;
			case R.id.tv_user_code_get: // 发送验证码
				// Passes the country values stored by the page load.
				this.pwdForm.sendCode(countryId, countryCode);
				break;
		}
		view.setEnabled(true);
	}

	/**
	 * These static helpers take the fragment explicitly, so the anonymous callbacks reach it
	 * through ForgetPasswordActivity.this.
	 */
	public static void onPwdPageLoaded(ForgetPasswordActivity activity) {
		activity.hideLoading();
	}
	public static void applyPhoneInfo(ForgetPasswordActivity activity, Country country) {
		activity.fillPhoneInfo(country);
	}
	/** 获取密码设置页面失败 */
	public static void onPwdPageFailed(ForgetPasswordActivity activity) {
		activity.hideLoading();
	}
	public static void onPwdSetSuccess(ForgetPasswordActivity activity) {
		activity.hideLoading();
	}
	/** 设置密码失败 */
	public static void onPwdSetFailed(ForgetPasswordActivity activity)  {
		activity.hideLoading();
	}
}
