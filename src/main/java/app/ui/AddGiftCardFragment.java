/*
 * Lets the user type or scan a gift card password and bind it to the account with a POST request.
 * A text watcher on the input keeps the clear button and the confirm button in step with whether
 * any text is present, and confirm calls bindGiftCard. The scan path runs from openScanner through
 * the camera permission request or ScanFragment, then back through onActivityResult. That method
 * posts message 1 to the handler, and handleLoadingMessage fills the input and binds the card
 * straight away, without a confirm click.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.common.NetworkUtils;
import app.util.PayRequests;

/** 新增充值卡 */
@ContentView(R.layout.fragment_add_giftcard)
public class AddGiftCardFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Injected by xUtils from the content layout; holds the card password that bindGiftCard reads.
     */
    @ViewInject(android.R.id.input)
    public EditText giftCardInput;
    @ViewInject(R.id.tv_ok)
    public View confirmButton;
    @ViewInject(android.R.id.closeButton)
    public View closeButton;

    @Override
    public void initViews(View view) {
        super.initViews(view);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        // The scan view shares this listener, and onClick tells the three views apart by id.
        view.findViewById(R.id.user_code_scan).setOnClickListener(this);

        // A card password passed in the arguments under "en_data_text" prefills the input.
        String data = null;
        Bundle arguments = this.arguments;
        if(arguments != null) {
            data = arguments.getString("en_data_text");
        }
        giftCardInput.setHint(R.string.hint_add_giftcard);
        giftCardInput.setSingleLine(true);
        giftCardInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        giftCardInput.setLines(1);
        // The watcher is added before the prefill below, so setting the text also runs
        // afterTextChanged.
        giftCardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Each edit clears the activated state of the input.
                giftCardInput.setActivated(false);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text shows the clear button in front and enables confirm, and empty text
                // hides it and disables confirm; tapping the clear button sets "" and so takes the
                // empty branch.
                if (giftCardInput.getText().length() > 0) {
                    closeButton.setVisibility(View.VISIBLE);
                    closeButton.bringToFront();
                    confirmButton.setEnabled(true);
                } else {
                    closeButton.setVisibility(View.GONE);
                    confirmButton.setEnabled(false);
                }
            }
        });

        // Without prefilled data, confirm starts disabled until the user types.
        if (data != null) {
            giftCardInput.setText(data);
            confirmButton.setEnabled(true);
        } else {
            confirmButton.setEnabled(false);
        }
        giftCardInput.invalidate();
        giftCardInput.requestFocusFromTouch();
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        // Message 1 comes from onActivityResult with the scanned text; an empty or null result is
        // ignored, otherwise the text is shown and bound at once.
        switch (msg.what) {
            case 1:
                String result = (String) msg.obj;
                if (!TextUtils.isEmpty(result)) {
                    giftCardInput.setText(result);
                    bindGiftCard();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void load(HttpManager http) {
        // 无数据需要加载
    }

    @Override
    public int getTitleRes() {
        return R.string.title_giftcard_add;
    }

    @Override
    public int getStatsIdRes() {
        return 154;
    }

    /**
     * Checks the network first and shows a toast instead of sending when it is down. The password
     * goes into the URL query, and PayRequests builds the request parameters.
     */
    public final void bindGiftCard() {
        if(!NetworkUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
            return;
        }
        if(giftCardInput == null) {
            return;
        }
        String path = "https://api.shop.example/giftCard/bindingGiftCard?giftCardPassword="
                + giftCardInput.getText().toString();
        // Confirm stays disabled while the request is pending and is enabled again at the end of
        // onSuccess.
        confirmButton.setEnabled(false);
        x.http().post(PayRequests.buildPayParams(path), new JsonCallback(this, path) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                TypeToken<ApiResult<Object>> type = new TypeToken<ApiResult<Object>>() {};
                // A response that parses to null skips the toast and only re-enables confirm.
                ApiResult<Object> log = gson.fromJson(result, type.getType());
                if(log != null) {
                    Toast.makeText(getContext(), log.getMsg(), Toast.LENGTH_SHORT).show();
                    // On success the server message is shown, the thread pauses 1000 ms, and then
                    // the hosting activity finishes.
                    if (log.isSuccess()) {
                        SystemClock.sleep(1000);
                        getActivity().finish();
                    }
                }
                confirmButton.setEnabled(true);
            }
        });
    }

    /**
     * Uses request code 2 for the camera permission request and 1 for the scan screen.
     */
    public final void openScanner() {
        int check = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);
        if (check != PackageManager.PERMISSION_GRANTED) {
            int requestCode = 2;
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, requestCode);
        } else {
            int requestCode = 1;
            // The scan result is routed in onActivityResult by the "value_type" extra, not by this
            // request code.
            startDetailForResult(ScanFragment.class, requestCode, null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.closeButton:
                giftCardInput.setText("");
                break;
            case R.id.tv_ok:
                bindGiftCard();
                break;
            case R.id.user_code_scan:
                openScanner();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing "value_type" extra gives -1, which matches no case, so the result is
            // dropped.
            int reqCode = data.getIntExtra("value_type", -1);
            LogUtil.d("requestCode:" + reqCode);
            Bundle bundle = null;
            switch (reqCode) {
                case 1:
                    bundle = data.getExtras();
                    if (bundle == null) {
                        break;
                    }
                    String result = bundle.getString("en_data_text");
                    // Posting to the handler sends the scanned text on to handleLoadingMessage,
                    // which sets the input and binds.
                    Message msg = handler.obtainMessage(1);
                    msg.obj = result;
                    msg.sendToTarget();
                    break;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the first grant result is checked, and the request code is not. On a grant,
        // openScanner runs again and now starts the scan screen; otherwise a camera permission tip
        // is shown.
        if (grantResults != null && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            Toast.makeText(getContext(), R.string.tip_permission_camera, Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
