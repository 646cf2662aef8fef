/*
 * Checks a six-character code for an account and, on success, either logs the user in or continues
 * an account merge, chosen by the value_type argument. initViews reads the arguments, shows the
 * country code and a spaced-out phone number, and enables confirm only once six characters are
 * typed. onClick sends the code to the login check or, when value_type is merge, to the merge
 * check; login success stores the account and closes with RESULT_OK. The forget link opens a
 * contact sheet. Its phone, online service and email entries come from contactInfo, which
 * fetchHotLine reads from stored settings or fetches.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.tuo.customview.VerificationCodeView;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.account.AccountMergeHelper;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.model.UserAccount;
import app.model.ApiResult;
import app.model.AppConfig;
import app.util.AppSettings;
import app.common.NetworkUtils;
import app.util.PayRequests;

import java.net.SocketTimeoutException;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 验证手机号码
 */
@ContentView(R.layout.validate_phone)
public class ValidatePhoneFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Read from the arguments in initViews. accountId goes into both validation requests;
     * phoneNumber and countryId are used only for the title.
     */
    private String accountId;
    private String phoneNumber;
    private String countryId;

    @ViewInject(R.id.tv_title)
    private TextView titleView3;
    @ViewInject(R.id.view_ok)
    private TextView okView;
    @ViewInject(R.id.ll_contentview)
    private LinearLayout contentLayout;
    @ViewInject(R.id.input)
    private VerificationCodeView codeInput;

    /**
     * Hot-line reply item, null until fetchHotLine finds a stored or fetched success. Each contact
     * action checks it and shows a network error toast when it, or the field that action needs, is
     * missing.
     */
    private AppConfig contactInfo;

    @Override
    public int getTitleRes() {
        return R.string.title_valid_phone;
    }

    @Override
    public int getStatsIdRes() {
        return 143;
    }

    @Override
    public void initViews(View view) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            accountId = bundle.getString("en_id");
            phoneNumber = bundle.getString("en_number");
            countryId = bundle.getString("en_country_id");
            sourceType = bundle.getString("source_type");
            valueType = bundle.getString("value_type");
        }
        super.initViews(view);
        view.findViewById(R.id.tv_forget).setOnClickListener(this);
        okView.setOnClickListener(this);
        // Each character is followed by a space; with country 44 and number 123 the title reads
        // "+44    1 2 3 ", trailing space included.
        if (phoneNumber != null) {
            char[] chars = phoneNumber.toCharArray();
            StringBuffer buffer = new StringBuffer();
            for (char c : chars) {
                buffer.append(c).append(" ");
            }
            titleView3.setText("+" + countryId + "    " + buffer.toString());
        }
        codeInput.setEtNumber(6);//内容个数
        codeInput.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            // After a deletion the length drops below six, so confirm is disabled again.
            @Override
            public void deleteContent() {
                okView.setEnabled(codeInput.getInputContent().length() >= 6);
            }

            @Override
            public void inputComplete() {
                // Confirm is enabled only while six or more characters are present.
                okView.setEnabled(codeInput.getInputContent().length() >= 6);
            }
        });
        if (App.stateFlag < 0) {
            contentLayout.setOrientation(LinearLayout.VERTICAL);
        }
    }

    @SuppressWarnings("MissingPermission")
    private void fetchHotLine() {
        // Looks up the hot-line response JSON through AppSettings under the hot-line URL as key.
        // If nothing is stored yet, it is fetched, stored under that key, and the contact dialog
        // is shown when it arrives. A stored result that is not a success leaves contactInfo as
        // it was.
        String json = AppSettings.getString("https://api.service.example/hot/line");
        if (!TextUtils.isEmpty(json)) {
            ApiResult<AppConfig> apiResult = gson.fromJson(json, new TypeToken<ApiResult<AppConfig>>() {
            }.getType());
            if (apiResult != null && apiResult.isSuccess()) {
                contactInfo = apiResult.getFirstItem();
            }
        } else {
            final String url = "https://api.service.example/hot/line";
            x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
                @Override
                public void onSuccess(String value) {
                    super.onSuccess(value);
                    ApiResult<AppConfig> apiResult = gson.fromJson(value, new TypeToken<ApiResult<AppConfig>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        // The raw reply is stored only on success, so a failed fetch leaves
                        // nothing stored and the next tap fetches again.
                        AppSettings.putString(url, value);
                        contactInfo = apiResult.getFirstItem();
                        showContactDialog();
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        }
    }

    @SuppressWarnings("MissingPermission")
    private void callHotLine() {
        // The number comes from contactInfo; if it is empty or missing, a network error toast is
        // shown instead of a call. ACTION_CALL needs CALL_PHONE, which showContactDialog checks or
        // requests before calling this.
        String contactPhone = contactInfo == null ? null : contactInfo.getHotLine();
        if (TextUtils.isEmpty(contactPhone)) {
            showToast(R.string.title_network_err);
            return;
        }
        startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactInfo.getHotLine())), 0);
    }

    /**
     * Opens the online service page in WebFragment under the callus_im title; a missing URL gives
     * the network error toast.
     */
    private void openOnlineService() {
        String url = contactInfo == null ? null : contactInfo.getOnlineService();
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.title_network_err);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("en_title", getString(R.string.callus_im));
        bundle.putString("en_url", url);
        startDetail(WebFragment.class, bundle);
    }

    private void sendEmail() {
        String email = contactInfo == null ? null : contactInfo.getContactEmail();
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.title_network_err);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:" + email));
        // If no app handles mailto, the address is copied to the clipboard and a copied toast is
        // shown instead.
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(intent);
        } else {// 打开邮箱出错，复制邮箱地址到剪贴板
            NetworkUtils.copyToClipboard(email);
            Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The entered code is sent in the phone query parameter together with accountId. A timeout
     * adds a network error toast on top of the base error handling. A success reply goes to
     * handleLoginSuccess and any other reply to onSuccessFail.
     */
    public void validatePhone() {
        String requestUrl = String.format("https://api.service.example/sim/login/validate/v2?accountId=%s&phone=%s",
                accountId, codeInput.getInputContent());
        RequestParams params = PayRequests.buildPayParams(requestUrl);
        x.http().post(params, new JsonCallback(this, requestUrl) {

            @Override
            public void onError(Throwable error, boolean callback) {
                super.onError(error, callback);
                if (error instanceof SocketTimeoutException) {
                    showToast(R.string.title_network_err);
                }
            }

            @Override
            public void onSuccess(String value) {
                super.onSuccess(value);
                ApiResult<UserAccount> apiResult = gson.fromJson(value, new TypeToken<ApiResult<UserAccount>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    handleLoginSuccess(apiResult.getFirstItem());
                } else {
                    super.onSuccessFail(apiResult);
                }
            }

        });
    }

    /**
     * Runs exitActivity, persists the account, then sets RESULT_OK with value_type 14, pauses 300
     * ms and sends a back press to the activity, in that order.
     */
    private void handleLoginSuccess(final UserAccount account) {
        exitActivity();
        App.requireInstance().persistAccount(account);
        Intent data = new Intent();
        data.putExtra("value_type", 14);
        getActivity().setResult(Activity.RESULT_OK, data);
        SystemClock.sleep(300);
        getActivity().onBackPressed();
    }

    private void showContactDialog() {
        if (contactInfo == null) {
            showToast(R.string.title_network_err);
            return;
        }
        // Action sheet with three entries whose index drives the switch: 0 is phone, 1 is online
        // service, and 2 shows the contact email itself as the label. Cancel closes it.
        MessageDialog dialog = new MessageDialog(null, null, getString(R.string.cancel), null, new String[]{
                getString(R.string.callus_phone), getString(R.string.callus_im), contactInfo.getContactEmail()},
                getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {

            @Override
            public void onClick(Dialog2 dialog, int which) {
                switch (which) {
                    // Calling needs CALL_PHONE. When it is missing, the permission is requested
                    // with code 4, and onRequestPermissionsResult places the call if that request
                    // is granted.
                    case 0:
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CALL_PHONE}, 4);
                        } else {
                            callHotLine();
                        }
                        break;
                    case 1:
                        openOnlineService();
                        break;
                    case 2:
                        sendEmail();
                        break;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 with a granted first result leads to a call; a denial or an empty
        // result does nothing.
        if (requestCode == 4 && grantResults != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callHotLine();
        }
    }

    /**
     * Posts the code for the merge account. Status 1 goes on to confirm the merge with accountId,
     * an empty string and sourceType. Status 1002 shows the reply message in the merge helper's
     * alert, and any other status shows it as a toast. A null parse result is ignored without a
     * toast.
     */
    private void validateMergePhone() {
        String requestUrl = String.format("https://api.service.example/account/merge/validate/phone?mergeAccountId=%s&phone=%s",
                accountId, codeInput.getInputContent());
        RequestParams params = PayRequests.buildPayParams(requestUrl);

        x.http().post(params, new JsonCallback(ValidatePhoneFragment.this, requestUrl) {
            @Override
            public void onSuccess(String value) {
                super.onSuccess(value);
                ApiResult<UserAccount> apiResult = gson.fromJson(value, new TypeToken<ApiResult<UserAccount>>() {
                }.getType());
                if (apiResult == null) {
                    return;
                }
                switch (apiResult.status) {
                    case 1:
                        new AccountMergeHelper(getActivity()).confirmMerge(accountId,"",sourceType);
                        break;
                    case 1002:
                        new AccountMergeHelper(getActivity()).showAlertDialog(apiResult.getMsg(), accountId, sourceType);
                        break;
                    default:
                        showToast(apiResult.getMsg());
                        break;
                }
            }
        });
    }

    /**
     * Set from the source_type and value_type arguments. sourceType is passed to the merge helper,
     * and a valueType of merge selects the merge check on confirm.
     */
    private String sourceType;
    private String valueType;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_ok: {
                if ("merge".equals(valueType)) {
                    validateMergePhone();
                } else {
                    validatePhone();
                }
                break;
            }
            case R.id.tv_forget: {
                // A stored hot line is read at once and the dialog shown; otherwise fetchHotLine
                // shows it when the fetched answer arrives.
                if (contactInfo == null) {
                    fetchHotLine();
                }
                if (contactInfo != null) {
                    showContactDialog();
                }
                break;
            }
        }
    }

    /**
     * Nothing is loaded for this screen; requests start only from taps.
     */
    @Override
    public void load(HttpManager httpManager) {

    }

}
