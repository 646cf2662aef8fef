/*
 * Shows the user's leased SIM cards in a pull-to-refresh list and opens the follow-up pages for a
 * chosen card. load posts the lease list request, fills hireAdapter from the reply and shows the
 * toolbar link only when rows exist. Tapping a row runs showActionSheet, which stores the card's
 * SIM id in simId and offers renew, pay and return choices. Renew and return go through
 * openDetailPage. Pay posts message 16, which handleLoadingMessage turns into the renew dialog for
 * the stored simId.
 */
package app.ui;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.PullableListView;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.model.ApiResult;
import app.model.CardInfo;
import app.util.PayRequests;
import app.dialog.MessageDialog;

@ContentView(R.layout.fragment_list_hire_home)
public class HireHomeFragment extends HireFragment implements View.OnClickListener {
    @ViewInject(R.id.toolbar_menu)
    public TextView titleView2;

    @ViewInject(R.id.pull_to_refresh)
    public PullToRefreshLayout refreshLayout;

    @ViewInject(android.R.id.list)
    public PullableListView listView;

    public String simId;

    @Override
    public void load(HttpManager httpManager) {
        // The reply below always ends the pull-to-refresh gesture, as SUCCEED or FAIL, so the
        // spinner does not hang.
        showLoadingDelayed();
        httpManager.post(PayRequests.buildPayParams("https://api.vendor.example/lease/list"),
                new JsonCallback(this, "https://api.vendor.example/lease/list") {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        Type type = new TypeToken<ApiResult<CardInfo>>() {
                        }.getType();
                        ApiResult<CardInfo> apiResult = gson.fromJson(result, type);
                        // On success the adapter gets the full result list, replacing any earlier
                        // rows.
                        if (apiResult != null && apiResult.isSuccess()) {
                            hireAdapter.setData(apiResult.getResults());
                            if (refreshLayout != null) {
                                refreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                            }
                        } else {
                            // Status -1 empties the list; any other failure keeps the rows already
                            // shown and only reports the failure.
                            if (apiResult != null && apiResult.status == -1) {
                                hireAdapter.setData(null); //没有数据清空列表
                            }
                            super.onSuccessFail(apiResult);
                            if (refreshLayout != null) {
                                refreshLayout.refreshFinish(PullToRefreshLayout.FAIL);
                            }
                        }

                        // Checked after either branch, so the toolbar link to the hire details is
                        // hidden whenever the list ends up empty.
                        if (hireAdapter.getCount() > 0) {
                            titleView2.setVisibility(View.VISIBLE);
                        } else {
                            titleView2.setVisibility(View.GONE);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_go_hire:
                // The order form opens with en_select set to 6.
                Bundle orderBundle = new Bundle();
                orderBundle.putInt("en_select", 6);
                startDetail(OrderCreateFragment.class, orderBundle);
                break;
            case R.id.toolbar_menu:
                startDetail(HireDetailFragment.class, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The layout is released and nulled here; the request callbacks test refreshLayout for
        // null, so a reply that arrives after destruction skips finishing the refresh.
        if (refreshLayout != null) {
            refreshLayout.release();
            refreshLayout = null;
        }
        super.onDestroy();
    }

    /**
     * Binds one CardInfo per row, reusing recycled row views through the ViewHolder kept in each
     * view's tag.
     */
    public DataListAdapter<CardInfo> hireAdapter = new DataListAdapter<CardInfo>() {
        public String remainFormat;
        public String trafficFormat;
        public String expireFormat;
        public String overdueFormat;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // The four format strings are read once, on the first inflate, and reused for
                // every later row.
                if (expireFormat == null) {
                    expireFormat = getString(R.string.expire_date);
                    trafficFormat = getString(R.string.tip_hire_trafficing_day);
                    remainFormat = getString(R.string.hire_remain_days);
                    overdueFormat = getString(R.string.hire_remain_over_days);
                }
                holder = new ViewHolder();
                convertView = View.inflate(getContext(), R.layout.item_my_hire, null);
                holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.name = (TextView) convertView.findViewById(R.id.tv_card_name);
                holder.text = (TextView) convertView.findViewById(R.id.tv_card_simid);
                holder.date = (TextView) convertView.findViewById(R.id.tv_hire_expire);
                holder.remainDate = (TextView) convertView.findViewById(R.id.tv_remain_date);
                holder.user = (TextView) convertView.findViewById(R.id.tv_user);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CardInfo card = getItem(position);
            // Visibility and text are set on every bind, because a recycled row still carries the
            // previous card's state.
            x.image().bind(holder.icon, card.getCardImg(), imageOptions);
            holder.name.setText(card.getCardName());
            holder.date.setText(String.format(expireFormat, card.getExpireDate()));
            int days = card.getRemainderDays();
            int status = card.getExpireStatus();
            // A non-negative count uses the traffic wording when expire status is -1 and the
            // remaining-days wording otherwise. A negative count is shown as overdue with its sign
            // flipped; for example, -3 shows as 3 overdue days.
            if (days >= 0) {
                if (status == -1) {
                    holder.remainDate.setText(String.format(trafficFormat, days));
                } else {
                    holder.remainDate.setText(String.format(remainFormat, days));
                }
            } else {
                holder.remainDate.setText(String.format(overdueFormat, 0 - days));
            }

            String sim = card.getSimId();
            // A card with no SIM id hides the SIM line rather than showing empty text.
            if (sim == null) {
                holder.text.setVisibility(View.GONE);
            } else {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(sim);
            }
            String user = card.getUser();
            if (user == null) {
                holder.user.setText("");
            } else {
                // When the lessee matches the logged-in account's username, the row shows the
                // current-user label instead of the name.
                if (TextUtils.equals(user, App.requireInstance().getAccount().getUsername())) {
                    holder.user.setText(getString(R.string.hire_user, getString(R.string.current_user)));
                } else {
                    holder.user.setText(getString(R.string.hire_user, user));
                }
            }

            return convertView;
        }
    };

    /**
     * Placeholder and failure both use the sim_card drawable. getView reads this field only when
     * rows are bound, so it is already set even though it is declared after the adapter.
     */
    public ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.sim_card)
            .setFailureDrawableId(R.drawable.sim_card)
            .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .build();

    /**
     * Both targets receive the same two keys: en_id and en_simid. en_simid comes from the simId
     * field, so showActionSheet must have set it first. The return page reads en_simid as its card
     * number.
     */
    public final void openDetailPage(String id, boolean toReturn) {
        Bundle args = new Bundle();
        Class<?> fragment;
        if (!toReturn) {
            fragment = RenewalFragment.class;
            args.putString("en_id", id);
        } else {
            fragment = HireReturnFragment.class;
            args.putString("en_id", id);
        }
        args.putString("en_simid", simId);
        startDetail(fragment, args);
    }

    /**
     * The sheet always lists renew first. Pay is added only when expire status is 3, and return
     * only when the SIM id is non-empty. The tapped index is mapped back to a choice using the
     * same conditions.
     */
    public final void showActionSheet(final CardInfo info) {
        if (info == null) {
            return;
        }
        simId = info.getSimId();
        final String id = info.getId();
        final String iccid = info.getMac();

        List<String> list = new ArrayList<>(3);
        list.add(getString(R.string.renewal));
        boolean temp = info.getExpireStatus() == 3;
        //增加缴费选项
        if (temp) {
            list.add(getString(R.string.btn_hire_pay));
        }
        //增加归还 选项
        if (!TextUtils.isEmpty(simId)) {
            list.add(getString(R.string.giveback));
        }

        final boolean canPay = temp;
        String[] items = list.toArray(new String[list.size()]);
        DialogClickListener clickListener = new DialogClickListener() {

            @Override
            public void onClick(Dialog2 dialog, int index) {
                // A negative index means no choice was made, so the stored simId is cleared.
                if (index < 0) {
                    simId = null;
                    return;
                }
                // Index 1 means pay only when pay was added. Otherwise index 1, like index 2, is
                // the return choice. For example, with status 3 and SIM id set, the items are
                // renew, pay, return; tapping index 2 opens the return page with the card's getMac
                // value.
                if (index == 1 && canPay) {
                    dialog.dismissImmediately();
                    handler.sendEmptyMessage(16);
                } else if (index == 0) {
                    openDetailPage(id, false);
                } else {
                    openDetailPage(iccid, true);
                }
            }
        };
        MessageDialog dialog = new MessageDialog(null, null, getString(R.string.cancel),
                null, items, getContext(), Dialog2.DialogStyle.ActionSheet,
                clickListener);
        dialog.setCancelable(true);
        dialog.show();
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        titleView2.setText(R.string.hire_detail);
        titleView2.setOnClickListener(this);
        rootView.findViewById(R.id.tv_go_hire).setOnClickListener(this);
        listView.setEmptyView(rootView.findViewById(android.R.id.empty));
        listView.setAdapter(hireAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardInfo info = hireAdapter.getItem(position);
                showActionSheet(info);
            }
        });

        // Only pull-down refresh is enabled. onLoadMore still reports SUCCEED at once in case the
        // layout calls it.
        refreshLayout.setPullDownEnable(true);
        refreshLayout.setPullUpEnable(false);
        refreshLayout.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                refreshData();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
            }
        });
    }

    @Override
    public void handleLoadingMessage(Message msg) {
        switch (msg.what) {
            case 16: //缴费
                // Message 16 is the pay choice from the action sheet; it opens the renew dialog
                // for the card stored in simId.
                showRenewDialog(simId);
                break;
            default:
                super.handleLoadingMessage(msg);
                break;
        }
    }

    @Override
    public int getStatsIdRes() {
        return 182;
    }

    @Override
    public int getTitleRes() {
        return R.string.my_hire;
    }
}
