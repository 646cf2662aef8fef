/*
 * Lets the user create or edit an address. initViews fills the form from an optional JSON
 * argument, and load fetches the server's country list while reading the bundled province data in
 * the background. Tapping the area field picks a province, city and county into addressInfo. When
 * the server offers one non-default country or several, the area data comes from a per-country
 * JSON file that is downloaded once and parsed on the thread pool before the picker opens.
 * submitAddress checks the fields in order, sends addressInfo as encoded JSON in the request URL,
 * and closes the screen when the server answers with status 1.
 */
package app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;

import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.Address;
import app.model.ApiResult;
import app.model.CountryInfo;
import app.base.BaseFragment;
import app.base.JsonCallback;
import app.util.AppSettings;
import app.util.FileUtils;
import app.util.NumberSyncManager;
import app.util.PayRequests;
import app.picker.AddressPicker;
import app.picker.PickerDialog;
import app.io.StreamUtil;
import app.config.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xutils.HttpManager;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.create_address)
public class AddressEditFragment extends BaseFragment implements View.OnClickListener
{
    @ViewInject(R.id.et_user_name)
    public EditText nameInput;
    @ViewInject(R.id.et_user_phone)
    public EditText phoneInput;
    @ViewInject(R.id.et_user_address)
    public EditText addressInput;
    @ViewInject(R.id.tv_user_area)
    public TextView areaText;
    @ViewInject(R.id.tv_order_country)
    public TextView countryText;
    @ViewInject(R.id.iv_country_right)
    public ImageView countryArrow;

    /**
     * Each error view is marked with setActivated(true) when its field fails a check. It is
     * cleared by errorResetWatcher or by a tap on the matching field.
     */
    @ViewInject(R.id.view_error_name)
    public View nameError;
    @ViewInject(R.id.view_error_phone)
    public View phoneError;
    @ViewInject(R.id.view_error_area)
    public View areaError;
    @ViewInject(R.id.view_error_address)
    public View addressError;
    @ViewInject(R.id.view_error_country)
    public View countryError;

    @ViewInject(R.id.tv_ok)
    public View okButton;
    @ViewInject(R.id.toolbar_menu)
    public TextView saveButton;

    /**
     * The address being built. submitAddress sends this object as it stands, so every picker
     * writes its choice here as well as into the views.
     */
    public Address addressInfo = new Address();
    /**
     * Filled off the main thread, either from the bundled asset in load or from a country file in
     * loadCityFile, and read by openAddressPicker.
     */
    public ArrayList<Province> provinceList;
    /**
     * True only when a non-empty JSON address arrived in the arguments and parsed to non-null. It
     * selects the modify endpoint over add and makes bindCountryList look up the saved country.
     */
    public boolean editMode = false;
    public List<CountryInfo> countryList;
    /**
     * The country whose downloaded area file the area tap uses. It is set by the single-country
     * case in load, by bindCountryList in edit mode, or by showCountryPicker.
     */
    public CountryInfo selectedCountry;
    /**
     * True only when the server returns exactly one country and that country differs from the
     * defaults in address version or id.
     */
    public boolean useCustomCountry = false;
    public int textColorNormal;
    public int hintColor;

    @Override public void initViews(View view){
        hintColor = getResources().getColor(R.color.gc_gray_99);
        textColorNormal = getResources().getColor(R.color.gc_gray_33);

        // Gson returns null for the JSON text null, so the check below falls back to a fresh
        // Address in add mode.
        Bundle bundle = arguments;
        if(bundle != null){
            String jsonAddress = bundle.getString("en_json");
            if(!TextUtils.isEmpty(jsonAddress)) {
                addressInfo = gson.fromJson(jsonAddress, Address.class);
                editMode = true;
            }
            if(addressInfo == null) {
                addressInfo = new Address();
                editMode = false;
            }
        }

        super.initViews(view);

        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(this);

        areaText.setOnClickListener(this);
        addressInput.setOnClickListener(this);
        countryText.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // One watcher on all five fields clears every error marker as soon as any of them changes,
        // including through the setText calls further down.
        nameInput.addTextChangedListener(errorResetWatcher);
        phoneInput.addTextChangedListener(errorResetWatcher);
        addressInput.addTextChangedListener(errorResetWatcher);
        areaText.addTextChangedListener(errorResetWatcher);
        countryText.addTextChangedListener(errorResetWatcher);

        // resetCountry runs before the saved values are written, so in edit mode the saved country
        // name replaces its default label.
        resetCountry();
        countryText.setTextColor(textColorNormal);
        // An id of zero or more is treated as an existing address whose fields fill the form. A
        // negative id leaves the area row in the hint colour.
        if( addressInfo.getId() >= 0 ) {
            nameInput.setText(addressInfo.getContact());
            phoneInput.setText(addressInfo.getPhone());
            areaText.setText(String.format("%s %s %s", addressInfo.getProvinceName(),
                    addressInfo.getCityName(), addressInfo.getCountyName()));
            addressInput.setText(addressInfo.getAddress());
            countryText.setText(addressInfo.getCountryName());
            areaText.setTextColor(textColorNormal);
        }else{
            areaText.setTextColor(hintColor);
        }
    }

