/*
 * Builds and submits a new order for a data package, a SIM card, or both, with the card either
 * bought or leased and either mailed or picked up at a station. Three bits of stateFlags, read
 * from the arguments, decide which sections appear, which fees count and which query parameters
 * are sent. load fetches the package into orderInfo, and then loadCouponCount and
 * loadGiftCardCount fetch how many coupons and gift cards apply. Pickers, the two address pages
 * and screens started for a result change shared fields such as selfPickup, coupon, giftCardPay
 * and the global App.currentSession and App.userDetail, after which the prices are recomputed.
 * Tapping OK runs the checks in onClick, then submitOrder, then the handler message that leads to
 * submitOrderRequest, which opens the pay page when the order is created.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.widget.NumberPickerView;
import com.base.widget.ViewPager;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.ChooseNumberActivity;
import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.myapp.R;

import app.base.JsonCallback;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.dialog.MessageDialog;
import app.model.ApiResult;
import app.model.Address;
import app.model.AmountDisplay;
import app.model.Coupon;
import app.model.Coupon2;
import app.model.FormattedTime;
import app.model.Order;
import app.model.SimPackage;
import app.model.StationInfo;
import app.model.UserAccount;
import app.picker.PickerDialog;
import app.util.AppSettings;
import app.common.Logger;
import app.common.NetworkUtils;
import app.util.PayRequests;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * One screen whose fields hold the whole order state. Almost every method reads stateFlags,
 * orderInfo and selfPickup, so a change to how one of them is set affects prices, the queries and
 * the final submit URL together.
 */
@ContentView(R.layout.order_create)
public class OrderCreateFragment extends HireFragment implements View.OnClickListener {

    /**
     * Codes for the handler, all dispatched in handleLoadingMessage. Any what value that is not
     * listed here reaches that method's default branch, which calls refreshOrderUi.
     */
    private static final int MSG_LOAD_START = 1;
    private static final int MSG_LOAD_FINISHED = 229;
    private static final int MSG_ALREADY_FULL = 6;
    private static final int MSG_EXISTS_CODE_ERROR = 7;
    private static final int MSG_SUBMIT_ORDER = 8;
    private static final int MSG_SUBMIT_ORDER_NO_NET = 9;
    /**
     * Carries an AmountDisplay in msg.obj. It is applied only when the hire bit (0x2) of
     * stateFlags is set.
     */
    private static final int MSG_SHOW_DURATION = 194;
    /**
     * 订单信息
     */
    @ViewInject(R.id.tv_order_price)
    public TextView orderPriceText;
    /**
     * sim卡价格
     */
    @ViewInject(R.id.tv_card_price)
    public TextView cardPriceLabel;
    /**
     * 选中的套餐
     */
    public SimPackage orderInfo = new SimPackage();
    /**
     * 套餐图片
     */
    @ViewInject(R.id.iv_package_icon)
    public ImageView packageIcon;
    /**
     * Sim卡图片
     */
    @ViewInject(R.id.iv_card_icon)
    public ImageView cardIcon;
    /**
     * 标题
     */
    @ViewInject(R.id.title_order)
    public View orderTitleView;
    /**
     * 订单信息
     */
    @ViewInject(R.id.ll_order)
    public View orderLayout;
    /**
     * Sim卡标题
     */
    @ViewInject(R.id.title_card)
    public View cardTitleView;
    /**
     * Sim卡信息
     */
    @ViewInject(R.id.ll_card)
    public View cardLayout;
    /**
     * 订单状态：
     * 标题行，租期时间, 租期天数
     */
    public int stateFlags = 0;
    /**
     * 租期时间行
     */
    @ViewInject(R.id.view_hire_date)
    public View hireDateView;
    /**
     * 租期天数，最多租期选项
     */
    @ViewInject(R.id.view_hire_days)
    public View hireDaysView;

    //region 各项价格行
    /**
     * 套餐金额
     */
    @ViewInject(R.id.view_price_package)
    public View packagePriceView;
    /**
     * Sim金额
     */
    @ViewInject(R.id.view_price_card)
    public View cardPriceView;
    /**
     * 卡押金
     */
    @ViewInject(R.id.view_price_mortgage)
    public View mortgagePriceView;
    /**
     * 租期服务费
     */
    @ViewInject(R.id.view_price_hire)
    public View hirePriceView;
    /**
     * 卡邮寄
     */
    @ViewInject(R.id.view_price_freight)
    public View freightPriceView;
    //endregion

    //region 各项价格文本标签
    /**
     * 租期时间
     */
    @ViewInject(R.id.tv_hire_date)
    public TextView hireDateText;
    /**
     * 租期天数，最多租期
     */
    @ViewInject(R.id.tv_hire_days)
    public TextView hireDaysText;
    /**
     * 套餐金额
     */
    @ViewInject(R.id.tv_price_package)
    public TextView packagePriceText;
    /**
     * SIM金额
     */
    @ViewInject(R.id.tv_price_card)
    public TextView cardPriceText;
    /**
     * 卡押金
     */
    @ViewInject(R.id.tv_price_mortgage)
    public TextView mortgagePriceText;
    /**
     * 租用服务费
     */
    @ViewInject(R.id.tv_price_hire)
    public TextView hirePriceText;
    /**
     * 邮寄费用
     */
    @ViewInject(R.id.tv_price_freight)
    public TextView freightPriceText;
    //endregion
    /**
     * 优惠价格
     */
    @ViewInject(R.id.tv_price_free)
    public TextView freePriceText;
    /**
     * 总金额
     */
    @ViewInject(R.id.tv_big_total_money)
    public TextView totalPriceText;
    /**
     * 地址选择布局
     */
    @ViewInject(R.id.ll_address)
    public View addressLayout;
    /**
     * 邮寄、自取选择
     */
    @ViewInject(R.id.view_pager)
    public ViewPager viewPager;
    /**
     * 显示订单提示
     */
    @ViewInject(R.id.tip_top_use_card)
    public LinearLayout warnContainer;
    /**
     * 选择按钮1
     */
    @ViewInject(R.id.tv_address_1)
    public TextView addressTab1;
    /**
     * 选择按钮2
     */
    @ViewInject(R.id.tv_address_2)
    public TextView addressTab2;
    /**
     * 时间信息
     */
    @ViewInject(R.id.tv_address_time)
    public TextView addressTimeText;
    /**
     * 邮寄地址
     */
    public View addressView;
    /**
     * 邮寄地址信息
     */
    public TextView nameText;
    /**
     * These mailing-page views stay null until the pager first creates page 0 and initAddressPage
     * binds them. For that reason updateAddressInfo checks fullAddressText for null before using
     * any of them.
     */
    public TextView numberText;
    public TextView fullAddressText;
    /**
     * 空信息
     */
    public View emptyAddressView;
    /**
     * 自取地址布局
     */
    public View airAddressView;
    /**
     * Views on the pickup page (page 1), bound by initAirAddressPage. The station's card ID, take
     * date and address are shown in the name, number and address slots of the shared layout.
     */
    public TextView airNameText;
    public TextView airNumberText;
    public TextView airFullAddressText;
    /**
     * 空信息
     */
    public View airEmptyView;
    /**
     * 优惠券信息
     */
    @ViewInject(R.id.tv_price_coupon)
    public TextView couponText;
    /**
     * 礼品卡信息
     */
    @ViewInject(R.id.tv_price_gift_card)
    public TextView giftCardText;
    /**
     * 提交信息
     */
    @ViewInject(R.id.tv_ok)
    public View okButton;
    /**
     * 进度条
     */
    @ViewInject(android.R.id.primary)
    public View progressView;

    /**
     * 选中的套餐内容数字
     */
    @ViewInject(R.id.pick_package_count)
    public NumberPickerView packagePicker;
    /**
     * 选中的SIM卡数字
     */
    @ViewInject(R.id.pick_card_count)
    public NumberPickerView cardPicker;
    /**
     * 电话号码
     */
    @ViewInject(R.id.tv_sim_num)
    public TextView simNumText;
    /**
     * 电话号码
     */
    @ViewInject(R.id.view_sim_num)
    public View simNumView;

