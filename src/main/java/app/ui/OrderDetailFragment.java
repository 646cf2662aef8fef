/*
 * Displays one order fetched from the server and turns its status into the page's background,
 * primary button and toolbar menu action, then fills the address, goods, fee rows and order info.
 * load posts the detail request, stores the first result item in order and calls bindOrderView.
 * onResume calls bindOrderView again, which returns early until an order exists. The primary
 * button and the popup menu entry both carry a string resource id as their tag, and onClick passes
 * that id to onActionClicked, which opens another page, shows a dialog or posts a request and
 * reloads. For unpaid orders, handler message 207 runs a once-per-second countdown and posts a
 * cancel request when it reaches zero.
 */
package app.ui;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.text.SimpleDateFormat;

import app.dialog.MessageDialog;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.model.Address;
import app.model.ApiResult;
import app.model.OrderGoods;
import app.model.Order2;
import app.util.AppSettings;
import app.util.PayRequests;
import app.common.NetworkUtils;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_order_details)
public class OrderDetailFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.ll_bg)
    public View llBg;
    @ViewInject(R.id.tv_order_status)
    public TextView tvOrderStatus;
    /**
     * Detail line under the status; bindOrderView shows or hides it per status, and in "def" the
     * countdown writes the remaining time into it.
     */
    @ViewInject(parentId = R.layout.view_address, value = R.id.tv_order_status_detail)
    public TextView tvOrderStatusDetail;
    /**
     * The single status-dependent action button; showButtonText stores its label's string resource
     * id as the tag, which the default branch of onClick reads back.
     */
    @ViewInject(R.id.btn_order)
    public TextView btnOrder;
    @ViewInject(R.id.ll_address)
    public View llAddress;
    @ViewInject(R.id.tv_username)
    public TextView tvUsername;
    @ViewInject(R.id.tv_user_phone)
    public TextView tvUserPhone;
    @ViewInject(R.id.tv_user_address)
    public TextView tvUserAddress;
    @ViewInject(R.id.layout_card)
    public View layoutCard;
    @ViewInject(R.id.iv_product_icon)
    public ImageView ivProductIcon;
    @ViewInject(R.id.tv_product_name)
    public TextView tvProductName;
    @ViewInject(R.id.tv_product_num)
    public TextView tvProductNum;
    @ViewInject(R.id.tv_product_price)
    public TextView tvProductPrice;
    @ViewInject(R.id.layout_pkg)
    public View layoutPkg;
    @ViewInject(R.id.iv_pkg_icon)
    public ImageView ivPkgIcon;
    @ViewInject(R.id.tv_pkg_name)
    public TextView tvPkgName;
    @ViewInject(R.id.tv_pkg_num)
    public TextView tvPkgNum;
    @ViewInject(R.id.tv_pkg_destination)
    public TextView tvPkgDestination;
    @ViewInject(R.id.tv_pkg_price)
    public TextView tvPkgPrice;
    @ViewInject(R.id.layout_gift)
    public View layoutGift;
    @ViewInject(R.id.tv_gift_name)
    public TextView tvGiftName;
    @ViewInject(R.id.tv_gift_value)
    public TextView tvGiftValue;
    @ViewInject(R.id.tv_gift_num)
    public TextView tvGiftNum;
    @ViewInject(R.id.ll_pkg)
    public View llPkg;
    @ViewInject(R.id.tv_pkg)
    public TextView tvPkg;
    @ViewInject(R.id.ll_card)
    public View llCard;
    @ViewInject(R.id.tv_card)
    public TextView tvCard;
    @ViewInject(R.id.ll_deposit)
    public View llDeposit;
    @ViewInject(R.id.tv_deposit)
    public TextView tvDeposit;
    @ViewInject(R.id.ll_lease)
    public View llLease;
    @ViewInject(R.id.tv_lease)
    public TextView tvLease;
    @ViewInject(R.id.ll_freight)
    public View llFreight;
    @ViewInject(R.id.tv_freight)
    public TextView tvFreight;
    @ViewInject(R.id.ll_coupon)
    public View llCoupon;
    @ViewInject(R.id.tv_coupon)
    public TextView tvCoupon;
    @ViewInject(R.id.ll_giftcard)
    public View llGiftcard;
    @ViewInject(R.id.tv_giftcard)
    public TextView tvGiftcard;
    @ViewInject(R.id.ll_discount)
    public View llDiscount;
    @ViewInject(R.id.tv_discount)
    public TextView tvDiscount;
    @ViewInject(R.id.tv_total)
    public TextView tvTotal;
    @ViewInject(R.id.tv_order_num)
    public TextView tvOrderNum;
    @ViewInject(R.id.tv_order_time)
    public TextView tvOrderTime;
    @ViewInject(R.id.ll_pay_type)
    public View llPayType;
    @ViewInject(R.id.tv_pay_type)
    public TextView tvPayType;
    @ViewInject(R.id.tv_copy)
    public TextView tvCopy;

    /**
     * Toolbar icon that opens a one-entry popup labelled with menuRes; it is clickable only after
     * showMenu sets this fragment as its listener.
     */
    @ViewInject(R.id.toolbar_menu)
    public View toolbarMenu;

    /**
     * Read from the "orderCode" argument in both initViews and onResume; every request URL and
     * every page opened from here uses it.
     */
    public String orderCode;
    /**
     * Null until the first successful load; bindOrderView, bindGoods, formatPrice, bindPaymentFees
     * and onClick all check for null before using it.
     */
    public Order2 order;
    /**
     * Last popup shown from the toolbar menu; onClick dismisses it before handling any click, but
     * the field is not cleared.
     */
    public PopupWindow popup;
    public SimpleDateFormat dateFormat;
    /**
     * The one message dialog tracked at a time; onClick and onBackPressed dismiss and clear it,
     * and load only creates the payment-waiting dialog while it is null.
     */
    public MessageDialog dialog;
    /**
     * String resource of the popup's single action, set only by showMenu; 0 means no action, and
     * the menu click then returns without opening a popup.
     */
    @StringRes
    public int menuRes;

    /**
     * Wires the copy, primary button and gift layout clicks to onClick. It starts the toolbar menu
     * invisible until an order's status decides it.
     */
    @Override
    public void initViews(View v) {
        Bundle bundle = arguments;
        if (bundle != null) {
            orderCode = bundle.getString("orderCode");
        }
        tvCopy.setOnClickListener(this);
        btnOrder.setOnClickListener(this);
        super.initViews(v);
        // Uses the device configuration's locale; bindOrderView formats the order time with this
        // pattern.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", getResources().getConfiguration().locale);

        toolbarMenu.setBackgroundResource(R.drawable.order_menu);
        toolbarMenu.setVisibility(View.INVISIBLE);

        // v is reused for the optional arrow view; findViewById returns null when the id is not in
        // this tree, hence the check.
        v = v.findViewById(R.id.iv_arrow);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
        layoutGift.setOnClickListener(this);
    }

    /**
     * Any open dialog is dismissed first. When the "en_jump" argument is true, the app goes to the
     * main screen and the back press is consumed by returning true. Otherwise the base class
     * decides.
     */
    @Override
    public boolean onBackPressed() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        Bundle bundle = arguments;
        if (bundle != null && bundle.getBoolean("en_jump")) {
            App.requireInstance().goMain(this, 0);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Posts the detail request with parameters from PayRequests.buildPayParams. A null or
     * unsuccessful result goes to onSuccessFail and leaves order unchanged. Otherwise order
     * becomes the first item and the view is rebound.
     */
    @Override
    public void load(HttpManager manager) {
        super.load(manager);

        String url = "https://api.shop.example/account/orders/detail/v2.4?orderCode=" + orderCode;
        RequestParams params = PayRequests.buildPayParams(url);
        manager.post(params, new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                // The TypeToken keeps the generic argument, so Gson builds the items as Order2
                // instead of generic maps.
                ApiResult apiResult = gson.fromJson(result, new TypeToken<ApiResult<Order2>>() {
                }.getType());
                if (apiResult == null || !apiResult.isSuccess()) {
                    super.onSuccessFail(apiResult);
                    return;
                }

                order = (Order2) apiResult.getFirstItem();
                // A payment still in progress ("ing") gets a waiting notice whose button reloads.
                // The listener does not clear the dialog field, so the reload it triggers does not
                // stack a second notice unless onClick or onBackPressed cleared the field in
                // between.
                if (TextUtils.equals("ing", order.getPaymentStatus()) && dialog == null) {
                    dialog = new MessageDialog(null
                            , getString(R.string.tip_pay_waiting), getString(R.string.btn_i_know)
                            , null, null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog2, int which) {
                            load(x.http());
                        }
                    });
                    dialog.show();
                }
                bindOrderView();
            }
        });
    }

    /**
     * Each status branch sets the background, the detail line, the primary button and the menu.
     * After the switch, every status gets the address, goods, fees, order number, time and copy
     * link.
     */
    public final void bindOrderView() {
        if (order == null) {
            return;
        }
        tvOrderStatus.setText(order.getOrderStatusName());

        // Setting GONE first means branches that never call showMenu or hideMenu leave the menu
        // hidden. These are "write" without refund and unknown statuses. hideMenu switches it to
        // INVISIBLE and removes the listener.
        toolbarMenu.setVisibility(View.GONE);
        switch (order.getOrderStatus()) {
            case "canceled": {
                llBg.setBackgroundResource(R.drawable.order_cancel_bg);
                tvOrderStatusDetail.setVisibility(View.GONE);
                showPrimaryButton(R.string.btn_buy_again);

                hideMenu();
                break;
            }
            case "closed": {
                llBg.setBackgroundResource(R.drawable.order_done_bg);
                tvOrderStatusDetail.setVisibility(View.GONE);
                showPrimaryButton(R.string.btn_buy_again);

                hideMenu();
                break;
            }
            case "refunded": {
                llBg.setBackgroundResource(R.drawable.order_done_refund_bg);
                tvOrderStatusDetail.setVisibility(View.GONE);
                showPrimaryButton(R.string.btn_buy_again);

                hideMenu();
                break;
            }
            case "def": {
                //"待付款"
                Message message = handler.obtainMessage(207);
                // Starts the payment countdown with the order's remaining seconds. Each bind posts
                // a fresh 207, but the 207 handler removes pending 207 messages before scheduling
                // the next, so at most one tick chain survives.
                message.arg1 = order.getDelaySecs();
                message.sendToTarget();

                llBg.setBackgroundResource(R.drawable.order_pay_bg);
                tvOrderStatusDetail.setVisibility(View.VISIBLE);

                showPrimaryButton(R.string.btn_status_def);
                showMenu(R.string.btn_status_cancel);
                break;
            }
            // This branch leaves the detail line with whatever visibility it already had.
            case "write": {
                //"待验卡"
                llBg.setBackgroundResource(R.drawable.order_activation_bg);
                showPrimaryButton(R.string.btn_status_write);

                // The refund entry appears in the menu only when the order reports it can be
                // refunded; otherwise the menu stays GONE from the reset above.
                if (order.canRefund()) {
                    showMenu(R.string.btn_status_refund);
                }
                break;
            }
            case "shipped": {
                //"待签收"
                llBg.setBackgroundResource(R.drawable.order_receipt_bg);
                tvOrderStatusDetail.setVisibility(View.VISIBLE);

                showPrimaryButton(R.string.btn_status_deliver);
                if (order.canRefund()) {
                    showMenu(R.string.btn_status_refund);
                }
                break;
            }
            // The button is shown for every unconfirmed order but is enabled only when isUnAuthed
            // is true; tapping it opens AuthExpandFragment.
            case "unconfirmed": {
                //"待确认"
                llBg.setBackgroundResource(R.drawable.order_identification_bg);
                tvOrderStatusDetail.setVisibility(View.GONE);
                showButtonText(R.string.btn_status_unconfirmed, order.isUnAuthed());

                if (order.canRefund()) {
                    showMenu(R.string.btn_status_refund);
                }
                break;
            }
            // No primary action at this stage; only the optional refund menu remains.
            case "distribute": {
                llBg.setBackgroundResource(R.drawable.order_ship_bg);
                tvOrderStatusDetail.setVisibility(View.VISIBLE);
                hideButton();

                if (order.canRefund()) {
                    showMenu(R.string.btn_status_refund);
                }
                break;
            }
            case "refund":
                //"待退款等处理"
                llBg.setBackgroundResource(R.drawable.order_refund_bg);
                // Only the "returngoods" sales status gets a button, which opens
                // ReturnGoodsFragment. Any other refund state shows no button and no detail line.
                if (TextUtils.equals("returngoods", order.getSalesStatus())) {
                    //需寄件退商品
                    tvOrderStatusDetail.setVisibility(View.VISIBLE);
                    showPrimaryButton(R.string.btn_status_refund_good);
                } else {
                    tvOrderStatusDetail.setVisibility(View.GONE);
                    hideButton();
                }
                hideMenu();
                break;
            case "complete": {
                llBg.setBackgroundResource(R.drawable.order_done_bg);
                tvOrderStatusDetail.setVisibility(View.GONE);
                showPrimaryButton(R.string.btn_buy_again);

                if (order.canRefund()) {
                    showMenu(R.string.btn_status_refund);
                }
                break;
            }
            // An unknown status leaves the background, detail line and button from any earlier
            // bind untouched.
            default:
                break;
        }

        // A null address hides the whole address block instead of showing empty fields.
        Address address = order.getAddress();
        if (address == null) {
            llAddress.setVisibility(View.GONE);
        } else {
            llAddress.setVisibility(View.VISIBLE);
            tvUsername.setText(address.getContact());
            tvUserPhone.setText(address.getPhone());
            tvUserAddress.setText(address.getAddressDetail());
        }
        bindGoods();
        //"费用详情"
        bindPaymentFees();

        //"订单信息"
        tvOrderNum.setText(order.getOrderCode());
        // Uses the pattern and locale chosen in initViews.
        tvOrderTime.setText(dateFormat.format(order.getOrderTime()));

        // The copy link becomes visible only once an order has been bound.
        tvCopy.setVisibility(View.VISIBLE);
    }

    /**
     * With no order or no goods, all goods sections and the card and package fee rows are hidden.
     * Otherwise each item shows the section for its type. Sections for types absent from the list
     * keep their previous visibility. Items of the same type overwrite the same views, so the last
     * one wins.
     */
    public final void bindGoods() {
        if (order == null || order.emptyGoods()) {
            layoutCard.setVisibility(View.GONE);
            layoutPkg.setVisibility(View.GONE);
            layoutGift.setVisibility(View.GONE);
            llPkg.setVisibility(View.GONE);
            llCard.setVisibility(View.GONE);
            return;
        }

        boolean hireModel = order.isHireModel();
        for (OrderGoods goods : order.getGoods()) {
            switch (goods.getGoodsType()) {
                case "card":
                    layoutCard.setVisibility(View.VISIBLE);

                    tvProductName.setText(goods.getGoodsName());
                    tvProductNum.setText(String.valueOf(goods.getCount()));
                    // In hire model the card line shows the order's deposit fee instead of the
                    // card price, and the separate card fee row is hidden.
                    if (hireModel) {
                        tvProductPrice.setText(order.getDepositFee());
                        llCard.setVisibility(View.GONE);
                    } else {
                        // The same currency-prefixed string fills both the item line and the card
                        // fee row.
                        String price = formatPrice(goods.getPrice());
                        tvProductPrice.setText(price);
                        tvCard.setText(price);
                        llCard.setVisibility(View.VISIBLE);
                    }
                    x.image().bind(ivProductIcon, goods.getGoodsImg());
                    break;
                case "package":
                    layoutPkg.setVisibility(View.VISIBLE);

                    tvPkgName.setText(goods.getGoodsName());
                    tvPkgNum.setText(String.valueOf(goods.getCount()));

                    tvPkgDestination.setText(goods.getCountryName());
                    x.image().bind(ivPkgIcon, goods.getGoodsImg());

                    String price = formatPrice(goods.getPrice());
                    tvPkgPrice.setText(price);
                    tvPkg.setText(price);

                    break;
                case "gift_card":
                    layoutGift.setVisibility(View.VISIBLE);
                    tvGiftName.setText(goods.getGoodsName());

                    // price is declared in the "package" case but scoped to the whole switch
                    // block, so this assignment compiles even when no package item ran first. Gift
                    // values use the flexible decimal format rather than formatPrice.
                    price = order.getCurrency() + AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(goods.getPrice());
                    tvGiftValue.setText(price);
                    // The count is passed as the format argument of the pin string resource.
                    tvGiftNum.setText(getString(R.string.order_detail_giftcard_pin, goods.getCount()));
                    break;
            }
        }
    }

    /**
     * Prefixes the order's currency to the two-decimal format of v. Without an order it returns
     * "0" with no currency.
     */
    public final String formatPrice(double v) {
        if (order == null) {
            return "0";
        }
        return order.getCurrency() + AppSettings.TWO_DECIMAL_FORMAT.format(v);
    }

    /**
     * Builds the arguments for OrderCreateFragment from the order's goods.
     */
    public final void openGoodsPage() {
        //"再购一个"
        Bundle bundle = new Bundle();
        // selection flags for the order page
        int type = 0;
        for (OrderGoods goods : order.getGoods()) {
            switch (goods.getGoodsType()) {
                case "card":
                    // Card items set 4, and a lease fee ORs in 6, giving 6. "en_select" is written
                    // only inside this branch, so it holds only the bits gathered so far. Package
                    // then card stores 1|4 = 5. Card then package stores 4, because the later |1
                    // is never put.
                    type = type | 4;
                    if (order.hasLeaseFee()) {
                        type |= 6;
                    }
                    bundle.putInt("en_select", type);
                    break;
                case "package":
                    type |= 1;
                    // With several package items, the last one's id and country id are kept.
                    bundle.putString("en_id", goods.getGoodsId());
                    bundle.putString("en_country_id", goods.getCountryId());
                    break;
            }
        }
        startDetail(OrderCreateFragment.class, bundle);
    }

    /**
     * Maps the string resource behind the clicked button or menu entry to an action. Dialog
     * actions and "buy again" return directly. The others pick a fragment and arguments and fall
     * through to startDetail. An unknown id does nothing.
     */
    public final void onActionClicked(@StringRes int btnRes) {
        Bundle bundle = null;
        Class fragment = null;
        switch (btnRes) {
            case R.string.btn_status_unconfirmed:
                //需要身份确认
                fragment = AuthExpandFragment.class;
                bundle = new Bundle();
                bundle.putString("orderCode", orderCode);
                break;
            // While payment is "ing", a cancelable waiting notice replaces the pay page, and its
            // button reloads the order.
            case R.string.btn_status_def:
                //"待支付"
                if (TextUtils.equals("ing", order.getPaymentStatus())) {
                    //"附加信息支付中..
                    dialog = new MessageDialog(null
                            , getString(R.string.tip_pay_waiting), getString(R.string.btn_i_know)
                            , null, null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog2, int which) {
                            load(x.http());
                        }
                    }).setCancelable(true);
                    dialog.show();
                    return;
                }

                //"去支付" "待付款"
                fragment = PayFragment.class;
                bundle = new Bundle();
                bundle.putString("en_title", getString(R.string.title_pay));
                bundle.putString("en_id", orderCode);
                // The pay URL format receives the order code, the literal "order" and the app
                // language, in that order.
                bundle.putString("en_url", String.format(PayRequests.PAY_URL_FORMAT, orderCode, "order", App.language));
                break;
            // Confirm-receipt dialog. Only a non-negative which posts the confirm request, and its
            // success reloads the order so the new status is bound.
            case R.string.btn_status_deliver:
                //"签收"
                dialog = new MessageDialog(null, getString(R.string.dialog_order_confirm_goods)
                        , getString(R.string.cancel), new String[]{getString(R.string.ok)}
                        , null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which < 0) {
                            return;
                        }

                        String url = "https://api.shop.example/account/orders/confirm/goods?orderCode=" + orderCode;
                        RequestParams params = PayRequests.buildPayParams(url);
                        x.http().post(params, new JsonCallback(null, url) {
                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                load(x.http());
                            }
                        });
                    }
                }).setCancelable(true);
                dialog.show();
                return;
            case R.string.btn_buy_again:
                //"再购一个"
                openGoodsPage();
                return;
            case R.string.btn_status_refund_good:
                //申请退款 待寄回退商品
                fragment = ReturnGoodsFragment.class;
                bundle = new Bundle();
                bundle.putString("orderCode", orderCode);
                break;
            // The refund page gets the order code, the currency under "en_id", and a flag that is
            // true only for hire-model orders where isSender is also true. It also gets the goods
            // list serialized to JSON with the same gson.
            case R.string.btn_status_refund:
                //申请退款
                fragment = RefundFragment.class;
                bundle = new Bundle();
                bundle.putString("orderCode", orderCode);
                bundle.putString("en_id", order.getCurrency());
                bundle.putBoolean("en_select", order.isHireModel() && order.isSender());
                bundle.putString("en_json", gson.toJson(order.getGoods()));
                break;
            // A payment still "ing" blocks cancelling with the same waiting notice, which here is
            // not marked cancelable. Otherwise a confirmation dialog guards the cancel request.
            case R.string.btn_status_cancel:
                //"取消订单"

                if (TextUtils.equals("ing", order.getPaymentStatus())) {
                    //"附加信息支付中..
                    dialog = new MessageDialog(null
                            , getString(R.string.tip_pay_waiting), getString(R.string.btn_i_know)
                            , null, null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                        @Override
                        public void onClick(Dialog2 dialog2, int which) {
                            load(x.http());
                        }
                    });
                    dialog.show();
                    return;
                }
                dialog = new MessageDialog(null
                        , getString(R.string.dialog_order_cancel), getString(R.string.cancel)
                        , new String[]{getString(R.string.ok)}
                        , null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int which) {
                        if (which < 0) {
                            return;
                        }

                        String url = "https://api.shop.example/account/orders/cancel?orderCode=" + orderCode;
                        RequestParams params = PayRequests.buildPayParams(url);
                        x.http().post(params, new JsonCallback(null, url) {
                            @Override
                            public void onSuccess(String result) {
                                super.onSuccess(result);
                                ApiResult apiResult = gson.fromJson(result, ApiResult.class);
                                // Success is judged by status == 1 here, while the other callbacks
                                // use isSuccess.
                                if (apiResult == null || apiResult.status != 1) {
                                    super.onSuccessFail(apiResult);
                                    return;
                                }

                                load(x.http());
                                // The reload is asynchronous, so pending 207 ticks are removed
                                // right away. The countdown only restarts if the reloaded order is
                                // still "def".
                                handler.removeMessages(207);
                            }
                        });
                    }
                }).setCancelable(true);
                dialog.show();
                return;
            default:
                break;
        }

        // fragment stays null only in the default case, so no page opens for an unknown id.
        if (fragment != null) {
            startDetail(fragment, bundle);
        }
    }

    public final void hideButton() {
        btnOrder.setVisibility(View.GONE);
    }

    public final void showPrimaryButton(@StringRes int ok) {
        showButtonText(ok, true);
    }

    /**
     * The tag stores the label's resource id so onClick can route the tap. enable false keeps the
     * button visible but not tappable.
     */
    public final void showButtonText(@StringRes int btnRes, boolean enable) {
        btnOrder.setText(btnRes);
        btnOrder.setTag(btnRes);
        btnOrder.setEnabled(enable);
        btnOrder.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the toolbar space reserved. Removing the listener makes taps inert, but
     * menuRes keeps its last value.
     */
    public final void hideMenu() {
        toolbarMenu.setVisibility(View.INVISIBLE);
        toolbarMenu.setOnClickListener(null);
    }

    public final void showMenu(@StringRes int resId) {
        toolbarMenu.setVisibility(View.VISIBLE);
        toolbarMenu.setOnClickListener(this);
        menuRes = resId;
    }

    /**
     * Each optional row appears only when the order supplies a non-null value, and the payment
     * type uses the same rule. The total is always written.
     */
    public final void bindPaymentFees() {
        if (order == null) {
            return;
        }

        bindFeeRow(llDeposit, tvDeposit, order.getDepositFee());
        bindFeeRow(llLease, tvLease, order.getLeaseFee());
        bindFeeRow(llFreight, tvFreight, order.getPostFee());
        bindFeeRow(llCoupon, tvCoupon, order.getCouponFee());
        bindFeeRow(llGiftcard, tvGiftcard, order.getGiftCardFee());
        bindFeeRow(llDiscount, tvDiscount, order.getDiscountFee());
        bindFeeRow(llPayType, tvPayType, order.getPaymentType());

        tvTotal.setText(order.getPaymentFee());
    }

    /**
     * Only null hides the row; an empty string still shows it with empty text.
     */
    public final void bindFeeRow(@NonNull View row, @NonNull TextView tv, String value) {
        if (value == null) {
            row.setVisibility(View.GONE);
        } else {
            tv.setText(value);
            row.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clicks are ignored until an order is loaded. Any dialog and popup are dismissed first, so a
     * new action never opens on top of an old one. The clicked view is disabled while the click is
     * handled.
     */
    @Override
    public void onClick(View v) {
        if (order == null) {
            return;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (popup != null) {
            popup.dismiss();
        }
        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.toolbar_menu:
                if (menuRes == 0) {
                    return;
                }
                // The popup is inflated again on every menu click. Its entry gets menuRes as both
                // label and tag, and this fragment as listener, so tapping it reaches the default
                // branch and onActionClicked.
                View popupView = LayoutInflater.from(getContext()).inflate(R.layout.order_details_func_popup, null);
                TextView tv = (TextView) popupView.findViewById(R.id.tv_cancel);
                tv.setTag(menuRes);
                tv.setText(menuRes);
                tv.setOnClickListener(this);
                popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                // 设置允许在外点击消失
                popup.setOutsideTouchable(true);
                // ColorDrawable(0) is a fully transparent background; together with
                // outside-touchable and focusable, a tap outside dismisses the popup.
                popup.setBackgroundDrawable(new ColorDrawable(0));
                // 显示
                popup.showAsDropDown(v);
                break;
            case R.id.tv_copy:
                // The success toast appears only when the copy call reports true.
                if (NetworkUtils.copyToClipboard(order.getOrderCode())) {
                    showToast(R.string.copy_success);
                }
                break;
            case R.id.layout_gift:
                // Routed through the handler; message 203 opens GiftCardInfoFragment with the
                // order code.
                handler.sendEmptyMessage(203);
                break;
            default:
                // Only views tagged by showButtonText or the popup entry carry an Integer tag; an
                // untagged view does nothing here.
                Object tag = v.getTag();
                if (tag != null) {
                    onActionClicked((Integer) tag);
                }
                break;
        }
        v.setEnabled(true);
    }

    /**
     * Rebinds the order already in memory without a new request. A "def" order restarts its
     * countdown from the delay stored at the last load, not from where it stopped.
     */
    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = arguments;
        if (bundle != null) {
            orderCode = bundle.getString("orderCode");
        }
        bindOrderView();
    }

    /**
     * Stops the countdown, and with it the automatic cancel at zero, while the fragment is
     * stopped.
     */
    @Override
    public void onStop() {
        handler.removeMessages(207);
        super.onStop();
    }

    /**
     * Message 202 opens identity confirmation, 203 opens the gift card page and 207 drives the
     * payment countdown. All others go to the base class.
     */
    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            case 202:
                //去身份核实
                Bundle bundle = new Bundle();
                bundle.putString("orderCode", orderCode);
                startDetail(AuthExpandFragment.class, bundle);
                break;
            case 203:
                bundle = new Bundle();
                bundle.putString("en_id", orderCode);
                startDetail(GiftCardInfoFragment.class, bundle);
                break;
            case 207:
                // payment countdown, the order is cancelled when it runs out
                handler.removeMessages(207);

                // Zero or less posts the cancel request regardless of visibility, and a successful
                // cancel reloads the order.
                int delaySecs = msg.arg1;
                if (delaySecs <= 0) {
                    String url = "https://api.shop.example/account/orders/cancel?orderCode=" + orderCode;
                    RequestParams params = PayRequests.buildPayParams(url);
                    x.http().post(params, new JsonCallback(null, url) {
                        @Override
                        public void onSuccess(String result) {
                            super.onSuccess(result);
                            ApiResult apiResult = gson.fromJson(result, ApiResult.class);
                            if (apiResult == null || !apiResult.isSuccess()) {
                                super.onSuccessFail(apiResult);
                                return;
                            }

                            load(x.http());
                        }
                    });
                } else if (isVisible() && !isDetached() && order != null && TextUtils.equals(order.getOrderStatus(), "def")) {
                    // Splits seconds into zero-padded minutes and seconds. For example, 125 gives
                    // 2 and 5, shown as "02:05", and 754 gives "12:34".
                    int min = delaySecs / 60;
                    int sec = delaySecs % 60;
                    String a = min >= 10 ? min + "" : "0" + min;
                    String b = sec >= 10 ? sec + "" : "0" + sec;
                    tvOrderStatusDetail.setText(order.getOrderStatusName() + getString(R.string.order_pay_time_left, a + ":" + b));

                    // The next tick carries one second less and fires after 1000 ms. An arg1 of 1
                    // shows "00:01", and the following tick with 0 posts the cancel.
                    msg = handler.obtainMessage(207);
                    msg.arg1 = delaySecs - 1;
                    handler.sendMessageDelayed(msg, 1000);
                }
                break;
            default:
                super.handleLoadingMessage(msg);
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.title_order_detail;
    }

    @Override
    public int getStatsIdRes() {
        return 148;
    }
}
