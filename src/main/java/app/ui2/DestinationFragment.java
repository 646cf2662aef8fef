/*
 * Shows the destination screen: a looping country gallery, a tab strip and a pager with one
 * country grid per page. load posts the area request; on success it stores the first item in area,
 * fills the gallery through updateGallery, and gives the tab titles to tabView and the page list
 * to hotPagerAdapter, which is only created in initViews. Each page registers its view in
 * pageViews under its id and calls loadCountriesFor, whose response fills that page's grid for the
 * current currencyId. onResume refreshes the currency and reloads every registered page, and
 * gallery and grid clicks go through navigateToCountry.
 */
package app.ui2;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.adapter.DataListAdapter;
import app.adapter.InfiniteCarouselAdapter;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.base.ViewHolder;
import app.model.ApiResult;
import app.model.AreaList;
import app.model.Country2;
import app.ui.CountryListFragment;
import app.ui.PackageDetailFragment3;
import app.util.PayRequests;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.activitys.SearchCountryActivity;
import com.elmevik.ws.myapp.R;
import com.elmevik.ws.widget.SlideTabView;

import java.util.HashMap;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_destination_new)
public class DestinationFragment extends BaseFragment implements View.OnClickListener {

    // 跳转全部国家列表
    @ViewInject(R.id.tv_all)
    public TextView allButton;

    // 横向滚动的国家图片列表
    @ViewInject(R.id.vp_country_list)
    public Gallery galleryView;

    // 可隐藏的布局
    @ViewInject(R.id.appbar_layout)
    public AppBarLayout appBarLayout;

    @ViewInject(R.id.stab_view)
    public SlideTabView tabView;

    @ViewInject(R.id.vp)
    public ViewPager viewPager;

    // 国家图片列表适配器
    public InfiniteCarouselAdapter countryAdapter;

    // 目的地分页适配器
    public DestinationPagerAdapter hotPagerAdapter;

    /**
     * Maps each instantiated page's id to its view; destroyItem removes entries, and a country
     * response whose page is no longer here is dropped.
     */
    public HashMap<String, View> pageViews = new HashMap<>();

    /**
     * First item of the last successful area response; it stays null until one arrives.
     */
    public AreaList area;

    // 加载这些 View 所需的货币标识符。
    public String currencyId = null;

