/*
 * Opens the destination tab of the main activity and checks three things: its pager shows one page
 * per search area, each page's grid is filled by a country query for that area limited to open
 * countries, and tapping a country opens its package list. The test waits on the adapters because
 * the area list and the per-area queries are answered asynchronously.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.ui.PackageDetailFragment3;
import backend.BackendServer;
import support.AppTest;

public class DestinationFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void areasListCountriesOfEachAreaAndOpenTheirPackages() throws Exception {
        // Two search areas, Asia and Europe, should give the pager two pages.
        answerOk("/area/list", "[{\"openedAreaList\":[{\"id\":\"101\",\"countryName\":\"Japan\",\"openStatus\":\"y\"}],"
                + "\"searchAreaList\":[{\"id\":\"1\",\"countryName\":\"Asia\",\"type\":1,\"openStatus\":\"y\"},{\"id\":\"2\",\"countryName\":\"Europe\",\"type\":1,\"openStatus\":\"y\"}]}]");
        // Every country query gets this two-country reply, so each area's grid shows two items.
        answerOk("/country/query", "[{\"id\":\"101\",\"countryName\":\"Japan\",\"openStatus\":\"y\",\"currency\":\"$\",\"packageLowestPrice\":\"5.90\"},"
                + "{\"id\":\"105\",\"countryName\":\"Asia Pass\",\"openStatus\":\"y\",\"type\":0}]");
        MainActivity main = launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Tab index 1 is the destination tab, matching tabFragments.get(1).
        main.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        DestinationFragment dst = (DestinationFragment) main.tabFragments.get(1);
        waitFor(() -> dst.hotPagerAdapter.getCount() == 2);
        // Page views are kept by area id, and a grid has an adapter only once that area's
        // countries have arrived.
        waitFor(() -> dst.pageViews.containsKey("1")
                && ((GridView) dst.pageViews.get("1").findViewById(R.id.gv_destination)).getAdapter() != null);
        BackendServer.Request query = null;
        // The queries for both areas go to the same path, so the one for area 1 is picked out by
        // its pid.
        for (BackendServer.Request r : backend.requests("/country/query")) {
            if (r.query != null && r.query.contains("pid=1")) query = r;
        }
        assertTrue(backend.requests("/country/query").toString(), query != null && query.query.contains("filter=open"));
        GridView grid = (GridView) dst.pageViews.get("1").findViewById(R.id.gv_destination);
        assertEquals(2, grid.getAdapter().getCount());

        // Position 1 is "Asia Pass" (id 105), the second country in the reply.
        grid.performItemClick(null, 1, 1);
        Intent next = nextStarted(main);
        assertEquals(PackageDetailFragment3.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("105", next.getStringExtra("en_country_id"));
        assertEquals("Asia Pass", next.getStringExtra("en_country_name"));
        // en_jump is true when the package list is opened from this grid.
        assertTrue(next.getBooleanExtra("en_jump", false));
    }
}
