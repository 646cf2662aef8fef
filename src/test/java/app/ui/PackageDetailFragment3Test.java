/*
 * Tests the country package screen. It opens with a country id and name, serves two packages, and
 * waits until a package is selected. The first package shows by default, and clicking a list row
 * switches the shown name and price. The buy and hire buttons set a selection mode that the test
 * reads directly. The view_ok button then opens order creation when logged in, or the login screen
 * otherwise.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.activitys.LoginActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;

import support.AppTest;

public class PackageDetailFragment3Test extends AppTest {

    /**
     * login() takes this account; in the first test it happens after the screen is open, and
     * before the confirm.
     */
    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    static final String PACKAGES = "[{\"id\":\"p1\",\"packageName\":\"7 days\",\"packageSummary\":\"1 GB a day\",\"currency\":\"$\",\"packagePrice\":5.9,\"purchasePrice\":8,\"countryName\":\"Japan\"},"
            + "{\"id\":\"p2\",\"packageName\":\"30 days\",\"packageSummary\":\"Unlimited\",\"currency\":\"$\",\"packagePrice\":19.5,\"purchasePrice\":0}]";

    /**
     * The one-slot array hands the host activity back to the caller next to the returned fragment.
     */
    private PackageDetailFragment3 open(FragmentActivity[] host) throws Exception {
        answerOk("/packages/query/v2", PACKAGES);
        Bundle b = new Bundle();
        b.putString("en_country_id", "101");
        b.putString("en_country_name", "Japan");
        host[0] = openDetail(PackageDetailFragment3.class, b);
        PackageDetailFragment3 f = fragment(host[0], PackageDetailFragment3.class);
        // The load counts as finished once the first package is selected.
        waitFor(() -> f.selectedPackage != null);
        return f;
    }

    @Test
    public void countryPackagesShowFirstAndBuyOpensOrder() throws Exception {
        FragmentActivity[] host = new FragmentActivity[1];
        PackageDetailFragment3 f = open(host);
        waitForRequest("/default/currency"); // the app's start has read the saved account
        login(ACCOUNT);
        // Argument en_country_id 101 is sent as countryId.
        assertTrue(backend.requests("/packages/query/v2").get(0).query.contains("countryId=101"));
        assertEquals("7 days", f.tvPackageName.getText().toString());
        // The shown price is packagePrice 5.9 as $5.90, not purchasePrice 8.
        assertEquals("$5.90", f.tvPrice.getText().toString());
        assertEquals("Japan", f.tvCountry.getText().toString());

        // Row 1 selects p2, whose price 19.5 shows as $19.50.
        f.packageList.performItemClick(null, 1, 1);
        assertEquals("30 days", f.tvPackageName.getText().toString());
        assertEquals("$19.50", f.tvPrice.getText().toString());

        f.btnBuyCard.performClick();
        // The buy mode is confirmed with view_ok; the order intent carries p2, country 101 and
        // en_select 5.
        host[0].findViewById(R.id.view_ok).performClick();
        Intent next = nextStarted(host[0]);
        assertEquals(OrderCreateFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("p2", next.getStringExtra("en_id"));
        assertEquals("101", next.getStringExtra("en_country_id"));
        assertEquals(5, next.getIntExtra("en_select", 0));
    }

    @Test
    public void buyWithoutLoginGoesToLoginAndCardButtonsAreExclusive() throws Exception {
        FragmentActivity[] host = new FragmentActivity[1];
        PackageDetailFragment3 f = open(host);
        // Hire gives mode 6. Buy then gives 4 and deselects hire, and a second buy press clears
        // the mode back to 0.
        f.btnHireCard.performClick();
        assertEquals(6, f.selectMode);
        f.btnBuyCard.performClick();
        assertEquals(4, f.selectMode);
        assertTrue(!f.btnHireCard.isSelected());
        f.btnBuyCard.performClick();
        assertEquals(0, f.selectMode);

        // With no login, confirming opens LoginActivity instead of an order.
        host[0].findViewById(R.id.view_ok).performClick();
        Intent next = shadowOf(host[0]).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
