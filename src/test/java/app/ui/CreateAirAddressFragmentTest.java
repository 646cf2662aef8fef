/*
 * Tests the pickup station screen of the order flow. It loads countries, then cities for the
 * chosen country, then sites for the chosen city, with each request sending the previous choice as
 * its query. A new country or city clears the choices below it. On confirm it checks the ID code,
 * then the date, then the area and site. Only when all pass does it store the station in the
 * static App.userDetail and finish with RESULT_OK. Each test sets App.userDetail first because it
 * is shared static state, and the tests that place a saved station reset it at the end.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.model.StationInfo;

import support.AppTest;

/** O5: the pickup station: country, city and site from the backend, checks, and the result for the order. */
public class CreateAirAddressFragmentTest extends AppTest {

    /**
     * Start of the allowed pickup range, in epoch milliseconds; the tests add multiples of
     * 86400000, one day, to it.
     */
    static final long START = 1893456000000L;

    @Test
    public void stationIsSetAndReturnedToTheOrder() throws Exception {
        // Cleared first so the screen starts with no saved station, and the final assertions see
        // only what this test saves.
        App.userDetail = null;
        answerOk("/serviceSite/country/query", "[{\"countryId\":86,\"countryName\":\"China\"}]");
        answerOk("/serviceSite/city/query", "[{\"cityId\":755,\"cityName\":\"Shenzhen\"}]");
        answerOk("/serviceSite/site/query", "[{\"id\":31,\"siteName\":\"Airport T3\"},{\"id\":32,\"siteName\":\"Station B\"}]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args(START, START + 3 * 86400000L));
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        // sites is set once the chain of country, city and site answers has run.
        waitFor(() -> f.sites != null);
        settle();
        // Each query carries the first entry of the step before it: country 86, then city 755.
        assertEquals("countryId=86", backend.requests("/serviceSite/city/query").get(0).query);
        assertEquals("cityId=755", backend.requests("/serviceSite/site/query").get(0).query);
        assertEquals("China", f.countryView.getText().toString());
        assertEquals("Shenzhen", f.cityView.getText().toString());
        String empty = App.requireInstance().getString(R.string.order_empty);
        // With two sites none is chosen, so the site field shows the empty text.
        assertEquals(empty, f.siteView.getText().toString());

        // checks in order: ID, date, site
        f.menuView.performClick();
        // With nothing filled in, the ID code check fails first.
        assertTrue(f.phoneErrorView.isActivated());
        f.codeInput.setText("P123");
        f.menuView.performClick();
        assertTrue(f.dateErrorView.isActivated());
        // The date dialog is confirmed at once, which takes the first date of the range, START.
        f.dateView.performClick();
        clickInDialog(App.requireInstance().getString(R.string.ok));
        assertEquals(START, f.order.getTakeDate());
        f.menuView.performClick();
        // ID and date now pass, so the site check fails, and nothing is saved yet.
        assertTrue(f.addressErrorView.isActivated());
        assertNull(App.userDetail);

        pick(f.siteView, "Station B");
        assertEquals("Station B", f.siteView.getText().toString());
        f.menuView.performClick();
        settle();
        // With all checks passed, site id 32 and the ID code are saved on App.userDetail. The
        // screen then returns RESULT_OK with value_type 2.
        assertEquals(32, App.userDetail.getId());
        assertEquals("P123", App.userDetail.getCardID());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("value_type", 0));
    }

    /**
     * The order screen's arguments: value_type 2 for this screen, plus the earliest and latest
     * pickup dates as long extras in en_data_text and en_number.
     */
    Bundle args(long min, long max) {
        Bundle args = new Bundle();
        args.putInt("value_type", 2);
        args.putString("fragment_src", OrderCreateFragment.class.getCanonicalName());
        args.putLong("en_data_text", min);
        args.putLong("en_number", max);
        return args;
    }

    /** Opens the field's list, picks the item and confirms. */
    void pick(View field, String item) {
        // Opening the field shows a choice dialog; the item is tapped, then OK confirms it.
        field.performClick();
        settle();
        clickInDialog(item);
        clickInDialog(App.requireInstance().getString(R.string.ok));
    }

