/*
 * Shows the countries for the current currency in sorted order, with a header that gives their
 * count and a side bar for jumping by initial letter. load sends up to two requests. The first
 * fetches a display config once, and its isShowInitial flag decides whether the side bar and the
 * letter headers appear. The second fetches the country list again whenever the currency has
 * changed or no non-empty list has been loaded yet. The adapter built in the constructor derives
 * sections from each country's initial and groups closed countries under a not-open label, and
 * tapping an open country opens the package detail screen.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.widget.SideBar;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import java.util.Collections;
import java.util.List;

import app.adapter.DataListAdapter;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.Country2;
import app.model.CountryListConfig;
import app.util.PayRequests;

import org.xutils.HttpManager;
import org.xutils.common.util.LogUtil;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 国家列表页
 */
public class CountryListFragment extends PullRefreshListFragment {

    /**
     * Created in initViews; getView uses it to inflate rows, so rows can only be drawn after
     * initViews has run.
     */
    public LayoutInflater inflater;

    /**
     * The text colours and the not-open label are filled in initViews before the adapter is
     * attached.
     */
    public int openColor;
    public int closedColor;
    public String notOpenText;

    /**
     * Becomes true only when a non-empty list arrives, so an empty or failed answer makes the next
     * load request the list again.
     */
    public boolean dataLoaded = false;
    public CountryListConfig countryConfig;

    public String appCode;		// 当前语言编码
    /**
     * Holds the currency the shown list was requested for; when App reports a different currency
     * on a later load, the list is fetched again.
     */
    public String currencyId;	// 当前币种ID

    public DataListAdapter<Country2> countryAdapter;

    public ImageOptions imageOptions = new ImageOptions.Builder()
            .setLoadingDrawableId(R.drawable.country_all_list_default)
            .setFailureDrawableId(R.drawable.country_all_list_default)
            .setImageScaleType(ImageView.ScaleType.FIT_XY).build();

    /** 已开通国家数 */
    public TextView countCountView;

