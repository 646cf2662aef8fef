/*
 * Tests two package detail screens fed by /packages/detail/v2, both opened with package p1 and
 * country 101. One shows data volume and talk time. The other shows the name and price and has a
 * buy button. That button opens the login screen while signed out, and order creation once an
 * account is logged in.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.elmevik.ws.activitys.LoginActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;

import support.AppTest;

public class PackageDetailFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";

    /** A device has been up a while: the first load is not taken for a repeat. */
    @org.junit.Before
    public void uptime() {
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
    }

    /**
     * Both screens take the same arguments: package id p1 and country id 101.
     */
    private Bundle args() {
        Bundle b = new Bundle();
        b.putString("en_id", "p1");
        b.putString("en_country_id", "101");
        return b;
    }

    @Test
    public void numberPackageDetailShowsFlowAndTalkTime() throws Exception {
        // netNum 1536 is expected to read as 1.5G (1536 / 1024 = 1.5), and talkTime -1 as the
        // unlimited label.
        answerOk("/packages/detail/v2", "[{\"id\":\"p1\",\"packageName\":\"Japan 7 days\",\"netNum\":1536,\"talkTime\":-1}]");
        FragmentActivity a = openDetail(PackageDetailFragment.class, args());
        PackageDetailFragment f = fragment(a, PackageDetailFragment.class);
        waitFor(() -> f.packageDetail != null);
        String q = backend.requests("/packages/detail/v2").get(0).query;
        assertTrue(q, q.contains("packageId=p1") && q.contains("countryId=101"));
        assertEquals("Japan 7 days", f.packageNameText.getText().toString());
        assertTrue(f.flowText.getText().toString(), f.flowText.getText().toString().contains("1.5G"));
        assertEquals(a.getString(R.string.pak_unlimit), f.timeText.getText().toString());
    }

    @Test
    public void packageDetailWithBuyOpensOrderOrLogin() throws Exception {
        answerOk("/packages/detail/v2", "[{\"id\":\"p1\",\"packageName\":\"Japan 7 days\",\"currency\":\"$\",\"packagePrice\":5.9,\"purchasePrice\":8}]");
        FragmentActivity a = openDetail(PackageDetailFragment2.class, args());
        TextView name = (TextView) a.findViewById(R.id.tv_image_name);
        // With no fragment handle here, the name text appearing marks the end of the load.
        waitFor(() -> "Japan 7 days".equals(name.getText().toString()));
        // This screen shows packagePrice 5.9 as 5.90 with no currency symbol.
        assertEquals("5.90", ((TextView) a.findViewById(R.id.tv_price)).getText().toString());

        a.findViewById(R.id.btn_buy).performClick();
        // The first press, before any login, opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        waitForRequest("/default/currency"); // the app's start has read the saved account
        // After login the same button opens order creation with p1, country 101 and en_select 1.
        login(ACCOUNT);
        a.findViewById(R.id.btn_buy).performClick();
        Intent next = nextStarted(a);
        assertEquals(OrderCreateFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("p1", next.getStringExtra("en_id"));
        assertEquals("101", next.getStringExtra("en_country_id"));
        assertEquals(1, next.getIntExtra("en_select", 0));
    }
}