    @Test
    public void anotherCountryDropsTheCityAndSiteOfTheOldOne() throws Exception {
        App.userDetail = null;
        answerOk("/serviceSite/country/query", "[{\"countryId\":86,\"countryName\":\"China\"},{\"countryId\":81,\"countryName\":\"Japan\"}]");
        answerOk("/serviceSite/city/query", "[{\"cityId\":755,\"cityName\":\"Shenzhen\"}]");
        answerOk("/serviceSite/site/query", "[{\"id\":31,\"siteName\":\"Airport T3\"}]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args(START, START + 3 * 86400000L));
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        // With a single site the screen sets it on the order as id 31, so a later change can be
        // seen clearing it.
        waitFor(() -> f.order.getId() == 31);
        // Stubbed before Japan is picked, so the second city query gets the Tokyo and Osaka
        // answer.
        answerOk("/serviceSite/city/query", "[{\"cityId\":3,\"cityName\":\"Tokyo\"},{\"cityId\":6,\"cityName\":\"Osaka\"}]");
        pick(f.countryView, "Japan");
        waitFor(() -> backend.requests("/serviceSite/city/query").size() == 2);
        settle();
        // The second city query names Japan, 81. With two cities neither is taken, so city and
        // site both show the empty text.
        assertEquals("countryId=81", backend.requests("/serviceSite/city/query").get(1).query);
        String empty = App.requireInstance().getString(R.string.order_empty);
        assertEquals(empty, f.cityView.getText().toString());
        assertEquals(empty, f.siteView.getText().toString());

        f.codeInput.setText("P123");
        f.order.setTakeDate(START);
        // Code and date are set but there is no city, so the area check fails and nothing is
        // saved.
        f.menuView.performClick();
        assertTrue(f.areaErrorView.isActivated());
        assertNull(App.userDetail);
    }

    @Test
    public void anotherCityDropsTheSiteOfTheOldOne() throws Exception {
        App.userDetail = null;
        answerOk("/serviceSite/country/query", "[{\"countryId\":86,\"countryName\":\"China\"}]");
        answerOk("/serviceSite/city/query", "[{\"cityId\":755,\"cityName\":\"Shenzhen\"},{\"cityId\":20,\"cityName\":\"Guangzhou\"}]");
        answerOk("/serviceSite/site/query", "[{\"id\":31,\"siteName\":\"Airport T3\"}]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args(START, START + 3 * 86400000L));
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        waitFor(() -> f.cities != null);
        // Picking Shenzhen sets its single site, id 31, before the city changes.
        pick(f.cityView, "Shenzhen");
        waitFor(() -> f.order.getId() == 31);
        answerOk("/serviceSite/site/query", "[{\"id\":41,\"siteName\":\"Baiyun T1\"},{\"id\":42,\"siteName\":\"South Station\"}]");
        pick(f.cityView, "Guangzhou");
        waitFor(() -> backend.requests("/serviceSite/site/query").size() == 2);
        settle();
        // The second site query names Guangzhou, 20, and the old site is dropped.
        assertEquals("cityId=20", backend.requests("/serviceSite/site/query").get(1).query);
        assertEquals(App.requireInstance().getString(R.string.order_empty), f.siteView.getText().toString());

        f.codeInput.setText("P123");
        f.order.setTakeDate(START);
        f.menuView.performClick();
        // With a city but no site, the site check fails.
        assertTrue(f.addressErrorView.isActivated());
        assertNull(App.userDetail);
    }

    @Test
    public void reopeningAfterASaveTakesTheNewDateRange() throws Exception {
        // the app's start (a logout, with no saved account) clears App.userDetail: let it finish first
        App.singleExecutor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        // The saved station carries an older range, from START to three days later.
        StationInfo saved = new StationInfo();
        saved.setDataMin(START);
        saved.setDataMax(START + 3 * 86400000L);
        saved.setTakeDate(START);
        App.userDetail = saved;
        answerOk("/serviceSite/country/query", "[{\"countryId\":86,\"countryName\":\"China\"}]");
        SignIn.upAWhile();
        long later = START + 10 * 86400000L;
        // The new arguments give a one-day range starting ten days after START.
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args(later, later + 86400000L));
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        // The saved station object itself is reused as the order, not a copy of it.
        assertSame(saved, f.order);
        f.dateView.performClick();
        settle();
        // The date list holds two dates starting at later, so the range comes from the new
        // arguments and not from the saved station.
        assertEquals(2, f.dates.size());
        assertEquals(later, f.dates.get(0).getTime());
        // Reset so the saved station does not carry into other tests.
        App.userDetail = null;
    }

    @Test
    public void reopeningKeepsTheSavedCountry() throws Exception {
        App.singleExecutor.submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        StationInfo saved = new StationInfo();
        saved.setCountryId(81);
        saved.setCountryName("Japan");
        saved.setCityId(3);
        saved.setCityName("Tokyo");
        saved.setId(9);
        saved.setSiteName("Haneda");
        App.userDetail = saved;
        answerOk("/serviceSite/country/query", "[{\"countryId\":86,\"countryName\":\"China\"},{\"countryId\":81,\"countryName\":\"Japan\"}]");
        answerOk("/serviceSite/city/query", "[{\"cityId\":3,\"cityName\":\"Tokyo\"}]");
        answerOk("/serviceSite/site/query", "[{\"id\":9,\"siteName\":\"Haneda\"},{\"id\":10,\"siteName\":\"Narita\"}]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args(START, START + 3 * 86400000L));
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        waitFor(() -> f.sites != null);
        settle();
        // China is first in the answer, but the city query names Japan, 81. The saved country is
        // kept, along with its site id 9.
        assertEquals("countryId=81", backend.requests("/serviceSite/city/query").get(0).query);
        assertEquals("Japan", f.countryView.getText().toString());
        assertEquals(81, App.userDetail.getCountryId());
        assertEquals(9, App.userDetail.getId());
        App.userDetail = null;
    }

    @Test
    public void anEmptyCountryListIsHandled() throws Exception {
        App.userDetail = null;
        answerOk("/serviceSite/country/query", "[]");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(CreateAirAddressFragment.class, args(START, START + 3 * 86400000L));
        CreateAirAddressFragment f = fragment(a, CreateAirAddressFragment.class);
        waitFor(() -> f.countries != null);
        settle();
        // With no country there is nothing to query cities for.
        assertTrue(backend.requests("/serviceSite/city/query").isEmpty());
        // the answer is handled, not failed in its callback (JsonCallback.onError logs that)
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("App")) {
            assertFalse(log.msg, log.msg.contains("---onError---"));
        }
    }
}
