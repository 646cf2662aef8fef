/*
 * Tests the address form. open stubs the country list, opens the page and waits until the
 * provinces from the bundled area data are loaded. The add test checks that the area and then the
 * street are required in turn, and that the picker's default choice fills the area. It also checks
 * that the sent Address carries the ids of the chosen province, city and county. Another test
 * checks the structure of the bundled area files. Edit mode fills the form from en_json and sends
 * a modify with the same id instead of an add.
 */
package app.ui;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;

import java.net.URLDecoder;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.Address;
import cn.qqtheme.framework.entity.Province;
import support.AppTest;

/** O4: adding and changing an address, with the areas from the bundled area data. */
public class AddressEditFragmentTest extends AppTest {

    private AddressEditFragment open(Bundle args) throws Exception {
        answerOk("/country/address/list", "[]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(AddressEditFragment.class, args);
        AddressEditFragment f = fragment(a, AddressEditFragment.class);
        // Both the area data and the country list request must be done before the form is used.
        waitFor(() -> f.provinceList != null && !backend.requests("/country/address/list").isEmpty());
        settle();
        return f;
    }

    @Test
    public void addAddressWithAreaFromBundledData() throws Exception {
        answerOk("/account/address/add", "[]");
        AddressEditFragment f = open(null);
        assertEquals(App.requireInstance().getString(R.string.china), f.countryText.getText().toString());

        f.nameInput.setText("Ann");
        f.phoneInput.setText("555");
        f.okButton.performClick();
        settle();
        // Name and phone are set but no area, so the area error is flagged and nothing is sent.
        assertTrue(f.areaError.isActivated());
        assertTrue(backend.requests("/account/address/add").isEmpty());

        f.areaText.performClick();
        // Confirming the picker without scrolling takes the first province, city and county.
        clickInDialog(App.requireInstance().getString(R.string.ok));
        // The area text joins the three names with spaces.
        assertEquals("Beijing Beijing Dongcheng", f.areaText.getText().toString());
        f.okButton.performClick();
        settle();
        // With the area set, the missing street address is the next error.
        assertTrue(f.addressError.isActivated());

        f.addressInput.setText("1 Road");
        f.okButton.performClick();
        // The Address is sent as URL-encoded JSON in a single params parameter, so it is decoded
        // and parsed back.
        String params = URLDecoder.decode(waitForRequest("/account/address/add").query.substring("params=".length()), "UTF-8");
        Address sent = App.requireInstance().getGson().fromJson(params, Address.class);
        assertEquals("Ann", sent.getContact());
        assertEquals("1 Road", sent.getAddress());
        // 110000, 110100 and 110101 are the ids of the first province, city and county in the
        // bundled data, matching the picked names.
        assertEquals(110000, sent.getProvinceId());
        assertEquals(110100, sent.getCityId());
        assertEquals(110101, sent.getCountyId());
        waitFor(() -> f.getActivity() == null || f.getActivity().isFinishing());
    }

    @Test
    public void bundledAreaDataParsesIntoProvincesCitiesAndCounties() throws Exception {
        AddressEditFragment f = open(null);
        // The bundled data holds three provinces; the one at index 2 has two cities.
        assertEquals(3, f.provinceList.size());
        Province guangdong = f.provinceList.get(2);
        assertEquals("440000", guangdong.getAreaId());
        assertEquals(2, guangdong.getCities().size());
        assertEquals("Shenzhen", guangdong.getCities().get(1).getAreaName());
        assertEquals("440305", guangdong.getCities().get(1).getCounties().get(1).getAreaId());
        // The other language files share the same structure and ids.
        for (String lang : new String[]{"zh_cn", "hk_cn"}) {
            java.io.InputStream in = App.requireInstance().getAssets().open(lang + "_city.json");
            java.util.List<Province> other = App.requireInstance().getGson().fromJson(app.io.StreamUtil.readString(in),
                    new com.google.gson.reflect.TypeToken<java.util.List<Province>>() {}.getType());
            assertEquals(3, other.size());
            assertEquals("110101", other.get(0).getCities().get(0).getCounties().get(0).getAreaId());
        }
    }

    @Test
    public void editModeFillsTheFormAndModifies() throws Exception {
        answerOk("/account/address/modify", "[]");
        Bundle args = new Bundle();
        // An existing address passed as JSON under en_json puts the page in edit mode.
        args.putString("en_json", "{\"id\":9,\"contact\":\"Bob\",\"phone\":\"556\",\"address\":\"2 Road\",\"countryName\":\"China\","
                + "\"provinceName\":\"Shanghai\",\"cityName\":\"Shanghai\",\"countyName\":\"Xuhui\",\"provinceId\":310000,"
                + "\"cityId\":310100,\"countyId\":310104}");
        AddressEditFragment f = open(args);
        assertEquals("Bob", f.nameInput.getText().toString());
        assertEquals("Shanghai Shanghai Xuhui", f.areaText.getText().toString());
        f.phoneInput.setText("557");
        // Edit mode saves through saveButton, not okButton.
        f.saveButton.performClick();
        String params = URLDecoder.decode(waitForRequest("/account/address/modify").query.substring("params=".length()), "UTF-8");
        Address sent = App.requireInstance().getGson().fromJson(params, Address.class);
        // Id 9 from the arguments is sent back so that address is changed; the county id stays as
        // given.
        assertEquals(9, sent.getId());
        assertEquals("557", sent.getPhone());
        assertEquals(310104, sent.getCountyId());
        assertTrue(backend.requests("/account/address/add").isEmpty());
    }
}
