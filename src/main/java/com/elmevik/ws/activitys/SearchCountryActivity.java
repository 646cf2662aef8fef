/*
 * Lets the user pick a country. With an empty search box, the list shows saved history records
 * newest first; typing switches it to name matches from a local country table filled from the
 * server. Picking a valid entry opens the package detail screen in DetailActivity, saves the
 * choice as history and closes this screen. The local table is downloaded again only while
 * App.needsRefresh is set, and the searching flag tells the click listener which of the two
 * adapters the list is showing.
 */
package com.elmevik.ws.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.DataListAdapter;

import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.CountryInfo2;
import app.model.CountrySearch;
import app.model.HistoryRecord;
import app.ui.PackageDetailFragment3;
import app.util.AppSettings;
import app.util.PayRequests;

import com.base.abs.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;

import app.common.Logger;

import org.xutils.DbManager;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 搜索国家
 */
@ContentView(R.layout.activity_search_country)
public class SearchCountryActivity extends BaseActivity implements View.OnClickListener {
    // 搜索栏
    @ViewInject(R.id.et_user_name)
    public EditText searchEdit;
    // 关闭输入的图标
    @ViewInject(R.id.search_close_btn)
    public View closeButton;
    /**
     * One list view alternates between historyAdapter and searchAdapter, swapped in
     * afterTextChanged.
     */
    @ViewInject(R.id.lv_search)
    public ListView resultList;
    /**
     * True while the trimmed search text is non-empty; itemClickListener reads it to cast the
     * clicked item from the right adapter.
     */
    public boolean searching = false;

    /**
     * Built lazily with a single CountrySearch(true) entry and reused whenever a search finds
     * nothing.
     */
    public List<CountrySearch> defaultCountries;

