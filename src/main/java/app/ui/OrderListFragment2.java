/*
 * Shows a paged list of orders in a pull-to-refresh list, filtered by five tabs whose position is
 * sent to the server as the order status. The initial load, a tab switch, a pull-down and a
 * pull-up all go through loadOrders. It posts a request and, on success, either replaces the
 * shared orders list (empty id) or appends to it (id of the last loaded order). The same response
 * fills the counts shown as badges on tabs 1 and 2. currentStatus is the shared filter: responses
 * for any other status are dropped, and finishRefresh turns pull-up off once a page fails or comes
 * back without orders.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.PullableListView;
import com.elmevik.ws.myapp.R;

import app.adapter.OrderListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.OrderSummary;
import app.util.PayRequests;
import app.widget.BadgeView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * データ一覧
 *
 */
@ContentView(R.layout.fragment_order_list)
public class OrderListFragment2 extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.tl_title)
    public TabLayout tabLayout;

    @ViewInject(R.id.toolbar_menu)
    public TextView menuButton;

    @SuppressWarnings("unused")
    @ViewInject(R.id.list)
    public PullableListView listView;

    @SuppressWarnings("unused")
    @ViewInject(R.id.pull_to_refresh)
    public PullToRefreshLayout refreshLayout;

    public OrderListAdapter adapter;

    /**
     * Tab titles in display order. A title's index is also the status value requested for that
     * tab, and the array length fixes how many tabs and badge slots exist.
     */
    public int[] tabTitleIds = new int[]{
            R.string.total,
            R.string.status_wait_pay,
            R.string.pending_disposa,
            R.string.has_complete,
            R.string.has_cancle
    };

    /**
     * One badge per tab index, created on first use by showBadge and reused afterwards; showBadges
     * fills only indexes 1 and 2.
     */
    @SuppressWarnings("unchecked")
    public BadgeView[] badgeViews = new BadgeView[tabTitleIds.length];

    /**
     * Rows shown in the list. They are cleared when a first-page response arrives and appended to
     * for each later page, and the item click and load-more handlers read them.
     */
    public List<OrderSummary.OrderItem> orders = new ArrayList<OrderSummary.OrderItem>();

    /**
     * Status filter of the selected tab, 0 to 4. onTabSelected sets it, and each response is
     * compared against it so that replies for a tab the user has left are dropped.
     */
    public int currentStatus = 0;

    @Override
    public int getTitleRes() {
        return R.string.setting_btn_my_order;
    }

    @Override
    public int getStatsIdRes() {
        return 165;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        loadOrders(currentStatus, "");
    }

    /**
     * 更新を終了
     * Pulling down stays enabled after a failure, so the user can pull to retry.
     */
    public final void finishRefresh(boolean succ) {
        // refreshLayout is nulled in onDestroy, so a network callback that arrives late must not
        // touch it.
        if (refreshLayout != null) {
            refreshLayout.setPullDownEnable(true);
            // Pull-up (next page) is enabled only after a successful page, so a failed or empty
            // page stops paging until a pull-down reload succeeds.
            refreshLayout.setPullUpEnable(succ);
        }
    }

    /**
     * Fetches one page for status. An empty id asks for the first page; otherwise id is the last
     * loaded order's id and the result is appended. Example: with orders ending in id 57,
     * onLoadMore calls loadOrders(currentStatus, "57").
     */
    public final void loadOrders(final int status, final String id) {
        showLoading();

        String url = String.format("https://api.shop.example/account/orders/list/v2.4?id=%s&orderStatus=%s", id, status);
        x.http().post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                finishRefresh(false);
            }

            @Override
            public void onSuccess(final String s) {
                super.onSuccess(s);
                // If the user switched tabs while this request was in flight, its result belongs
                // to another filter and is ignored, so rows from two statuses never mix.
                if (status != currentStatus) {
                    return;
                }
                ApiResult<OrderSummary> apiResult = gson.fromJson(s, new TypeToken<ApiResult<OrderSummary>>() {
                }.getType());

                if ((apiResult != null) && apiResult.isSuccess()) {
                    OrderSummary summary = apiResult.getFirstItem();

                    // Clearing happens when the reply arrives, not when the request starts, so the
                    // old rows stay visible until the new data is in.
                    if (TextUtils.isEmpty(id) && (orders != null)) { // 先頭から
                        orders.clear();
                    }

                    if (summary != null) {
                        finishRefresh(true);
                        // 数
                        showBadges(summary);

                        // リストのデータが取得
                        List<OrderSummary.OrderItem> list = summary.getOrders();

                        if (list != null) {
                            orders.addAll(list);
                        } else { // データを取得ない
                            finishRefresh(false);
                        }
                    } else {
                        finishRefresh(false);
                    }

                    // The adapter is handed the same list instance after every successful reply,
                    // even when the summary was null.
                    adapter.setData(orders);
                } else {
                    super.onSuccessFail(apiResult);
                    finishRefresh(false);
                }
            }
        });
    }

    @Override
    public void initViews(View view) {
        super.initViews(view);
        initTabs();

        menuButton.setText(R.string.order_menu);
        menuButton.setOnClickListener(this);

        adapter = new OrderListAdapter();

        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        // This view shows whenever the adapter has no rows.
        listView.setEmptyView(view.findViewById(android.R.id.empty));

        refreshLayout.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                // 次のページデータを取得
                String id = orders.size() > 0 ? String.valueOf(orders.get(orders.size() - 1).getId()) : "";
                loadOrders(currentStatus, id);
                // The indicator closes at once; the list itself updates later, when the
                // asynchronous response lands.
                refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
            }

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // 先頭のデータを取得
                loadOrders(currentStatus, "");
                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Released and nulled so that finishRefresh does nothing for responses that arrive after
        // destruction.
        if (refreshLayout != null) {
            refreshLayout.release();
            refreshLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toolbar_menu:
                // The toolbar menu opens OrderListFragment as a detail screen with no arguments.
                startDetail(OrderListFragment.class, null);
                break;
            default:
                break;
        }
    }

    /**
     * 注文詳細を開きます
     */
    public final void openOrderDetail(OrderSummary.OrderItem order) {
        Bundle args = new Bundle();
        // The detail screen receives only the order code, under the key orderCode.
        args.putString("orderCode", order.getOrderCode());
        startDetail(OrderDetailFragment.class, args);
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // position indexes straight into orders, the list given to the adapter.
            openOrderDetail(orders.get(position));
        }
    };

    public final void initTabs() {
        // 英語表示の場合
        if (Locale.ENGLISH.getLanguage().equals(getResources().getConfiguration().locale.getLanguage())) {
            tabLayout.setTabMode(0);
        }

        // add tabs from string arrays
        for (int ignored : tabTitleIds) {
            // Tabs are created empty here; their titles come from the custom views set in the next
            // loop.
            tabLayout.addTab(tabLayout.newTab());
        }

        // tab下の表示するTextViewの初期化
        for (int i = 0; i < tabTitleIds.length; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);

            View customView = View.inflate(getContext(), R.layout.item_tab_layout, null);
            TextView tvTabTitle = (TextView) customView.findViewById(R.id.tv_title);
            tvTabTitle.setGravity(Gravity.CENTER);

            // The listener is registered only after the tabs exist, so it never styles tab 0 at
            // startup. Tab 0 therefore starts in the selected style (16dp, black) and the rest in
            // the unselected one (14dp, grey).
            if (i == 0) {
                tvTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tvTabTitle.setTextColor(getResources().getColor(R.color.gc_black));
            } else {
                //初期化した時、tab下の表示するTextViewのテキストのカラーはgrey
                tvTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tvTabTitle.setTextColor(getResources().getColor(R.color.gc_gray_99));
            }
            tvTabTitle.setText(getString(tabTitleIds[i]));
            tab.setCustomView(customView);
        }

        // タブの標準監視を処理する
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position doubles as the order status sent to the server.
                currentStatus = tab.getPosition();
                TextView tvTabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_title);
                tvTabTitle.setTextColor(getResources().getColor(R.color.gc_black));
                tvTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                // Each switch reloads from the first page; reselecting the current tab does
                // nothing.
                loadOrders(currentStatus, "");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                TextView tvTabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_title);
                tvTabTitle.setTextColor(getResources().getColor(R.color.gc_gray_99));
                tvTabTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * getDefNum goes on tab 1 and getDisposeNum on tab 2; a null or empty count leaves that tab's
     * badge as it was.
     */
    public final void showBadges(OrderSummary result) {
        if (result != null) {
            String pending = result.getDefNum();
            String reject = result.getDisposeNum();

            if (!TextUtils.isEmpty(pending)) {
                showBadge(1, pending);
            }

            if (!TextUtils.isEmpty(reject)) {
                showBadge(2, reject);
            }
        }
    }

    /**
     * Creates the badge for tabId on first use, attaches it to that tab's title view and caches it
     * in badgeViews. Without a Context no badge is created and nothing is shown for this call.
     */
    public final void showBadge(int tabId, String tabContent) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabId);
        TextView tvTabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_title);

        BadgeView badgeView = badgeViews[tabId];

        if (badgeView == null) {
            Context context = getContext();
            if (context != null) {
                badgeView = new BadgeView(context);
                badgeView.setTargetView(tvTabTitle);
                badgeViews[tabId] = badgeView;
            }
        }

        if (badgeView != null) {
            badgeView.setBadgeCount(tabContent);
        }
    }
}