    /**
     * 生效时间
     */
    @ViewInject(R.id.view_package_date)
    public View packageDateView;
    //region 信息文本
    /**
     * 国家
     */
    @ViewInject(R.id.tv_order_country)
    public TextView countryText;
    /**
     * 生效时间
     */
    @ViewInject(R.id.tv_package_date)
    public TextView packageDateText;
    /**
     * 服务名称
     */
    @ViewInject(R.id.tv_order_service_name)
    public TextView serviceNameText;
    /**
     * 协议区域
     */
    @ViewInject(R.id.ll_hire_agreement)
    public View hireAgreementView;
    /**
     * sim卡描述
     */
    @ViewInject(R.id.tv_card_name)
    public TextView cardNameText;
    //endregion
    public NumberPickerView.OnNumberChangeListener numberChangeListener = new NumberPickerView.OnNumberChangeListener() {
        // Both pickers share this listener. Any change of package count or card count recomputes
        // every fee row and the total, and the tag and old value are not used.
        @Override
        public void onChange(String tag, int oldValue) {
            // tag : "p", "c"
            updatePrices();
        }
    };

    /**
     * Coupon chosen on the coupon list (result value_type 3), or null for none. Its price is added
     * to the discount in updatePrices and calculateTotal. It is cleared whenever the delivery
     * target, the phone number or the tab changes, because the coupon query depends on those.
     */
    public Coupon2 coupon;
    /**
     * 礼品卡使用
     */
    public Coupon.PaymentSelection giftCardPay;

    /**
     * True means the station pickup page (page 1) is in use, false means mailing (page 0). This
     * flag decides whether App.userDetail or App.currentSession feeds fees, the coupon and gift
     * card queries, the date picker and the submit URL.
     */
    public boolean selfPickup = false;

    /**
     * Hire start date and activation date in milliseconds, where -1 means not chosen yet. Both are
     * set only by the picker in showDatePicker. hireDateMillis is sent as cardDate, and
     * packageDateMillis must be positive before OK proceeds when the package needs an activation
     * date.
     */
    public long hireDateMillis = -1;
    public long packageDateMillis = -1;
    /**
     * One list reused by every showDatePicker call; it is cleared before each rebuild.
     */
    public ArrayList<FormattedTime> dateItems = new ArrayList<>();
    /**
     * The one dialog this screen tracks. Every path that shows a new dialog first dismisses the
     * tracked one, so two of them don't stack, and a back press dismisses it.
     */
    public MessageDialog pendingDialog;
    /**
     * Set to 1 when the mailing page is selected and to 2 when the pickup page is selected.
     */
    public int selectedTab;

    /**
     * Both pages are inflated from the same address layout. Index 0 is mailing and index 1 is
     * pickup, which is how the adapter and onPageSelected tell them apart.
     */
    public ArrayList<View> pageViews = new ArrayList<>(2);
    /**
     * Format strings cached in initViews. countryLabel is a prefix put before the country name,
     * addressTimeFormat takes the post days and a date, and availableFormat takes a coupon or gift
     * card count.
     */
    public String countryLabel;
    public String addressTimeFormat;
    public String availableFormat;

    /**
     * Black marks a chosen value and gray marks the empty placeholder in the date rows.
     */
    public int blackTextColor;
    public int grayTextColor;

    @Override
    public int getTitleRes() {
        return R.string.title_new_travel;
    }

    @Override
    public int getStatsIdRes() {
        return 129;
    }

