/*
 * Lets the user pick a weather city, either from a grid of popular cities or from search results
 * that update as they type. The popular list is fetched from the server, and each successful
 * response is saved under a key built from the URL plus App.language. That cached response is
 * shown when the request fails. Each non-empty edit of the search box posts a query, and replies
 * for text no longer in the box are dropped. Choosing any city with a non-empty id returns
 * "city_name" and "city_id" as the activity result and closes the screen.
 */
package com.elmevik.ws.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.abs.BaseActivity;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.CityItem;
import app.util.AppSettings;
import app.util.PayRequests;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_search_city)
public class ChooseWeatherCityActivity extends BaseActivity {

    @ViewInject(R.id.view_group_layout)
    public GridView gridView;
    @ViewInject(R.id.lv_search)
    public ListView listView;
    @ViewInject(R.id.et_user_name)
    public EditText searchInput;
    @ViewInject(R.id.cancel_action)
    public View cancelView;
    @ViewInject(R.id.search_close_btn)
    public View closeButton;

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.search_close_btn) {
                // Clearing the text also fires afterTextChanged, which clears the list too; the
                // explicit clear here empties it regardless.
                searchInput.setText("");
                listAdapter.clear();
            } else if (id == R.id.cancel_action) {
                finish();
            }
        }
    };

    @Override
    public void finish() {
        super.finish();
        // No enter animation is given; only the down_pop_exit animation plays for the leaving
        // screen.
        overridePendingTransition(0, R.anim.down_pop_exit);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is optional. Without it, only a log line is written and the action bar is
        // left unset.
        Toolbar toolbar = (Toolbar) findViewById(R.id.fragment_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
        } else {
            LogUtil.e("fragment toolbar is not find");
        }
        // Hidden at start; afterTextChanged shows it only while the trimmed input is non-empty.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(clickListener);
        cancelView.setOnClickListener(clickListener);
        // Focuses the search box on open so the user can type straight away.
        searchInput.requestFocusFromTouch();
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input count as empty. Every other edit sends a
                // new query; earlier ones are not cancelled, but their replies are ignored once
                // the input no longer matches their keyword.
                String keyword = s.toString().trim();
                if (keyword != null && keyword.length() > 0) {
                    closeButton.setVisibility(View.VISIBLE);
                    searchCity(keyword);
                } else {
                    closeButton.setVisibility(View.GONE);
                    listAdapter.clear();
                }
            }
        });
        listView.setAdapter(listAdapter);
        // The view with android.R.id.empty is shown while listAdapter holds no rows.
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityItem item = listAdapter.getItem(position);
                // Rows without an id, such as the status-0 message row built in searchCity, are
                // ignored when tapped.
                if (TextUtils.isEmpty(item.getId())) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("city_name", item.getName());
                intent.putExtra("city_id", item.getId());
                setResult(Activity.RESULT_OK, intent);
                ChooseWeatherCityActivity.this.finish();
            }
        });
        loadHotCities();
    }

    public final void loadHotCities() {
        // With no grid in the layout, neither the popular-city request nor the grid listener is
        // set up.
        if (gridView == null)
            return;
        // The request is asynchronous, so the adapter is attached before any reply fills it.
        requestHotCities();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CityItem city = gridAdapter.getItem(position);
                if (TextUtils.isEmpty(city.getId())) {
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("city_name", city.getName());
                intent.putExtra("city_id", city.getId());
                setResult(Activity.RESULT_OK, intent);
                ChooseWeatherCityActivity.this.finish();
            }
        });
    }

    public final void requestHotCities() {
        String hotUrl = "https://api.provider.example/weather/region/hot";
        RequestParams params = PayRequests.buildPayParams(hotUrl);
        x.http().post(params, new JsonCallback(null, hotUrl) {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                final ApiResult<CityItem> apiResult = gson.fromJson(result, new TypeToken<ApiResult<CityItem>>() {
                }.getType());
                if (apiResult != null && apiResult.status == 1) {
                    // Caches the raw response per language so that the onError fallback shows
                    // names in the matching language.
                    AppSettings.putString("https://api.provider.example/weather/region/hot" + App.language, result);
                    gridAdapter.setData(apiResult.getResults());
                } else {
                    super.onSuccessFail(apiResult);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
                // Falls back to the last good response for this language. If none is saved, the
                // grid stays empty.
                String cacheData = AppSettings.getString("https://api.provider.example/weather/region/hot" + App.language);
                if (TextUtils.isEmpty(cacheData)) {
                    return;
                }
                final ApiResult<CityItem> apiResult = gson.fromJson(cacheData, new TypeToken<ApiResult<CityItem>>() {
                }.getType());
                if (apiResult != null && apiResult.status == 1) {
                    gridAdapter.setData(apiResult.getResults());
                }
            }
        });
    }

    public DataListAdapter<CityItem> gridAdapter = new DataListAdapter<CityItem>() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Grid cells keep their ViewHolder in the view tag, so a recycled cell skips
            // findViewById.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseWeatherCityActivity.this).inflate(R.layout.grid_item_weather, null);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_image_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CityItem weatherCity = getItem(position);
            holder.nameText.setText(weatherCity.getName());
            return convertView;
        }

    };

    public DataListAdapter<CityItem> listAdapter = new DataListAdapter<CityItem>() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Search rows reuse a recycled view and look up text1 on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChooseWeatherCityActivity.this).inflate(R.layout.item_list_textview, null);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            CityItem item = getItem(position);
            textView.setText(item.getName());
            return convertView;
        }
    };

    @Override
    public int getPageId() {
        return 14;
    }

    public void searchCity(final String keyword) {
        try {
            // The keyword is URL-encoded. If encoding throws, the catch below prints the trace and
            // no request is sent.
            String url = "https://api.provider.example/weather/region/query?city=" + URLEncoder.encode(keyword, "UTF8");
            RequestParams params = PayRequests.buildPayParams(url);
            x.http().post(params, new JsonCallback(null, url) {
                @Override
                public void onSuccess(String result) {
                    super.onSuccess(result);
                    // Drops the reply when the trimmed input has changed since this query was
                    // sent. For example, a late reply for "Be" is ignored once the box reads
                    // "Berlin".
                    if (!keyword.equals(searchInput.getText().toString().trim())) {
                        return;
                    }
                    final ApiResult<CityItem> apiResult = gson.fromJson(result, new TypeToken<ApiResult<CityItem>>() {
                    }.getType());
                    if (apiResult != null && apiResult.status == 1) {
                        listAdapter.setData(apiResult.getResults());
                    } else if (apiResult != null && apiResult.status == 0) { // 没有匹配的城市，显示返回的提示
                        // The server's message becomes a single row with a null id, which the
                        // list's item click ignores.
                        CityItem no_city = new CityItem(null, apiResult.getMsg());
                        List<CityItem> lists = new ArrayList<>();
                        lists.add(no_city);
                        listAdapter.setData(lists);
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
