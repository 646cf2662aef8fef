/*
 * Redeems a package code, typed or scanned, by posting it to the exchange endpoint. Scanning first
 * checks for camera permission and requests it if needed; then it opens ScanFragment. A result
 * whose value_type is 1 is posted to the handler as message 1, and handleLoadingMessage puts the
 * code in the input and submits it. submitCode disables the submit button while its request runs,
 * enables it again on error or response, and leaves the screen on success. load does nothing, so
 * opening the screen fetches no data.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.common.NetworkUtils;
import app.model.ApiResult;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_exchange_package)
public class ExchangePackageFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(android.R.id.input)
    private EditText codeInput;

    @ViewInject(android.R.id.closeButton)
    private View clearButton;

    @ViewInject(R.id.tv_exchange)
    private TextView submitButton;

    /**
     * Nothing needs to be fetched when this screen opens.
     */
    @Override
    public void load(HttpManager http) {

    }

    /**
     * Dispatches clicks from the three views registered in initViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_code_scan:
                openScanner();
                break;
            case android.R.id.closeButton:
                codeInput.setText("");
                break;
            case R.id.tv_exchange:
                String code = codeInput.getText().toString();
                // An empty code sets the input's activated state; the text watcher clears it on
                // the next edit.
                if (TextUtils.isEmpty(code)) {
                    codeInput.setActivated(true);
                } else {
                    // Connectivity is checked here and again in submitCode; the scan path reaches
                    // only the second check.
                    if (NetworkUtils.isConnected(getContext())) {
                        submitCode(code);
                    } else {
                        showToast(R.string.title_network_err);
                    }
                }
                break;
        }
    }

    /**
     * Permission request code 2 routes the answer to onRequestPermissionsResult, which calls this
     * method again when access is granted; the else branch then runs.
     */
    private void openScanner() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA}, 2);

        } else {
            Bundle bundle = new Bundle();
            bundle.putString("en_title", getString(R.string.exchange_scan));
            // Opens ScanFragment with request code 1; onActivityResult switches on the value_type
            // extra, not on the request code.
            startDetailForResult(ScanFragment.class, 1, bundle);
        }
    }

    private void submitCode(String code) {
        if (!NetworkUtils.isConnected(getContext())) {
            Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
            return;
        }
        submitButton.setEnabled(false);
        // Uri.encode keeps characters such as '&' or spaces in the code from changing the query
        // string.
        String url = "https://api.service.example/packages/exchange?code=" + Uri.encode(code);
        x.http().post(PayRequests.buildPayParams(url),
                new JsonCallback(null, url) {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        super.onError(ex, isOnCallback);
                        // Enables the button again after a failure so the user can retry.
                        submitButton.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        ApiResult<Object> apiResult = gson.fromJson(result,
                                new TypeToken<ApiResult<Object>>() {
                                }.getType());
                        if (apiResult != null && apiResult.isSuccess()) {
                            showToast(R.string.exchange_success);
                            Activity activity = getActivity();
                            if (activity != null) {
                                // After a successful redemption the screen closes through the
                                // activity's back handling.
                                activity.onBackPressed();
                            }
                        } else {
                            super.onSuccessFail(apiResult);
                        }
                        submitButton.setEnabled(true);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra yields -1, which matches no case, so the result is ignored.
            int type = data.getIntExtra("value_type", -1);
            LogUtil.d("requestCode:" + type);
            switch (type) {
                case 1:
                    Bundle bundle = data.getExtras();
                    if (bundle == null) {
                        return;
                    }
                    String code = bundle.getString("en_data_text");
                    // The code goes through the handler as message 1 instead of being submitted
                    // directly from the activity result.
                    Message message = handler.obtainMessage(1);
                    message.obj = code;
                    message.sendToTarget();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array counts as a denial and shows the same camera tip.
        if (grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openScanner();
            } else {
                showToast(R.string.tip_permission_camera);
            }
        } else {
            showToast(R.string.tip_permission_camera);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);
        View scanner = contentView.findViewById(R.id.user_code_scan);
        scanner.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // A scrolling movement method on a single line lets long codes scroll inside the field.
        codeInput.setMovementMethod(ScrollingMovementMethod.getInstance());
        codeInput.setLines(1);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clears the error state set by an empty submit as soon as the text starts to
                // change.
                codeInput.setActivated(false);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Submit is enabled only while there is text. The clear button is shown and
                // brought to the front so it draws above overlapping views.
                if (codeInput.getText().length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                    clearButton.bringToFront();
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        codeInput.setHint(R.string.tip_get_package);
        codeInput.requestFocusFromTouch();
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        super.handleLoadingMessage(msg);
        // A scanned code arrives here and is submitted right away.
        if (msg.what == 1) {
            String text = (String) msg.obj;
            // An empty scan result is ignored, and the current input stays as it is.
            if (!TextUtils.isEmpty(text)) {
                codeInput.setText(text);
                submitCode(text);
            }
        }
    }

    @Override
    public int getStatsIdRes() {
        return 180;
    }

    @Override
    public int getTitleRes() {
        return R.string.get_package;
    }
}
