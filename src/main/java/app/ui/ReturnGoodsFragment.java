/*
 * Collects return shipping details for one order and sends them. initViews builds a LogisticsInfo
 * from the "orderCode" argument, and load fetches the supported shipping companies. Picking a
 * company writes its name to the screen and its code into that LogisticsInfo. onOK adds the
 * tracking number and memo and sends the whole object as URL-encoded JSON, then goes back on
 * success.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import java.net.URLEncoder;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.Logistics;
import app.model.LogisticsInfo;
import app.util.AppSettings;
import app.util.PayRequests;
import app.picker.PickerDialog;

/** 填写物流信息：选择物流公司、填写物流单号等 */
@ContentView(R.layout.return_goods)
public class ReturnGoodsFragment extends BaseFragment {
    @ViewInject(android.R.id.button1)
    public TextView companyNameView; // 物流公司
    @ViewInject(android.R.id.input)
    public EditText trackingNumberInput; // 物流编号
    @ViewInject(android.R.id.inputArea)
    public EditText memoInput; // 退货备注文本框

    /**
     * Created only when arguments are present; onOK and the company picker both write into it.
     */
    public LogisticsInfo returnOrder; // 退货信息
    public List<Logistics> companies; // 获取支持的物流公司列表
    public String orderCode = null; // 正在操作的订单号

    /**
     * xUtils binds this click handler to the view with the given id.
     */
    @Event(2131297230)
    private void onOK(View view) {
        // The button is disabled while the request is built and enabled again at the end of this
        // method, after the post has been issued.
        view.setEnabled(false);
        String trackingNumber = trackingNumberInput.getText().toString();
        String memo = memoInput.getText().toString();

        returnOrder.setTrackNumber(trackingNumber);
        returnOrder.setMemo(memo);
        // The object's own isEmpty check decides: non-empty details are sent, and empty ones show
        // the input_empty toast.
        boolean isEmpty = returnOrder.isEmpty();
        if (!isEmpty) {
            String json = gson.toJson(returnOrder);
            // The JSON is URL-encoded because it travels as the value of the params query
            // parameter.
            json = URLEncoder.encode(json);
            String url = "https://api.shop.example/account/orders/sales/refund/returngoods?params=";
            RequestParams params = PayRequests.buildPayParams(url + json);
            // The callback is given the URL without the JSON payload.
            x.http().post(params, new JsonCallback(this, url) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    TypeToken<ApiResult<Object>> type = new TypeToken<ApiResult<Object>>() {
                    };
                    ApiResult<Object> log = gson.fromJson(result, type.getType());
                    if (log != null && log.isSuccess()) {
                        Activity activity = getActivity();
                        // Going back is skipped when the fragment has no activity by the time the
                        // response arrives.
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    } else {
                        super.onSuccessFail(log);
                    }
                }
            });
        } else {
            showToast(R.string.input_empty);
        }
        view.setEnabled(true);
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        // do nothing
    }

    @Override
    public void load(final HttpManager http) {
        super.load(http);
        String url = "https://api.shop.example/query/logistics/company";
        RequestParams params = PayRequests.buildPayParams(url);
        http.post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                TypeToken<ApiResult<Logistics>> type = new
                        TypeToken<ApiResult<Logistics>>() {
                };
                ApiResult<Logistics> log = gson.fromJson(result, type.getType());
                if (log != null && log.isSuccess()) {
                    // companies stays null until this succeeds, and onSelectCompany shows a wait
                    // tip until then.
                    companies = log.getResults();
                } else {
                    super.onSuccessFail(log);
                }
            }
        });
    }

    @Override
    public void initViews(View view) {
        // Arguments are read before super.initViews so returnOrder exists before the views are set
        // up.
        Bundle bundle = this.arguments;
        if (bundle != null) {
            orderCode = bundle.getString("orderCode");
            returnOrder = new LogisticsInfo(orderCode);
        }
        super.initViews(view);
    }

    @Override
    public int getTitleRes() {
        return R.string.return_good_title;
    }

    @Override
    public int getStatsIdRes() {
        return 135;
    }


    @Event(16908300)
    private void onSelectCompany(View view) {
        if (companies == null) {
            showToast(R.string.tip_wait_please);
            return;
        }
        PickerDialog<Logistics> picker = new PickerDialog<Logistics>(getActivity(), companies);
        AppSettings.styleDialog(getResources(), picker);
        picker.setTitle(R.string.title_log_comp);
        picker.setOnItemPickListener(new PickerDialog.OnItemPickListener<Logistics>() {
            @Override
            public void onItemPicked(int position, Logistics item) {
                // A pick shows the company name and stores its logistics code in the return
                // details sent by onOK.
                companyNameView.setText(item.getName());
                returnOrder.setLogisticsCode(item.getLogisticsCode());
            }
        });
        picker.show();
    }
}
