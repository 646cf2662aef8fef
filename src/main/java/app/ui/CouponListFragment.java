/*
 * Shows the user's package coupons in a list and, when opened with en_select true, lets the user
 * pick one to return to the caller. load posts one of two list requests through xUtils and parses
 * the reply with Gson into couponList. bindCouponList then puts the rule texts into the footer and
 * the coupons into the adapter. In select mode a tap on an enabled row stores its id in
 * selectedId, which the adapter reads to draw the check mark, and sends the coupon back as JSON.
 * Outside select mode enabled rows show a use button that posts a use request and navigates by the
 * reply. The query values load sends in select mode come from the arguments read in initViews.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.Coupon2;
import app.model.CouponList;
import app.model.PackageLink;
import app.util.PayRequests;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 包裹优惠券
 */
@ContentView(R.layout.fragment_coupon)
public class CouponListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Last successful list reply, read by bindCouponList and by initViews, which fills the footer
     * itself if the reply arrived before the footer existed. In select mode its data list may also
     * hold the inserted divider marker.
     */
    private CouponList couponList;
    /**
     * Set only from the en_select argument. It decides which request load sends, whether row taps
     * are handled, whether enabled rows are made to show the use button, and whether the check
     * mark can appear.
     */
    private boolean selectMode;
    /**
     * -2 remains only when the fragment has no arguments. -1 means arguments without en_id, or a
     * selection the user cleared. onBackPressed reports an empty en_json only for -1, so with -2
     * no result is set.
     */
    private long selectedId = -2;

    @ViewInject(R.id.pull_to_refresh)
    private PullToRefreshLayout pullToRefresh;
    @ViewInject(android.R.id.list)
    private ListView listView;
    /**
     * Footer text views, null until initViews inflates the footer, which is why bindCouponList
     * checks them before use.
     */
    private TextView ruleTitleView;
    private TextView ruleBodyView;

    /**
     * Query values for the select-mode request, copied from the arguments in initViews. number,
     * address and url default to empty strings; countryId and dataText have no default.
     */
    private String countryId;
    private String dataText;
    private String number;
    private String address;
    private String url;

    /**
     * Adapter with two row kinds: coupon rows and a divider row for items whose IS_LINE is set.
     * The color fields cache resolved colors, with 0 meaning not yet resolved.
     */
    private DataListAdapter<Coupon2> adapter = new DataListAdapter<Coupon2>() {

        private int lightGrayColor;
        private int grayColor;
        private int redColor;

        // Type 1 selects the divider layout and type 0 the coupon layout.
        @Override
        public int getItemViewType(int position) {
            Coupon2 item = getItem(position);
            if (item != null && item.IS_LINE) {
                return 1;
            }
            return 0;
        }

        // Two view types let the ListView hand each row only a recycled view of its own type, so a
        // divider view is never reused as a coupon row.
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // New rows are inflated by type. Divider rows keep an empty holder, so its nameView
            // stays null; that null is what the check further down uses to recognise a divider,
            // recycled or not.
            if (convertView == null) {
                holder = new ViewHolder();
                if (getItemViewType(position) == 1) {
                    view = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_giftcard_disable_line, null);
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_list_coupon, null);
                    holder.checkImage = (ImageView) view.findViewById(R.id.iv_check);
                    holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                    holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                    holder.detailView = (TextView) view.findViewById(R.id.tv_detail);
                    holder.priceLayout = view.findViewById(R.id.ll_price);
                    holder.priceUnitView = (TextView) view.findViewById(R.id.tv_price_unit);
                    holder.priceView = (TextView) view.findViewById(R.id.tv_price);
                    holder.limitView = (TextView) view.findViewById(R.id.tv_limit);
                    holder.freeView = (TextView) view.findViewById(R.id.tv_price_free);
                    holder.useButton = view.findViewById(R.id.tv_use);
                    // The tag set on useButton later in this method carries the row position to
                    // useClickListener, which looks the coupon up by it.
                    holder.useButton.setOnClickListener(useClickListener);

                    // Hidden at inflation; the selection check at the end of this method sets its
                    // visibility again on every bind.
                    holder.checkImage.setVisibility(View.GONE);
                }
                convertView = view;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // Divider rows have nothing to fill, so they are returned as inflated.
            if (holder.nameView == null) {
                return view;
            }
            Coupon2 item = getItem(position);

            holder.useButton.setTag(position);
            holder.nameView.setText(item.getName());
            holder.detailView.setText(item.getDetail());
            holder.timeView.setText(item.getDate());
            // A priced coupon shows amount and unit; otherwise the price block is hidden and the
            // item's free text is shown in its place.
            if (item.hasPrice()) {
                holder.priceLayout.setVisibility(View.VISIBLE);
                holder.freeView.setVisibility(View.GONE);
                holder.priceView.setText(item.getPriceStr());
                holder.priceUnitView.setText(item.getUnit());
            } else {
                holder.priceLayout.setVisibility(View.GONE);
                holder.freeView.setVisibility(View.VISIBLE);
                holder.freeView.setText(item.getFree());
            }
            String limit = item.getLimit();
            if (TextUtils.isEmpty(limit)) {
                holder.limitView.setVisibility(View.GONE);
            } else {
                holder.limitView.setVisibility(View.VISIBLE);
                holder.limitView.setText(limit);
            }
            // Enabled coupons get red prices and a dark name; colors are resolved once and cached,
            // the 0 check treating an unresolved color as unset. Disabled coupons are all gray and
            // have the use button hidden.
            if (item.isEnable()) {
                if (redColor == 0) {
                    redColor = getResources().getColor(R.color.red);
                }
                if (lightGrayColor == 0) {
                    lightGrayColor = getResources().getColor(R.color.textGrayLight);
                }
                holder.nameView.setTextColor(getResources().getColor(R.color.gc_gray_33));
                holder.priceUnitView.setTextColor(redColor);
                holder.priceView.setTextColor(redColor);
                holder.limitView.setTextColor(lightGrayColor);
                holder.freeView.setTextColor(redColor);
                // In select mode this branch leaves the use button's visibility as it is.
                if (!selectMode) {
                    holder.useButton.setVisibility(View.VISIBLE);
                }
            } else {
                if (grayColor == 0) {
                    grayColor = getResources().getColor(R.color.textGray);
                }
                holder.nameView.setTextColor(grayColor);
                holder.priceUnitView.setTextColor(grayColor);
                holder.priceView.setTextColor(grayColor);
                holder.limitView.setTextColor(grayColor);
                holder.freeView.setTextColor(grayColor);
                holder.useButton.setVisibility(View.GONE);
            }
            // The mark shows only in select mode and only on the row whose id equals selectedId;
            // notifyDataSetChanged in the tap handler rebinds the rows so the mark follows the
            // choice.
            if (selectMode && selectedId == item.getId()) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }
            return view;
        }
    };

    @Override
    public void load(HttpManager httpManager) {
        super.load(httpManager);
        if (selectMode) {
            // Select mode requests the order coupon list, passing the country, package, phone,
            // address and site values read from the arguments.
            String apiUrl = String.format(
                    "https://api.service.example/coupon/order/list?countryId=%s&packageId=%s&phoneId=%s&addressId=%s&siteId=%s",
                    countryId, dataText, number, address, url);
            RequestParams params = PayRequests.buildPayParams(apiUrl);
            httpManager.post(params, new JsonCallback(CouponListFragment.this, apiUrl) {

                @Override
                public void onSuccess(String value) {
                    super.onSuccess(value);
                    ApiResult<CouponList> apiResult = gson.fromJson(value, new TypeToken<ApiResult<CouponList>>() {
                    }.getType());
                    // A success keeps the first item of the reply as couponList; any other reply,
                    // including a null parse result, goes to onSuccessFail.
                    if (apiResult != null && apiResult.isSuccess()) {
                        couponList = apiResult.getFirstItem();
                        List<Coupon2> list = couponList != null ? couponList.getData() : null;
                        if (list != null && list.size() > 0) {
                            // Finds the first disabled coupon and inserts a marker Coupon2 built
                            // with true before it. Example: for [enabled, enabled, disabled,
                            // disabled] pos is 2 and the list becomes [enabled, enabled, marker,
                            // disabled, disabled]. With no disabled coupon pos stays -1 and
                            // nothing is inserted.
                            int pos = -1;
                            for (int i = 0, n = list.size(); i < n; i++) {
                                if (!list.get(i).isEnable()) {
                                    pos = i;
                                    break;
                                }
                            }
                            if (pos >= 0) {// 添加无效卡分隔线
                                Coupon2 disableCoupon = new Coupon2(true);
                                list.add(pos, disableCoupon);
                            }
                        }
                        bindCouponList();
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }

            });

        } else {
            // Outside select mode the plain coupon list is requested and bound as received,
            // without a divider.
            String apiUrl = "https://api.service.example/coupon/list";
            RequestParams params = PayRequests.buildPayParams(apiUrl);
            httpManager.post(params, new JsonCallback(CouponListFragment.this, apiUrl) {

                @Override
                public void onSuccess(String value) {
                    super.onSuccess(value);
                    ApiResult<CouponList> apiResult = gson.fromJson(value, new TypeToken<ApiResult<CouponList>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        couponList = apiResult.getFirstItem();
                        bindCouponList();
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }

            });
        }
    }

    /**
     * Returns without change when no list has arrived. If the footer views do not exist yet,
     * initViews copies the rule texts itself once couponList is set.
     */
    private void bindCouponList() {
        if (couponList == null) {
            return;
        }
        if (ruleTitleView != null) {
            ruleTitleView.setText(couponList.getRuleTitle());
        }
        if (ruleBodyView != null) {
            ruleBodyView.setText(couponList.getRuleContent());
        }
        adapter.setData(couponList.getData());
    }

    /**
     * The show-invalid buttons in the layout and in the footer both route here and open the
     * invalid coupon screen.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_show_invalid: {
                startDetail(InvalidCouponFragment.class, null);
                break;
            }
        }
    }

    /**
     * Releases the pull layout before the base teardown; nulling it makes a repeated call skip the
     * release.
     */
    @Override
    public void onDestroy() {
        if (pullToRefresh != null) {
            pullToRefresh.release();
            pullToRefresh = null;
        }
        super.onDestroy();
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_my_coupon;
    }

    @Override
    public int getStatsIdRes() {
        return 114;
    }

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

    @Override
    public void initViews(View rootView) {
        // en_select, en_id and the query values all come from the arguments; without arguments
        // selectMode stays false and selectedId stays -2.
        if (arguments != null) {
            selectedId = arguments.getLong("en_id", -1);
            selectMode = arguments.getBoolean("en_select", false);

            countryId = arguments.getString("en_country_id");
            dataText = arguments.getString("en_data_text");
            number = arguments.getString("en_number", "");
            address = arguments.getString("en_address", "");
            url = arguments.getString("en_url", "");
        }
        super.initViews(rootView);

        // Both pull gestures are turned off here, so the listener below runs only if a pull is
        // enabled elsewhere. onRefresh starts a reload and marks the refresh finished at once,
        // before the request answers.
        pullToRefresh.setPullUpEnable(false);
        pullToRefresh.setPullDownEnable(false);
        pullToRefresh.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                load(x.http());
                pullToRefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                onLoadComplete(x.http());
                pullToRefresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
            }
        });

        View headView = new View(getContext());
        int headHeight = getResources().getDimensionPixelOffset(R.dimen.head_height);
        headView.setLayoutParams(new AbsListView.LayoutParams(-1, headHeight));
        headView.setBackgroundResource(R.color.background);

        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        rootView.findViewById(R.id.btn_show_invalid).setOnClickListener(this);

        // The footer carries a second show-invalid button and the rule texts. If couponList was
        // parsed before this point, its rule texts are copied in now, since bindCouponList had no
        // views to fill then.
        View footView = LayoutInflater.from(getContext()).inflate(R.layout.item_coupon_foot, null);
        footView.findViewById(R.id.btn_show_invalid).setOnClickListener(this);
        ruleTitleView = (TextView) footView.findViewById(R.id.tv_rule_title);
        ruleBodyView = (TextView) footView.findViewById(R.id.tv_rule_body);
        if (couponList != null) {
            ruleTitleView.setText(couponList.getRuleTitle());
            ruleBodyView.setText(couponList.getRuleContent());
        }
        listView.addFooterView(footView);

        // Row taps only select coupons, so the listener is attached only in select mode.
        if (selectMode) {
            listView.setOnItemClickListener(itemClickListener);
        }
        listView.setAdapter(adapter);
    }

    /**
     * In select mode, tapping the chosen coupon clears the choice and stays on the screen; tapping
     * another enabled coupon chooses it and closes with the result.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // List positions count header rows, so these are subtracted to get the adapter index;
            // with one header, position 3 is index 2. A null item is reported through
            // App.reportCrash with the index and counts, and the tap is ignored.
            int i = pos - listView.getHeaderViewsCount();
            Coupon2 item = adapter.getItem(i);
            if (item == null) {
                App.reportCrash(CouponListFragment.this.getClass().getCanonicalName()
                        + ":NullPointException(onClick=" + i + ",count=" + adapter.getCount() + ",headCount=" + listView.getHeaderViewsCount() + ")");
                return;
            }

            // Disabled coupons cannot be chosen.
            if (!item.isEnable()) {
                return;
            }
            // Tapping the current choice sets -1, which onBackPressed later turns into an OK
            // result with an empty en_json.
            if (selectedId == item.getId()) {
                selectedId = -1;
                adapter.notifyDataSetChanged();
            } else {
                // A new choice sends RESULT_OK with the caller's value_type and the coupon as Gson
                // JSON, then backs out. selectedId now holds the coupon id rather than -1, so this
                // fragment's onBackPressed does not replace the result.
                selectedId = item.getId();
                adapter.notifyDataSetChanged();
                SystemClock.sleep(200);
                Intent intent = new Intent();
                intent.putExtra("value_type", arguments.getInt("value_type"));
                intent.putExtra("en_json", gson.toJson(item));
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().onBackPressed();
            }
        }
    };

    @Override
    public boolean onBackPressed() {
        if (selectedId == -1) {
            Intent intent = new Intent();
            intent.putExtra("value_type", arguments.getInt("value_type"));
            intent.putExtra("en_json", "");
            getActivity().setResult(Activity.RESULT_OK, intent);
        }
        return super.onBackPressed();
    }

    /**
     * Use button handler: the row position in the button tag finds the coupon, and its id is
     * posted to the use endpoint together with the app's currency id.
     */
    private View.OnClickListener useClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Coupon2 item = adapter.getItem((int) v.getTag());
            if (item == null) {
                return;
            }
            String apiUrl = String.format("https://api.service.example/coupon/use/v2?couponId=%s&currencyId=%s",
                    item.getId(), App.requireInstance().getCurrencyId());
            RequestParams params = PayRequests.buildPayParams(apiUrl);
            x.http().post(params, new JsonCallback(CouponListFragment.this, apiUrl) {

                @Override
                public void onSuccess(String value) {
                    super.onSuccess(value);
                    ApiResult<PackageLink> apiResult = gson.fromJson(value, new TypeToken<ApiResult<PackageLink>>() {
                    }.getType());
                    // A successful reply says where to go. A package-list link opens the package
                    // detail screen with its country id, its name and its region flag as en_jump.
                    // Any other link goes to the main screen through goMain with the fixed value
                    // 8192.
                    if (apiResult != null && apiResult.isSuccess()) {
                        PackageLink link = apiResult.getFirstItem();
                        if (link.isTypePackageList()) {
                            Bundle bundle = new Bundle();
                            bundle.putString("en_country_id", link.getCountryId());
                            bundle.putString("en_country_name", link.getCountryName());
                            bundle.putBoolean("en_jump", link.isRegion());
                            startDetail(PackageDetailFragment3.class, bundle);
                        } else {
                            App.requireInstance().goMain(CouponListFragment.this, 8192);
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }

            });
        }
    };
}
