/*
 * Shows the user's invalid coupons in a pull-to-refresh list. load posts to the invalid-coupon
 * endpoint, takes the first CouponList in the reply and hands its data to couponAdapter. initViews
 * sets the empty-state icon and text, adds a blank spacer header and attaches the adapter. Each
 * row is drawn with the check mark hidden and its text tinted gray.
 */
package app.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import org.xutils.HttpManager;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.Coupon2;
import app.model.CouponList;
import app.util.PayRequests;

/**
 * 失效 优惠券
 */
public class InvalidCouponFragment extends PullRefreshListFragment {

    /**
     * Renders each coupon row using the view-holder pattern. Lookups and tinting happen only when
     * a row is inflated; recycled rows only get their data and visibilities reset.
     */
    public DataListAdapter<Coupon2> couponAdapter = new DataListAdapter<Coupon2>() {

        // Caches the gray colour. 0 means not yet loaded, so the resource is read on the first
        // inflate only.
        public int textColor;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_list_coupon, null);
                // The selection check mark is hidden because rows in this list are never selected.
                view.findViewById(R.id.iv_check).setVisibility(View.GONE);

                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                holder.detailView = (TextView) view.findViewById(R.id.tv_detail);
                holder.priceLayout = view.findViewById(R.id.ll_price);
                holder.unitView = (TextView) view.findViewById(R.id.tv_price_unit);
                holder.priceView = (TextView) view.findViewById(R.id.tv_price);
                holder.limitView = (TextView) view.findViewById(R.id.tv_limit);
                holder.freeView = (TextView) view.findViewById(R.id.tv_price_free);
                holder.stampView = (ImageView) view.findViewById(R.id.iv_stamp);

                if (textColor == 0) {
                    textColor = getResources().getColor(R.color.textGray);
                }
                // The colour is applied once per inflated view. A recycled row keeps the tint from
                // its first binding, since nothing later changes it.
                holder.nameView.setTextColor(textColor);
                holder.unitView.setTextColor(textColor);
                holder.priceView.setTextColor(textColor);
                holder.limitView.setTextColor(textColor);
                holder.freeView.setTextColor(textColor);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            /************** 设置数据 ****************/
            Coupon2 data = getItem(position);
            holder.nameView.setText(data.getName());
            holder.detailView.setText(data.getDetail());
            holder.timeView.setText(data.getDate());

            // Both branches set the visibility of the price block and the "free" text, because a
            // recycled row may still show the other state. For example, a free coupon reusing a
            // priced row must hide ll_price.
            if (data.hasPrice()) {
                holder.priceLayout.setVisibility(View.VISIBLE);
                holder.freeView.setVisibility(View.GONE);
                holder.priceView.setText(data.getPriceStr());
                holder.unitView.setText(data.getUnit());
            } else {
                holder.priceLayout.setVisibility(View.GONE);
                holder.freeView.setVisibility(View.VISIBLE);
                holder.freeView.setText(data.getFree());
            }

            String limit = data.getLimit();
            // Null and empty limits both hide the limit line.
            if (TextUtils.isEmpty(limit)) {
                holder.limitView.setVisibility(View.GONE);
            } else {
                holder.limitView.setVisibility(View.VISIBLE);
                holder.limitView.setText(limit);
            }

            String tagImg = data.getTagImg();
            // Only null hides the stamp; any non-null string is handed to xUtils image binding.
            if (tagImg != null) {
                x.image().bind(holder.stampView, tagImg);
                holder.stampView.setVisibility(View.VISIBLE);
            } else {
                holder.stampView.setVisibility(View.GONE);
            }

            return view;
        }

    };

    @Override
    public void load(HttpManager http) {
        // The base load runs first, before this list request is posted.
        super.load(http);
        String url = "https://api.app.example/coupon/invalid/list";
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<CouponList> data = gson.fromJson(result, new TypeToken<ApiResult<CouponList>>() {
                }.getType());
                if (data != null && data.isSuccess()) {
                    data.getResults();
                    CouponList firstItem = data.getFirstItem();
                    // When the reply has no first item, the adapter keeps its previous data.
                    if (firstItem != null) {
                        couponAdapter.setData(firstItem.getData());
                    }
                } else {
                    super.onSuccessFail(data);
                }
            }
        });
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        View emptyView = root.findViewById(android.R.id.empty);
        ImageView emptyIcon = (ImageView) emptyView.findViewById(android.R.id.icon);
        TextView emptyText = (TextView) emptyView.findViewById(android.R.id.text1);
        emptyIcon.setImageResource(R.drawable.empty_coupon);
        emptyText.setText(R.string.tip_no_history);

        // The empty view is a blank spacer of head_height pixels. It is added before setAdapter,
        // which ListView requires on older platform versions.
        View head = new View(getContext());
        int headHeight = getResources().getDimensionPixelOffset(R.dimen.head_height);
        head.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight));
        listView.addHeaderView(head);
        listView.setAdapter(couponAdapter);
    }

    @Override
    public int getStatsIdRes() {
        return 125;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_coupon_invalid;
    }

    @Override
    public boolean isActionBarEnabled() {
        return true;
    }

}
