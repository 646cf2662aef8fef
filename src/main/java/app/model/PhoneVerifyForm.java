/*
 * Drives a phone-verification form built from existing views. It enables the send-code and confirm
 * controls as text changes, runs a 60-second countdown on the send button, and posts the send-code
 * request. A Handler carries both the countdown ticks and the phone number returned by the server
 * back to the views. The seven-argument constructor calls init, which dereferences et_phone and
 * the code and password fields at once. destroy clears pending messages and drops most view
 * references.
 */
package app.model;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.xutils.x;

import java.lang.reflect.Type;

import app.base.JsonCallback;
import app.util.PayRequests;

public class PhoneVerifyForm {
    public EditText et_phone;
    public EditText et_VerificationCode;
    public TextView bt_sendcode;
    public View bt_confirm;
    public TextView countrycode;

    public EditText et_newpsd;
    public EditText et_newpsd_again;

    public static final int UPDATE_PHONE = 0x0b;
    public static final int FLAG_TIME = 0xc;
    /**
     * Countdown length in seconds. The first tick shows "60s", and each later tick, 1000 ms apart,
     * lowers the count by one. At 0 the button gets the get-again text and is re-enabled, so the
     * wait is about 60 seconds.
     */
    private static final int TIME = 60;// 60s

    /**
     * Send-button text colors, read from resources in init: blue when a code can be requested,
     * gray otherwise.
     */
    public int colorBlue;
    public int colorGray;

    public PhoneVerifyForm() {
    }

    public void destroy(){
        // Pending messages are removed before the views are nulled, so a queued tick or phone
        // update cannot reach views that are gone. The handler branches also check for null views.
        mHandler.removeCallbacksAndMessages(null);
        et_phone = null;
        et_VerificationCode = null;
        bt_sendcode = null;
        bt_confirm = null;
        et_newpsd_again = null;
        et_newpsd = null;
    }


    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * creates the form; the form has to be created on the UI thread for these view calls to be
     * valid.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PHONE:
                    String phone = (String) msg.obj;
                    if (phone != null && et_phone != null) {
                        et_phone.setText(phone);
                    }
                    break;

                // Each tick shows arg1 seconds and reposts itself with arg1 - 1 after 1000 ms.
                // While any FLAG_TIME message is queued, the phone watcher leaves the send button
                // alone.
                case FLAG_TIME:
                    if (bt_sendcode == null) {
                        break;
                    }
                    bt_sendcode.setText(msg.arg1 + "s");
                    if (msg.arg1 > 0) {
                        Message msg1 = obtainMessage(FLAG_TIME);
                        msg1.arg1 = msg.arg1 - 1;
                        sendMessageDelayed(msg1, 1000);
                    } else {
                        // Clears any other FLAG_TIME still queued, such as a tick from an
                        // overlapping countdown, before the button is reset.
                        mHandler.removeMessages(FLAG_TIME);
                        bt_sendcode.setText(R.string.user_code_get_again);
                        bt_sendcode.setEnabled(true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public PhoneVerifyForm(EditText et_phone, EditText et_VerificationCode, TextView bt_sendcode, View bt_confirm,
         TextView countrycode, EditText et_newpsd,  EditText et_newpsd_again)
    {
        this.et_phone = et_phone;
        this.et_VerificationCode = et_VerificationCode;
        this.bt_sendcode = bt_sendcode;
        this.bt_confirm = bt_confirm;
        this.countrycode = countrycode;

        this.et_newpsd = et_newpsd;
        this.et_newpsd_again = et_newpsd_again;
        // init runs at once, so every view it dereferences must already be non-null. countrycode
        // may be null; it only selects which branch init takes.
        init();
    }

    public PhoneVerifyForm init() {
        Resources resources = et_phone.getContext().getResources();
        colorBlue = resources.getColor(R.color.blue);
        colorGray = resources.getColor(R.color.textLoginGray);
        /**
         * 国家id监听
         *
         */
        if(countrycode != null){
            // With a country code view, the send button follows the phone length: at least 11
            // characters when the code reads "+86", at least 5 otherwise. For example, with "+86"
            // a tenth digit leaves the button gray and unclickable, and the eleventh turns it blue
            // and clickable.
            et_phone.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String str = editable.toString();
                    // During a countdown the watcher returns before touching the button, so typing
                    // cannot re-arm it early; isCanSubmit is also skipped for those edits.
                    if(mHandler.hasMessages(FLAG_TIME)){
                        return;
                    }
                    boolean b;
                    if (TextUtils.equals(countrycode.getText(), "+86")) {
                        b = (str.length() >= 11);
                    } else {
                        b = (str.length() >= 5);
                    }
                    if(b){
                        bt_sendcode.setTextColor(colorBlue);
                        bt_sendcode.setClickable(true);
                    }else{
                        bt_sendcode.setTextColor(colorGray);
                        bt_sendcode.setClickable(false);
                    }
                    isCanSubmit();
                }
            });
        }else{
            // Without a country code view there is no length rule, so the button starts blue and
            // clickable.
            bt_sendcode.setTextColor(colorBlue);
            bt_sendcode.setClickable(true);
        }


