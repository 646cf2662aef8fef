/*
 * Lists phone numbers for one package, fetched from the server a page at a time and filtered by
 * the two check boxes, and lets the user pick one or ask for a random one. The package id and any
 * previously held number arrive as intent extras. Tapping a cell stores selectedPosition, and the
 * adapter's getView then copies that row into the footer and enables the confirm button. Changing
 * a filter resets page to 1 and reloads, while pulling up loads the next page. A successful
 * confirm posts the old number to the release URL, returns the chosen item's id, phone and price
 * as the activity result, and finishes.
 */
package com.elmevik.ws.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.base.abs.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.jingchen.pulltorefresh.PullToRefreshLayout;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.PhoneNumberItem;
import app.util.AppSettings;
import app.util.PayRequests;

import java.util.List;
import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_choose_number)
public class ChooseNumberActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    @ViewInject(R.id.pull_to_refresh)
    public PullToRefreshLayout refreshLayout;
    @ViewInject(android.R.id.list)
    public GridView gridView;
    @ViewInject(R.id.tv_image_name)
    public TextView numberText;
    @ViewInject(R.id.tv_price)
    public TextView priceText;
    @ViewInject(R.id.tv_ok)
    public View confirmButton;
    @ViewInject(R.id.cc_no4)
    public CheckBox no4CheckBox;
    @ViewInject(R.id.cc_luck)
    public CheckBox luckCheckBox;
    /**
     * Overwritten in onCreate by the intent extra, which may be null; loadNumbers reads the extra
     * again when this is empty.
     */
    public String packageId = "-1";
    /**
     * Number handed in by the caller. After a confirm succeeds it is posted once to the release
     * URL and then set to null.
     */
    public String selectedNumber;
    /**
     * Index into the adapter. -1 means nothing is selected, and getView highlights only the row at
     * this index.
     */
    public int selectedPosition = -1;
    /**
     * One-based page of results. Pull-up increments it, and a filter change resets it to 1.
     */
    public int page = 1;

    @Event(value = R.id.tv_ok)
    private void onClick(View view) {
        view.setEnabled(false);
        // If the adapter yields no item for the current selection, a toast is shown and no request
        // is sent.
        PhoneNumberItem item = adapter.getItem(selectedPosition);
        if (item != null) {
            confirmNumber(item.getId());
        } else {
            showToast("No trySelect Number");
        }
        view.setEnabled(true);
    }

    @Event(value = R.id.tv_random)
    private void onRandom(View view) {
        view.setEnabled(false);
        // Sends chooseId=0 rather than a listed id, the value this screen uses for the random
        // button.
        confirmNumber(0);
        view.setEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Extras are read before super.onCreate, so they are already set when the base class runs.
        packageId = getIntent().getStringExtra("en_data_text");
        selectedNumber = getIntent().getStringExtra("en_number");
        super.onCreate(savedInstanceState);
        Toolbar titleView = (Toolbar) findViewById(R.id.fragment_toolbar).findViewById(R.id.toolbar);
        TextView titleText = (TextView) titleView.findViewById(R.id.toolbar_title);
        if (titleText != null) {
            titleText.setText(R.string.title_choose_number);
        }
        setSupportActionBar(titleView);
        ActionBar actionBarCompat = getSupportActionBar();
        actionBarCompat.setDisplayHomeAsUpEnabled(true);
        actionBarCompat.setDisplayShowTitleEnabled(false);
        // The request is asynchronous, so its reply arrives after the adapter and listeners below
        // are attached.
        loadNumbers();
        // Listeners are attached after the first load because attaching them does not fire
        // onCheckedChanged.
        no4CheckBox.setOnCheckedChangeListener(this);
        luckCheckBox.setOnCheckedChangeListener(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the index changes here. Redrawing lets getView move the highlight and
                // update the footer text.
                selectedPosition = position;
                adapter.notifyDataSetChanged();
            }
        });
        // Only pull-up is used; onRefresh is left empty because a filter change, not a pull-down,
        // reloads page 1.
        refreshLayout.setPullDownEnable(false);
        refreshLayout.setPullUpEnable(true);
        refreshLayout.setOnPullListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout refreshLayout) {
            }

            @Override
            public void onLoadMore(PullToRefreshLayout refreshLayout) {
                // The page is advanced before the request so that the URL and the requestPage
                // snapshot both carry the new number.
                page++;
                loadNumbers();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Nulling the layout signals destroyed state; the reply handler in loadNumbers returns
        // early when it sees null.
        if (refreshLayout != null) {
            refreshLayout.release();
            refreshLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void setupStatusBar() {
        View statusBar = findViewById(R.id.status_bar);
        if (statusBar != null) {
            Resources resources = getResources();
            // Reads the platform's status_bar_height dimension so that the spacer view matches the
            // real status bar height.
            int statusBarHeight = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
            ViewGroup.LayoutParams lp = statusBar.getLayoutParams();
            lp.height = statusBarHeight;
            statusBar.setLayoutParams(lp);
            statusBar.setMinimumHeight(statusBarHeight);
            statusBar.invalidate();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, including back, home-up and the finish after a confirmed
        // choice.
        overridePendingTransition(R.anim.left_in_25, R.anim.right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-up arrow, closes the screen.
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        CheckBox checkBox = (CheckBox) buttonView;
        if (checkBox != null) {
            // A checked box is drawn at 16sp and an unchecked one at 14sp.
            checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, isChecked ? 16 : 14);
        }
        // Either filter restarts paging. Selection is preset to the first row, and the reply sets
        // it again from the result size.
        page = 1;
        selectedPosition = 0;
        loadNumbers();
    }

    /**
     * Besides binding rows, getView writes the activity's footer (number, price) and enables the
     * confirm button whenever it binds the selected row.
     */
    public DataListAdapter<PhoneNumberItem> adapter = new DataListAdapter<PhoneNumberItem>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates a row only when no recycled view is offered; recycled rows keep their
            // ViewHolder in the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.choose_number_item, null);
                holder = new ViewHolder();
                holder.numberText = (TextView) convertView.findViewById(R.id.tv_number);
                holder.priceText = (TextView) convertView.findViewById(R.id.tv_price);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PhoneNumberItem item = getItem(position);
            holder.numberText.setText(item.getPhone());
            // The currency and the formatted price are concatenated with no separator. The same
            // string fills the row and, for the selected row, the footer.
            String price = item.getCurrency() + AppSettings.FLEXIBLE_DECIMAL_FORMAT.format(item.getPrice());
            holder.priceText.setText(price);
            // The activated state is set in both branches because recycled views keep the state of
            // whatever row they last showed.
            if (position == selectedPosition) {
                convertView.setActivated(true);
                holder.numberText.setActivated(true);
                holder.priceText.setActivated(true);
                priceText.setText(price);
                numberText.setText(item.getPhone());
                confirmButton.setEnabled(true);
            } else {
                convertView.setActivated(false);
                holder.numberText.setActivated(false);
                holder.priceText.setActivated(false);
            }
            return convertView;
        }
    };

    public void loadNumbers() {
        // Each check box is sent as 1 when checked and 0 when not.
        int noFour = no4CheckBox.isChecked() ? 1 : 0;
        int pretty = luckCheckBox.isChecked() ? 1 : 0;
        // Falls back to the intent extra. If that is also empty the request still goes out, and
        // only a log line records the missing id.
        if (TextUtils.isEmpty(packageId)) {
            packageId = getIntent().getStringExtra("en_data_text");
            if (TextUtils.isEmpty(packageId)) {
                LogUtil.e("ChooseNumber.packageID:" + packageId);
            }
        }
        // Locale.US keeps the %d digits ASCII. For example, packageId "7", pretty 1, noFour 0 and
        // page 2 give ...?packageId=7&pretty=1&noneFourFlag=0&page=2.
        String url = String.format(Locale.US, "https://api.provider.example/trade/number/choose/v2?packageId=%s&pretty=%d&noneFourFlag=%d&page=%d", packageId, pretty, noFour, page);
        RequestParams params = PayRequests.buildPayParams(url);
        // Snapshot of the page this request is for. The reply compares it with the live page
        // field.
        final int requestPage = page;
        x.http().post(params, new JsonCallback(null, url) {

            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                // The activity was destroyed while the request was in flight, so the reply is
                // dropped.
                if (refreshLayout == null) {
                    return;
                }
                ApiResult<PhoneNumberItem> apiResult = gson.fromJson(data, new TypeToken<ApiResult<PhoneNumberItem>>() {
                }.getType());
                if (apiResult != null && apiResult.status == 1) {
                    // Page 1 replaces the list. A non-empty result selects row 0, and an empty one
                    // shows a toast and clears the selection to -1.
                    if (requestPage <= 1) {
                        List<PhoneNumberItem> numberItemList = apiResult.getResults();
                        if (numberItemList.size() > 0) {
                            selectedPosition = 0;
                        } else {
                            showToastRes(R.string.empty_number);
                            selectedPosition = -1;
                        }
                        adapter.setData(numberItemList);
                    } else {
                        // Appends only if no filter change reset paging meanwhile. For example, if
                        // page 3 is in flight and a filter change sets page to 1, the page-3 reply
                        // is not appended.
                        if (requestPage == page) {
                            adapter.addData(apiResult.getResults());
                        }
                        refreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
                    }
                } else {
                    // On a failed status the load-more indicator is closed as FAIL even for page
                    // 1, and the base callback then handles the result.
                    refreshLayout.loadmoreFinish(PullToRefreshLayout.FAIL);
                    super.onSuccessFail(apiResult);
                }
            }
        });

    }

    @Override
    public int getPageId() {
        return 13;
    }

    public final void confirmNumber(long id) {
        // chooseId is either a listed item's id or 0 from the random button.
        String url = String.format(Locale.US, "https://api.provider.example/trade/number/choose/confirm/v2?packageId=%s&chooseId=%d", packageId, id);
        RequestParams params = PayRequests.buildPayParams(url);
        x.http().post(params, new JsonCallback(null, url) {

            @Override
            public void onSuccess(String data) {
                super.onSuccess(data);
                ApiResult<PhoneNumberItem> apiResult = gson.fromJson(data, new TypeToken<ApiResult<PhoneNumberItem>>() {
                }.getType());
                if (apiResult != null && apiResult.status == 1) {
                    // The release post has an empty callback, so its reply is ignored. The field
                    // is cleared so the number is released only once.
                    if (!TextUtils.isEmpty(selectedNumber)) {
                        x.http().post(PayRequests.buildPayParams("https://api.provider.example/trade/release/number?id=" + selectedNumber), new JsonCallback(null, "https://api.provider.example/trade/release/number?id=" + selectedNumber) {
                        });
                        selectedNumber = null;
                    }
                    List<PhoneNumberItem> phoneNumberItemList = apiResult.getResults();
                    Intent numberIntent = new Intent();

                    // Only the first result is used; it is the number the server assigned.
                    PhoneNumberItem numberItem = phoneNumberItemList.get(0);
                    // Passes value_type from the launching intent back unchanged, defaulting to 0.
                    numberIntent.putExtra("value_type", getIntent() != null ? getIntent().getIntExtra("value_type", 0) : 0);
                    numberIntent.putExtra("en_id", numberItem.getId());
                    numberIntent.putExtra("en_number", numberItem.getPhone());
                    // On return, the en_data_text key carries the price, whereas on the way in the
                    // same key carried the package id.
                    numberIntent.putExtra("en_data_text", numberItem.getPrice());
                    ChooseNumberActivity.this.setResult(Activity.RESULT_OK, numberIntent);
                    finish();
                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }
}