    @Override
    public void load(HttpManager http) {
        super.load(http);

        // The same URL string is passed both to the parameter builder and to JsonCallback.
        http.post(PayRequests.buildPayParams("https://api.service.example/area/list"), new JsonCallback(this, "https://api.service.example/area/list") {

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);

                // TypeToken keeps the generic AreaList argument, which a plain class literal would
                // lose.
                ApiResult<AreaList> r = DestinationFragment.this.gson.fromJson(
                        result, new TypeToken<ApiResult<AreaList>>(){}.getType());
                // An unparsable or unsuccessful response goes to onSuccessFail and leaves all
                // views unchanged.
                if (r == null || !r.isSuccess()) {
                    super.onSuccessFail(r);
                    return;
                }

                DestinationFragment.this.area = r.getFirstItem();

                // A null first item skips every update, so the gallery, tabs and pages keep their
                // old data.
                if (DestinationFragment.this.area != null) {
                    updateGallery(DestinationFragment.this.area.getGalleryList());

                    tabView.setData(DestinationFragment.this.area.getSearchTitle());

                    // hot list
                    hotPagerAdapter.setCountries(DestinationFragment.this.area.getCountryList());
                }
            }


        });
    }

    /**
     * The adapter and both gallery listeners are created on the first call only; later calls just
     * swap the data and recenter.
     */
    public final void updateGallery(List<Country2> countryList) {
        if (this.countryAdapter == null) {
            this.countryAdapter = new InfiniteCarouselAdapter();
            galleryView.setAdapter(this.countryAdapter);

            galleryView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    navigateToCountry(DestinationFragment.this.countryAdapter.getItem(position));

                }
            });

            galleryView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    // Keeps the adapter's current position in step with the gallery selection.
                    DestinationFragment.this.countryAdapter.setCurrentPos(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        this.countryAdapter.setData(countryList);

        // 从很大的位置开始并对齐到列表开头，使图片列表可以向两边循环滚动
        int centerItem = (1 << 30) - 1;
        int size = countryList.size();
        if (size > 0) {
            // Rounds down to a multiple of size: with 5 items, 1073741823 has remainder 3 and
            // becomes 1073741820. An empty list skips this step, because % 0 would throw
            // ArithmeticException.
            centerItem = centerItem - (centerItem % size);
        }

        galleryView.setSelection(centerItem);
        this.countryAdapter.setCurrentPos(centerItem);
    }

    public final void navigateToCountry(final Country2 country) {
        if (country == null) {
            return;
        }
        // This local Bundle shadows the inherited arguments field, which is why the fragment's own
        // arguments are read through this.arguments.
        Bundle arguments = new Bundle();
        arguments.putString("en_country_id", country.getId());
        arguments.putString("en_country_name", country.getCountryName());
        arguments.putBoolean("en_jump", country.isRegion());
        // en_simid is copied only when the fragment has arguments and the value is non-empty.
        if (this.arguments != null) {
            String simId = this.arguments.getString("en_simid");
            if (!TextUtils.isEmpty(simId)) {
                arguments.putString("en_simid", simId);
            }
        }
        startDetail(PackageDetailFragment3.class, arguments);
    }

    /**
     * Requests the countries under pid for the current currencyId through the global x.http()
     * manager, not the one passed to load.
     */
    public final void loadCountriesFor(final String pid) {
        String url = String.format("https://api.service.example/country/query?currencyId=%s&filter=open", currencyId);
        String url2 = url + "&pid=" + pid;
        x.http().post(PayRequests.buildPayParams(url2), new JsonCallback(null, url2) {

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                ApiResult<Country2> r = DestinationFragment.this.gson.fromJson(
                        result, new TypeToken<ApiResult<Country2>>(){}.getType());
                if (r != null && r.isSuccess()) {
                    List<Country2> list = r.getResults();
                    if (list != null) {
                        // A page destroyed before the response arrives has no entry, so the result
                        // is dropped.
                        View pageView = pageViews.get(pid);
                        if (pageView == null) {
                            return;
                        }
                        GridView grid = (GridView) pageView.findViewById(R.id.gv_destination);

                        // The grid keeps its adapter across loads, so repeat requests such as
                        // those from onResume only replace the data.
                        CountryGridAdapter countryAdapter = (CountryGridAdapter) grid.getAdapter();
                        if (countryAdapter == null) {
                            countryAdapter = new CountryGridAdapter();
                            grid.setAdapter(countryAdapter);
                        }
                        countryAdapter.setData(list);
                    } else {
                        super.onSuccessFail(r);
                    }
                }
            }

        });
    }

    @Override
    public boolean isActionBarEnabled() {
        return false;
    }

    @Override
    public void initViews(View contentView) {
        super.initViews(contentView);

        setStatusBarColor(contentView, R.color.white);

        contentView.findViewById(R.id.btn_search).setOnClickListener(this);
        allButton.setOnClickListener(this);

        galleryView.setAdapter(this.countryAdapter);

        tabView.init(viewPager);
        // hotPagerAdapter exists only from here on; load's callback and onResume call it without a
        // null check.
        this.hotPagerAdapter = new DestinationPagerAdapter();
        viewPager.setAdapter(this.hotPagerAdapter);

        // When App.stateFlag is negative and the layout has an app bar, the bar is collapsed with
        // animation 2000 ms after setup.
        if (appBarLayout != null && App.stateFlag < 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DestinationFragment.this.appBarLayout.setExpanded(false, true);
                }
            }, 2000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search: {
                // The search activity is started with request code 8192, and the fade animations
                // replace the default transition.
                startActivityForResult(new Intent(getActivity(), SearchCountryActivity.class), 8192);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            }
            case R.id.tv_all: {
                startDetail(CountryListFragment.class, null);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        // 货币变化后清空页面，再重新加载已显示页面的国家列表
        String currency = App.getInstance().getCurrencyId();
        // TextUtils.equals treats two nulls as equal, so a first resume with a null currency does
        // not clear the pages.
        if (!TextUtils.equals(currencyId, currency)) {
            currencyId = currency;
            // Clearing the list drops the page count to zero and notifies the pager.
            hotPagerAdapter.setCountries(null);
        }
        // Reloads each page that is still registered, so its grid is fetched again with the
        // current currencyId.
        for (String pid : pageViews.keySet()) {
            loadCountriesFor(pid);
        }
        super.onResume();
    }

    /**
     * 目的地页面适配器
     */
    public class DestinationPagerAdapter extends PagerAdapter {

        /**
         * Each entry's id becomes the pid of one page; null means no pages.
         */
        public List<Country2> countries;

        public void setCountries(List<Country2> countries) {
            this.countries = countries;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return countries == null ? 0 : countries.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // A page's key object is its own view, as returned by instantiateItem.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Every page is freshly inflated, and its scroll bar is shown only while App.stateFlag
            // is negative.
            View view = View.inflate(getContext(), R.layout.item_destination, null);

            NestedScrollView scroller = (NestedScrollView) view.findViewById(R.id.scrollView);
            if (scroller != null) {
                scroller.setVerticalScrollBarEnabled(App.stateFlag < 0);
            }

            final GridView grid = (GridView) view.findViewById(R.id.gv_destination);
            // The grid's adapter is looked up at click time because loadCountriesFor attaches it
            // later; clicks before that do nothing.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                    CountryGridAdapter countryAdapter = (CountryGridAdapter) grid.getAdapter();
                    if (countryAdapter != null) {
                        navigateToCountry((Country2) countryAdapter.getItem(position));
                    }
                }
            });

            String pid = countries.get(position).getId();
            // The view is registered before the request starts so that the response can find it; a
            // duplicate id overwrites the earlier page's entry.
            pageViews.put(pid, view);

            loadCountriesFor(pid);

            // The tag carries the id so that destroyItem can remove the matching map entry.
            view.setTag(pid);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            View view = (View) object;
            String pid = (String) view.getTag();
            pageViews.remove(pid);
            container.removeView(view);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages that are still registered keep their place; any other object is reported as
            // gone, so the pager removes it.
            return pageViews.containsValue(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }
    }

    /**
     * 目的地网格中的国家名字、图片和价格
     */
    public class CountryGridAdapter extends DataListAdapter<Country2> {

        /**
         * Shared by all cells: the default country drawable shows while loading and on failure,
         * and both the placeholder and the image are stretched with FIT_XY.
         */
        public ImageOptions imageOptions;

        public CountryGridAdapter() {
            imageOptions = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.drawable.country_hot_default)
                    .setFailureDrawableId(R.drawable.country_hot_default)
                    .setPlaceholderScaleType(ImageView.ScaleType.FIT_XY)
                    .setImageScaleType(ImageView.ScaleType.FIT_XY)
                    .build();
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // A new cell looks up its child views once and keeps them in a ViewHolder tag;
            // recycled cells reuse that holder.
            if (view == null) {
                view = View.inflate(getContext(), R.layout.item_gv_destination, null);
                holder = new ViewHolder();

                holder.countryImage = (ImageView) view.findViewById(R.id.iv_hotrecommend);

                holder.countryName = (TextView) view.findViewById(R.id.tv_country_name);

                holder.lowPriceLayout = view.findViewById(R.id.low_price);

                holder.lowPriceUnit = (TextView) view.findViewById(R.id.low_price_b);

                holder.lowPriceValue = (TextView) view.findViewById(R.id.low_price_c);

                holder.newLogo = view.findViewById(R.id.rl_new_logo);

                holder.hotLogo = view.findViewById(R.id.rl_hot_logo);

                holder.priceText = (TextView) view.findViewById(R.id.tv_price);

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            Country2 item = (Country2) this.getItem(position);

            x.image().bind(holder.countryImage, item.getImgM(), imageOptions);

            holder.lowPriceUnit.setText(item.getUnit());
            holder.lowPriceValue.setText(item.getLowPrice());

            // The unit and the low price fill the string resource, and Html.fromHtml renders any
            // markup it contains.
            String price = getString(R.string.low_to_price_blue,
                    item.getUnit(), item.getLowPrice());

            holder.priceText.setText(Html.fromHtml(price));

            holder.countryName.setText(item.getCountryName());
            // The new and hot badges are taken out of the layout with GONE rather than just
            // hidden.
            holder.newLogo.setVisibility(item.getNewFlag() ? View.VISIBLE : View.GONE);
            holder.hotLogo.setVisibility(item.getHotFlag() ? View.VISIBLE : View.GONE);
            return view;
        }

    }
}
