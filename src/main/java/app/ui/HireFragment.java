/*
 * Drives the lease screen. It loads the lease durations for leaseType and keeps the chosen one in
 * selectedIndex, which showItemPicker updates. Per card number, checkGiftCard caches a LeaseStatus
 * and loadSupplementInfo caches a Balance. showRenewDialog shows the cached Balance or loads it
 * first and returns through the UI_HIRE_RENEW message. Confirming in that dialog calls
 * confirmSupplement, whose first Order code opens PayFragment. Only UI_HIRE_RENEW is handled here;
 * the other message codes go on to the base class handler.
 */
package app.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.HashMap;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.AmountDisplay;
import app.model.Balance;
import app.model.LeaseStatus;
import app.model.Order;
import app.util.AppSettings;
import app.util.PayRequests;
import app.picker.PickerDialog;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;

/** 租赁 */
public class HireFragment extends BaseFragment {
    /** 租赁类型 */
    public int leaseType = 0;
    /** 可选租赁期限 */
    public List<AmountDisplay> items;
    /** 当前选择的时期 */
    public int selectedIndex = 0;
    /** 已加载的租赁补充信息 */
    public HashMap<String, Balance> supplementInfos = new HashMap<String, Balance>();
    /**
     * Lease status per card number, filled by checkGiftCard before PAY_SUCCESS is sent.
     */
    public HashMap<String, LeaseStatus> giftCards = new HashMap<String, LeaseStatus>();

    /** 卡号检查通过后 */
    static final int PAY_SUCCESS = 192;
    /**
     * Sent from loadSupplementInfo and handled here to open the renewal dialog.
     */
    static final int UI_HIRE_RENEW = 193;
    /**
     * Sent with the chosen AmountDisplay after a load or a pick; this class passes it to the base
     * class handler.
     */
    static final int OPEN_HIRE_PICKER = 194;