    @Override
    public void initViews(View view) {
        // readArguments has to run before the visibility checks below, because they read
        // stateFlags, which it fills from the "en_select" argument.
        lastLoadTime = 0;
        readArguments();
        super.initViews(view);
        // Colors and format strings are resolved once here and reused by each refresh.
        Resources resources = getResources();
        blackTextColor = resources.getColor(R.color.textBlack);
        grayTextColor = resources.getColor(R.color.textGray);

        countryLabel = resources.getString(R.string.order_country);
        addressTimeFormat = resources.getString(R.string.address_time);
        availableFormat = resources.getString(R.string.tip_available);

        okButton.setOnClickListener(this);
        addressTab2.setOnClickListener(this);
        addressTab1.setOnClickListener(this);
        // The mailing tab starts selected, matching page 0 of the pager.
        addressTab1.setSelected(true);
        addressTab2.setSelected(false);

        simNumView.setOnClickListener(this);
        packageDateView.setOnClickListener(this);
        couponText.setOnClickListener(this);
        giftCardText.setOnClickListener(this);
        view.findViewById(R.id.btn_agreement).setOnClickListener(this);

        hireDateText.setOnClickListener(this);
        hireDaysText.setOnClickListener(this);

        // Bits of stateFlags: 0x1 shows the package or service section, 0x2 is hire (lease) mode,
        // and 0x4 means a SIM card is sent by mail or pickup. Here bit 0x1 toggles the order
        // title, the order block and the package price row.
        boolean hasService = (stateFlags & 0x1) > 0;
        if (hasService) {
            orderTitleView.setVisibility(View.VISIBLE);
            orderLayout.setVisibility(View.VISIBLE);
            packagePriceView.setVisibility(View.VISIBLE);
        } else {
            orderTitleView.setVisibility(View.GONE);
            orderLayout.setVisibility(View.GONE);
            packagePriceView.setVisibility(View.GONE);
        }
        // When bit 0x4 is set, the card section and the freight row appear. Many later methods
        // call this same bit needAddress or hasAirplane.
        boolean needSendCard = (stateFlags & 0x4) > 0;
        if (needSendCard) {
            cardTitleView.setVisibility(View.VISIBLE);
            cardLayout.setVisibility(View.VISIBLE);
            freightPriceView.setVisibility(View.VISIBLE);
        } else {
            cardTitleView.setVisibility(View.GONE);
            cardLayout.setVisibility(View.GONE);
            freightPriceView.setVisibility(View.GONE);
        }

        // True only when both the hire bit and the card bit are set. For example, 6 or 7 show the
        // agreement, the hire date and duration rows, the deposit and the hire fee, and hide the
        // plain card price row. With 5 (service plus card) the card price row is shown and all
        // hire rows are hidden.
        if ((stateFlags & 6) == 6) {
            hireAgreementView.setVisibility(View.VISIBLE);
            hireDateView.setVisibility(View.VISIBLE);
            hireDaysView.setVisibility(View.VISIBLE);
            mortgagePriceView.setVisibility(View.VISIBLE);
            hirePriceView.setVisibility(View.VISIBLE);
            cardPriceView.setVisibility(View.GONE);
        } else {
            if (needSendCard) {
                cardPriceView.setVisibility(View.VISIBLE);
            } else {
                cardPriceView.setVisibility(View.GONE);
            }
            hireAgreementView.setVisibility(View.GONE);
            hireDateView.setVisibility(View.GONE);
            hireDaysView.setVisibility(View.GONE);
            mortgagePriceView.setVisibility(View.GONE);
            hirePriceView.setVisibility(View.GONE);
        }
        // 强制默认邮寄
        if ("zh_cn".equals(App.language)) {
            // For zh_cn mailing stays the default. For other languages pickup becomes the default
            // only if orderInfo already reports self-get support, and load sets selfPickup back to
            // false when the fetched package does not support it.
            selfPickup = false;
        } else if (orderInfo.isSupportSelfget()) {
            selfPickup = true;
        }
        // Cleared so that an address from an earlier order is not reused. load later seeds it from
        // the package's own address, but only while it is still null.
        App.currentSession = null;

        // Both pages are inflated without a parent; the adapter adds and removes them from the
        // pager as it needs them.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        pageViews.add(inflater.inflate(R.layout.view_address, null));
        pageViews.add(inflater.inflate(R.layout.view_address, null));
        // The adapter takes its pages from pageViews. Each time a page is created it binds that
        // page's views again: position 0 through initAddressPage, any other position through
        // initAirAddressPage.
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView(pageViews.get(position));
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View item = pageViews.get(position);
                if (position == 0) {
                    initAddressPage(item);
                } else {
                    initAirAddressPage(item);
                }
                container.addView(item);
                return item;
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // instantiateItem returns the page view itself as the key, so matching the view
                // with the key is enough.
                return arg0.equals(arg1);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tab state and placeholders change only while scrolling is enabled, which
                // refreshOrderUi ties to isSupportSelfget. The coupon reset below runs on every
                // selection anyway.
                if (viewPager.isSupportScroll()) {
                    if (position == 0) {
                        selfPickup = false;
                        addressTab1.setSelected(true);
                        addressTab2.setSelected(false);
                        selectedTab = 1;

                        // The placeholder on page 0 is driven by the package's address here, not
                        // by App.currentSession.
                        if (orderInfo.getAddress() == null) {
                            emptyAddressView.setVisibility(View.VISIBLE);
                            addressView.setVisibility(View.GONE);
                        } else {
                            addressView.setVisibility(View.VISIBLE);
                            addressTimeText.setVisibility(View.VISIBLE);
                            emptyAddressView.setVisibility(View.GONE);
                        }
                    } else {
                        addressTab2.setSelected(true);
                        addressTab1.setSelected(false);
                        selfPickup = true;
                        selectedTab = 2;

                        // The delivery-time line belongs to mailing, so it is hidden on the pickup
                        // page. The station panel shows its placeholder until App.userDetail is
                        // set.
                        addressTimeText.setVisibility(View.GONE);
                        if (App.userDetail == null) {
                            airEmptyView.setVisibility(View.VISIBLE);
                            airAddressView.setVisibility(View.GONE);
                        } else {
                            airAddressView.setVisibility(View.VISIBLE);
                            airEmptyView.setVisibility(View.GONE);
                        }
                    }
                }
                // Changing the delivery method drops the chosen coupon and gift card and refetches
                // how many are available for the new target.
                clearCoupon();
                loadCouponCount();
            }
        });

        // The tags "p" and "c" are passed back to the shared listener, which ignores them.
        packagePicker.setOnNumberChangeListener("p", numberChangeListener);
        cardPicker.setOnNumberChangeListener("c", numberChangeListener);
    }

    /**
     * Binds the mailing-page views to the fields and wires their clicks back to onClick. It runs
     * each time the adapter creates page 0, and it ends with updateAddressInfo so that the new
     * views are filled at once.
     */
    public final void initAddressPage(View view) {
        addressView = view.findViewById(R.id.view_address);
        nameText = (TextView) view.findViewById(R.id.tv_name);
        numberText = (TextView) view.findViewById(R.id.tv_number);
        fullAddressText = (TextView) view.findViewById(R.id.tv_address_full);

        emptyAddressView = view.findViewById(R.id.view_empty);
        addressView.setOnClickListener(this);
        emptyAddressView.setOnClickListener(this);

        View changeButton = view.findViewById(R.id.btn_change_address_card);
        boolean needShow = (stateFlags & 0x4) > 0;
        if (orderInfo != null) {
            // The change-card button stays only when a card is sent and the package supports
            // self-get; otherwise it is hidden rather than left without a listener.
            needShow = needShow & orderInfo.isSupportSelfget();
        }
        if (needShow) {
            changeButton.setOnClickListener(this);
        } else {
            changeButton.setVisibility(View.GONE);
        }

        // Placeholder text for page 0; the pickup page sets a different one.
        TextView tv = (TextView) view.findViewById(R.id.tv_empty_tip);
        tv.setText(R.string.address_empty);
        updateAddressInfo();
    }

    /**
     * Same binding as initAddressPage, but for the pickup page, into the air* fields. It sets its
     * own placeholder text.
     */
    public final void initAirAddressPage(View view) {
        airAddressView = view.findViewById(R.id.view_address);
        airNameText = (TextView) view.findViewById(R.id.tv_name);
        airNumberText = (TextView) view.findViewById(R.id.tv_number);
        airFullAddressText = (TextView) view.findViewById(R.id.tv_address_full);

        airEmptyView = view.findViewById(R.id.view_empty);
        airAddressView.setOnClickListener(this);
        airEmptyView.setOnClickListener(this);

        View changeButton = view.findViewById(R.id.btn_change_address_card);
        boolean needShow = (stateFlags & 0x4) > 0;
        if (orderInfo != null) {
            needShow = needShow & orderInfo.isSupportSelfget();
        }
        if (needShow) {
            changeButton.setOnClickListener(this);
        } else {
            changeButton.setVisibility(View.GONE);
        }

        TextView tv = (TextView) view.findViewById(R.id.tv_empty_tip);
        tv.setText(R.string.address_airplane_empty);
        updateAddressInfo();
    }

    @Override
    public boolean onBackPressed() {
        // Only dismisses any tracked dialog; it returns false in every case.
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        return false;
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        // Each branch handles its own code, and then super.handleLoadingMessage is called for
        // every message, including the ones handled here.
        switch (msg.what) {
            case MSG_LOAD_START: {
                progressView.setVisibility(View.VISIBLE);
                break;
            }
            case MSG_SHOW_DURATION: {
                AmountDisplay disp = (AmountDisplay) msg.obj;
                // The duration label and prices change only in hire mode; a null payload is
                // ignored.
                if (disp != null && (stateFlags & 0x2) > 0) {
                    hireDaysText.setText(disp.getName());
                    updatePrices();
                }
                break;
            }
            case MSG_LOAD_FINISHED: {
                progressView.setVisibility(View.GONE);
                break;
            }
            case MSG_ALREADY_FULL: {
                final Dialog2 dialog = pendingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    SystemClock.sleep(100);
                }

                // The notice has only its default button. Pressing it opens DeleteNumberFragment.
                pendingDialog = new MessageDialog(null, getString(R.string.tip_full_number)
                        , getString(R.string.btn_i_know),
                        null, null, getContext(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog2, int btnIndex) {
                        startDetail(DeleteNumberFragment.class, null);
                    }
                });
                pendingDialog.show();
                break;
            }
            case MSG_EXISTS_CODE_ERROR: {
                final Dialog2 dialog = pendingDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    SystemClock.sleep(100);
                }
                // The data comes from submitOrderRequest when the server returns status -2. "msg"
                // is the server message and "id" is the existing order code.
                final Bundle args = msg.getData();
                pendingDialog = new MessageDialog(null, args.getString("msg")
                        , getString(R.string.cancel),
                        new String[]{getString(R.string.btn_goto)}, null, getActivity(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                    @Override
                    public void onClick(Dialog2 dialog, int btnIndex) {
                        // Index 0 is the extra button, which opens the existing order's detail. -1
                        // is the cancel button, which re-enables OK so the user can try again.
                        if (btnIndex >= 0) {
                            Bundle args2 = new Bundle();
                            args2.putString("orderCode", args.getString("id"));
                            startDetail(OrderDetailFragment.class, args2);
                        } else {
                            okButton.setEnabled(true);
                        }
                    }
                });
                pendingDialog.show();
                break;
            }
            case MSG_SUBMIT_ORDER: {
                // The account can be null. In that case submitOrderRequest only re-enables OK and
                // sends nothing.
                final UserAccount account = App.requireInstance().getAccount();
                submitOrderRequest(account);
                break;
            }
            case MSG_SUBMIT_ORDER_NO_NET:
                // Posted 300 ms after the user confirms a card-timing warning. It repeats the hire
                // checks and the gift-card check in submitOrder before submitting.
                submitOrder();
                break;
            default:
                refreshOrderUi();
                break;
        }
        super.handleLoadingMessage(msg);
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url;
        String packageId = orderInfo.getPackageId();
        String countryId = orderInfo.getCountryId();
        String userId = App.requireInstance().getCurrencyId();
        if (TextUtils.isEmpty(packageId) || TextUtils.isEmpty(countryId)) {
            url = String.format("https://api.shop.example/trade/card/buy?currencyId=%s", userId);
        } else {
            url = String.format("https://api.shop.example/trade/buy/v2?packageId=%s&countryId=%s&currencyId=%s"
                    , packageId, countryId, userId);
        }
        if (url == null) {
            return;
        }
        // The parameters come from PayRequests.buildPayParams. On success the first item is
        // applied through orderInfo.copy rather than by reassigning the field.
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<SimPackage> json = gson.fromJson(result, new TypeToken<ApiResult<SimPackage>>() {
                }.getType());
                // On a null or failed result, onSuccessFail handles it and orderInfo is left
                // unchanged.
                if (json == null || !json.isSuccess()) {
                    super.onSuccessFail(json);
                    return;
                }
                SimPackage temp = json.getFirstItem();
                orderInfo.copy(temp);

                // A package without self-get support forces mailing, whatever initViews chose.
                if (!orderInfo.isSupportSelfget()) {
                    selfPickup = false;
                }
                Address address = orderInfo.getAddress();
                // The package's stored address becomes the session address only if nothing has
                // been picked yet, so an address chosen before this response arrives is kept.
                if (address != null && App.currentSession == null) {
                    App.currentSession = address;
                }
                // Refreshes first, then starts the coupon count, which on success chains the gift
                // card count and refreshes again.
                refreshOrderUi();
                loadCouponCount();
            }
        });
    }

    @Override
    public void onClick(final View v) {
        // The tapped view is disabled at once to block repeat taps. Except for OK, it is enabled
        // again at the end of this method.
        v.setEnabled(false);
        switch (v.getId()) {
            case R.id.btn_agreement: {
                Intent intent = new Intent(getContext(), DetailActivity.class);
                intent.putExtra("fragment_dst", WebFragment.class.getName());
                intent.putExtra("en_title", getString(R.string.hire_agreement_yyb));
                // The agreement page opens in a web fragment inside DetailActivity, with the app
                // language passed as a query parameter.
                intent.putExtra("en_url", "https://api.shop.example/static/shop/rentrule.html?lang=" + App.language);
                intent.putExtra("en_statistics_id", String.valueOf(11));
                startActivity(intent);
                break;
            }
            case R.id.btn_change_address_card: {
                // When a SIM is already attached, the gift card is dropped and the counts reload.
                // Otherwise BindSimFragment opens with request code 5, and its result (value_type
                // 5) refreshes the screen and reloads coupons.
                if (orderInfo.hasSim()) {
                    loadCouponCount();
                    giftCardPay = null;
                    refreshOrderUi();
                } else {
                    startDetailForResult(BindSimFragment.class, 5, null);
                }
                break;
            }
            case R.id.view_sim_num: {
                // Request code 0 goes to the number chooser. Its result carries no value_type
                // between 1 and 5, so onActivityResult handles it in the default branch. The
                // current package ID and phone ID are passed in.
                Intent intent = new Intent(getActivity(), ChooseNumberActivity.class);
                String packageId = orderInfo.getPackageId();
                intent.putExtra("value_type", 0);
                intent.putExtra("en_data_text", packageId);
                intent.putExtra("en_number", String.valueOf(orderInfo.getPhoneId()));
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.view_package_date: {
                // false picks the activation date and true picks the hire start date.
                showDatePicker(false);
                break;
            }
            case R.id.tv_hire_date: {
                showDatePicker(true);
                break;
            }
            case R.id.tv_hire_days: {
                showItemPicker();
                break;
            }
            case R.id.tv_ok: {
                // An activation date is required whenever the package needs one, even if no card
                // is sent.
                if (orderInfo.isNeedActiveDate() && packageDateMillis <= 0) {
                    showToast(R.string.hire_date_empty);
                    okButton.setEnabled(true);
                    return;
                }
                // Only when a card is sent does the delivery target matter. Mailing takes its ID
                // from App.currentSession. Pickup takes the station ID and take date from
                // App.userDetail. Each value stays -1 when it is missing.
                boolean needAddress = (stateFlags & 0x4) > 0;
                long addressId = -1;
                long airAddressId = -1;
                long airTime = -1;
                if (needAddress) {
                    if (!selfPickup) {
                        Address address = App.currentSession;
                        if (address != null) {
                            addressId = address.getId();
                        }
                    }
                    if (selfPickup) {
                        StationInfo disp = App.userDetail;
                        if (disp != null) {
                            airAddressId = disp.getId();
                            airTime = App.userDetail.getTakeDate();
                        }
                    }

                    // A missing target shows a toast and re-enables OK, because this branch keeps
                    // OK disabled.
                    if (selfPickup) {
                        if (airAddressId < 0) {
                            showToast(R.string.err_empty_selfpick);
                            okButton.setEnabled(true);
                            return;
                        }
                    } else if (addressId < 0) {
                        showToast(R.string.err_empty_address);
                        okButton.setEnabled(true);
                        return;
                    }
                }
                // SIM卡需要生效时间 且需要邮寄才需要校验是否可能过期
                if (needAddress && orderInfo.isNeedActiveDate()) {
                    // The card must be in hand before service starts. checkDate is the hire start
                    // date in hire mode and the activation date otherwise. For example, if the
                    // pickup take date equals checkDate, the >= test is true and the user must
                    // confirm with Yes before submitting.
                    long checkDate = (stateFlags & 0x2) > 0 ? hireDateMillis : packageDateMillis;
                    if (selfPickup) {
                        // 自己提取的
                        if (airTime >= checkDate) {
                            // Any earlier dialog is dismissed before this warning replaces it.
                            if (pendingDialog != null) {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            }
                            pendingDialog = new MessageDialog(null,
                                    getString(R.string.tip_air_time),
                                    getString(R.string.no),
                                    null, new String[]{getString(R.string.yes)}, getContext(), Dialog2.DialogStyle.Alert,
                                    new DialogClickListener() {
                                        @Override
                                        public void onClick(Dialog2 dialog2, int btnIndex) {
                                            // "Yes" (index 0) goes ahead with the submit; "No"
                                            // (-1) cancels and re-enables OK.
                                            if (btnIndex >= 0) {
                                                handler.sendEmptyMessageDelayed(MSG_SUBMIT_ORDER_NO_NET, 300);
                                            } else {
                                                okButton.setEnabled(true);
                                            }
                                            pendingDialog = null;
                                        }
                                    });
                            pendingDialog.show();
                        } else {
                            submitOrder();
                        }
                    } else {
                        // For mailing, the package's expected post date is compared instead of a
                        // pickup take date.
                        if (orderInfo.getPostDate() >= checkDate) {
                            if (pendingDialog != null) {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            }
                            pendingDialog = new MessageDialog(null,
                                    getString(R.string.tip_sim_time),
                                    getString(R.string.no),
                                    null, new String[]{getString(R.string.yes)}, getContext(), Dialog2.DialogStyle.Alert,
                                    new DialogClickListener() {
                                        @Override
                                        public void onClick(Dialog2 dialog2, int btnIndex) {
                                            if (btnIndex >= 0) {
                                                // On Yes, MSG_SUBMIT_ORDER_NO_NET is posted after
                                                // 300 ms; on No, OK is re-enabled.
                                                handler.sendEmptyMessageDelayed(MSG_SUBMIT_ORDER_NO_NET, 300);
                                            } else {
                                                okButton.setEnabled(true);
                                            }
                                            pendingDialog = null;
                                        }
                                    });
                            pendingDialog.show();
                        } else {
                            submitOrder();
                        }
                    }
                } else {
                    // No timing check is needed when no card is sent or the package needs no
                    // activation date.
                    submitOrder();
                }
                break;
            }
            case R.id.view_address:
                if (selfPickup) {
                    openSelfPickupPicker();
                } else {
                    openAddressPicker(false);
                }
                break;
            case R.id.view_empty:
                if (selfPickup) {
                    openSelfPickupPicker();
                } else {
                    openAddressPicker(true);
                }
                break;
            // The tabs only move the pager; onPageSelected then updates selfPickup and the
            // coupons.
            case R.id.tv_address_1:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_address_2:
                viewPager.setCurrentItem(1);
                break;
            case R.id.tv_price_coupon: {
                openCouponPicker();
                break;
            }
            case R.id.tv_price_gift_card: {
                openGiftCardPicker();
                break;
            }
        }
        // Only OK stays disabled here. Its later paths, through a dialog cancel, a failed check or
        // refreshOrderUi after the request, enable it again.
        if (v.getId() != R.id.tv_ok) {
            v.setEnabled(true);
            okButton.setEnabled(true);
        }
    }

    /**
     * 提交订单
     */
    public final void submitOrder() {
        // In hire mode a sent card needs a hire start date, and a duration from getCurrentItem is
        // always required. Either one missing shows a toast and stops here.
        if ((stateFlags & 0x2) > 0) {
            if ((stateFlags & 0x4) > 0 && hireDateMillis < 0) {
                showToast(R.string.hire_date_empty);
                return;
            }

            AmountDisplay day = getCurrentItem();
            if (day == null) {
                showToast(R.string.hire_duration_empty);
                return;
            }
        }

        // The confirmation dialog from onClick may still be tracked, so it is dropped before a new
        // one can appear.
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }

        // 礼品卡够支付
        if (giftCardPay != null && giftCardPay.getGiftcardPay() >= calculateTotal()) {
            // The gift card amount is compared with calculateTotal, which is the total before the
            // gift card is deducted. For example, a gift payment of 50 against a total of 40 shows
            // this dialog, and the extra button sends MSG_SUBMIT_ORDER.
            pendingDialog = new MessageDialog(null, getString(R.string.tip_pay_use_gc), getString(R.string.cancel),
                    new String[]{getString(R.string.btn_status_def)},
                    null,
                    getActivity(), Dialog2.DialogStyle.Alert, new DialogClickListener() {
                @Override
                public void onClick(Dialog2 dialog, int btnIndex) {
                    if (btnIndex >= 0) {
                        handler.sendEmptyMessage(MSG_SUBMIT_ORDER);
                    } else {
                        okButton.setEnabled(true);
                    }
                }
            });
            pendingDialog.show();
        } else {
            // The request always starts from the handler, so both paths reach submitOrderRequest
            // in the same way.
            handler.sendEmptyMessage(MSG_SUBMIT_ORDER);
        }
    }

    /**
     * The gift card goes too, because its availability query includes the coupon ID. clearGiftCard
     * then recomputes the prices.
     */
    public final void clearCoupon() {
        coupon = null;
        clearGiftCard();
    }

    public final void clearGiftCard() {
        giftCardPay = null;
        updatePrices();
    }

    /**
     * Counts the coupons that apply to the current package, phone, and address or station. An
     * address ID is sent only for mailing and a site ID only for pickup; both stay empty when no
     * card is sent. The response msg is parsed with Integer.parseInt, so it must be a decimal
     * integer.
     */
    public final void loadCouponCount() {
        if (orderInfo == null) {
            return;
        }
        String siteId = "";
        String addressId = "";
        boolean hasAirplane = (stateFlags & 0x4) > 0;
        if (hasAirplane) {
            if (selfPickup) {
                if (App.userDetail != null) {
                    siteId = "" + App.userDetail.getId();
                }
            } else if (App.currentSession != null) {
                addressId = "" + App.currentSession.getId();
            }
        }
        String url = String.format("https://api.shop.example/coupon/getAvailableNum?" +
                        "countryId=%s&packageId=%s&phoneId=%s&addressId=%s&siteId=%s",
                orderInfo.getCountryId(),
                orderInfo.getPackageId(),
                orderInfo.getPhoneId(),
                addressId, siteId);

        org.xutils.x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Object> json = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                }.getType());
                if (json != null && json.isSuccess()) {
                    String temp = json.getMsg();
                    orderInfo.setCouponCount(Integer.parseInt(temp));
                    // The gift card count is fetched only after the coupon count succeeds, which
                    // keeps the two counts in that order.
                    loadGiftCardCount();
                    refreshOrderUi();
                } else {
                    super.onSuccessFail(json);
                }
            }
        });
    }

    /**
     * Counts the gift cards that apply. It uses the same address and site rules as
     * loadCouponCount, plus the chosen coupon ID ("0" when none), tradeType=order and the currency
     * ID. The count in msg is also parsed as a decimal integer.
     */
    public final void loadGiftCardCount() {
        if (orderInfo == null) {
            return;
        }
        String siteId = "";
        String addressId = "";
        String couponId = coupon == null ? "0" : "" + coupon.getId();
        boolean hasAirplane = (stateFlags & 0x4) > 0;
        if (hasAirplane) {
            if (selfPickup) {
                if (App.userDetail != null) {
                    siteId = "" + App.userDetail.getId();
                }
            } else if (App.currentSession != null) {
                addressId = "" + App.currentSession.getId();
            }
        }
        String userId = App.requireInstance().getCurrencyId();
        String url = String.format("https://api.shop.example/giftCard/getAvailableNum?" +
                        "countryId=%s&packageId=%s&phoneId=%s&addressId=%s&siteId=%s&couponId=%s&tradeType=order&currencyId=%s",
                orderInfo.getCountryId(),
                orderInfo.getPackageId(),
                orderInfo.getPhoneId(),
                addressId, siteId, couponId, userId);

        org.xutils.x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Object> json = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                }.getType());
                if (json != null && json.isSuccess()) {
                    String temp = json.getMsg();
                    orderInfo.setGiftcardCount(Integer.parseInt(temp));
                    refreshOrderUi();
                } else {
                    super.onSuccessFail(json);
                }
            }
        });
    }

    /**
     * 从界面更新地址信息
     */
    public final void updateAddressInfo() {
        // Page 0 may not exist yet, so its views are checked before use. A session address with an
        // ID of 0 or more wins and is also stored into orderInfo; otherwise the package's own
        // address is shown.
        if (fullAddressText != null) {
            Address address = App.currentSession;
            if (address == null || address.getId() < 0) {
                address = orderInfo.getAddress();
            } else {
                orderInfo.setAddress(address);
            }
            if (address != null) {
                nameText.setText(address.getContact());
                numberText.setText(address.getPhone());
                fullAddressText.setText(address.getAddressDetail());

                // The delivery line combines the address's post days with the package's post date.
                // For example, with 3 days and a given date, both go into addressTimeFormat.
                int day = address.getPostDays();

                long millis = orderInfo.getPostDate();

                addressTimeText.setText(String.format(addressTimeFormat,
                        day, App.dateFormat.format(new Date(millis))));
                // The delivery line is hidden for an address with a negative ID, when no card is
                // sent, or in pickup mode, even when an address is shown.
                boolean hasAirplane = (stateFlags & 0x4) > 0;
                // 没有有地址时不显示
                if (address.getId() < 0 || !hasAirplane || selfPickup) {
                    addressTimeText.setVisibility(View.GONE);
                } else {
                    addressTimeText.setVisibility(View.VISIBLE);
                }

                emptyAddressView.setVisibility(View.GONE);
                addressView.setVisibility(View.VISIBLE);
            } else {
                emptyAddressView.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.GONE);
                addressTimeText.setVisibility(View.GONE);
            }
        }
        // The station texts are filled only for a positive ID. The panel itself is shown for any
        // non-null station and the placeholder only for null.
        if (airFullAddressText != null) {
            StationInfo disp = App.userDetail;
            if (disp != null && disp.getId() > 0) {
                airNameText.setText(disp.getCardID());
                airNumberText.setText(App.dateFormat.format(new Date(disp.getTakeDate())));
                airFullAddressText.setText(disp.getAddressDetail());
            }
            if (disp == null) {
                airEmptyView.setVisibility(View.VISIBLE);
                airAddressView.setVisibility(View.GONE);
            } else {
                airEmptyView.setVisibility(View.GONE);
                airAddressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 刷新界面
     */
    public final void refreshOrderUi() {
        // Does nothing while the fragment is hidden; onHiddenChanged runs it again once the
        // fragment is shown.
        if (!isVisible()) {
            return;
        }
        // Re-enables OK each time this runs, including after load and after the counts come back.
        okButton.setEnabled(true);
        // The phone number row appears only for long packages. The activation date row appears
        // only when the package needs one.
        if (orderInfo.isLongPackage()) {
            simNumView.setVisibility(View.VISIBLE);
        } else {
            simNumView.setVisibility(View.GONE);
        }
        if (orderInfo.isNeedActiveDate()) {
            packageDateView.setVisibility(View.VISIBLE);
            if (packageDateMillis > 0) {
                packageDateText.setText(App.dateFormat.format(new Date(packageDateMillis).getTime()));
            } else {
                packageDateText.setText(R.string.order_empty);
            }
        } else {
            packageDateView.setVisibility(View.GONE);
        }
        // The hire date label is updated only in hire mode. It shows the chosen date in black, or
        // the empty text in gray while nothing is chosen.
        if ((stateFlags & 0x2) > 0) {
            if (hireDateMillis > 0) {
                hireDateText.setText(App.dateFormat.format(new Date(hireDateMillis).getTime()));
                hireDateText.setTextColor(blackTextColor);
            } else {
                hireDateText.setText(R.string.order_empty);
                hireDateText.setTextColor(grayTextColor);
            }
        }
        countryText.setText(countryLabel + orderInfo.getCountryName());
        serviceNameText.setText(orderInfo.getPackagesName());
        cardNameText.setText(orderInfo.getCardName());
        org.xutils.x.image().bind(packageIcon, orderInfo.getPackagesImg());

        // The address block appears only when a card is sent. The card image is bound only in that
        // case.
        boolean needAddress = (stateFlags & 0x4) > 0;
        if (needAddress) {
            org.xutils.x.image().bind(cardIcon, orderInfo.getCardImg());
            addressLayout.setVisibility(View.VISIBLE);
            if (selfPickup) {
                addressTimeText.setVisibility(View.GONE);
            }
            updateAddressInfo();
        } else {
            if (addressView != null) {
                addressView.setVisibility(View.GONE);
            }
            addressTimeText.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
        }

        // Shipping warnings apply when a card is sent and activation warnings otherwise. The
        // container is emptied first so repeated refreshes do not add duplicates, a null array
        // hides it, and each string gets one inflated row.
        String[] orderWarnInfo;
        if (needAddress) {
            orderWarnInfo = orderInfo.getShipOrderWarnInfo();
        } else {
            orderWarnInfo = orderInfo.getActiveOrderWarnInfo();
        }
        warnContainer.removeAllViews();
        if (orderWarnInfo == null) {
            warnContainer.setVisibility(View.GONE);
        } else {
            warnContainer.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (String warn : orderWarnInfo) {
                View item = inflater.inflate(R.layout.order_tip_head, null);
                TextView tv = (TextView) item.findViewById(R.id.tip);
                tv.setText(warn);
                warnContainer.addView(item);
            }
        }
        // Hiding the pickup tab also disables swiping, and onPageSelected ignores page changes
        // while swiping is disabled.
        if (orderInfo.isSupportSelfget()) {
            addressTab2.setVisibility(View.VISIBLE);
            viewPager.setSupportScroll(true);
        } else {
            addressTab2.setVisibility(View.GONE);
            viewPager.setSupportScroll(false);
        }
        // The package picker's upper limit comes from the package. Prices are recomputed after
        // every other field is filled.
        packagePicker.setMaxNum(orderInfo.getMaxPkgNum());
        updatePrices();
    }

    /**
     * 更新各项费用+汇总金额
     */
    public final void updatePrices() {
        // 邮寄信息
        double mailFee = orderInfo.getPostFee();
        // Fills each fee row with the same rules that calculateTotal uses for the sum. If either
        // method changes, the other must change with it, or the rows and the total will disagree.
        double simFee = orderInfo.getPostAirFee();
        double discountFee = orderInfo.getDiscountFee();
        // Both counts are read from the pickers each time, so the fee rows always match what the
        // pickers show.
        int pCount = packagePicker.getNumText();
        int cCount = cardPicker.getNumText();
        String pFee = formatPrice(orderInfo.getPackagesFee(pCount));
        orderPriceText.setText(pFee);
        packagePriceText.setText(pFee);
        boolean isHire = (stateFlags & 0x2) > 0;
        if (isHire) {
            // 租赁时需要租期计费
            AmountDisplay day = getCurrentItem();
            if (day != null) {
                // The hire fee is the duration amount times the card count; for example, 2.5 × 2
                // cards = 5.0. With no duration chosen the row is left blank.
                double hireFee = day.getAmount() * cCount;
                hirePriceText.setText(formatPrice(hireFee));
            } else {
                hirePriceText.setText("");
            }
        }
        // 地址是最优先的
        Address address = App.currentSession;
        // A chosen address's postage overrides the package default. In pickup mode the air fee
        // replaces both below.
        if (address != null) {
            mailFee = address.getPostFee();
        }
        // 是否需要邮寄SIM卡
        boolean needAddress = (stateFlags & 0x4) > 0;
        if (needAddress) {
            if (selfPickup) {
                mailFee = simFee;
            }
            freightPriceText.setText(formatPrice(mailFee));
            // 租赁时显示押金
            if (isHire) {
                String mortgageStr = formatPrice(orderInfo.getSimDepositFee(cCount));
                cardPriceLabel.setText(mortgageStr);
                mortgagePriceText.setText(mortgageStr);
            } else {
                // 是否需要显示电话卡费用
                String simFeeStr = formatPrice(orderInfo.getSimCardFee(cCount));
                cardPriceLabel.setText(simFeeStr);
                cardPriceText.setText(simFeeStr);
            }
        } else {
            // When no card is sent, freight shows as zero while its row stays hidden.
            freightPriceText.setText(formatPrice(0));
        }
        // 优惠券
        if (coupon == null) {
            // With no coupon chosen, the row shows how many are available, or the none text when
            // the count is 0 or below.
            int couponCount = orderInfo.getCouponCount();
            if (couponCount > 0) {
                couponText.setText(String.format(availableFormat, couponCount));
            } else {
                couponText.setText(R.string.tip_price_coupon_none);
            }
        } else {
            // A chosen coupon shows either a minus amount with the currency or its free-item text.
            // Its price is added to the discount either way.
            if (coupon.hasPrice()) {
                couponText.setText(String.format("-%s%s", orderInfo.getCurrency(), coupon.getPriceStr()));
            } else {
                couponText.setText(coupon.getFree());
            }
            discountFee += coupon.getPrice();
        }
        // 礼品卡
        double gcPrice = 0;
        // A gift card amount of 0 or less counts as none and shows the available count. A positive
        // amount joins the discount and is shown after a full-width minus sign.
        if (giftCardPay != null) {
            gcPrice = giftCardPay.getGiftcardPay();
        }
        if (gcPrice <= 0) {
            int giftcardCount = orderInfo.getGiftcardCount();
            if (giftcardCount > 0) {
                giftCardText.setText(String.format(availableFormat, giftcardCount));
            } else {
                giftCardText.setText(R.string.tip_price_giftcard_none);
            }
        } else {
            discountFee += gcPrice;
            String dp = "\uff0d" + formatPrice(gcPrice);
            giftCardText.setText(dp);
        }
        // The discount row shows nothing below zero; for example, a discount of -1.0 is shown as
        // 0.
        String freeStr = "\uff0d" + formatPrice(!(discountFee < 0) ? discountFee : 0);
        freePriceText.setText(freeStr);
        // 计算总价，包括套餐费用+号码费用+SIM卡费用(+SIM卡运费或租期服务费)-折扣-优惠券
        double totalFee = calculateTotal();
        // The shown total subtracts the gift card, but calculateTotal does not. For example, a
        // total of 37 with 7 on the gift card shows 30, while submitOrder still compares the 7
        // with 37.
        totalFee -= gcPrice;
        totalPriceText.setText(formatPrice(totalFee));
    }

    /**
     * 计算总金额
     *
     * @return 总金额
     */
    public final double calculateTotal() {
        // Sum of package fee, hire fee, freight, card fee or deposit and number fee, minus the
        // discount and coupon, without the gift card. For example: package 10, hire 2 × 3 cards =
        // 6, freight 5, deposit 20, discount 1 plus coupon 3 gives 10 + 6 + 5 + 20 - 4 = 37.
        int pCount = packagePicker.getNumText();
        int cCount = cardPicker.getNumText();
        double totalFee = orderInfo.getPackagesFee(pCount);
        double numberFee = orderInfo.getNumberFee();
        // 地址是最优先的
        Address address = App.currentSession;
        double mailFee = orderInfo.getPostFee();
        if (address != null) {
            mailFee = address.getPostFee();
        }
        double simFee = orderInfo.getPostAirFee();
        double discountFee = orderInfo.getDiscountFee();
        boolean isHire = (stateFlags & 0x2) > 0;
        if (isHire) {
            AmountDisplay day = getCurrentItem();
            if (day != null) {
                double hireFee = day.getAmount() * cCount;
                totalFee += hireFee;
            }
        }
        boolean needAddress = (stateFlags & 0x4) > 0;
        if (needAddress) {
            if (selfPickup) {
                mailFee = simFee;
            }
            totalFee += mailFee;
            double simCardFee = 0;
            // 租赁时计押金，否则计SIM卡费用
            if (isHire) {
                simCardFee = orderInfo.getSimDepositFee(cCount);
            } else {
                simCardFee = orderInfo.getSimCardFee(cCount);
            }
            // Card and number fees are added only when positive, so a zero or negative fee never
            // lowers the total.
            if (simCardFee > 0) {
                totalFee += simCardFee;
            }
        }
        if (numberFee > 0) {
            totalFee += numberFee;
        }
        if (coupon != null) {
            discountFee += coupon.getPrice();
        }
        // A discount of zero or below subtracts nothing.
        totalFee -= (discountFee > 0 ? discountFee : 0);
        return totalFee;
    }

    public final String formatPrice(double d) {
        // Falls back to "0" when there is no package. Otherwise the result is the currency symbol
        // followed by the amount in two-decimal format.
        if (orderInfo == null) {
            return "0";
        }
        return orderInfo.getCurrency() + AppSettings.TWO_DECIMAL_FORMAT.format(d);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results with data are handled, and only while the fragment is still
        // attached.
        if (resultCode == Activity.RESULT_OK && data != null && !isDetached()) {
            // value_type says which page returned: 1 address, 2 pickup station, 3 coupon, 4 gift
            // card, 5 bound SIM. Anything else is treated as the number chooser.
            int vt = data.getIntExtra("value_type", -1);
            Logger.e("onActivityResult:" + vt);
            switch (vt) {
                case 1:
                case 2:
                case 5:
                    // A new address, station or bound SIM changes the delivery target. The screen
                    // is refreshed, then the coupon and gift card are cleared and their counts
                    // reloaded.
                    refreshOrderUi();
                    clearCoupon();
                    loadCouponCount();
                    break;
                case 3: {
                    // 优惠券信息
                    String data2 = data.getStringExtra("en_json");
                    // An empty JSON string means the coupon was removed. Either way the gift card
                    // is cleared, because its choice depended on the coupon.
                    if (TextUtils.isEmpty(data2)) {
                        coupon = null;
                    } else {
                        coupon = gson.fromJson(data2, Coupon2.class);
                    }
                    clearGiftCard();
                    break;
                }
                case 4: {
                    // 礼品卡信息
                    String data2 = data.getStringExtra("en_json");
                    // Replaces only the gift card choice and recomputes the prices; the coupon is
                    // kept.
                    if (TextUtils.isEmpty(data2)) {
                        giftCardPay = null;
                    } else {
                        giftCardPay = gson.fromJson(data2, Coupon.PaymentSelection.class);
                    }
                    updatePrices();
                    break;
                }
                default:
                    // The number chooser returns the number, its ID and its price. They go into
                    // orderInfo only when the ID is 0 or more, but the number text is shown either
                    // way. The coupon is reset because the coupon query takes the phone ID.
                    String value = data.getStringExtra("en_number");
                    long id = data.getLongExtra("en_id", -1);
                    double price = data.getDoubleExtra("en_data_text", -1);
                    if (id >= 0) {
                        orderInfo.setPhoneNumber(value);
                        orderInfo.setPhoneId(id);
                        orderInfo.setNumberFee(price);
                    }
                    simNumText.setText(value);
                    simNumText.setTextColor(blackTextColor);
                    clearCoupon();
                    loadCouponCount();
                    break;
            }
        }
    }

    /**
     * 打开地址编辑页面
     *
     * @param useCreate 是否在没有地址的情况下进入创建页面
     */
    public final void openAddressPicker(boolean useCreate) {
        // With useCreate set it opens the edit screen, and otherwise the address list. Both get
        // value_type 1 and request code 1, plus the ID of the package's current address (-1 when
        // none) to mark as selected.
        Class target;
        long selectId = -1;
        if (useCreate) {
            target = AddressEditFragment.class;
        } else {
            target = AddressListFragment.class;
        }
        if (orderInfo != null) {
            Address address = orderInfo.getAddress();
            if (address != null) {
                selectId = address.getId();
            }
        }

        Bundle args = new Bundle();
        args.putInt("value_type", 1);
        args.putBoolean("en_select", true);
        args.putBoolean("en_jump", true);
        args.putLong("en_id", selectId);
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        startDetailForResult(target, 1, args);
    }

    /**
     * 打开自取编辑页面
     */
    public final void openSelfPickupPicker() {
        // The package's self-get start and end times go to the station editor as the allowed
        // window. The result comes back as value_type 2.
        Bundle args = new Bundle();
        args.putInt("value_type", 2);
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        args.putLong("en_data_text", orderInfo.getSelfGetStartTime());
        args.putLong("en_number", orderInfo.getSelfGetEndTime());

        startDetailForResult(CreateAirAddressFragment.class, 2, args);
    }

    /**
     * 打开选择优惠券页面
     */
    public final void openCouponPicker() {
        // Passes the package, the phone and the current delivery target: a site ID in pickup mode
        // or an address ID in mailing mode. Both are sent only when a card is sent. The current
        // coupon ID, or -1, marks the selection.
        Bundle args = new Bundle();
        args.putInt("value_type", 3);
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        args.putString("en_country_id", orderInfo.getCountryId());
        args.putString("en_data_text", orderInfo.getPackageId());
        args.putString("en_number", "" + orderInfo.getPhoneId());

        String aid = "";
        String sid = "";
        boolean hasAirplane = (stateFlags & 0x4) > 0;
        if (hasAirplane) {
            if (App.currentSession != null) {
                aid = "" + App.currentSession.getId();
            }
            if (App.userDetail != null) {
                sid = "" + App.userDetail.getId();
            }
            if (selfPickup) {
                args.putString("en_url", sid);
            } else {
                args.putString("en_address", aid);
            }
        }

        Coupon2 temp = coupon;
        args.putLong("en_id", temp == null ? -1 : temp.getId());
        args.putBoolean("en_select", true);
        startDetailForResult(CouponListFragment.class, 3, args);
    }

    /**
     * 打开选择礼品卡页面
     */
    public final void openGiftCardPicker() {
        Bundle args = new Bundle();
        args.putInt("value_type", 4);
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        args.putBoolean("en_select", true);

        // The existing selection is reused and filled with the current order context. After this
        // call giftCardPay is non-null even if the user picks nothing, and updatePrices treats a
        // zero amount as no gift card.
        if (giftCardPay == null) {
            giftCardPay = new Coupon.PaymentSelection();
        }
        giftCardPay.setCurrency(orderInfo.getCurrency());
        giftCardPay.setCountryId(orderInfo.getCountryId());
        giftCardPay.setPackageId(orderInfo.getPackageId());
        giftCardPay.setPhoneId(String.valueOf(orderInfo.getPhoneId()));
        // The gift card screen gets the total before any gift card is deducted, as the amount
        // available to cover.
        giftCardPay.setOrderPrice(calculateTotal());

        boolean hasAirplane = (stateFlags & 0x4) > 0;
        if (hasAirplane) {
            if (selfPickup) {
                StationInfo sid = App.userDetail;
                if (sid != null) {
                    giftCardPay.setAirplaneId(String.valueOf(sid.getId()));
                }
            } else {
                Address aid = App.currentSession;
                if (aid != null) {
                    giftCardPay.setAddressId(String.valueOf(aid.getId()));
                }
            }
        }
        Coupon2 temp = coupon;
        if (temp != null) {
            giftCardPay.setCouponId(String.valueOf(temp.getId()));
        }
        args.putString("en_data_text", gson.toJson(giftCardPay));
        startDetailForResult(GiftCardFragment.class, 4, args);
    }

    /**
     * 读取传入参数
     */
    public final void readArguments() {
        // "en_country_id" and "en_id" set the country ID and package ID only when they are
        // non-empty. "en_select" gives the stateFlags bits, which default to 0 with every section
        // hidden.
        Bundle args = arguments;
        if (args != null) {
            String countryId = args.getString("en_country_id", "");
            String packageId = arguments.getString("en_id", "");
            arguments.getString("en_simid");

            stateFlags = arguments.getInt("en_select", 0);
            if (!TextUtils.isEmpty(countryId)) {
                orderInfo.setCountryId(countryId);
            }
            if (!TextUtils.isEmpty(packageId)) {
                orderInfo.setPackagesId(packageId);
            }
        }
    }

    /**
     * 打开支付页面
     *
     * @param orderCode 订单号
     */
    public final void openPayPage(String orderCode) {
        Bundle args = new Bundle();
        args.putString("en_title", getString(R.string.title_pay));
        args.putString("en_id", orderCode);
        args.putBoolean("en_jump", true);
        // The pay URL is built from the order code, the trade type "order" and the app language. A
        // SIM ID given to this screen is passed on.
        String url = String.format(PayRequests.PAY_URL_FORMAT, orderCode, "order", App.language);

        args.putString("en_url", url);
        if (arguments != null) {
            String simId = arguments.getString("en_simid");
            if (!TextUtils.isEmpty(simId)) {
                args.putString("en_simid", simId);
            }
        }
        startDetail(PayFragment.class, args);
        // After the pay page starts, orderInfo is replaced by an empty package, so later refreshes
        // here work from empty values.
        orderInfo = new SimPackage();
    }

    /**
     * 订单提交
     *
     * @param account 用户信息
     */
    public final void submitOrderRequest(UserAccount account) {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
        // Without a network only a toast appears, and OK keeps whatever state it had.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showToast(R.string.title_network_err);
            return;
        }
        if (account != null) {
            // OK stays disabled for the request; refreshOrderUi or a dialog cancel enables it
            // again.
            okButton.setEnabled(false);
            // 是否需要邮寄SIM卡
            boolean isRent = (stateFlags & 0x2) > 0;
            boolean needAddress = (stateFlags & 0x4) > 0;
            int pCount = packagePicker.getNumText();
            int cCount = cardPicker.getNumText();
            long phoneNumber = orderInfo.getPhoneId();
            long couponId = coupon == null ? -1 : coupon.getId();

            long airTime = -1;
            long addressId = -1;
            long airAddressId = -1;
            String idNumber = "";

            if (needAddress) {
                if (selfPickup) {
                    StationInfo disp = App.userDetail;
                    if (disp != null) {
                        airAddressId = disp.getId();
                        idNumber = App.userDetail.getCardID();
                        airTime = App.userDetail.getTakeDate();
                    }
                } else {
                    Address address = App.currentSession;
                    if (address != null) {
                        addressId = address.getId();
                    }
                }
            }

            StringBuilder urlBuilder = new StringBuilder();
            // With the service bit, the package confirm endpoint gets the country, package, order
            // type and package quantity. Otherwise the card-only endpoint gets just the order
            // type. Either way, orderType is "lease" in hire mode and "buy" otherwise.
            if ((stateFlags & 0x1) > 0) {
                String url = String.format(Locale.getDefault(),
                        "https://api.shop.example/trade/order/confirm/v2.4?countryId=%s&packageId=%s&orderType=%s" +
                                "&packageQuantity=%d",
                        orderInfo.getCountryId(),
                        orderInfo.getPackageId(),
                        isRent ? "lease" : "buy",
                        pCount);
                urlBuilder.append(url);
            } else {
                String url = String.format(Locale.getDefault(),
                        "https://api.shop.example/trade/order/card/confirm/v2.4?orderType=%s",
                        isRent ? "lease" : "buy");
                urlBuilder.append(url);
            }

            if (isRent) {
                // 当租赁的时候，需要提供durationId参数，最大租赁时间
                AmountDisplay day = getCurrentItem();
                // durationId is sent even when empty. cardDate is added only when a card is sent.
                // For example, a leased card by mail ends with durationId, cardDate, addressId and
                // cardQuantity.
                String durationId = "";
                if (day != null) {
                    durationId = day.getId();
                }
                urlBuilder.append('&').append("durationId").append('=')
                        .append(durationId);
                if (needAddress) {
                    urlBuilder.append('&').append("cardDate").append('=')
                            .append(hireDateMillis);
                }
            }

            // 填了地址表示才需要电话卡 才需要提供邮寄地址、自提信息
            if (needAddress) {
                // Pickup sends the station ID, its card ID number and the take date, while mailing
                // sends only the address ID. The card quantity is sent in both cases.
                if (selfPickup) {
                    urlBuilder.append('&').append("siteId").append('=')
                            .append(airAddressId);
                    urlBuilder.append('&').append("idNumber").append('=')
                            .append(idNumber);
                    urlBuilder.append('&').append("takeDate").append('=')
                            .append(airTime);
                } else {
                    urlBuilder.append('&').append("addressId").append('=')
                            .append(addressId);
                }
                urlBuilder.append('&').append("cardQuantity").append('=')
                        .append(cCount);
            }

            // phoneId goes only with long packages and only when a number has been chosen.
            if (phoneNumber >= 0 && orderInfo.isLongPackage()) {
                urlBuilder.append('&').append("phoneId").append('=')
                        .append(phoneNumber);
            }

            if (couponId >= 0) {
                urlBuilder.append('&').append("couponId").append('=')
                        .append(couponId);
            }

            // Any gift card selection sends both the partly used ID and the used-up IDs, even when
            // the user picked none.
            if (giftCardPay != null) {
                urlBuilder.append('&').append("partGiftId").append('=')
                        .append(giftCardPay.getPartId());
                urlBuilder.append('&').append("useUpGiftIds").append('=')
                        .append(giftCardPay.getExhaustId());
            }

            String url = urlBuilder.toString();
            org.xutils.x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
                @Override
                public void onError(Throwable throwable, boolean b) {
                    super.onError(throwable, b);
                    // On a timeout, a network toast is shown in addition to the base error
                    // handling.
                    if (throwable instanceof SocketTimeoutException) {
                        showToast(R.string.title_network_err);
                    }
                }

                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<Order> json = gson.fromJson(result, new TypeToken<ApiResult<Order>>() {
                    }.getType());
                    if (json != null) {
                        // Any status other than 1 drops the coupon and gift card, so a retry
                        // starts without them.
                        if (json.status != 1) {
                            clearCoupon();
                        }

                        if (json.isSuccess()) {
                            String orderCode = json.getFirstItem().getOrderCode();
                            openPayPage(orderCode);
                        } else if (json.status == -2) {
                            Message msg = handler.obtainMessage(MSG_EXISTS_CODE_ERROR);
                            Bundle extras = new Bundle();
                            extras.putString("msg", json.getMsg());
                            extras.putString("id", json.getFirstItem().getOrderCode());
                            msg.setData(extras);
                            handler.sendMessageDelayed(msg, 300);
                        } else if (json.status == -3) {
                            handler.sendEmptyMessage(MSG_ALREADY_FULL);
                        } else {
                            super.onSuccessFail(json);
                        }
                    } else {
                        super.onSuccessFail(json);
                    }
                }
            });
        } else {
            okButton.setEnabled(true);
        }
    }

    /**
     * 显示生效时间选择器
     *
     * @param isHire 是否是租赁时间
     */
    public final void showDatePicker(final boolean isHire) {
        // For a hire date the range starts at the delivery target's earliest date and runs
        // maxHireDays days past it. For an activation date the package's own window is used. With
        // no delivery target chosen in hire mode, only a toast appears.
        long start = 0;
        long end = 0;
        FormattedTime.setDateFormat(App.dateFormat);
        if (isHire) {
            end = (orderInfo.getMaxHireDays() * 86400000L);
            if (selfPickup) {
                StationInfo ai = App.userDetail;
                if (ai == null) {
                    showToast(R.string.address_empty);
                    return;
                }
                start = ai.getDataMin();
            } else {
                Address ai = App.currentSession;
                if (ai == null) {
                    showToast(R.string.address_empty);
                    return;
                }
                start = ai.getPostData();
            }
            end += start;
        } else {
            start = orderInfo.getActiveStartTime();
            end = orderInfo.getActiveEndTime();
        }

        dateItems.clear();
        int select = 0;
        int j = 0;
        // One item per day, including both ends. For example, 3 hire days from start S gives S,
        // S+1d, S+2d and S+3d, which is 4 items. An end before the start gives none.
        for (long i = start; i <= end; i += 86400000L) {
            FormattedTime ft = new FormattedTime(i);
            dateItems.add(ft);
            // The item equal to hireDateMillis is preselected. If none matches, the first item is.
            if (hireDateMillis == i) {
                select = j;
            }
            j++;
        }
        // An empty range shows a system-error toast and no picker.
        if (dateItems.size() <= 0) {
            showToast(R.string.tip_sys_err);
            return;
        }

        PickerDialog<FormattedTime> picker = new PickerDialog<>(getActivity(), dateItems);
        AppSettings.styleDialog(getResources(), picker);
        picker.setTitle(R.string.title_date_select);
        picker.setSelectedIndex(select);
        picker.setOnItemPickListener(new PickerDialog.OnItemPickListener<FormattedTime>() {
            @Override
            public void onItemPicked(int positon, FormattedTime data) {
                // The label and the millisecond field for the chosen kind of date are updated.
                // Prices do not change, because no fee depends on these dates.
                if (isHire) {
                    hireDateText.setText(data.getName());
                    hireDateText.setTextColor(blackTextColor);
                    hireDateMillis = data.getTime();
                } else {
                    packageDateText.setText(data.getName());
                    packageDateText.setTextColor(blackTextColor);
                    packageDateMillis = data.getTime();
                }
            }
        });
        picker.show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes each time the fragment becomes visible again, because refreshOrderUi returns
        // early while it is hidden.
        if (!hidden) {
            refreshOrderUi();
        }
    }
}
