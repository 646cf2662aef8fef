/*
 * Lets the user pick a display currency and save it to the account. load fills the list from the
 * currency list endpoint and shows the server message as a tip. The row whose id equals currencyId
 * shows a check icon and is disabled. Tapping a row only moves currencyId; Save posts it to the
 * account change endpoint. On success, fetchDefaultCurrency stores the resulting country data in
 * AppSettings and App, sets App.needsRefresh and goes back, and a failure on that chain re-enables
 * the Save view that onClick disabled.
 */
package app.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.widget.FullListView;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import app.adapter.DataListAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.common.NetworkUtils;
import app.util.TextHelper;
import app.model.ApiResult;
import app.model.CountryInfo2;
import app.model.CurrencyInfo;
import app.util.AppSettings;
import app.util.PayRequests;

@ContentView(R.layout.language)
public class CurrencyFragment extends BaseFragment implements View.OnClickListener {

    @ViewInject(R.id.language_list)
    public FullListView languageList;
    @ViewInject(R.id.tv_tip_msg)
    public TextView tipText;
    @ViewInject(R.id.toolbar_menu)
    public TextView saveView;

    //当前选择的货币类型
    public String currencyId;

    /**
     * Rows reuse a ViewHolder kept in the view's tag. Each call resets the icon visibility, the
     * enabled state and the bottom line, because a recycled row can still carry the previous
     * item's state.
     */
    public DataListAdapter<CurrencyInfo> currencyAdapter = new DataListAdapter<CurrencyInfo>() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_language, null);
                viewHolder.languageName = (TextView) convertView.findViewById(R.id.tv_language);
                viewHolder.languageIcon = (ImageView) convertView.findViewById(R.id.iv_language);
                viewHolder.bottomLine = convertView.findViewById(R.id.bottom_line);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            CurrencyInfo cType = (CurrencyInfo) getItem(position);
            viewHolder.languageName.setText(cType.currencyName);
            // TextUtils.equals treats two nulls as equal, so no null checks are needed. The
            // selected row shows the icon and is disabled.
            if (TextUtils.equals(cType.currencyId, currencyId)) {
                viewHolder.languageIcon.setVisibility(View.VISIBLE);
                convertView.setEnabled(false);
            } else {
                viewHolder.languageIcon.setVisibility(View.GONE);
                convertView.setEnabled(true);
            }
            // The last row hides its divider. With 3 items, position 2 gives 2 + 1 == 3, so the
            // line becomes INVISIBLE and keeps its space.
            if (position + 1 == dataCount) {
                viewHolder.bottomLine.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.bottomLine.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    };


    @Override
    public int getTitleRes() {
        return R.string.setting_btn_price_unit;
    }

    @Override
    public int getStatsIdRes() {
        return 138;
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        String url = "https://api.wallet-host.example/sysCurrency/list";
        http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
            @Override
            public void onSuccess(final String result) {
                super.onSuccess(result);
                ApiResult<CurrencyInfo> apiResult = gson.fromJson(result, new TypeToken<ApiResult<CurrencyInfo>>() {
                }.getType());
                if (apiResult != null && apiResult.isSuccess()) {
                    List<CurrencyInfo> list = apiResult.getResults();
                    // The new list replaces the adapter's data.
                    currencyAdapter.setData(list);
                    if (tipText != null) {
                        // The response message is shown as the tip text.
                        tipText.setText(apiResult.getMsg());
                    }
                } else {
                    super.onSuccessFail(apiResult);
                }
            }
        });
    }

    /**
     * 获取使用哪个国家的货币
     */
    public final void fetchDefaultCurrency() {
        // currencyId goes through TextHelper.encode before it is joined into the query.
        String url = "https://api.wallet-host.example/default/currency?currencyId=" + TextHelper.encode(currencyId);
        x.http().post(PayRequests.buildPayParams(url),
                new JsonCallback(this, url) {
                    @Override
                    public void onSuccess(String result) {
                        super.onSuccess(result);
                        ApiResult<CountryInfo2> apiResult = gson.fromJson(result, new TypeToken<ApiResult<CountryInfo2>>() {
                        }.getType());
                        if (apiResult != null && apiResult.isSuccess()) {
                            // Only the first result is used. A success without data still leaves
                            // the screen, but changes no stored state.
                            CountryInfo2 data = apiResult.getFirstItem();
                            if (data != null) {
                                // The same data is saved as JSON in AppSettings and set as
                                // App.currentMember, whose id initViews reads as the starting
                                // selection. App.needsRefresh is then set to true.
                                AppSettings.setCurrencyInfo(gson.toJson(data));
                                App.currentMember = data;
                                App.needsRefresh = true;
                            }
                            // getActivity returns null once the fragment is detached, so if that
                            // happened while the request ran, the back step is skipped.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.onBackPressed();
                            }
                        } else {
                            super.onSuccessFail(apiResult);
                            // Re-enables the Save view that onClick disabled, so the user can
                            // retry.
                            if (saveView != null) {
                                saveView.setEnabled(true);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        super.onError(ex, isOnCallback);
                        if (saveView != null) {
                            saveView.setEnabled(true);
                        }
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_menu:
                // When offline, a toast is shown and the method returns before Save is disabled.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    showToast(R.string.title_network_err);
                    return;
                } else {
                    showLoadingDelayed();
                    String url = "https://api.wallet-host.example/account/currency/change?currencyId=" + TextHelper.encode(currencyId);
                    // Two requests run in sequence: this one changes the account currency, and
                    // fetchDefaultCurrency then loads the matching currency data. Save stays
                    // disabled across both unless one of them fails.
                    x.http().post(PayRequests.buildPayParams(url), new JsonCallback(null, url) {
                        @Override
                        public void onSuccess(final String result) {
                            super.onSuccess(result);
                            // Only a successful change result goes on to fetch the resulting
                            // currency info.
                            ApiResult<Object> apiResult = gson.fromJson(result, new TypeToken<ApiResult<Object>>() {
                            }.getType());
                            if (apiResult != null && apiResult.isSuccess()) {
                                fetchDefaultCurrency();
                            } else {
                                super.onSuccessFail(apiResult);
                                if (saveView != null) {
                                    saveView.setEnabled(true);
                                }
                            }
                        }

                        @Override
                        public void onError(Throwable ex, boolean isOnCallback) {
                            super.onError(ex, isOnCallback);
                            if (saveView != null) {
                                saveView.setEnabled(true);
                            }
                        }
                    });
                }
                break;
        }
        // This is reached only when the network is available, because the offline branch returns
        // first, so Save stays usable for a retry. It blocks repeat submits; a failure result
        // or a failed request re-enables it.
        v.setEnabled(false);
    }


    @Override
    public void initViews(View view) {
        super.initViews(view);
        // App.currentMember must be set before this screen's views are built, because its id is
        // read here as the starting selection.
        currencyId = App.currentMember.getId();
        saveView.setText(R.string.save);
        saveView.setOnClickListener(this);
        languageList.setAdapter(currencyAdapter);
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a row only changes currencyId and redraws the rows so the check icon
                // moves. Nothing is sent until Save is tapped.
                CurrencyInfo cType = (CurrencyInfo) currencyAdapter.getItem(position);
                if (cType != null) {
                    currencyId = cType.currencyId;
                    currencyAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
