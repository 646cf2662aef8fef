/*
 * Weather screen that pages through the user's saved cities, one WeatherFragment per city, with a
 * row of dot indicators kept in step with the pager. The cities list feeds the adapter, the dots
 * and the stored rows. Adding a city through the chooser (request 207) or deleting the current
 * page updates the list, the dots and the adapter together, then writes the change to the xUtils
 * database on a background thread. A toolbar button flips the temperature unit and pushes the
 * change into every live fragment.
 */
package com.elmevik.ws.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.model.CityItem;
import app.ui.WeatherFragment;
import app.util.AppSettings;

import com.base.abs.BaseActivity;
import com.elmevik.ws.myapp.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_weather)
public class WeatherActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.banner)
    private ViewPager bannerPager;
    @ViewInject(android.R.id.primary)
    private LinearLayout dotContainer;
    @ViewInject(R.id.tv_weather_du0)
    private View unitCelsiusView;
    @ViewInject(R.id.tv_weather_du1)
    private View unitFahrenheitView;

    /**
     * Backing list for the adapter's count and items; onCreate replaces it with the list loaded
     * from the database, which works because the adapter reads this field on every call.
     */
    private List<CityItem> cities = new ArrayList<>();

    private TextView toolbarTitle;
    private PagerAdapter pagerAdapter;
    /**
     * Activates only the dot whose index equals the selected page, which relies on there being one
     * dot per city in list order.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            int child = dotContainer.getChildCount();
            for (int n = 0; n < child; n++) {
                dotContainer.getChildAt(n).setActivated(n == position);
            }
        }
    };

    @Override
    public int getPageId() {
        return -13;
    }

    /**
     * Rebuilds one dot per city and activates the one at the pager's current item; -2 is
     * WRAP_CONTENT, and the margins are 6 pixels on each side.
     */
    private void refreshDots() {
        dotContainer.bringToFront();
        dotContainer.removeAllViews();
        int count = cities.size();
        int position = bannerPager.getCurrentItem();
        ImageView imageView;
        LinearLayout.LayoutParams lp;
        for (int n = 0; n < count; n++) {
            imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.weather_dot_select);
            lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(6, 0, 6, 0);
            imageView.setLayoutParams(lp);
            if (position == n) imageView.setActivated(true);
            dotContainer.addView(imageView);
        }
        dotContainer.invalidate();
    }

    /**
     * Runs only with fine-location permission, taking the last GPS fix and falling back to the
     * network provider; the result is only logged.
     */
    private void requestLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                LogUtil.d("[" + location.getLatitude() + "," + location.getLongitude() + "]");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser adds nothing.
        if (requestCode == 207 && resultCode == RESULT_OK) { //选择归属地返回
            String name = data.getStringExtra("city_name");
            String id = data.getStringExtra("city_id");
            final CityItem city = new CityItem(id, name);
            // indexOf relies on CityItem's equals, so picking a city that is already listed jumps
            // to its page instead of adding a duplicate.
            int n = cities.indexOf(city);
            if (n >= 0) {
                bannerPager.setCurrentItem(n);
            } else {
                cities.add(city);
                // Dots and adapter are refreshed before the pager moves, so the new last page
                // exists when it is selected.
                refreshDots();
                pagerAdapter.notifyDataSetChanged();
                // Moves to the first page, then to the new last one.
                bannerPager.setCurrentItem(0);
                bannerPager.setCurrentItem(cities.size() - 1);
                LogUtil.d("weather add city:" + name);
                // The save runs on a plain thread, off the UI thread; a failure is only logged,
                // and the in-memory list keeps the city.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            x.getDb(AppSettings.daoConfig).save(city);
                        } catch (DbException e) {
                            LogUtil.e("save fail", e);
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_menu: {
                // Removes the city on the current page; with no cities there is nothing to delete.
                if (cities.size() <= 0) break;
                final int position = bannerPager.getCurrentItem();
                final CityItem city = cities.remove(position);
                // The dot at the same index is removed directly instead of the whole row being
                // rebuilt.
                dotContainer.removeViewAt(position);
                // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild
                // every page from the shortened list.
                pagerAdapter.notifyDataSetChanged();
                if (cities.size() > 0) {
                    // Selects the page before the removed one, or 0. ViewPager fires no
                    // onPageSelected when the index is unchanged; for example, deleting page 0 of
                    // three keeps index 0. The listener is therefore called by hand to activate
                    // the right dot.
                    bannerPager.setCurrentItem(position > 0 ? position - 1 : 0);
                    pageChangeListener.onPageSelected(bannerPager.getCurrentItem());
                }
                LogUtil.d("dataList.size=" + cities.size());
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            x.getDb(AppSettings.daoConfig).delete(city);
                        } catch (DbException e) {
                            LogUtil.e("delete fail", e);
                        }
                    }
                }.start();
                break;
            }
            case R.id.view_add:
                Intent intent = new Intent(this, ChooseWeatherCityActivity.class);
                this.startActivityForResult(intent, 207);
                overridePendingTransition(R.anim.down_enter, 0);
                break;
            case R.id.view_change: {
                // Inverts the stored unit; a true value disables the Celsius view and enables the
                // Fahrenheit one, the same mapping onCreate uses.
                boolean flag = !AppSettings.isTempUnit();
                if (flag) {
                    unitCelsiusView.setEnabled(false);
                    unitFahrenheitView.setEnabled(true);
                } else {//摄氏度
                    unitCelsiusView.setEnabled(true);
                    unitFahrenheitView.setEnabled(false);
                }
                AppSettings.setTempUnit(flag);
                if (cities.size() > 0) {
                    Fragment fwf;
                    // Every non-null fragment held by the support manager is cast to
                    // WeatherFragment, so this activity must host no other fragment type.
                    List<Fragment> funs = getSupportFragmentManager().getFragments();
                    int size = funs.size();
                    for (int n = 0; n < size; n++) {
                        fwf = funs.get(n);
                        if (fwf != null)
                            ((WeatherFragment) fwf).updateWeatherViews();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View toolbarView = findViewById(R.id.fragment_toolbar);
        toolbarView.bringToFront();
        Toolbar toolbar = (Toolbar) toolbarView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.bringToFront();
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
        } else {
            LogUtil.e("fragment toolbar is not find");
        }
        findViewById(R.id.toolbar_menu).setOnClickListener(this);
        findViewById(R.id.view_add).setOnClickListener(this);
        findViewById(R.id.view_change).setOnClickListener(this);
        // getCount and getItem read the cities field live, and each page gets its city's id and
        // name as arguments.
        pagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return cities.size();
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = new WeatherFragment();
                Bundle args = new Bundle();
                CityItem city = cities.get(position);
                args.putString("city_id", city.getId());
                args.putString("city_name", city.getName());
                fragment.setArguments(args);
                LogUtil.d("show city:" + city);
                return fragment;
            }

            // POSITION_NONE makes every notifyDataSetChanged recreate all pages, which keeps the
            // pages in line with the list after inserts and removals.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        // Restores the enabled state of the unit views from the stored setting.
        if (AppSettings.isTempUnit()) {
            unitCelsiusView.setEnabled(false);
            unitFahrenheitView.setEnabled(true);
        } else {
            unitCelsiusView.setEnabled(true);
            unitFahrenheitView.setEnabled(false);
        }
        bannerPager.setAdapter(pagerAdapter);
        bannerPager.addOnPageChangeListener(pageChangeListener);
        bannerPager.setCurrentItem(0);
        try {
            List<CityItem> list = x.getDb(AppSettings.daoConfig).selector(CityItem.class).findAll();
            // A null result keeps the empty list.
            if (list != null) cities = list;
            // With no saved city the chooser opens at once, and its answer comes back as request
            // 207.
            if (cities.size() == 0) {
                Intent intent = new Intent(this, ChooseWeatherCityActivity.class);
                this.startActivityForResult(intent, 207);
            }
            refreshDots();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Tells the pager the list may have been replaced, so the loaded cities get pages.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any granted first permission, whatever the request code, triggers a location read.
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }
}