    public CountryListFragment() {
        super();
        // The adapter maps rows to side-bar sections and section letters back to rows, and it
        // draws each row with an optional index header.
        countryAdapter = new DataListAdapter<Country2>() {

            @Override
            public int getSectionForPosition(int position) {
                if (position <= 0) {
                    // Position 0 and below map to '#', which getPositionForSection maps back to
                    // row 0.
                    return '#';
                }

                Country2 country = getItem(position);
                // A section is the character code of the first character of the initial, so 'B'
                // gives 66; a null item gives 0.
                return (country != null) ? country.getInitial().charAt(0) : 0;
            }

            @Override
            public int getPositionForSection(int sectionIndex) {
                // 搜索第一个以该字母开始的已开通国家
                if (sectionIndex == '#') {
                    // Returns an adapter index; the side-bar listener adds the header count before
                    // scrolling.
                    return 0;
                }

                List<Country2> data = getData();
                if (data == null) {
                    return -1;
                }

                int count = data.size();
                // A linear scan that returns the first match. Closed countries are skipped even
                // when their initial matches, because getView labels them as not open instead of
                // by letter. -1 means no match, and the side-bar listener then leaves the list
                // where it is.
                for (int i = 0; i < count; i++) {
                    final Country2 country = data.get(i);
                    if (country.getInitial().charAt(0) == sectionIndex && country.isOpenStatus()) {
                        return i;
                    }
                }

                return -1;
            }

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Recycled rows reuse the holder stored in the view tag, so the views are looked
                // up only once per inflated row.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.item_list_country_2, parent, false);

                    holder = new ViewHolder();
                    holder.image = (ImageView)convertView.findViewById(R.id.iv_image);
                    holder.nameText = (TextView)convertView.findViewById(R.id.tv_image_name);
                    holder.indexText = (TextView)convertView.findViewById(R.id.tv_index);
                    holder.indexLayout = convertView.findViewById(R.id.ll_index);
                    holder.indexLine = convertView.findViewById(R.id.ll_index_line);
                    holder.line = convertView.findViewById(R.id.iv_line);

                    holder.lowPrice = convertView.findViewById(R.id.low_price);
                    holder.lowPriceB = (TextView)convertView.findViewById(R.id.low_price_b);
                    holder.lowPriceC = (TextView)convertView.findViewById(R.id.low_price_c);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                if (holder != null) {
                    final Country2 country = getItem(position);
                    x.image().bind(holder.image, country.getImgS(), imageOptions);
                    holder.nameText.setText(country.getCountryName());
                    // Closed countries are listed too, but they are drawn in the closed colour.
                    holder.nameText.setTextColor(country.isOpenStatus() ? openColor : closedColor);

                    holder.lowPriceB.setText(country.getUnit());
                    holder.lowPriceC.setText(country.getLowPrice());

                    // The unit and price texts are always set, but the price block is shown only
                    // for open countries whose flag allows it.
                    if (country.isOpenStatus() && country.isShowLowPrice()) {
                        holder.lowPrice.setVisibility(View.VISIBLE);
                    } else {
                        holder.lowPrice.setVisibility(View.GONE);
                    }

                    // 显示首字母或“未开通”文字
                    final String showItem = country.isOpenStatus() ? country.getInitial() : notOpenText;
                    final Country2 last = (position - 1 >= 0) ? getItem(position - 1) : null;
                    // The label of the row above is computed the same way as this row's, so closed
                    // countries compare by the not-open text rather than by their initials.
                    final String lastItem = (last != null) ? (last.isOpenStatus() ? last.getInitial() : notOpenText) : "";

                    // 与前一行字母相同则不显示索引
                    if (lastItem.equals(showItem)) {
                        holder.indexLayout.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else if (country.isOpenStatus() && (countryConfig == null || !countryConfig.isShowInitial())) {
                        // 如果后台关闭字母索引
                        holder.indexLayout.setVisibility(View.GONE);
                        holder.line.setVisibility(View.VISIBLE);
                    } else {
                        // Closed countries reach this branch even when the config turns letters
                        // off, so the not-open header stays visible.
                        holder.indexLayout.setVisibility(View.VISIBLE);
                        holder.line.setVisibility(View.GONE);

                        holder.indexText.setText(showItem);
                        // 字母A不显示top line
                        if (showItem != null && showItem.equalsIgnoreCase("A")) {
                            holder.indexLine.setVisibility(View.GONE);
                        } else {
                            holder.indexLine.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return convertView;
            }
        };
    }

    @Override
    public void load(HttpManager http) {
        super.load(http);
        // appCode follows App.language at every load.
        if (!TextUtils.equals(appCode, App.language)) {
            appCode = App.language;
        }

        // The config is requested until one successful answer sets countryConfig; after that it is
        // not fetched again.
        if (countryConfig == null) {
            final String url = "https://api.service.example/country/show";
            http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
                @Override
                public void onSuccess(String text) {
                    ApiResult<CountryListConfig> apiResult = gson.fromJson(text, new TypeToken<ApiResult<CountryListConfig>>(){}.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        countryConfig = apiResult.getFirstItem();
                        // The two requests can finish in either order, so both callbacks set the
                        // side-bar visibility from countryConfig, and whichever finishes last
                        // leaves it in the right state.
                        if (countryConfig != null && countryConfig.isShowInitial()) {
                            sideBar.setVisibility(View.VISIBLE);
                        } else {
                            sideBar.setVisibility(View.GONE);
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        }

        String userId = App.requireInstance().getCurrencyId();
        // For example, a first load with currency 2 fetches the list; a later load still on 2 with
        // data loaded only calls setLoadingState(true); switching to currency 5 fetches again.
        if (!dataLoaded || !TextUtils.equals(currencyId, userId)) {
            // Recorded before the answer arrives, but dataLoaded stays false when the fetch fails,
            // so the next load still retries with the same currency.
            currencyId = userId;
            final String url = String.format("https://api.service.example/country/query?currencyId=%s&filter=open", userId);
            http.post(PayRequests.buildPayParams(url), new JsonCallback(this, url) {
                @Override
                public void onSuccess(String text) {
                    super.onSuccess(text);
                    ApiResult<Country2> apiResult = gson.fromJson(text, new TypeToken<ApiResult<Country2>>(){}.getType());
                    if (apiResult != null && apiResult.isSuccess()) {
                        List<Country2> countries = apiResult.getResults();
                        if (countries != null) {
                            // 排序
                            Collections.sort(countries);

                            countryAdapter.setData(countries);
                            if (countries.size() > 0) {
                                // The count is the size of the whole returned list.
                                countCountView.setText(getString(R.string.open_country_count,
                                        "" + countries.size()));
                                dataLoaded = true;
                            }
                        }

                        // Called after setData so the side bar is built from the new count.
                        sideBar.initSection(CountryListFragment.this.countryAdapter, countryAdapter.getCount());
                        if (countryConfig != null && countryConfig.isShowInitial()) {
                            sideBar.setVisibility(View.VISIBLE);
                        } else {
                            sideBar.setVisibility(View.GONE);
                        }
                    } else {
                        super.onSuccessFail(apiResult);
                    }
                }
            });
        } else {
            setLoadingState(true);
        }

    }

    /** 点击国家后打开套餐详情页 */
    public final void selectCountry(Country2 country) {
        if (country == null) {
            return;
        }
        // The click listener also requires refreshEnabled, and these two calls bracket opening the
        // detail screen.
        lockRefresh();
        Bundle args = new Bundle();
        args.putString("en_country_id", country.getId());
        args.putString("en_country_name", country.getCountryName());
        // en_simid is passed on only when this screen received a non-empty one.
        if (this.arguments != null) {
            String id = this.arguments.getString("en_simid");
            if (!TextUtils.isEmpty(id)) {
                args.putString("en_simid", id);
            }
        }

        Class<?> mClass = PackageDetailFragment3.class;
        startDetail(mClass, args);
        this.scheduleUnlock();
    }

    @Override
    public int getStatsIdRes() {
        return 178;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_country;
    }

    @Override
    public void initViews(View view) {
        // getView reads these fields, so they are set before super.initViews and before the
        // adapter is attached at the end of this method.
        inflater = LayoutInflater.from(getContext());
        openColor = getResources().getColor(R.color.textBlack);
        closedColor = getResources().getColor(R.color.textLoginGray);
        notOpenText = getString(R.string.not_open);

        super.initViews(view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header added below; with one header, a tap on the header
                // gives -1 and is only logged, and the first country at position 1 gives index 0.
                final int countryIndex = position - listView.getHeaderViewsCount();

                if (countryIndex >= 0 && refreshEnabled) {
                    Country2 country = countryAdapter.getItem(countryIndex);
                    // Only open countries can be selected.
                    if (country != null && country.isOpenStatus()) {
                        selectCountry(country);
                    }
                } else {
                    LogUtil.d("click.disable:" + countryIndex + ",refreshEnabled=" + refreshEnabled);
                }
            }
        });

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(char s) {
                int index = countryAdapter.getPositionForSection(s);
                if (index >= 0) {
                    // Converts the adapter index back to a list position by adding the header
                    // rows.
                    listView.setSelection(index + listView.getHeaderViewsCount());
                }
            }
        });

        // Keeps the side bar drawn above the list so it receives touches over it.
        sideBar.bringToFront();

        // 禁用下拉刷新
        refreshLayout.setPullDownEnable(false);

        // 添加顶部显示数量
        View head = LayoutInflater.from(getContext()).inflate(R.layout.head_countrylist, null);
        countCountView = (TextView)head.findViewById(R.id.tv_country_count);
        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(head);

        listView.setAdapter(countryAdapter);
    }
}
