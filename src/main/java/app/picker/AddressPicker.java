package app.picker;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.dialog.DialogBuilder;
import cn.qqtheme.framework.entity.City;
import cn.qqtheme.framework.entity.County;
import cn.qqtheme.framework.entity.Province;
import org.xutils.common.util.DensityUtil;

/**
 * Three-column area picker (province, city, county) under an optional country label. Choosing a
 * province refills the cities, choosing a city refills the counties; OK reports the three chosen.
 */
public class AddressPicker extends DialogBuilder {

    public interface OnAddressPickListener {
        void onAddressPicked(Province province, City city, County county);
    }

    public List<Province> provinces = new ArrayList<>();
    public String countryLabel;
    public OnAddressPickListener onAddressPickListener;
    public Column provinceColumn, cityColumn, countyColumn;

    public AddressPicker(Activity activity, List<Province> provinces) {
        super(activity);
        if (provinces != null) {
            this.provinces.addAll(provinces);
        }
    }

    public void setCountryLabel(String countryLabel) {
        this.countryLabel = countryLabel;
    }

    public void setOnAddressPickListener(OnAddressPickListener onAddressPickListener) {
        this.onAddressPickListener = onAddressPickListener;
    }

    @Override
    public View makeContentView() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(countryLabel)) {
            layout.addView(newText(countryLabel, contentTextColor),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(40)));
        }
        LinearLayout columns = new LinearLayout(activity);
        columns.setOrientation(LinearLayout.HORIZONTAL);
        provinceColumn = new Column(5);
        cityColumn = new Column(5);
        countyColumn = new Column(5);
        columns.addView(provinceColumn.listView);
        columns.addView(cityColumn.listView);
        columns.addView(countyColumn.listView);
        layout.addView(columns);

        provinceColumn.onChange = new Runnable() {
            @Override
            public void run() {
                fillCities();
            }
        };
        cityColumn.onChange = new Runnable() {
            @Override
            public void run() {
                fillCounties();
            }
        };
        List<String> names = new ArrayList<>();
        for (Province province : provinces) {
            names.add(province.getAreaName());
        }
        provinceColumn.setLabels(names, 0);
        fillCities();
        return layout;
    }

    public final Province selectedProvince() {
        return provinceColumn.selected < 0 ? null : provinces.get(provinceColumn.selected);
    }

    public final City selectedCity() {
        Province province = selectedProvince();
        return province == null || cityColumn.selected < 0 ? null : province.getCities().get(cityColumn.selected);
    }

    public final County selectedCounty() {
        City city = selectedCity();
        return city == null || countyColumn.selected < 0 ? null : city.getCounties().get(countyColumn.selected);
    }

    public final void fillCities() {
        List<String> names = new ArrayList<>();
        Province province = selectedProvince();
        if (province != null) {
            for (City city : province.getCities()) {
                names.add(city.getAreaName());
            }
        }
        cityColumn.setLabels(names, 0);
        fillCounties();
    }

    public final void fillCounties() {
        List<String> names = new ArrayList<>();
        City city = selectedCity();
        if (city != null) {
            for (County county : city.getCounties()) {
                names.add(county.getAreaName());
            }
        }
        countyColumn.setLabels(names, 0);
    }

    @Override
    public void onSubmit() {
        County county = selectedCounty();
        // Only a complete province / city / county choice is reported.
        if (county != null && onAddressPickListener != null) {
            onAddressPickListener.onAddressPicked(selectedProvince(), selectedCity(), county);
        }
    }
}