    @Override public int getTitleRes() {
        return R.string.title_create_address;
    }

    @Override public int getStatsIdRes() {
        return 116;
    }


    /**
     * The bundled province file is read only while provinceList is null. Because the read runs on
     * App.threadPool, openAddressPicker's caller can still find the list empty, and the area tap
     * then calls load again.
     */
    @Override public void load(HttpManager http) {
        if(provinceList == null){
            App.threadPool.submit(new Runnable(){
                @Override public void run() {
                    try{
                        InputStream is = getContext().getAssets().open(App.language+"_city.json");
                        String json = StreamUtil.readString(is);
                        provinceList = gson.fromJson(json, new TypeToken<List<Province>>(){}.getType());
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }

        super.load(http);

        String api_countryList = "https://api.appservice.example/country/address/list";
        RequestParams rp = PayRequests.buildPayParams(api_countryList);
        http.post(rp, new JsonCallback(this, api_countryList){
            @Override public void onSuccess(String result) {
                super.onSuccess(result);

                ApiResult<CountryInfo> list = gson.fromJson(result,
                        new TypeToken<ApiResult<CountryInfo>>(){}.getType());
                if(list != null && list.isSuccess()){
                    countryList = list.getResults();
                    // The country count decides the case: more than one makes the country row
                    // selectable, exactly one is compared with the defaults, and none resets to
                    // the default country.
                    int countrySize = countryList == null ? 0 : countryList.size();

                    if(countrySize > 1 )
                    {
                        bindCountryList(countryList);
                    }else if(countrySize == 1){
                        resetCountry();
                        CountryInfo country = countryList.get(0);
                        if( country != null ){
                            // A single country counts as custom if its version or its id differs
                            // from the defaults. For example, the default id with a different
                            // version still sets useCustomCountry, so the area tap downloads that
                            // country's file instead of using the bundled one.
                            int countryVersion = Integer.valueOf(country.getCountryAddressVersion());
                            if(countryVersion != AppConstants.DEFAULT_ADDRESS_VERSION
                                    || Integer.valueOf(country.getCountryId()) != AppConstants.DEFAULT_COUNTRY_ID) {
                                countryText.setText(country.getCountryName());
                                useCustomCountry = true;
                                selectedCountry = country;
                            }else{
                                useCustomCountry = false;
                            }
                        }
                    }else {
                        resetCountry();
                    }
                }
            }
        });
    }

    /**
     * Makes the country row read-only and hides its arrow. Only a new address (negative id) gets
     * the default country label, so an edited address keeps its saved name.
     */
    public final void resetCountry(){
        countryText.setClickable(false);
        countryArrow.setVisibility(View.GONE);
        if(addressInfo.getId() < 0)
            countryText.setText(getString(R.string.china));
    }

    /**
     * Downloads the country's area file under a fixed temporary name, then renames it to filename
     * so that FileUtils.isDownloaded finds it on the next tap. On error the loading indicator
     * shown by onClick is hidden here and the file under the temporary name is deleted.
     */
    public final void downloadCityFile(CountryInfo country, final String filename){
        NumberSyncManager.downloadFile(country.getCountryAddressUrl(), AppConstants.CITY_DOWNLOAD_NAME, new Callback.ProgressCallback<File>(){
            @Override public void onWaiting() {
            }

            @Override public void onStarted() {
            }

            @Override public void onLoading(long total, long current, boolean isDownloading) {
            }

            @Override public void onSuccess(File result) {
                File cityFile = FileUtils.renameFile(result, filename);
                loadCityFile(cityFile);
            }

            @Override public void onFinished() {
            }

            @Override public void onError(Throwable ex, boolean isOnCallback) {
                hideLoading();
                File file = FileUtils.getDownloadFile(AppConstants.CITY_DOWNLOAD_NAME);
                FileUtils.deleteFile(file.getAbsolutePath());
            }

            @Override public void onCancelled(Callback.CancelledException cex) {
            }
        });
    }

    /**
     * In edit mode, each country's string id is compared with the saved numeric country id.
     * selectedCountry becomes the saved country if the server still lists it and stays unchanged
     * otherwise. In add mode the row shows the empty-choice label in the hint colour.
     */
    public final void bindCountryList(List<CountryInfo> countries){
        countryText.setClickable(true);
        countryText.setOnClickListener(this);
        countryArrow.setVisibility(View.VISIBLE);

        if(editMode){
            for(CountryInfo country : countries){
                if(country.getCountryId().equals(""+addressInfo.getCountryId())){
                    selectedCountry = country;
                    break;
                }
            }
        }else{
            countryText.setTextColor(hintColor);
            countryText.setText(getString(R.string.order_empty));
        }
    }

    /**
     * Parses the file on the thread pool, then returns to the UI thread to hide the loading
     * indicator. Only after a successful parse does it open the picker with the new provinceList.
     */
    public final void loadCityFile(final File file){
        App.threadPool.submit(new Runnable(){
            @Override public void run() {
                try{
                    InputStream is = new FileInputStream(file);
                    String json = StreamUtil.readString(is);
                    provinceList = gson.fromJson(json, new TypeToken<List<Province>>(){}.getType());

                    getActivity().runOnUiThread(new Runnable(){
                        @Override public void run() {
                            hideLoading();
                            openAddressPicker();
                        }
                    });
                }catch(Exception e){
                    e.printStackTrace();
                    getActivity().runOnUiThread(new Runnable(){
                        @Override public void run() {
                            hideLoading();
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks name, phone, area and street address in that order and marks only the first failure.
     * The area counts as missing while the county id is negative, which showCountryPicker sets
     * after a country change. who is the tapped view, disabled by onClick; it is re-enabled on a
     * failed check, on an encoding error, or in onFinished once the request ends.
     */
    public final void submitAddress(final View who){
        String name = nameInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String address = addressInput.getText().toString();

        View errorV = null;
        if(TextUtils.isEmpty(name.trim()))
            errorV = nameError;
        else if(TextUtils.isEmpty(phone.trim()))
            errorV = phoneError;
        else if(addressInfo.getCountyId() < 0)
            errorV = areaError;
        else if(TextUtils.isEmpty(address.trim()))
            errorV = addressError;

        if(errorV != null){
            errorV.setActivated(true);
            who.setEnabled(true);
            return;
        }

        who.setEnabled(false);
        addressInfo.setContact(name);
        addressInfo.setPhone(phone);
        addressInfo.setAddress(address);

        try{
            // The whole address travels as URL-encoded JSON in the params query value. editMode
            // picks the modify endpoint, otherwise the add endpoint.
            String params = URLEncoder.encode(gson.toJson(addressInfo), "UTF8");
            String url;
            if(editMode)
                url = "https://api.appservice.example/account/address/modify?params="+params;
            else
                url = "https://api.appservice.example/account/address/add?params="+params;

            RequestParams rp = PayRequests.buildPayParams(url);
            org.xutils.x.http().post(rp, new JsonCallback(this, url){
                @Override public void onSuccess(String result) {
                    super.onSuccess(result);

                    ApiResult rt = gson.fromJson(result,
                            new TypeToken<ApiResult<Address>>(){}.getType());

                    // Status 1 means saved, and the screen closes through onBackPressed.
                    // getActivity is checked because it returns null once the fragment is
                    // detached, which can happen before the reply arrives.
                    if( rt != null && rt.status == 1 ){
                        Activity activity = getActivity();
                        if(activity != null)
                            activity.onBackPressed();
                    }else
                        super.onSuccessFail(rt);
                }

                @Override public void onFinished() {
                    super.onFinished();
                    who.setEnabled(true);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
            who.setEnabled(true);
        }
    }

    /**
     * The address's country comes from selectedCountry, or from the default id and label when none
     * was chosen. The ids are zeroed before the names are set and are written only if all three
     * area ids parse. If any parse fails, all three ids stay 0, which submitAddress accepts
     * because it rejects only negative county ids.
     */
    public final void openAddressPicker(){
        AddressPicker picker = new AddressPicker(getActivity(), provinceList);
        AppSettings.styleDialog(getResources(), picker);
        picker.setCountryLabel(countryText.getText().toString().trim());
        picker.setOnAddressPickListener(new AddressPicker.OnAddressPickListener(){
            @Override public void onAddressPicked(Province province, City city, County county) {
                if( selectedCountry != null ){
                    addressInfo.setCountryId(Long.parseLong(selectedCountry.getCountryId()));
                    addressInfo.setCountryName(selectedCountry.getCountryName());
                }else{
                    addressInfo.setCountryId(AppConstants.DEFAULT_COUNTRY_ID);
                    addressInfo.setCountryName(getString(R.string.china));
                }
                addressInfo.setProvinceId(0);
                addressInfo.setCityId(0);
                addressInfo.setCountyId(0);
                addressInfo.setProvinceName(province.getAreaName());
                addressInfo.setCityName(city.getAreaName());
                addressInfo.setCountyName(county.getAreaName());
                areaText.setText(province.getAreaName() +" "
                        +city.getAreaName() +" "+county.getAreaName());
                areaText.setTextColor(textColorNormal);
                try{
                    long prov = Long.parseLong(province.getAreaId());
                    long ctry = Long.parseLong(city.getAreaId());
                    long coty = Long.parseLong(county.getAreaId());
                    addressInfo.setProvinceId(prov);
                    addressInfo.setCityId(ctry);
                    addressInfo.setCountyId(coty);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        picker.show();
    }

    /**
     * Does nothing until load has filled countryList. Choosing a country clears the area and sets
     * the county id to -1, so submitAddress requires a new area pick for the new country. If the
     * chosen id is not numeric, selectedCountry is still updated but the later steps are skipped.
     */
    public final void showCountryPicker(){
        if(countryList != null){
            PickerDialog picker = new PickerDialog<>(getActivity(), countryList);
            AppSettings.styleDialog(getResources(), picker);
            picker.setOnItemPickListener(new PickerDialog.OnItemPickListener<CountryInfo>(){
                @Override public void onItemPicked(int i, CountryInfo country) {
                    try {
                        selectedCountry = country;
                        addressInfo.setCountryId(Long.parseLong(country.getCountryId()));
                        countryText.setText(country.getCountryName());
                        countryText.setTextColor(textColorNormal);
                        areaText.setText("");
                        areaText.setHint(getString(R.string.order_empty));
                        addressInfo.setCountyId(-1);
                    } catch (Exception e) { }
                }
            });
            picker.show();
        }
    }

    /**
     * The tapped view is disabled while its action runs and re-enabled at the end. The submit
     * branch returns early and leaves re-enabling to submitAddress; the early return in the area
     * branch re-enables it itself.
     */
    @Override public void onClick(final View who)
    {
        who.setEnabled(false);
        switch (who.getId())
        {
            case R.id.toolbar_menu:
            case R.id.tv_ok:
                submitAddress(who);
                return;

            case R.id.et_user_address:{
                addressError.setActivated(false);
            } break;

            case R.id.tv_order_country: {
                countryError.setActivated(false);
                showCountryPicker();
            } break;

            case R.id.tv_user_area: {
                areaError.setActivated(false);
                // A country must be chosen first only when there are several to choose from. While
                // the country id is negative, the country error is shown and the area picker stays
                // closed.
                boolean countrySelect = countryList != null && countryList.size() > 1;
                boolean checkCountryError = countrySelect && addressInfo.getCountryId() < 0;
                if(checkCountryError){
                    countryError.setActivated(true);
                    who.setEnabled(true);
                    return;
                }

                // With neither a single custom country nor a choice of several, the bundled
                // province data is used. If that data is not loaded yet, load runs again,
                // restarting the asset read and refetching the country list, and the picker does
                // not open until the next tap.
                if(!useCustomCountry && !countrySelect){
                    if(provinceList != null && provinceList.size() > 0)
                        openAddressPicker();
                    else
                        load(org.xutils.x.http());
                }else if( selectedCountry != null ){
                    // The name ties the cached file to the language, country id and address
                    // version. For example, language L, id 7 and version 2 give L_7_2.json, so a
                    // new version from the server causes a fresh download.
                    String filename = App.language+"_"+selectedCountry.getCountryId()+"_"+selectedCountry.getCountryAddressVersion()+".json";
                    showLoading();
                    if(!FileUtils.isDownloaded(filename)){
                        downloadCityFile(selectedCountry, filename);
                    }else{
                        loadCityFile(FileUtils.getDownloadFile(filename));
                    }
                }
            } break;
        }
        who.setEnabled(true);
    }

    /**
     * Clears all five error markers before any watched field changes, whichever field it is.
     */
    public TextWatcher errorResetWatcher = new TextWatcher(){
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            nameError.setActivated(false);
            phoneError.setActivated(false);
            areaError.setActivated(false);
            addressError.setActivated(false);
            countryError.setActivated(false);
        }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override public void afterTextChanged(Editable s) {
        }
    };

    /**
     * The empty body means loading messages are ignored on this screen.
     */
    @Override public void handleLoadingMessage(android.os.Message msg) {
    }
}
