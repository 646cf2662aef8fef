/*
 * Shows the refund progress of one order. initViews reads "orderCode" from the arguments, and load
 * posts it to the refund detail endpoint. The first result is stored in refundInfo, and renderAll
 * fills the status timeline, the goods rows and the amounts from it. The copy button copies the
 * order code, and the ok button opens ReturnGoodsFragment for a result; a RESULT_OK return hides
 * that button.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.widget.TimeLineView;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import java.lang.reflect.Type;
import java.util.List;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.OrderGoods;
import app.model.OrderItem;
import app.util.AppSettings;
import app.common.NetworkUtils;
import app.util.PayRequests;

/**
 * 退款进度查询详情
 */
@ContentView(R.layout.fragment_order_service)
public class RefundDetailFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.tv_pkg_price)
    public TextView pkgPrice;
    @ViewInject(R.id.tv_price)
    public TextView price;     // 价格
    @ViewInject(R.id.tv_return_num)
    public TextView returnNum; // 退货数量
    @ViewInject(R.id.tv_return_reason)
    public TextView returnReason; // 退货原因
    @ViewInject(R.id.tv_apply_time)
    public TextView applyTime; // 申请时间
    @ViewInject(R.id.tv_order_num)
    public TextView orderNum;  // 订单号
    @ViewInject(R.id.tv_copy)
    public View copyButton;
    @ViewInject(R.id.view_ok)
    public View okButton;
    /**
     * Read from the arguments in initViews; if it is null, string concatenation puts the text
     * "null" into the request URL.
     */
    public String orderCode;   // 订单号
    /**
     * Null until a successful response; formatPrice falls back to "0" while it is null.
     */
    public OrderItem refundInfo;
    @ViewInject(R.id.timeLine)
    public TimeLineView timeLine;   // 状态
    @ViewInject(R.id.tv_order_status)
    public TextView orderStatus;   // 状态

    @ViewInject(R.id.layout_card)
    public View cardLayout;           // 订单卡控件
    @ViewInject(R.id.iv_product_icon)
    public ImageView productIcon;     // 产品图标
    @ViewInject(R.id.tv_product_name)
    public TextView productName;      // 产品名称
    @ViewInject(R.id.tv_product_num)
    public TextView productNum;       // 产品数量
    @ViewInject(R.id.tv_product_price)
    public TextView productPrice;     // 产品价格
    @ViewInject(R.id.layout_pkg)
    public View pkgLayout;            // 套餐控件
    @ViewInject(R.id.iv_pkg_icon)
    public ImageView pkgIcon;         // 套餐图标
    @ViewInject(R.id.tv_pkg_name)
    public TextView pkgName;          // 套餐名称
    @ViewInject(R.id.tv_pkg_num)
    public TextView pkgNum;           // 套餐数量
    @ViewInject(R.id.tv_pkg_destination)
    public TextView pkgDestination;   // 去向

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.shop.example/account/refund/info/detail?orderCode=" + orderCode;
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Type objectType = new TypeToken<ApiResult<OrderItem>>() {}.getType();
                ApiResult<OrderItem> response1 = gson.fromJson(result, objectType);
                // On failure refundInfo keeps its previous value, and renderAll still runs and
                // skips drawing when it is null.
                if (response1 != null && response1.isSuccess()) {
                    refundInfo = response1.getFirstItem();
                }

                renderAll();
            }
        });
    }

    @Override
    public void initViews(final View root_view) {

        Bundle intent = arguments;
        if (intent != null) {
            orderCode = intent.getString("orderCode");
        }
        super.initViews(root_view);

        copyButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    public final void renderAll() {
        // The null check here is what protects renderStatus and renderAmounts, which read
        // refundInfo without checking it.
        if (refundInfo != null) {
            renderStatus();
            renderGoods();
            renderAmounts();
        }
    }

    public final void renderGoods() {
        // Also hides both goods rows when the order has no goods.
        if (refundInfo == null || refundInfo.emptyGoods()) {
            cardLayout.setVisibility(View.GONE);
            pkgLayout.setVisibility(View.GONE);
        } else {
            List<OrderGoods> goodsList = refundInfo.getGoods();
            String nameStr;
            // Each entry fills the row matching its type, "card" or "package"; other types are
            // ignored. A later entry of the same type overwrites the earlier one.
            for (OrderGoods goods : goodsList) {
                nameStr = goods.getGoodsType();

                switch (nameStr) {
                    case "card":
                        cardLayout.setVisibility(View.VISIBLE);
                        productName.setText(goods.getGoodsName());
                        productNum.setText(String.valueOf(goods.getCount()));
                        productPrice.setText(formatPrice(goods.getPrice()));
                        // The product image is loaded through xUtils' image manager.
                        x.image().bind(productIcon, goods.getGoodsImg());
                        break;

                    case "package":
                        pkgLayout.setVisibility(View.VISIBLE);
                        pkgName.setText(goods.getGoodsName());
                        pkgNum.setText(String.valueOf(goods.getCount()));
                        pkgPrice.setText(formatPrice(goods.getPrice()));
                        pkgDestination.setText(goods.getCountryName());
                        x.image().bind(pkgIcon, goods.getGoodsImg());
                        break;
                }
            }
        }
    }

    public final void renderAmounts() {
        // 退款金额
        price.setText(formatPrice(refundInfo.getRefundAmount()));

        // 退货数量
        returnNum.setText(refundInfo.getGoodsNum());

        // 退货原因
        returnReason.setText(refundInfo.getRefundReason());

        // 申请时间
        applyTime.setText(refundInfo.getApplyTime());

        // 订单号
        orderNum.setText(orderCode);

        // 按钮显示逻辑判断
        if (!TextUtils.isEmpty(orderCode)) {
            // The check below sets the same two buttons again, so its outcome is the one shown.
            copyButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
        } else {
            copyButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        }

        // Final result: copy is shown whenever there is an order code, and ok only when there is
        // one and the sales status is "returngoods".
        if (TextUtils.isEmpty(orderCode)) {
            copyButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
        } else {
            copyButton.setVisibility(View.VISIBLE);
            if (TextUtils.equals("returngoods", refundInfo.getSalesStatus())) {
                okButton.setVisibility(View.VISIBLE);
            } else {
                okButton.setVisibility(View.GONE);
            }
        }
    }

    public final void renderStatus() {
        // The timeline is given its data before its position is set; refused refunds pass 0 as the
        // second argument and all others pass 1.
        int currentRefundStatus = refundInfo.getCurrentStatusPos();
        orderStatus.setText(refundInfo.getSalesStatusName());
        timeLine.setData(refundInfo.getRefundValueList());
        if (refundInfo.isSalesRefuse()) {
            timeLine.setCurrentPosition(currentRefundStatus, 0);
        } else {
            timeLine.setCurrentPosition(currentRefundStatus, 1);
        }
    }

    /**
     * Puts refundInfo's symbol in front of the number formatted by AppSettings.TWO_DECIMAL_FORMAT.
     * Before any refund info has loaded it returns a bare "0" with no symbol.
     */
    public final String formatPrice(double price) {
        if (refundInfo == null) {
            return "0";
        } else {
            return refundInfo.getSymbol() + AppSettings.TWO_DECIMAL_FORMAT.format(price);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK hides the ok button, whatever the request code; only the return-goods
        // screen started below asks for a result.
        if (resultCode == Activity.RESULT_OK) {
            if ( okButton != null ) {
                okButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy:
                // The toast shows only when copyText reports success.
                if (NetworkUtils.copyText(orderCode)) {
                    showToast(getString(R.string.copy_success));
                }
                break;
            case R.id.view_ok:
                Bundle bundle = new Bundle();
                bundle.putString("orderCode", orderCode);
                // Request code 3; the return-goods screen gets the same "orderCode" key that this
                // screen reads.
                startDetailForResult(ReturnGoodsFragment.class, 3, bundle);
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.service_info;
    }

    @Override
    public int getStatsIdRes() {
        return 187;
    }
}
