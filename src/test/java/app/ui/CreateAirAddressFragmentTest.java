package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import support.AppTest;

/** O5: the pickup station: country, city and site from the backend, checks, and the result for the order. */
public class CreateAirAddressFragmentTest extends AppTest {

    static final long START = 1893456000000L;

    @Test
    public void stationIsSetAndReturnedToTheOrder() throws Exception {
        App.userDetail = null;
        answerOk("/serviceSite/country/query", "[{\"countryId\":86,\"countryName\":\"China\"}]");
        answerOk("/serviceSite/city/query", "[{\"cityId\":755,\"cityName\":\"Shenzhen\"}]");
        answerOk("/serviceSite/site/query", "[{\"id\":31,\"siteName\":\"Airport T3\"},{\"id\":32,\"siteName\":\"Station B\"}]");
        Bundle args = new Bundle();
        args.putInt("value_type", 2);
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        args.putLong("en_data_text", START);
        args.putLong("en_number", START + 3 * 86400000L);
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args);
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        waitFor(() -> f.sites != null);
        settle();
        assertEquals("countryId=86", backend.requests("/serviceSite/city/query").get(0).query);
        assertEquals("cityId=755", backend.requests("/serviceSite/site/query").get(0).query);
        assertEquals("China", f.countryView.getText().toString());
        assertEquals("Shenzhen", f.cityView.getText().toString());
        String empty = App.requireInstance().getString(R.string.order_empty);
        assertEquals(empty, f.siteView.getText().toString());

        // checks in order: ID, date, site
        f.menuView.performClick();
        assertTrue(f.phoneErrorView.isActivated());
        f.codeInput.setText("P123");
        f.menuView.performClick();
        assertTrue(f.dateErrorView.isActivated());
        f.dateView.performClick();
        clickInDialog(App.requireInstance().getString(R.string.ok));
        assertEquals(START, f.order.getTakeDate());
        f.menuView.performClick();
        assertTrue(f.addressErrorView.isActivated());
        assertNull(App.userDetail);

        f.siteView.performClick();
        settle();
        clickInDialog("Station B");
        clickInDialog(App.requireInstance().getString(R.string.ok));
        assertEquals("Station B", f.siteView.getText().toString());
        f.menuView.performClick();
        settle();
        assertEquals(32, App.userDetail.getId());
        assertEquals("P123", App.userDetail.getCardID());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("value_type", 0));
    }
}
