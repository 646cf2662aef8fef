/*
 * Collects a pickup address into one StationInfo order: card ID, take date, and a country, city
 * and site. It then returns the order to the calling activity by storing it in App.userDetail.
 * load fetches countries, and each successful lookup fills the next list; loadCities and loadSites
 * pick an entry themselves only when their list holds exactly one item, then chain downward.
 * Choosing a higher level in onClick clears the levels below it and reloads them. refreshForm
 * redraws every field from order after each change, and save checks the fields in a fixed order,
 * marking the first one missing.
 */
package app.ui;

import android.app.Activity;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.base.BaseFragment;
import app.base.JsonCallback;
import app.model.ApiResult;
import app.model.FormattedTime;
import app.model.StationInfo;
import app.util.AppSettings;
import app.util.PayRequests;
import app.picker.PickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.create_address_airplane)
public class CreateAirAddressFragment extends BaseFragment implements View.OnClickListener{

    @ViewInject(R.id.toolbar_menu)
    public TextView menuView;
    @ViewInject(R.id.user_code)
    public EditText codeInput;
    @ViewInject(R.id.tv_order_date)
    public TextView dateView;
    @ViewInject(R.id.tv_order_country)
    public TextView countryView;
    @ViewInject(R.id.tv_order_city)
    public TextView cityView;
    @ViewInject(R.id.tv_order_address)
    public TextView siteView;
    @ViewInject(R.id.tv_address_airplane)
    public TextView addressView;

    /**
     * Error markers for save: onClick activates the one for the first missing field, and that
     * field's own handler deactivates it again (the card ID watcher, the date click, the city
     * click with a loaded list, the site click).
     */
    @ViewInject(R.id.view_error_phone)
    public View phoneErrorView;
    @ViewInject(R.id.view_error_date)
    public View dateErrorView;
    @ViewInject(R.id.view_error_area)
    public View areaErrorView;
    @ViewInject(R.id.view_error_address)
    public View addressErrorView;

    /**
     * Read from resources in initViews: errorColor marks a field still showing order_empty,
     * normalColor a filled one. Both stay 0 until initViews runs.
     */
    public int errorColor;
    public int normalColor;

    /**
     * The order under edit; initViews may swap in App.userDetail, and every picker writes into it.
     * A negative country, city or site id means not chosen, which is why pickers reset ids to -1
     * rather than 0.
     */
    public StationInfo order = new StationInfo();
    /**
     * Day entries for the date picker, cleared and rebuilt each time showDatePicker opens.
     */
    public ArrayList<FormattedTime> dates = new ArrayList<>();
    /**
     * Latest list from each lookup, null until its request first succeeds; onClick reloads a list
     * instead of opening its picker while it is null or empty.
     */
    public List<StationInfo> countries;
    public List<StationInfo> cities;
    public List<StationInfo> sites;

    @Override
    public int getStatsIdRes() {
        return 115;
    }

    @Override
    public int getTitleRes() {
        return R.string.title_create_air_adderss;
    }

    @Override
    public void handleLoadingMessage(Message msg) {

    }

