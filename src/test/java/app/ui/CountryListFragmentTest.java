/*
 * Checks the country list screen against stubbed backend answers for the country config and the
 * country list. Open countries come first, sorted by initial, with closed ones after them. The
 * side bar jumps only to open countries, and only open countries start the package screen with
 * their id and name.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;

import support.AppTest;

public class CountryListFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void openCountriesSortedAndOpenOnesOpenTheirPackages() throws Exception {
        // This answer supplies showInitial "y" and an opened count of 3; the test then expects the
        // side bar to be shown and 3 in the count text.
        answerOk("/country/show", "[{\"showInitial\":\"y\",\"openedCountryNum\":3}]");
        answerOk("/country/query", "[{\"id\":\"103\",\"countryName\":\"Thailand\",\"initial\":\"T\",\"openStatus\":\"y\"},"
                + "{\"id\":\"109\",\"countryName\":\"Nowhere\",\"initial\":\"N\",\"openStatus\":\"n\"},"
                + "{\"id\":\"101\",\"countryName\":\"Japan\",\"initial\":\"J\",\"openStatus\":\"y\"}]");
        FragmentActivity a = openDetail(CountryListFragment.class, null);
        CountryListFragment f = fragment(a, CountryListFragment.class);
        // Both answers must be handled before the checks: dataLoaded for the list, countryConfig
        // for the show answer.
        waitFor(() -> f.dataLoaded && f.countryConfig != null);
        assertTrue(backend.requests("/country/query").get(0).query.contains("filter=open"));
        // Backend order Thailand, Nowhere, Japan becomes Japan, Thailand, Nowhere: the open
        // countries go by initial, J before T, and the closed one goes last.
        assertEquals("Japan", f.countryAdapter.getItem(0).getCountryName());
        assertEquals("Thailand", f.countryAdapter.getItem(1).getCountryName());
        assertEquals("Nowhere", f.countryAdapter.getItem(2).getCountryName());
        assertEquals(View.VISIBLE, f.sideBar.getVisibility());
        assertTrue(f.countCountView.getText().toString().contains("3"));
        // side bar letters go to the first open country of that letter, closed ones give -1
        assertEquals(1, f.countryAdapter.getPositionForSection('T'));
        assertEquals(-1, f.countryAdapter.getPositionForSection('N'));

        int header = f.listView.getHeaderViewsCount();
        // touching a letter on the side bar brings its first open country to the top
        f.sideBar.onTouchingLetterChangedListener.onTouchingLetterChanged('T');
        assertEquals("Thailand", ((app.model.Country2) f.listView.getItemAtPosition(f.listView.getSelectedItemPosition())).getCountryName());
        // Position header + 2 is the closed Nowhere, so no activity starts. Position header is
        // Japan, which opens its packages with id 101.
        f.listView.performItemClick(null, header + 2, 0);
        assertNull(nextStarted(a));
        f.listView.performItemClick(null, header, 0);
        Intent next = nextStarted(a);
        assertEquals(PackageDetailFragment3.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("101", next.getStringExtra("en_country_id"));
        assertEquals("Japan", next.getStringExtra("en_country_name"));
    }
}
