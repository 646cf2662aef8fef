/*
 * Shows the details of one bill. onCreate takes the order id from the arguments under "en_id", and
 * load posts it to the bill detail endpoint. The first record of a successful response is written
 * into the injected views by showBill. A failed or unparsable response goes to onSuccessFail, and
 * the views keep their layout contents.
 */
package app.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.Date;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.TransactionRecord;
import app.util.PayRequests;

@ContentView(R.layout.fragment_bill_detail)
public class BillDetailFragment extends BaseFragment {

    //订单号
    public String orderId;

    @ViewInject(R.id.tv_pay_money)
    public TextView tvPayMoney;

    @ViewInject(R.id.civ_logo)
    public ImageView civLogo;

    @ViewInject(R.id.tv_bill_name)
    public TextView tvBillName;

    @ViewInject(R.id.tv_bill_number)
    public TextView tvBillNumber;

    @ViewInject(R.id.tv_bill_type)
    public TextView tvBillType;

    @ViewInject(R.id.tv_bill_time)
    public TextView tvBillTime;

    /**
     * The same default picture is used while loading and when loading fails, so the logo area is
     * never blank. FIT_XY stretches the image to the view's bounds.
     */
    public ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.wallet_bill_details_default)
            .setFailureDrawableId(R.drawable.wallet_bill_details_default)
            .setImageScaleType(ImageView.ScaleType.FIT_XY).build();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, orderId stays null.
        if (arguments != null) {
            orderId = arguments.getString("en_id");
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.bill_detail;
    }

    @Override
    public int getStatsIdRes() {
        return 157;
    }


    @Override
    public void load(HttpManager http) {
        super.load(http);
        // The id is joined into the query string as given, with no encoding.
        String url = "https://api.wallet-host.example/wallet/bill/detail?id=" + orderId;
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(final String result) {
                super.onSuccess(result);
                ApiResult<TransactionRecord> apiResult = gson.fromJson(result, new TypeToken<ApiResult<TransactionRecord>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    // Only the first record of the results is shown, and showBill accepts a null
                    // record.
                    BillDetailFragment.this.showBill(apiResult.getFirstItem());
                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }

    public final void showBill(TransactionRecord data) {
        // A null record leaves every view untouched.
        if (data == null) {
            return;
        }
        x.image().bind(civLogo, data.getImgUrl(), imageOptions);
        tvBillName.setText(data.getOrderName());
        tvBillNumber.setText(data.getOrderCode());
        // createTime is a string of epoch milliseconds. Long.valueOf parses it, so for example "0"
        // becomes the Unix epoch, and App.dateFormat turns that Date into display text.
        tvBillTime.setText(App.dateFormat.format(new Date(Long.valueOf(data.getCreateTime()))));
        tvBillType.setText(data.getPayType());
        tvPayMoney.setText(data.getAmount());
    }
}
