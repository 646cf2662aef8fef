/*
 * Drives the country search screen against a stubbed backend and checks what it stores in the
 * xUtils database configured by AppSettings.daoConfig. A stubbed /country/list answer fills the
 * local CountrySearch table, and typed text then filters that table through the search adapter.
 * Clicking an open country starts the package detail screen and adds a history row. The test reads
 * the activity's own fields (searchEdit, searchAdapter, resultList, historyAdapter) directly, and
 * a second launch shows the history row surviving from one screen instance to the next.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.elmevik.ws.App;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.util.List;

import app.model.CountrySearch;
import app.model.HistoryRecord;
import app.ui.PackageDetailFragment3;
import app.util.AppSettings;
import support.AppTest;

public class SearchCountryActivityTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        // Runs before each test, so every launch in this class sees a clock at least one second
        // past zero.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    /**
     * Launches with an explicit intent and no extras.
     */
    private SearchCountryActivity open() {
        return launch(SearchCountryActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchCountryActivity.class));
    }

    @Test
    public void searchesTheLocalTableOpensOpenCountriesAndKeepsHistory() throws Exception {
        // a fresh start: the country table is due for a refresh
        App.needsRefresh = true;
        // Three countries with openStatus y, n and ing, and only Japan carries a currency and a
        // lowest price. Jamaica (n) is clicked later and starts nothing, while Japan (y) opens its
        // package screen.
        answerOk("/country/list", "[{\"id\":\"101\",\"countryName\":\"Japan\",\"openStatus\":\"y\",\"currency\":\"$\",\"packageLowestPrice\":\"5.90\"},"
                + "{\"id\":\"104\",\"countryName\":\"Jamaica\",\"openStatus\":\"n\"},{\"id\":\"105\",\"countryName\":\"Jordan\",\"openStatus\":\"ing\"}]");
        SearchCountryActivity search = open();
        // The request arriving does not mean the rows are stored. Polling the table until all
        // three exist keeps the filtering below from running against a half-written table.
        waitForRequest("/country/list");
        waitFor(() -> {
            List<CountrySearch> rows = x.getDb(AppSettings.daoConfig).selector(CountrySearch.class).findAll();
            return rows != null && rows.size() == 3;
        });

        // Typing switches the screen into search mode, and "J" matches all three names, so the
        // adapter holds three rows.
        search.searchEdit.setText("J");
        assertTrue(search.searching);
        assertEquals(3, search.searchAdapter.getCount());
        // No name contains "zz", yet the adapter still holds one row, whose status is -1.
        search.searchEdit.setText("zz");
        assertEquals(1, search.searchAdapter.getCount());
        assertEquals(-1, search.searchAdapter.getItem(0).getStatus());
        search.searchEdit.setText("Jam");
        assertEquals(1, search.searchAdapter.getCount());
        // Jamaica's openStatus is n, so clicking its row starts no activity.
        search.resultList.performItemClick(null, 0, 0);
        assertNull(nextStarted(search));

        // Matching is by substring, not only by prefix: "apa" finds Japan.
        search.searchEdit.setText("apa");
        assertEquals("Japan", search.searchAdapter.getItem(0).getCountryName());
        search.resultList.performItemClick(null, 0, 0);
        // The click hands the country's id and name to the detail host as extras, names the
        // fragment to show, and closes the search screen.
        Intent next = nextStarted(search);
        assertEquals(PackageDetailFragment3.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("101", next.getStringExtra("en_country_id"));
        assertEquals("Japan", next.getStringExtra("en_country_name"));
        assertTrue(search.isFinishing());

        // A fresh launch lists Japan as its one history entry, and the table holds exactly one
        // HistoryRecord, so the earlier Jamaica click recorded nothing.
        SearchCountryActivity again = open();
        assertEquals(1, again.historyAdapter.getCount());
        assertEquals("Japan", again.historyAdapter.getItem(0).getCountryName());
        List<HistoryRecord> kept = x.getDb(AppSettings.daoConfig).selector(HistoryRecord.class).findAll();
        assertEquals(1, kept.size());
    }
}