    /**
     * History rows show the icon, hide the second text and show a delete view whose click goes to
     * the activity's onClick.
     */
    public DataListAdapter<HistoryRecord> historyAdapter = new DataListAdapter<HistoryRecord>() {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(SearchCountryActivity.this).inflate(R.layout.item_list_textview, parent, false);
                view.findViewById(android.R.id.icon).setVisibility(View.VISIBLE);
                view.findViewById(android.R.id.text2).setVisibility(View.GONE);
                holder.actionView = view.findViewById(R.id.view_delete);
                holder.actionView.setVisibility(View.VISIBLE);
                holder.actionView.setOnClickListener(SearchCountryActivity.this);
                holder.text1 = view.findViewById(android.R.id.text1);
                holder.text1.setActivated(true);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // The position tag is reset on every bind because recycled rows keep their old tag.
            // onClick reads it to know which record to delete.
            holder.actionView.setTag(position);
            HistoryRecord data = (HistoryRecord) getItem(position);
            holder.text1.setText(data.getCountryName());
            return view;
        }
    };
    /**
     * Row styling depends on status. -1 is the "not found" row with empty text2, and 1 is active
     * with a price line. 2 shows the not-open label, and any other value shows the closed label.
     * The three strings are loaded once, on the first bind.
     */
    public DataListAdapter<CountrySearch> searchAdapter = new DataListAdapter<CountrySearch>() {
        private String notOpenLabel;
        private String closeLabel;
        private String priceFormat;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(SearchCountryActivity.this).inflate(R.layout.item_list_textview, parent, false);
                holder.text1 = view.findViewById(android.R.id.text1);
                holder.text2 = view.findViewById(android.R.id.text2);
                holder.text2.setVisibility(View.VISIBLE);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            CountrySearch data = (CountrySearch) getItem(position);
            holder.text1.setText(data.getCountryName());
            if (priceFormat == null) {
                priceFormat = getString(R.string.low_to_price);
            }
            if (closeLabel == null) {
                closeLabel = getString(R.string.close);
            }
            if (notOpenLabel == null) {
                notOpenLabel = getString(R.string.not_open);
            }
            int status = data.getStatus();
            switch (status) {
                case -1:
                    holder.text1.setActivated(false);
                    holder.text1.setText(R.string.not_found);
                    holder.text2.setText("");
                    break;
                case 1:
                    holder.text1.setActivated(true);
                    holder.text2.setActivated(true);
                    // The format receives the unit first and then the lowest price.
                    holder.text2.setText(String.format(priceFormat, data.getUnit(), data.getLowPrice()));
                    break;
                case 2:
                    holder.text1.setActivated(false);
                    holder.text2.setActivated(false);
                    holder.text2.setText("(" + notOpenLabel + ")");
                    break;
                default:
                    holder.text1.setActivated(false);
                    holder.text2.setActivated(false);
                    holder.text2.setText("(" + closeLabel + ")");
                    break;
            }
            return view;
        }
    };

    /**
     * Starts the server refresh, which runs asynchronously, then immediately reads the history.
     * orderBy("date", true) sorts descending, so the most recent choice is on top.
     */
    public final void loadHistory() {
        fetchCountries();
        try {
            List<HistoryRecord> data = x.getDb(AppSettings.daoConfig).selector(HistoryRecord.class)
                    .orderBy("date", true).findAll();
            historyAdapter.setData(data);
            resultList.setAdapter(historyAdapter);
        } catch (DbException e) {
            e.printStackTrace();
            Logger.i(e.getMessage());
        }
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
            // A search hit becomes a HistoryRecord only if it is valid; otherwise a toast explains
            // that the country is closed. A history hit is updated in place. Either way, only a
            // valid record opens the detail screen and is saved.
            HistoryRecord item = null;
            if (searching) {
                CountrySearch searched = (CountrySearch) searchAdapter.getItem(pos);
                if (searched != null && searched.valid()) {
                    item = new HistoryRecord(searched);
                } else {
                    showToastRes(R.string.tip_country_closed);
                }
            } else {
                item = (HistoryRecord) historyAdapter.getItem(pos);
                if (item != null) {
                    item.update();
                }
            }
            if (item != null && item.valid()) {
                openDetail(item.getId(), item.getCountryName());
                // openDetail has already called finish, but finish only schedules closing, so
                // saveOrUpdate still runs here.
                try {
                    DbManager db = x.getDb(AppSettings.daoConfig);
                    db.saveOrUpdate(item);
                } catch (DbException e) {
                    e.printStackTrace();
                    Logger.i(e.getMessage());
                }
            }
        }
    };

    public final void openDetail(String countryId, String countryName) {
        // An empty id returns without navigating or closing.
        if (TextUtils.isEmpty(countryId)) {
            return;
        }
        Intent intent = new Intent(SearchCountryActivity.this, DetailActivity.class);
        intent.putExtra("fragment_dst", PackageDetailFragment3.class.getName());
        intent.putExtra("en_country_id", countryId);
        intent.putExtra("en_country_name", countryName);
        startActivity(intent);
        hideKeyboard();
        finish();
    }

    public final void fetchCountries() {
        // Runs only while App.needsRefresh is set. The currency id comes from App.currentMember,
        // or "0" when it is null.
        if (App.needsRefresh) {
            String url = "https://api.vendor.example/country/list?currencyId=";
            CountryInfo2 currencyInfo = App.currentMember;
            url += currencyInfo == null ? "0" : currencyInfo.getId();
            RequestParams requestParams = PayRequests.buildPayParams(url);

            Callback.CommonCallback<String> commonCallback = new JsonCallback(null, url) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    ApiResult<CountrySearch> apiResult = gson.fromJson(result, new TypeToken<ApiResult<CountrySearch>>() {
                    }.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        // The flag is cleared once a successful reply arrives, so later openings
                        // of this screen reuse the local table.
                        App.needsRefresh = false;
                        List<CountrySearch> countries = apiResult.getResults();
                        try {
                            DbManager db = x.getDb(AppSettings.daoConfig);
                            // The whole table is deleted before saving the new list, so countries
                            // missing from the reply disappear.
                            db.delete(CountrySearch.class);
                            db.save(countries);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Failed or unparsable replies go to the base callback's failure handling,
                        // and needsRefresh stays set.
                        super.onSuccessFail(apiResult);
                    }
                }
            };

            x.http().post(requestParams, commonCallback);
        }
    }

    public final void searchCountries(String keyWord) {
        try {
            DbManager db = x.getDb(AppSettings.daoConfig);
            // The format "%%%s%%" yields a substring pattern: "an" becomes "%an%", matching the
            // text anywhere in the name.
            List<CountrySearch> data = db.selector(CountrySearch.class)
                    .where("name", "like", String.format("%%%s%%", keyWord))
                    .findAll();
            // No match, whether null or an empty list, shows the placeholder list instead of an
            // empty screen.
            if (data == null || data.size() <= 0) {
                if (defaultCountries == null) {
                    defaultCountries = new ArrayList<>(3);
                    defaultCountries.add(new CountrySearch(true));
                }
                data = defaultCountries;
            }
            searchAdapter.setData(data);
            searchAdapter.notifyDataSetChanged();
        } catch (DbException e) {
            Logger.i(e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before finishing, and the screen closes with a fade instead of
        // the default transition.
        hideKeyboard();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                onBackPressed();
                break;
            case R.id.search_close_btn:
                // Clearing the text triggers afterTextChanged, which switches the list back to
                // history.
                searchEdit.setText("");
                closeButton.setVisibility(View.GONE);
                break;
            case R.id.view_delete:
                try {
                    // delData removes the row from the adapter and returns it, and then the same
                    // record is deleted from the database.
                    int position = (int) v.getTag();
                    HistoryRecord data = historyAdapter.delData(position);
                    DbManager db = x.getDb(AppSettings.daoConfig);
                    db.delete(data);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        // closeButton is injected from the layout, unlike the cancel button, which is looked up
        // here.
        closeButton.setOnClickListener(this);

        resultList.setOnItemClickListener(itemClickListener);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the database search synchronously with the trimmed text. Only
                // whitespace counts as empty and returns to history.
                String word = s.toString().trim();
                searching = !TextUtils.isEmpty(word);
                if (searching) {
                    closeButton.setVisibility(View.VISIBLE);
                    resultList.setAdapter(searchAdapter);
                    searchCountries(word);
                } else {
                    closeButton.setVisibility(View.GONE);
                    resultList.setAdapter(historyAdapter);
                }
            }
        });
        // The history adapter is set first, so the list shows history until the user types.
        loadHistory();
    }

    @Override
    public int getPageId() {
        return 17;
    }
}