    @Override
    public void load(HttpManager http) {
        super.load(http);
        // Durations are fetched only while items is null, so repeated loads reuse the list;
        // showItemPicker and getCurrentItem force a new fetch.
        if(items == null) {
            int type = leaseType;
            String url = "https://api.shop.example/lease/duration?leaseType=" + type;
            RequestParams params = PayRequests.buildPayParams(url);
            x.http().post(params, new JsonCallback(null, url) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    TypeToken<ApiResult<AmountDisplay>> type = new TypeToken<ApiResult<AmountDisplay>>() {
                    };
                    ApiResult<AmountDisplay> log = gson.fromJson(result, type.getType());
                    if (log != null && log.isSuccess()) {
                        items = log.getResults();
                        if (items == null) {
                            return;
                        }
                        int size = items.size();
                        // Out-of-range selections fall back to 0; with three items and
                        // selectedIndex 5 it becomes 0. With an empty list the index is also 0,
                        // but 0 < 0 fails, so no message is sent.
                        if (selectedIndex < 0 || selectedIndex >= size) {
                            selectedIndex = 0;
                        }
                        if (selectedIndex < size) {
                            Message msg = handler.obtainMessage(OPEN_HIRE_PICKER);
                            msg.obj = items.get(selectedIndex);
                            msg.sendToTarget();
                        }
                    }
                }
            });
        }
    }

    /** 确认补充 */
    public void confirmSupplement(String cardNum) {
        // The server answers with orders; only the first order's code is used, and a missing one
        // stops quietly.
        String url = "https://api.shop.example/lease/supplement/confirm?cardNum=" + cardNum;
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                TypeToken<ApiResult<Order>> type = new TypeToken<ApiResult<Order>>() {
                };
                ApiResult<Order> log = gson.fromJson(result, type.getType());
                if (log != null && log.isSuccess()) {
                    Order order = log.getFirstItem();
                    if (order == null) {
                        return;
                    }
                    openPayment(order.getOrderCode());
                } else {
                    super.onSuccessFail(log);
                }
            }
        });
    }

    /** 获取最新选择的索引对应的区间项 */
    public AmountDisplay getCurrentItem() {
        // Before the durations are loaded this starts a refresh and returns null, so callers must
        // cope with null and try again later.
        if (items == null) {
            refreshData();
            return null;
        }
        int size = items.size();
        if (selectedIndex < 0 || selectedIndex >= size) {
            selectedIndex = 0;
        }
        // Only true for an empty list, where index 0 is still out of range.
        if (selectedIndex >= size) {
            return null;
        }
        return items.get(selectedIndex);
    }


    /** 加载续费补充信息 */
    public void loadSupplementInfo(final boolean uiDialog, final String cardNum) {
        // The result is cached by card number. When uiDialog is true, UI_HIRE_RENEW is posted 300
        // ms later so showRenewDialog can find the cached entry.
        String url = "https://api.shop.example/lease/supplement/info?cardNum=" + cardNum;
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                TypeToken<ApiResult<Balance>> type = new TypeToken<ApiResult<Balance>>() {};
                ApiResult<Balance> log = gson.fromJson(result, type.getType());
                if (log != null && log.isSuccess()) {
                    Balance info = log.getFirstItem();
                    // An empty result caches nothing and shows no dialog.
                    if (info == null) {
                        return;
                    }
                    supplementInfos.put(cardNum, info);
                    if (uiDialog) {
                        Message msg = handler.obtainMessage(UI_HIRE_RENEW);
                        msg.obj = cardNum;
                        handler.sendMessageDelayed(msg, 300L);
                    }
                } else {
                    super.onSuccessFail(log);
                }
            }
        });
    }

    /** 打开支付 */
    public void openPayment(final String orderCode) {
        Bundle data = new Bundle();
        data.putString("en_title", getString(R.string.title_pay));
        data.putString("en_id", orderCode);
        data.putBoolean("en_jump", false);
        // The format arguments go in this order: order code, the literal "order", then the app
        // language.
        String url = String.format(PayRequests.PAY_URL_FORMAT, orderCode, "order",
                App.language);
        data.putString("en_url", url);
        startDetail(PayFragment.class, data);
    }

    /** 检查卡号 */
    public void checkGiftCard(final String cardNum) {
        // Null or empty card numbers are ignored without a request.
        if (TextUtils.isEmpty(cardNum)) {
            return;
        }

        String url = "https://api.shop.example/lease/card/check?cardNum=" + cardNum;
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                TypeToken<ApiResult<LeaseStatus>> type = new TypeToken<ApiResult<LeaseStatus>>() {};
                ApiResult<LeaseStatus> log = gson.fromJson(result, type.getType());
                if (log != null && log.isSuccess()) {
                    LeaseStatus status = log.getFirstItem();
                    if (status == null) {
                        return;
                    }
                    // The status is cached before the message is sent, so the handler can read it
                    // by the card number in msg.obj.
                    giftCards.put(cardNum, status);
                    Message msg = handler.obtainMessage(PAY_SUCCESS);
                    msg.obj = cardNum;
                    msg.sendToTarget();
                } else {
                    super.onSuccessFail(log);
                }
            }
        });
    }


    /** 打开时间区间选择器 */
    public void showItemPicker() {
        // An empty list counts as not loaded: it is reset to null so that load fetches it again.
        if (items == null || items.size() == 0) {
            items = null;
            refreshData();
            return;
        }
        PickerDialog<AmountDisplay> picker = new PickerDialog<AmountDisplay>(getActivity(), items);
        AppSettings.styleDialog(getResources(), picker);
        picker.setTitle("");
        // The picker opens on the current choice; a pick stores the new index and posts
        // OPEN_HIRE_PICKER with the item.
        picker.setSelectedIndex(selectedIndex);
        picker.setOnItemPickListener(new PickerDialog.OnItemPickListener<AmountDisplay>() {
            @Override
            public void onItemPicked(int position, AmountDisplay item) {
                selectedIndex = position;
                Message msg = handler.obtainMessage(OPEN_HIRE_PICKER);
                msg.obj = item;
                msg.sendToTarget();
            }
        });
        picker.show();
    }

    /** 打开补充续费对话框 */
    public void showRenewDialog(final String cardNum) {
        // A cache hit shows the dialog now; a miss loads the info and comes back here through
        // UI_HIRE_RENEW.
        final Balance info = supplementInfos.get(cardNum);
        if (info != null) {
            Dialog2 dialog = new MessageDialog(dialogMessage, dialogSubtitle, paymentTitle,
                    null, new String[]{payText}, getContext(), Dialog2.DialogStyle.Alert,
                    new DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog, int w) {
                            // 点击确认支付按钮
                            if (w >= 0) {
                                confirmSupplement(cardNum);
                            }
                        }
                    }).setCancelable(true);

            View view = View.inflate(getContext(), R.layout.dialog_hire_renew, null);
            TextView tvExpireDay = (TextView) view.findViewById(R.id.tv_expire_day);
            TextView tvPayment = (TextView) view.findViewById(R.id.tv_payment);

            // Days to expiry go into the unit_day string and the amount is shown as given, in a
            // view added to the dialog.
            tvExpireDay.setText(getString(R.string.unit_day, info.getExpireDays()));
            tvPayment.setText(info.getAmount());
            dialog.addExtView(view);
            dialog.show();
        } else {
            loadSupplementInfo(true, cardNum);
        }
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        // These dialog texts are set here, so initViews must run before showRenewDialog.
        dialogMessage = getString(R.string.title_payment);
        payText = getString(R.string.btn_hire_pay);

        // AmountDisplay gets its duration format string here, before durations are shown in the
        // picker.
        AmountDisplay.init(getString(R.string.hire_duration_format));
    }

    public String dialogMessage, dialogSubtitle, paymentTitle, payText;

    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            case UI_HIRE_RENEW:
                showRenewDialog((String) msg.obj);
                break;
            default:
                super.handleLoadingMessage(msg);break;
        }
    }
}
