/*
 * Lets the user enter a SIM card number by typing it, picking it from a history list or scanning
 * it with the camera, then posts it to one of two endpoints. The add endpoint is used when
 * replaceFlag is -1, and the replace endpoint for any other value; initViews reads that flag from
 * the fragment arguments. load fetches the card history into the flow layout, and tapping an entry
 * copies its SIM id into the input. A TextWatcher enables the OK button once the text is at least
 * 20 characters long, and onClick checks the network before calling submitCard. Server status -2
 * offers a jump to an order's detail page, and status -3 opens CardActivationFragment. Results
 * coming back from the scanner and the activation page are routed by their value_type extra in
 * onActivityResult.
 */
package app.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.activitys.CaptureActivity;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.widget.YybFlowLayout;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.account.AccountMergeHelper;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.CardInfo;
import app.model.Order;
import app.common.NetworkUtils;
import app.util.PayRequests;

/**
 * 绑定SIM卡
 */
@ContentView(R.layout.bind_sim)
public class BindSimFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Filled by xUtils view injection from the bind_sim layout. The request callbacks and the text
     * watcher use the input, button and flow layout directly.
     */
    @ViewInject(R.id.user_code_iccid)
    public EditText cardInput;
    @ViewInject(R.id.view_ok)
    public TextView okButton;
    @ViewInject(R.id.flowLayout)
    public YybFlowLayout cardFlowLayout;

    /**
     * Set from the flag_add_sim_bind_number argument in initViews; it stays null when that
     * argument is absent.
     */
    public String bindNumber;
    /**
     * -1 selects the add-card request in submitCard. Any other value selects the replace request
     * and is sent as its flag parameter; for example, 2 becomes flag=2.
     */
    public int replaceFlag = -1;

    /**
     * Without camera permission, this requests it with request code 2, and the answer comes back
     * through onRequestPermissionsResult, which calls this method again with a null view. The view
     * is never read, so null is accepted. With permission, it opens the scanner with value_type 1,
     * and onActivityResult recognises the scan by that extra rather than by request code 1.
     */
    @Event(R.id.iv_scan_code_icon)
    private void onScanCode(View view) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            Intent intent = new Intent(getContext(), CaptureActivity.class);
            intent.putExtra("value_type", 1);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void load(HttpManager http) {
        String url = "https://api.app.example/account/card/history";
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                // The history reply is parsed as a list of CardInfo; a null or unsuccessful reply
                // goes to the shared failure handling.
                ApiResult<CardInfo> data = gson.fromJson(result, new TypeToken<ApiResult<CardInfo>>() {
                }.getType());
                if (data != null && data.isSuccess()) {
                    final List<CardInfo> cardList = data.getResults();
                    cardFlowLayout.setData(cardList, R.layout.item_flowtab);
                    cardFlowLayout.setOnChildClickLister(new YybFlowLayout.OnChildClickListener() {
                        @Override
                        public void onChildClick(int position) {
                            // The listener keeps the list it was built with, so the null and size
                            // checks stop a stale or empty list from throwing when an entry is
                            // tapped.
                            if (cardList != null && cardList.size() > position) {
                                String cardNum = cardList.get(position).getSimId();
                                cardInput.setText(cardNum);
                            }
                        }
                    });
                } else {
                    super.onSuccessFail(data);
                }
            }
        });
    }

    /**
     * Only a lower bound is applied: 19 characters keeps the button disabled, while 20 or more
     * enables it, whatever the characters are.
     */
    public final boolean isLengthValid(int length) {
        return length >= 20;
    }

    /**
     * The button is disabled first so a second tap cannot post again while the request is being
     * set up. The number is upper-cased with the default locale before it is put into either URL.
     */
    public final void submitCard() {
        okButton.setEnabled(false);
        final String cardNumber = cardInput.getText().toString().toUpperCase(Locale.getDefault());

        if (replaceFlag != -1) { // replace sim
            LogUtil.d("replease sim :" + replaceFlag);
            String urlTemp = "https://api.app.example/account/sim/change/v2?cardNum=%s&flag=%s&phoneId=%s";
            // The card number and flag fill the query as-is, and phoneId is always 0. For example,
            // flag 2 and card "ABC" give ...?cardNum=ABC&flag=2&phoneId=0.
            final String url = String.format(urlTemp, cardNumber, String.valueOf(replaceFlag), 0);
            x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    // In replace mode, only a timeout produces the network-error toast; other
                    // errors go through the base handling alone.
                    if (ex instanceof SocketTimeoutException) {
                        showToast(R.string.title_network_err);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    // The button is re-enabled as soon as any reply arrives, before the reply is
                    // inspected.
                    okButton.setEnabled(true);
                    ApiResult<Order> data = gson.fromJson(result, new TypeToken<ApiResult<Order>>() {
                    }.getType());
                    if (data != null) {
                        if (data.isSuccess()) {
                            showToast(R.string.tip_bind_success);
                            // After the success toast, the thread running this callback pauses for
                            // one second. The activity then returns RESULT_OK with its own launch
                            // intent and goes back.
                            SystemClock.sleep(1000);

                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                activity.setResult(Activity.RESULT_OK, activity.getIntent());
                                activity.onBackPressed();
                            }
                        } else if (data.status == -2) {
                            final String orderCode = data.getFirstItem().getOrderCode();
                            String buttonStr = getString(R.string.btn_goto);

                            new MessageDialog(null, data.getMsg(),
                                    getString(R.string.cancel), new String[]{buttonStr},
                                    null, getActivity(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                                @Override
                                public void onClick(Dialog2 dialog, int which) {
                                    if (which >= 0) {
                                        Bundle param = new Bundle();
                                        param.putString("orderCode", orderCode);
                                        startDetail(OrderDetailFragment.class, param);
                                    }
                                }
                            }).setCancelable(false).show();
                        } else if (data.status == -3) {
                            // Status -3 passes the upper-cased number on to the activation page.
                            openNumberPage(cardNumber);
                        } else {
                            // Any other status is first given to AccountMergeHelper, tagged
                            // "changeCard", and then to the generic failure handling.
                            new AccountMergeHelper(getActivity()).handleResponse(data, "changeCard");
                            super.onSuccessFail(data);
                        }
                    } else {
                        super.onSuccessFail(data);
                    }
                }
            });
        } else { // add card
            // The add request sends the upper-cased number as the iccid query value.
            String url = "https://api.app.example/account/sim/add/v2?iccid=" + cardNumber;
            x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    super.onError(ex, isOnCallback);
                    // On error, the button state is recomputed from the current input length. The
                    // toast appears only while the fragment is visible, marked visible to the user
                    // and attached.
                    okButton.setEnabled(isLengthValid(cardInput.length()));
                    if (isVisible() && getUserVisibleHint() && !isDetached()) {
                        Toast.makeText(getContext(), R.string.title_network_err, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    okButton.setEnabled(true);
                    ApiResult<Order> data = gson.fromJson(result, new TypeToken<ApiResult<Order>>() {
                    }.getType());
                    // An unparsable reply gets the failure handling, and the method returns before
                    // any status is checked.
                    if (data == null) {
                        super.onSuccessFail(data);
                        return;
                    }

                    if (data.isSuccess()) {
                        Toast.makeText(getActivity(), R.string.tip_bind_success, Toast.LENGTH_SHORT).show();
                        SystemClock.sleep(1000);

                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            activity.setResult(Activity.RESULT_OK, activity.getIntent());
                            activity.onBackPressed();
                        }
                    } else if (data.status == -2) {

                        final String orderCode = data.getFirstItem().getOrderCode();
                        String buttonStr = getString(R.string.btn_goto);

                        new MessageDialog(null, data.getMsg(),
                                getString(R.string.cancel),
                                new String[]{buttonStr}, null, getActivity(),
                                Dialog2.DialogStyle.Alert, new DialogClickListener() {
                            @Override
                            public void onClick(
                                    Dialog2 dialog, int which) {
                                if (which >= 0) {
                                    Bundle param = new Bundle();
                                    param.putString("orderCode", orderCode);
                                    startDetail(OrderDetailFragment.class, param);
                                }
                            }
                        }).setCancelable(false).show();

                    } else if (data.status == -3) {
                        openNumberPage(cardNumber);
                    } else {
                        // This is the same fallback as the replace branch, but tagged "addCard".
                        // The button is then recomputed from the input length, overriding the
                        // unconditional enable made on arrival.
                        new AccountMergeHelper(getActivity()).handleResponse(data, "addCard");
                        super.onSuccessFail(data);
                        okButton.setEnabled(isLengthValid(cardInput.length()));
                    }
                }

            });
            // This runs right after the request is queued, not when it completes. In add mode, the
            // disable at the top of the method therefore lasts only until this line.
            okButton.setEnabled(isLengthValid(cardInput.length()));
        }
    }

    /**
     * Opens CardActivationFragment with request code 15, value_type 14 and the number under
     * en_number.
     */
    public final void openNumberPage(String num) {
        Bundle param = new Bundle();
        param.putInt("value_type", 14);
        param.putString("en_number", num);
        startDetailForResult(CardActivationFragment.class,15, param);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a data intent is handled, and the branch is chosen by the value_type
        // extra, not by requestCode. Value 14 closes this screen with RESULT_OK. Value 1 is a
        // scan, whose text is submitted at once. Value 15 submits even when no number came back,
        // keeping whatever the input already held.
        if (resultCode == Activity.RESULT_OK && data != null) {
            int valueType = data.getIntExtra("value_type", -1);
            if (valueType == 14) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK, activity.getIntent());
                    activity.onBackPressed();
                }
            } else if (valueType == 1) { // 二维码扫描结果 
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                String number = extras.getString("en_data_text");
                cardInput.setText(number);
                // Unlike the OK button path, this submission skips both the network check and the
                // length check.
                submitCard();
            } else if (valueType == 15) {
                String number = data.getStringExtra("en_data_text");
                if (!TextUtils.isEmpty(number)) {
                    cardInput.setText(number);
                }
                submitCard();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.view_ok) {
            // Without a connection, only the toast is shown, and the button stays as the text
            // watcher left it.
            if (!NetworkUtils.isNetworkConnected(getContext())) {
                showToast(R.string.title_network_err);
                return;
            }
            submitCard();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked, and the request code is ignored. A grant retries
        // onScanCode, and anything else shows the camera-permission toast.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onScanCode(null);
        } else {
            Toast.makeText(getContext(), R.string.tip_permission_camera, Toast.LENGTH_SHORT).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        // The replace flag defaults to -1, which means add mode, and the bind number defaults to
        // null when either key is missing.
        if (arguments != null) {
            replaceFlag = arguments.getInt("flag_replace_sim", -1);
            bindNumber = arguments.getString("flag_add_sim_bind_number", null);
        }

        okButton.setOnClickListener(this);
        cardInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged matters: each edit re-applies the 20-character rule to the
                // button.
                okButton.setEnabled(isLengthValid(s.length()));
            }
        });
    }

    @Override
    public int getStatsIdRes() {
        return 105;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_bind_sim;
    }
}