    @Override
    public void load(final HttpManager http) {
        super.load(http);
        final String COUNTRY_URL = "https://api.service.example/serviceSite/country/query";
        // The first country is preselected unless order already has one (a restored order keeps
        // its own), then the city list is loaded for the chosen country. Each level fills
        // order and calls loadCities or loadSites in turn, so a single response can fill the whole
        // chain.
        http.post(PayRequests.buildPayParams(COUNTRY_URL), new JsonCallback(this, COUNTRY_URL) {
            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // A null parse or any status other than 1 goes to onSuccessFail.
                ApiResult<StationInfo> info = gson.fromJson(response,new TypeToken<ApiResult<StationInfo>>(){}.getType());
                if (info != null && info.status == 1) {
                    countries = info.getResults();
                    // An empty list stops here, so neither the form nor order changes and no city
                    // lookup starts.
                    if (countries.isEmpty()) return;
                    StationInfo val = countries.get(0);
                    if (order.getCountryId() < 0) {
                        order.setCountryId(val.getCountryId());
                        order.setCountryName(val.getCountryName());
                    }
                    refreshForm();
                    loadCities(order.getCountryId());
                }else {
                    super.onSuccessFail(info);
                }
            }
        });
    }

    /**
     * Redraws the form from order: each unset field shows order_empty in errorColor, each set one
     * its value in normalColor, and the summary line appears only when both a date and a site name
     * are set.
     */
    public final void refreshForm(){
        long tDate = 0L;
        String tCountry = null;
        String tCity = null;
        String tSite = null;
        if(order != null){
            // setText fires the card ID watcher from initViews, which writes the same text back
            // into order and deactivates phoneErrorView, so any redraw clears the phone error.
            codeInput.setText(order.getCardID());
            tDate = order.getTakeDate();
            tCountry = order.getCountryName();
            tCity = order.getCityName();
            tSite = order.getSiteName();
        }
        // a take date not above Integer.MAX_VALUE counts as not chosen
        if(tDate <= Integer.MAX_VALUE){
            dateView.setTextColor(errorColor);
            dateView.setText(R.string.order_empty);
        }else {
            dateView.setTextColor(normalColor);
            order.setTakeDate(tDate);
            dateView.setText(App.dateFormat.format(tDate));
        }
        if(TextUtils.isEmpty(tCountry)){
            countryView.setTextColor(errorColor);
            countryView.setText(R.string.order_empty);
        }else {
            countryView.setTextColor(normalColor);
            countryView.setText(tCountry);
        }
        if(TextUtils.isEmpty(tCity)){
            cityView.setTextColor(errorColor);
            cityView.setText(R.string.order_empty);
        }else {
            cityView.setTextColor(normalColor);
            cityView.setText(tCity);
        }
        if(TextUtils.isEmpty(tSite)){
            siteView.setTextColor(errorColor);
            siteView.setText(R.string.order_empty);
        }else {
            siteView.setTextColor(normalColor);
            siteView.setText(tSite);
        }
        // For example, a chosen date with siteName still null hides the summary, as does a site
        // with no date.
        if(tDate <= Integer.MAX_VALUE || TextUtils.isEmpty(tSite)){
            addressView.setText("");
            addressView.setVisibility(View.GONE);
        }else {
            // The date is formatted with App.dateFormat, the same format the date view uses above.
            addressView.setText(getString(R.string.tip_you_have_select,
                    App.dateFormat.format(tDate),
                    order.getAddressDetail()));
            addressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches cities for countryId and returns at once for a negative id, leaving cities as it
     * was.
     */
    public final void loadCities(long countryId){
        if(countryId < 0) return;
        final String CITY_URL = "https://api.service.example/serviceSite/city/query?countryId=" + countryId;
        x.http().post(PayRequests.buildPayParams(CITY_URL), new JsonCallback(this, CITY_URL) {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ApiResult<StationInfo> citiInfo = gson.fromJson(content, new TypeToken<ApiResult<StationInfo>>() {}.getType());
                if (citiInfo != null && citiInfo.status==1) {
                    cities = citiInfo.getResults();
                    // Auto-selects only when exactly one city exists, and only then chains the
                    // site lookup. With several cities, order keeps its current city (none after a
                    // new country is picked) until the user picks one.
                    if (cities.size() == 1) {
                        long val = cities.get(0).getCityId();
                        order.setCityId(val);
                        order.setCityName(cities.get(0).getCityName());
                        refreshForm();
                        loadSites(val);
                    }

                }else {
                    super.onSuccessFail(citiInfo);
                }
            }
        });
    }

    /**
     * Same pattern one level down: returns for a negative cityId, and a single-site result is
     * chosen by storing its id as order's id, which save then checks as the site.
     */
    public final void loadSites(long cityId){
        if(cityId < 0) return;
        final String SITE_URL = "https://api.service.example/serviceSite/site/query?cityId=" + cityId;
        x.http().post(PayRequests.buildPayParams(SITE_URL), new JsonCallback(this, SITE_URL) {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                ApiResult<StationInfo> siteInfo = gson.fromJson(content, new TypeToken<ApiResult<StationInfo>>() {}.getType());
                if (siteInfo != null && siteInfo.status==1) {
                    sites = siteInfo.getResults();
                    if (sites.size() == 1) {
                        order.setId(sites.get(0).getId());
                        order.setSiteName(sites.get(0).getSiteName());
                        refreshForm();
                    }
                }else {
                    super.onSuccessFail(siteInfo);
                }
            }
        });
    }

    /**
     * Lists one entry per day from dataMin to dataMax inclusive and opens a picker on them. For
     * example, dataMin 0 and dataMax 172,800,000 give three entries at 0, 86,400,000 and
     * 172,800,000. With dataMax left at -1 by initViews and a non-negative dataMin, the loop adds
     * nothing and the picker opens with no entries.
     */
    public final void showDatePicker() {
        // Hands App.dateFormat to FormattedTime before the entries below are built.
        FormattedTime.setDateFormat(App.dateFormat);
        long minData = order.getDataMin();
        long maxData = order.getDataMax();
        long selectData = order.getTakeDate();
        int startPosition = 0;
        int index = 0;
        dates.clear();
        while(minData <= maxData){
            dates.add(new FormattedTime(minData));
            // Only an exact millisecond match preselects; a takeDate at another time of day leaves
            // the first entry selected.
            if(selectData == minData) startPosition = index;
            // Fixed 86,400,000 ms step, so every entry keeps dataMin's time of day.
            minData += 24 * 60 * 60 * 1000;
            index++;
        }
        PickerDialog<FormattedTime> dialog = new PickerDialog<>(getActivity(), dates);
        AppSettings.styleDialog(getResources(), dialog);
        dialog.setTitle(R.string.title_date_select);
        dialog.setSelectedIndex(startPosition);
        dialog.setOnItemPickListener(new PickerDialog.OnItemPickListener<FormattedTime>() {
            @Override
            public void onItemPicked(int index, FormattedTime time) {
                dateView.setText(time.getName());
                dateView.setTextColor(normalColor);
                // refreshForm then formats the date again and shows the summary if a site is
                // already set.
                order.setTakeDate(time.getTime());
                refreshForm();
            }
        });
        dialog.show();
    }

    /**
     * Save checks card ID, date, city id and site id in that order and stops at the first missing
     * one; e.g. a card ID and date with city id -1 activates only areaErrorView. The country, city
     * and site cases open a picker on their loaded list, or start that list's lookup again when it
     * is null or empty.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.toolbar_menu://save
                if(TextUtils.isEmpty(order.getCardID())){
                    phoneErrorView.setActivated(true);
                    return;
                }
                if(order.getTakeDate() < Integer.MAX_VALUE){
                    dateErrorView.setActivated(true);
                    return;
                }
                if(order.getCityId() < 0){
                    areaErrorView.setActivated(true);
                    return;
                }
                if(order.getId() < 0){
                    addressErrorView.setActivated(true);
                    return;
                }
                // The order object itself is stored, so initViews gets it back the next time the
                // form opens; the activity then returns RESULT_OK with its own starting intent and
                // goes back.
                App.userDetail = order;
                getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
                getActivity().onBackPressed();

                break;
            case R.id.tv_order_date:
                dateErrorView.setActivated(false);
                showDatePicker();
                break;
            case R.id.tv_order_country:
                // Without a country list, the click reruns load, which also preselects the first
                // country and loads its cities.
                if(countries != null && countries.size() != 0){
                    PickerDialog<StationInfo> dialog2 = new PickerDialog<>(getActivity(), countries);
                    AppSettings.styleDialog(getResources(), dialog2);
                    dialog2.setTitle(R.string.choose_country);
                    dialog2.setOnItemPickListener(new PickerDialog.OnItemPickListener<StationInfo>() {
                        @Override
                        public void onItemPicked(int index, StationInfo countryInfo) {
                            countryView.setText(countryInfo.getName());
                            order.setCountryName(countryInfo.getName());
                            order.setCountryId(countryInfo.getCountryId());
                            // A new country invalidates the city and site, so both ids drop to -1
                            // and both names to null; left in place, the old city and site ids
                            // would still pass save.
                            order.setCityId(-1);
                            order.setCityName(null);
                            order.setId(-1);
                            order.setSiteName(null);
                            // loadCities only starts the request; refreshForm shows the cleared
                            // city and site without waiting for it.
                            loadCities(order.getCountryId());
                            refreshForm();
                        }
                    });
                    dialog2.show();
                }else {
                    load(x.http());
                }
                break;
            case R.id.tv_order_city:
                if(cities != null && cities.size() != 0){
                    // The city error mark clears only when a list is there to pick from.
                    areaErrorView.setActivated(false);
                    PickerDialog<StationInfo> dialog1 = new PickerDialog<>(getActivity(), cities);
                    AppSettings.styleDialog(getResources(), dialog1);
                    dialog1.setTitle(R.string.title_select_city);
                    dialog1.setOnItemPickListener(new PickerDialog.OnItemPickListener<StationInfo>() {
                        @Override
                        public void onItemPicked(int index, StationInfo info) {
                            cityView.setText(info.getName());
                            order.setCityName(info.getName());
                            order.setCityId(info.getCityId());
                            // A new city clears only the site; the country stays.
                            order.setId(-1);
                            order.setSiteName(null);

                            loadSites(order.getCityId());
                            refreshForm();
                        }
                    });
                    dialog1.show();
                }else {
                    // No cities yet: retries the lookup for the current country, which does
                    // nothing while no country is set.
                    loadCities(order.getCountryId());
                }

                break;
            case R.id.tv_order_address:
                // Unlike the city case, this mark clears even when the list is empty and only a
                // reload starts.
                addressErrorView.setActivated(false);
                if(sites != null && sites.size() != 0){
                    PickerDialog<StationInfo> dialog3 = new PickerDialog<>(getActivity(), sites);
                    AppSettings.styleDialog(getResources(), dialog3);
                    dialog3.setTitle(R.string.title_select_site);
                    dialog3.setOnItemPickListener(new PickerDialog.OnItemPickListener<StationInfo>() {
                        @Override
                        public void onItemPicked(int index, StationInfo stationInfo) {
                            siteView.setText(stationInfo.getName());
                            order.setSiteName(stationInfo.getName());
                            order.setId(stationInfo.getId());
                            refreshForm();
                        }
                    });
                    dialog3.show();
                }else {
                    // Does nothing while no city is chosen, since loadSites returns on a negative
                    // id.
                    loadSites(order.getCityId());
                }

                break;

        }
    }

    @Override
    public void initViews(View rootView) {
        super.initViews(rootView);
        errorColor = getResources().getColor(R.color.textGrayC8);
        normalColor = getResources().getColor(R.color.textBlack);

        dateView.setOnClickListener(this);
        countryView.setOnClickListener(this);
        cityView.setOnClickListener(this);
        siteView.setOnClickListener(this);
        menuView.setText(R.string.save);
        menuView.setOnClickListener(this);

        // Keeps order's card ID in step with the field on every change, including the setText
        // calls from refreshForm, and clears the phone error mark.
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                if(order != null)
                    order.setCardID(editable.toString());
                phoneErrorView.setActivated(false);
            }
        });

        // A saved order replaces the fresh one, and then takes dataMin and dataMax from the
        // arguments.
        if(App.userDetail != null) {
            order = App.userDetail;
            refreshForm();
        }
        // These run after any restore: without en_data_text the range starts now, and without
        // en_number dataMax is -1, so showDatePicker lists no days.
        order.setDataMin(arguments.getLong("en_data_text", System.currentTimeMillis()));
        order.setDataMax(arguments.getLong("en_number", -1));
    }
}
