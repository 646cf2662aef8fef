/*
 * Tests the country picker that returns a dialing code. A stubbed /country/query list arrives out
 * of order, and the screen shows it ordered by initial, with an index header at each new letter
 * and a section lookup for the side bar. Picking a row sends a /countryName/query for that
 * country, then returns the chosen id, code and names as the activity result. A second test shows
 * that the list is saved to the Country2 table and shown from there once the backend is stopped.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Country2;
import app.util.AppSettings;
import backend.BackendServer;
import support.AppTest;

public class SelectCountryActivityTest extends AppTest {

    /**
     * Chile comes before both A countries here, so the Albania, Austria, Chile order asserted
     * later can only come from sorting done by the screen.
     */
    static final String COUNTRIES = "[{\"id\":\"3\",\"countryName\":\"Chile\",\"initial\":\"C\",\"countryCode\":\"56\"},"
            + "{\"id\":\"1\",\"countryName\":\"Albania\",\"initial\":\"A\",\"countryCode\":\"355\"},"
            + "{\"id\":\"2\",\"countryName\":\"Austria\",\"initial\":\"A\",\"countryCode\":\"43\"}]";

    private SelectCountryActivity open() {
        // as LoginActivity opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCountryActivity.class);
        // These extras match the login screen's launch, and value_type 13 is echoed back in the
        // result, as the first test checks.
        intent.putExtra("en_select", 1);
        intent.putExtra("value_type", 13);
        return launch(SelectCountryActivity.class, intent);
    }

    /**
     * Builds a fresh row straight from the adapter, with no recycled view. Row checks then don't
     * depend on which rows the ListView has laid out.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void pickingACountryReturnsItsCodeAndNames() throws Exception {
        answerOk("/country/query", COUNTRIES);
        answerOk("/countryName/query", "[{\"chineseName\":\"zh\",\"traditionalName\":\"hk\",\"englishName\":\"Austria EN\"}]");
        SelectCountryActivity page = open();
        ListView list = page.listView;
        waitFor(() -> list.getAdapter().getCount() == 3);
        BackendServer.Request query = backend.requests("/country/query").get(0);
        // The first query asks for every country, and the assertion message prints the whole query
        // string if the check fails.
        assertTrue(query.query, query.query.contains("filter=all"));
        // sorted by initial, an index header only where the initial changes, dialing codes shown
        assertEquals("Albania", ((TextView) row(list, 0).findViewById(R.id.tv_image_name)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_index).getVisibility());
        assertEquals("Austria", ((TextView) row(list, 1).findViewById(R.id.tv_image_name)).getText().toString());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ll_index).getVisibility());
        assertEquals("+43", ((TextView) row(list, 1).findViewById(R.id.tv_number)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.ll_index).getVisibility());
        // the side bar's letters lead to their first country
        assertEquals(2, page.adapter.getPositionForSection('C'));
        assertEquals(0, page.adapter.getPositionForSection('A'));

        // Clicking Austria (position 1, id 2) does not finish the screen at once. The names are
        // fetched first, so the test waits for that request and then for the finish.
        list.performItemClick(null, 1, 1);
        BackendServer.Request name = waitForRequest("/countryName/query");
        assertTrue(name.query, name.query.contains("countryId=2"));
        waitFor(() -> page.isFinishing());
        // The result merges two sources. Id, code and display name come from the country row,
        // while en_us and hk_cn come from englishName and traditionalName in the names answer. The
        // code comes back as plain 43, without the + shown in the row.
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(13, result.getIntExtra("value_type", 0));
        assertEquals("2", result.getStringExtra("en_id"));
        assertEquals("43", result.getStringExtra("en_number"));
        assertEquals("Austria", result.getStringExtra("en_country_name"));
        assertEquals("Austria EN", result.getStringExtra("en_us"));
        assertEquals("hk", result.getStringExtra("hk_cn"));
    }

    @Test
    public void offlineTheStoredCountriesAreShown() throws Exception {
        answerOk("/country/query", COUNTRIES);
        SelectCountryActivity first = open();
        waitFor(() -> first.listView.getAdapter().getCount() == 3);
        waitFor(() -> {
            List<Country2> saved = org.xutils.x.getDb(AppSettings.daoConfig).findAll(Country2.class);
            return saved != null && saved.size() == 3;
        });
        first.finish();

        // With the backend stopped the country request cannot succeed, so the three rows on the
        // second launch come from the Country2 table the first launch filled.
        backend.stop();
        SelectCountryActivity page = open();
        waitFor(() -> page.listView.getAdapter().getCount() == 3);
        assertEquals("Albania", ((TextView) row(page.listView, 0).findViewById(R.id.tv_image_name)).getText().toString());
        // Position 2 is Chile after sorting, read from the adapter's stored model rather than from
        // the row view.
        assertEquals("56", ((Country2) page.listView.getAdapter().getItem(2)).getCountryCode());
    }
}
