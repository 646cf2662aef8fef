/*
 * Lists refund orders in a pull-to-refresh list that loads further pages on pull-up. load fetches
 * the first page and replaces the adapter's rows. onLoadMore sends the id of the last row already
 * shown and appends what comes back. Tapping a row opens RefundDetailFragment with that order's
 * code.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.elmevik.ws.myapp.R;

import java.lang.reflect.Type;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.OrderGoods;
import app.model.OrderItem;
import app.util.AppSettings;
import app.util.PayRequests;

public class OrderListFragment extends PullRefreshListFragment implements PullToRefreshLayout.OnRefreshListener {

    @Override
    public void load(HttpManager httpManager) {
        super.load(httpManager);
        // An empty id requests the first page; onLoadMore reuses this URL with the last row's id
        // appended.
        String url = "https://api.vendor.example/account/refund/info/list?id=";
        httpManager.post(PayRequests.buildPayParams(url),
                new JsonCallback(this, url) {
                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // A network error also ends the refresh as FAIL, so the spinner stops.
                        super.onError(ex, isOnCallback);
                        if (refreshLayout != null) {
                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        Type type = new TypeToken<ApiResult<OrderItem>>() {
                        }.getType();
                        ApiResult<OrderItem> apiResult = gson.fromJson(result, type);
                        // On success the page replaces all rows, so a pull-down refresh starts the
                        // list over from the first page.
                        if (apiResult.isSuccess()) {
                            orderAdapter.setData(apiResult.getResults());
                            if (refreshLayout != null) {
                                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            }
                        } else if (refreshLayout != null) {
                            refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                        }
                    }
                });
    }

    /**
     * Each row shows the order date, status name and up to two of its goods, using the ViewHolder
     * stored in the row's tag.
     */
    public DataListAdapter<OrderItem> orderAdapter = new DataListAdapter<OrderItem>() {
        public int statusColor;

        public ImageOptions imageOptions = new ImageOptions.Builder()
                .setLoadingDrawableId(R.drawable.default_pak)
                .setFailureDrawableId(R.drawable.default_pak)
                .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                .setImageScaleType(ImageView.ScaleType.FIT_XY)
                .build();

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // statusColor uses 0 to mean not loaded yet, so the colour is looked up once, on
                // the first inflate.
                if (statusColor == 0) {
                    Context context = parent.getContext();
                    statusColor = context.getResources().getColor(R.color.gc_red);
                    context.getResources().getColor(R.color.gc_black);
                }
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_list_order, null);
                holder = new ViewHolder();
                holder.date = (TextView) convertView.findViewById(R.id.tv_order_date);
                holder.status = (TextView) convertView.findViewById(R.id.tv_order_status);
                holder.maskView = convertView.findViewById(R.id.view_mask);
                holder.productLayout = (ViewGroup) convertView.findViewById(R.id.layout_procuct);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.text = (TextView) convertView.findViewById(R.id.tv_title);
                holder.price = (TextView) convertView.findViewById(R.id.tv_price);
                holder.count = (TextView) convertView.findViewById(R.id.tv_count);

                holder.productLayout2 = convertView.findViewById(R.id.layout_product_2);
                holder.icon2 = (ImageView) convertView.findViewById(R.id.iv_image_2);
                holder.text2 = (TextView) convertView.findViewById(R.id.tv_title_2);
                holder.price2 = (TextView) convertView.findViewById(R.id.tv_price_2);
                holder.count2 = (TextView) convertView.findViewById(R.id.tv_count_2);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final OrderItem order = getData().get(position);
            holder.date.setText(order.getApplyTime());
            holder.status.setText(order.getSalesStatusName());

            List<OrderGoods> lists = order.getGoods();
            // Both product blocks have their visibility reset on every bind, because recycled rows
            // keep the previous order's state. 0 goods hides both blocks, 1 shows only the first,
            // and 2 or more show both.
            if (lists != null) {
                int size = lists.size();
                if (size <= 1) {
                    holder.productLayout.setVisibility(size == 1 ? View.VISIBLE : View.GONE);
                    holder.productLayout2.setVisibility(View.GONE);
                } else {
                    holder.productLayout.setVisibility(View.VISIBLE);
                    holder.productLayout2.setVisibility(View.VISIBLE);
                }

                // 只显示前两件商品
                for (int i = 0; i < size; i++) {
                    OrderGoods goods = lists.get(i);
                    // Price text is the order's currency symbol followed by the item total in
                    // TWO_DECIMAL_FORMAT.
                    String price = order.getSymbol() +
                            AppSettings.TWO_DECIMAL_FORMAT.format(goods.getPriceAll());
                    String image = goods.getGoodsImg();
                    String title = goods.getGoodsName();
                    String count = String.valueOf(goods.getCount());
                    if (i == 0) {
                        x.image().bind(holder.icon, image, imageOptions);
                        holder.text.setText(title);
                        holder.count.setText(count);
                        holder.price.setText(price);
                    } else if (i == 1) {
                        x.image().bind(holder.icon2, image, imageOptions);
                        holder.text2.setText(title);
                        holder.count2.setText(count);
                        holder.price2.setText(price);
                    } else {
                        // With three goods, indices 0 and 1 fill the two blocks and the loop stops
                        // at index 2.
                        break;
                    }
                }
            } else {
                holder.productLayout.setVisibility(View.GONE);
                holder.productLayout2.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    /**
     * This field is set as the item listener in initViews, but the listener set right after it
     * there replaces it.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderItem orderItem = orderAdapter.getItem(position);
            String orderCode = orderItem.getOrderCode();
            openOrderDetail(orderCode);
        }
    };

    @Override
    public void onRefresh(PullToRefreshLayout view) {
        refreshData();
    }

    @Override
    public void onLoadMore(PullToRefreshLayout view) {
        int num = orderAdapter.getCount();
        // An empty list has no last id to page from, so the pull-up finishes as SUCCEED without a
        // request.
        if (num <= 0) {
            refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
            return;
        }

        // 以最后一条的ID加载下一页
        num -= 1;
        String orderId = orderAdapter.getItem(num).getId();
        String url = "https://api.vendor.example/account/refund/info/list?id=" + orderId;
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                if (refreshLayout != null) {
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                Type type = new TypeToken<ApiResult<OrderItem>>() {
                }.getType();
                ApiResult<OrderItem> apiResult = gson.fromJson(result, type);
                if (apiResult.isSuccess()) {
                    // addData appends the next page after the existing rows.
                    orderAdapter.addData(apiResult.getResults());
                    if (refreshLayout != null) {
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    }
                } else if (refreshLayout != null) {
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                }
            }
        });

    }

    public final void openOrderDetail(String orderCode) {
        Bundle args = new Bundle();
        args.putString("orderCode", orderCode);
        startDetail(RefundDetailFragment.class, args);
    }

    @Override
    public void onDestroy() {
        // The layout is released and nulled; the request callbacks test it for null, so late
        // replies skip it.
        if (refreshLayout != null) {
            refreshLayout.release();
            refreshLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        // The shared empty view gets the order-specific icon and text before it is attached to the
        // list.
        View emptyView = rootView.findViewById(android.R.id.empty);
        ImageView iconView = (ImageView) emptyView.findViewById(android.R.id.icon);
        TextView textView = (TextView) emptyView.findViewById(android.R.id.text1);
        iconView.setImageResource(R.drawable.empty_order);
        textView.setText(R.string.empty_order);

        refreshLayout.setOnPullListener(this);
        refreshLayout.setPullDownEnable(true);
        // Unlike the hire list, pull-up is enabled here because this list pages through
        // onLoadMore.
        refreshLayout.setPullUpEnable(true);

        listView.setAdapter(orderAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setEmptyView(emptyView);
        // This listener is the one in effect, replacing itemClickListener. It also skips null
        // items before opening the detail page.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OrderItem item = orderAdapter.getItem(position);
                if (item != null) {
                    openOrderDetail(item.getOrderCode());
                }
            }
        });
    }

    @Override
    public int getStatsIdRes() {
        return 181;
    }

    @Override
    public int getTitleRes() {
        return R.string.order_menu;
    }
}
