/*
 * Lists bills grouped in an expandable list and filtered by type. load empties the current groups,
 * posts the filter to the bills endpoint, hands the returned groups to the adapter and opens the
 * first group. The expand listener then keeps only one group open at a time. The filter can be
 * changed from the toolbar action sheet or from three filter views in the layout; both set filter
 * and call reloadBills. Tapping a child opens BillDetailFragment with the bill's id under "en_id".
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.jingchen.pulltorefresh.PullableExpandableListView;
import com.elmevik.ws.myapp.R;

import java.util.Calendar;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.adapter.BillExpandableAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.dialog.Dialog2;
import app.dialog.DialogClickListener;
import app.model.ApiResult;
import app.model.BillList;
import app.util.PayRequests;
import app.dialog.MessageDialog;

@ContentView(R.layout.fragment_billlist)
public class BillListFragment extends BaseFragment implements ExpandableListView.OnChildClickListener, View.OnClickListener {

    @ViewInject(android.R.id.list)
    public PullableExpandableListView expandableList;//可下拉上拉的列表

    @ViewInject(R.id.pull_to_refresh)
    public PullToRefreshLayout refreshLayout;

    @ViewInject(R.id.toolbar_menu)
    public TextView filterView;

    //分组数据
    public List<BillList> bills;
    //消费记录数据
    public BillExpandableAdapter billAdapter;
    /**
     * At most one action sheet is kept. showFilterMenu dismisses the previous one before creating
     * another, and reloadBills dismisses it after a choice.
     */
    public MessageDialog actionSheet;

    //过滤类型  all全局  recharge充值 consume消费
    public String filter = "all";

    @Override
    public int getTitleRes() {
        return R.string.bill_details;
    }

    @Override
    public int getStatsIdRes() {
        return 159;
    }


    @Override
    public void load(HttpManager http) {
        super.load(http);
        showLoadingDelayed();
        // Clearing the groups empties the list on screen while the new request runs, so bills from
        // the previous filter are not shown with the new one.
        if (bills != null) {
            bills.clear();
            billAdapter.setGroups(bills);
        }
        // The filter value is sent as the query parameter. This class sets only "all", "recharge"
        // or "consume".
        String url = "https://api.wallet-host.example/wallet/bills?filter=" + filter;
        http.post(PayRequests.buildPayParams(url),
                new JsonCallback(this, url) {

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        super.onError(ex, isOnCallback);
                    }

                    @Override
                    public void onSuccess(final String result) {
                        super.onSuccess(result);
                        ApiResult<BillList> apiResult = gson.fromJson(result, new TypeToken<ApiResult<BillList>>() {
                        }.getType());
                        // Here success is judged by status being exactly 1.
                        if (apiResult != null && apiResult.status == 1) {
                            bills = apiResult.getResults();
                            if(bills != null){
                                billAdapter.setGroups(bills);
                                // Opening group 0 triggers the expand listener, which collapses
                                // every other group.
                                expandableList.expandGroup(0);
                            }else{
                                // A success with no result list clears the adapter.
                                billAdapter.setGroups(null);
                            }
                        } else {
                            super.onSuccessFail(apiResult);
                        }
                    }
                });
    }

    /**
     * Reuses load with the shared xUtils HttpManager, so the list is cleared before the new
     * request. It then closes the filter sheet if one is showing.
     */
    public final void reloadBills() {
        load(x.http());
        if (actionSheet != null) {
            actionSheet.dismiss();
        }
    }


    @Event(R.id.toolbar_menu)
    private void click(View v) {
        switch (v.getId()) {
            case R.id.toolbar_menu:
                showFilterMenu();
                break;
        }
    }

    public final void showFilterMenu() {
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
        // Sheet positions 0, 1 and 2 map to the filters all, recharge and consume. These are the
        // same values that the three filter views set in onClick.
        actionSheet = new MessageDialog(null, null, getString(R.string.cancel), null, new String[]{getString(R.string.all), getString(R.string.recharge_record), getString(R.string.pay_recorde)}, getContext(), Dialog2.DialogStyle.ActionSheet, new DialogClickListener() {
            @Override
            public void onClick(Dialog2 dialog, int position) {
                switch (position) {
                    case 0:
                        filter = "all";
                        reloadBills();
                        break;
                    case 1:
                        filter = "recharge";
                        reloadBills();
                        break;
                    case 2:
                        filter = "consume";
                        reloadBills();
                        break;
                }
            }
        });
        // Being cancelable lets the sheet close without a choice, and then filter stays unchanged.
        actionSheet.setCancelable(true);
        actionSheet.show();
    }

    public final void openBillDetail(String orderId){
        // Empty or null ids are ignored. The key "en_id" is the one BillDetailFragment.onCreate
        // reads.
        if(!TextUtils.isEmpty(orderId)){
            Bundle bundle = new Bundle();
            bundle.putString("en_id",orderId);
            startDetail(BillDetailFragment.class, bundle);
        }
    }

    @Override
    public void initViews(View root) {
        super.initViews(root);
        setMenuVisibility(true);
        filterView.setText(R.string.filter);

        expandableList.setOnChildClickListener(this);
        // These three views offer the same filters as the action sheet, handled in onClick.
        root.findViewById(R.id.tv_filter_all).setOnClickListener(this);
        root.findViewById(R.id.tv_filter_recharge).setOnClickListener(this);
        root.findViewById(R.id.tv_filter_pay).setOnClickListener(this);

        // Both pull gestures are disabled, so the list refreshes only through calls to load.
        refreshLayout.setPullDownEnable(false);
        refreshLayout.setPullUpEnable(false);
        billAdapter = new BillExpandableAdapter();
        expandableList.setAdapter(billAdapter);

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        //设置组展开监听器
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Accordion behaviour: every group except the one just expanded is collapsed. For
                // example, expanding group 2 of 4 collapses groups 0, 1 and 3.
                if(bills != null){
                    for (int j = 0; j < bills.size(); j++) {
                        if (groupPosition != j)
                            expandableList.collapseGroup(j);
                    }
                }
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Returning false when no data is loaded leaves the click to the list's default handling.
        if(bills == null){
            return false;
        }
        BillList billList = bills.get(groupPosition);
        if(billList != null){
            BillList.Bill bill = billList.getItem(childPosition);
            if(bill != null){
                openBillDetail(bill.getId());
            }
        }
        // Returns true, marking the click as handled, even when the group or bill is null and
        // nothing opens.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_filter_all:
                filter = "all";
                reloadBills();
                break;
            case R.id.tv_filter_recharge:
                filter = "recharge";
                reloadBills();
                break;
            case R.id.tv_filter_pay:
                filter = "consume";
                reloadBills();
                break;
        }
    }
}
