/*
 * Lets the user enter a six-character activation code for the card number passed in the fragment
 * arguments and posts it to the activation endpoint. On a status of 1, the card number goes back
 * to the calling activity as an OK result. A second entry point, the forget link, builds a contact
 * menu from customer-service data held in contactInfo. That data is parsed from an answer cached
 * in AppSettings, or fetched and cached when none is stored. The menu's three actions call the hot
 * line after checking the phone permission, open an online-service web page, or start an email,
 * and each shows a network-error toast when the value it needs is missing.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.config.AppConstants;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.AppConfig;
import app.model.UserAccount;
import app.util.AppSettings;
import app.util.PayRequests;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 卡激活页
 */
@ContentView(R.layout.validate_card)
public class CardActivationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Its text is sent as the activeCode query value, and its length alone decides whether
     * okButton is enabled.
     */
    @ViewInject(R.id.user_code_iccid) public EditText codeInput;// 激活码
    @ViewInject(R.id.view_ok)
    public TextView okButton;

    /**
     * Set from the en_number argument in initViews and stays null when no arguments were passed;
     * String.format then writes the text null into the request, and the result extra is null.
     */
    public String cardNumber;
    /**
     * Stays null until loadContactInfo parses a successful answer; showContactMenu and every
     * contact action treat null as a network error.
     */
    public AppConfig contactInfo;	// 客服信息
    /** 发送邮件 */
    public final void sendEmail() {
        // A null contactInfo and an empty address both end in the error toast, so the intent below
        // always gets a non-empty mailto address.
        String email = (contactInfo == null) ? null : contactInfo.getContactEmail();
        if (TextUtils.isEmpty(email)) {
            showToast(R.string.title_network_err);
            return;
        }

        // An ACTION_SENDTO intent with a mailto URI is matched only by apps that handle email;
        // resolveActivity checks that one exists, because startActivity with no handler would
        // throw ActivityNotFoundException.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"+email));
        if (emailIntent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivity(emailIntent);
        } else {
            // 系统没有邮件APP就复制到剪切板
            // Gets a handle to the clipboard service.
            ClipboardManager cm = (ClipboardManager)getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("text", email);
            // Set the clipboard's primary clip.
            cm.setPrimaryClip(clip);
            // In this branch the address was copied to the clipboard rather than sent, so the
            // toast confirms the copy.
            Toast.makeText(getContext(), R.string.copy_success, Toast.LENGTH_SHORT).show();
        }
    }

    /** 打开在线客服 */
    public final void openOnlineService() {
        // The same null and empty guard as sendEmail; the online-service address comes only from
        // contactInfo.
        String url = (contactInfo == null) ? null : contactInfo.getOnlineService();
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.title_network_err);
            return;
        }

        // The page title and address go to WebFragment under the en_title and en_url keys and are
        // opened through startDetail.
        Bundle args = new Bundle();
        args.putString("en_title", getString(R.string.callus_im));

        if (TextUtils.isEmpty(url)) {
            url = AppConstants.DEFAULT_SERVICE_URL;
        }
        args.putString("en_url", url);
        startDetail(WebFragment.class, args);
    }

    /** 拨打热线 */
    public final void callHotline() {
        // Reached from the menu when CALL_PHONE is already granted, or from
        // onRequestPermissionsResult after the user grants it; ACTION_CALL places the call at once
        // instead of opening the dialer.
        String phone = (contactInfo == null) ? null : contactInfo.getHotLine();
        if (!TextUtils.isEmpty(phone)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contactInfo.getHotLine()));
            startActivityForResult(callIntent, 0);
        } else {
            showToast(R.string.title_network_err);
        }
    }

    // 激活成功后返回结果
    public final void returnResult() {
        exitActivity();
        // The result carries the card number under en_data_text with value_type 15 and RESULT_OK;
        // onBackPressed then closes the screen so the caller receives it.
        Intent data = new Intent();
        data.putExtra("value_type", 15);
        data.putExtra("en_data_text", this.cardNumber);
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().onBackPressed();
    }

    /** 从本地加载客服信息 */
    public final void loadContactInfo() {
        // The hot line answer is stored in AppSettings under its URL. When nothing is stored yet,
        // it is fetched, stored under that key, and the contact menu is shown when it arrives.
        final String url = "https://api.service.example/hot/line";
        // AppSettings is keyed by the request URL, and only a successful answer is ever written to
        // it, so a non-empty value comes from an earlier fetch that succeeded.
        String text = AppSettings.getString(url);
        if (!TextUtils.isEmpty(text)) {
            // This path runs synchronously, so onClick finds contactInfo set as soon as this
            // method returns and shows the menu itself.
            ApiResult<AppConfig> apiResult = gson.fromJson(text, new TypeToken<ApiResult<AppConfig>>(){}.getType());
            if (apiResult != null && apiResult.isSuccess()) {
                contactInfo = apiResult.getFirstItem();
            }
        } else {
            // The post is asynchronous, so contactInfo is still null when this method returns;
            // onClick therefore skips its own showContactMenu, and this callback shows the menu
            // instead.
            x.http().post(PayRequests.buildPayParams(url), new JsonCallback(CardActivationFragment.this, url) {
                public void onSuccess(String value) {
                    super.onSuccess(value);
                    ApiResult<AppConfig> apiResult = gson.fromJson(value, new TypeToken<ApiResult<AppConfig>>(){}.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        // Only a successful answer is stored, so after a failed fetch the next tap
                        // on the link requests the data again.
                        AppSettings.putString(url, value);
                        contactInfo = apiResult.getFirstItem();
                        showContactMenu();
                    } else {
                        // On failure nothing is cached and contactInfo stays null; the base
                        // callback handles the error.
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        }
    }

    public void activateCard() {
        // String.format inserts both values as they are; for example, card 123 and code ABC123
        // give cardNum=123&activeCode=ABC123.
        String url = String.format("https://api.service.example/active/simcard?cardNum=%s&activeCode=%s", cardNumber, codeInput.getText().toString());
        JsonCallback callback = new JsonCallback(CardActivationFragment.this, url) {
            public void onSuccess(String text) {
                super.onSuccess(text);
                ApiResult<UserAccount> apiResult = gson.fromJson(text, new TypeToken<ApiResult<UserAccount>>(){}.getType());
                if (apiResult != null) {
                    // Success is decided by a status of exactly 1, not by isSuccess; any other
                    // status shows the server's message as a toast and leaves the screen open so
                    // the code can be corrected.
                    if (apiResult.status == 1) {
                        // 验证成功
                        Toast.makeText(CardActivationFragment.this.getContext(), R.string.valid_card_success, Toast.LENGTH_SHORT).show();
                        returnResult();
                    } else {
                        // 验证失败
                        Toast.makeText(CardActivationFragment.this.getContext(), apiResult.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Reached only when parsing returned null, so the base handler receives a null
                    // result.
                    super.onSuccessFail(apiResult);
                }
            }
        };
        x.http().post(PayRequests.buildPayParams(url), callback);

    }

    /** 显示客服菜单 */
    public final void showContactMenu() {
        // The menu needs the email address from contactInfo, so it is never built without it.
        if (contactInfo == null) {
            showToast(R.string.title_network_err);
            return;
        }

        String phone = getString(R.string.callus_phone);
        String im = getString(R.string.callus_im);
        String email = contactInfo.getContactEmail();
        // The button order phone, online service, email fixes the ids 0, 1 and 2 handled below;
        // only the email entry shows data from contactInfo, while the other two show fixed labels.
        MessageDialog dialog = new MessageDialog(
                null, null, getString(R.string.cancel), null, new String[]{phone,im,email}, getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dlg, int id) {
                switch (id) {
                    case 0: {
                        // 拨打热线, 需要检测拨打电话权限！
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // Request code 4 is matched in onRequestPermissionsResult, which
                            // places the call only when the first grant result is granted; if the
                            // user declines, nothing further happens.
                            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.CALL_PHONE }, 4);
                        } else {
                            // 直接拨打
                            callHotline();
                        }
                        break;
                    }

                    case 1:// 联系在线客服
                        openOnlineService();
                        break;

                    case 2:
                        // 发送邮件
                        sendEmail();
                        break;
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * Nothing is fetched when the screen loads; both requests start from user taps.
     */
    @Override
    public void load(HttpManager http) {

    }

    @Override
    public int getStatsIdRes() {
        return 142;
    }

    @Override
    public void initViews(View view) {
        // cardNumber is set before the base class's setup runs.
        Bundle args = this.getArguments();
        if (args != null) {
            // 卡号
            cardNumber = args.getString("en_number");
        }
        super.initViews(view);
        view.findViewById(R.id.tv_forget).setOnClickListener(this);
        okButton.setOnClickListener(this);
        // Only this watcher changes the button's enabled state after setup, so the button follows
        // the code length after every edit.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The OK button is enabled only while the code has exactly six characters.
                CardActivationFragment.this.okButton.setEnabled(s.length() == 6);
            }
        });
    }

    @Override
    public int getTitleRes() {
        return R.string.title_card_active;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The forget link leads to the contact menu; the OK button sends the activation request.
        if (id == R.id.tv_forget) {
            // Stored contact info is read only on first need; when it has to be fetched,
            // loadContactInfo shows the menu once the answer arrives.
            if (contactInfo == null) {
                loadContactInfo();
            }
            if (contactInfo != null) {
                showContactMenu();
            }
        }else if (id == R.id.view_ok){
            activateCard();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request can return an empty grantResults array, so its length
        // is checked before reading the first result.
        if (requestCode == 4 && grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 用户允许后拨打热线
            callHotline();
        }
    }
}