        // Each of these fields gets its own SubmitWatcher, so an edit in any of them re-evaluates
        // the confirm button.
        et_VerificationCode.addTextChangedListener(new SubmitWatcher());
        et_newpsd.addTextChangedListener(new SubmitWatcher());
        et_newpsd_again.addTextChangedListener(new SubmitWatcher());


        // Sets only the starting state for a short code. If the code already has four or more
        // characters, bt_confirm is left as it is until a watcher fires.
        if(et_VerificationCode.getText().toString().length() < 4){
            bt_confirm.setEnabled(false);
        }
        return this;
    }

    public class SubmitWatcher implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            isCanSubmit();
        }
    }
    /**
     * Confirm is enabled only when the code has at least 4 characters and both password fields
     * have at least 6. For example, code "1234" with passwords "abc123" and "abc12" stays
     * disabled. Lengths count raw characters, spaces included.
     */
    private void isCanSubmit(){
        if(isCodeCorrect()
                && isFIll(et_newpsd)
                && isFIll(et_newpsd_again)
                ){
            bt_confirm.setEnabled(true);
        }else{
            bt_confirm.setEnabled(false);
        }
    }

    private boolean isCodeCorrect(){
        return et_VerificationCode.length() >= 4;
    }

    private boolean isFIll(EditText editText){
        return editText.length() >= 6;
    }

    public boolean isPsdEquals(){
        // Compares the two passwords after trimming, so "abc123 " equals "abc123". On a mismatch
        // it shows a toast and returns false. Length rules are checked by isCanSubmit, not here.
        if (TextUtils.equals(et_newpsd.getText().toString().trim(), et_newpsd_again.getText().toString().trim())) {
            return true;
        }else{
            showToast(R.string.input_psd_not_equals);
        }
        return false;
    }

    /**
     * These setters only replace the stored reference and return this for chaining. They add no
     * listeners, so a view set after init is not watched.
     */
    public PhoneVerifyForm setBt_confirm(View bt_confirm) {
        this.bt_confirm = bt_confirm;
        return this;
    }

    public PhoneVerifyForm setBt_sendcode(TextView bt_sendcode) {
        this.bt_sendcode = bt_sendcode;
        return this;
    }

    public PhoneVerifyForm setCountrycode(TextView countrycode) {
        this.countrycode = countrycode;
        return this;
    }

    public PhoneVerifyForm setEt_VerificationCode(EditText et_VerificationCode) {
        this.et_VerificationCode = et_VerificationCode;
        return this;
    }

    public PhoneVerifyForm setEt_newpsd(EditText et_newpsd) {
        this.et_newpsd = et_newpsd;
        return this;
    }

    public PhoneVerifyForm setEt_newpsd_again(EditText et_newpsd_again) {
        this.et_newpsd_again = et_newpsd_again;
        return this;
    }

    public PhoneVerifyForm setEt_phone(EditText et_phone) {
        this.et_phone = et_phone;
        return this;
    }
    private void showToast(@StringRes int msgId){
        // Skipped when et_phone is null, as it is after destroy.
        if(et_phone != null){
            Toast.makeText(et_phone.getContext(), msgId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The countdown starts before the request is sent, so the button is disabled even if the
     * request later fails. An empty phone returns before either step.
     */
    public void sendCode(String countryId, String countryCode) {
        String phone = et_phone.getText().toString();
        if(TextUtils.isEmpty(phone)){
            return;
        }
        // Re-enabled only by the countdown's zero branch.
        bt_sendcode.setEnabled(false);
        Message msg = mHandler.obtainMessage(FLAG_TIME);
        msg.arg1 =  TIME;
        msg.sendToTarget();

        // Each value is URL-encoded with Uri.encode and type is sent empty. The built URL goes
        // through PayRequests.buildPayParams before posting.
        String url = String.format(
                "https://api.service.example/send/short/message/v2?phone=%s&countryId=%s&countryCode=%s&type=%s",
                Uri.encode(phone), Uri.encode(countryId), Uri.encode(countryCode), "");
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null,url){

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Gson gson = App.requireInstance().getGson();
                Type type = new TypeToken<ApiResult<PhoneHolder>>() {
                }.getType();
                ApiResult<PhoneHolder> response = gson.fromJson(result, type);
                // On a null or unsuccessful reply the base failure handler runs, pending ticks are
                // cleared, and a zero tick is posted. That tick ends the countdown at once and
                // re-enables the button.
                if (response == null || !response.isSuccess()) {
                    super.onSuccessFail(response);
                    mHandler.removeMessages(FLAG_TIME);
                    Message msg1 = mHandler.obtainMessage(FLAG_TIME);
                    msg1.arg1 = 0;
                    msg1.sendToTarget();
                }else{
                    // On success the first item's phone goes through the Handler to et_phone. A
                    // missing item or a null phone changes nothing.
                    PhoneHolder holder = response.getFirstItem();
                    if (holder == null) {
                        return;
                    }
                    Message msg1 = mHandler.obtainMessage(UPDATE_PHONE);
                    msg1.obj = holder.getPhone();
                    msg1.sendToTarget();
                }
            }
        });
    }
}
