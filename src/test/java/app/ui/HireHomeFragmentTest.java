/*
 * Robolectric tests for the lease list screen. open serves the two leases in LEASES, signs in and
 * waits until both rows are in the adapter. Tapping a row opens an action dialog whose items
 * depend on the lease: the overdue one offers renewal, payment and return, while the running one
 * lacks payment and return. Renewal and return start RenewalFragment and HireReturnFragment with
 * the card number. Payment fetches the supplement, shows it in a dialog and confirms it, which
 * leads to PayFragment with the returned order code.
 */
package app.ui;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** [B7] my leases: list, renew, pay, return, new lease. */
public class HireHomeFragmentTest extends SignedInBase {

    /** An overdue lease (status 3: renew, pay, return) and a running one without a card (renew only). */
    static final String LEASES = "[{\"id\":\"L1\",\"cardNum\":\"" + SIM + "\",\"mac\":\"AA:BB:CC:DD:EE:FF\","
            + "\"cardName\":\"Box\",\"expireStatus\":3,\"remainderDays\":-4,\"expireDate\":\"2026-12-01\"},"
            + "{\"id\":\"L2\",\"cardName\":\"Spare\",\"expireStatus\":0,\"remainderDays\":5}]";

    HireHomeFragment open() throws Exception {
        answerOk("lease/list", LEASES);
        signIn();
        FragmentActivity host = openDetail(HireHomeFragment.class, null);
        HireHomeFragment f = fragment(host, HireHomeFragment.class);
        waitFor(() -> f.hireAdapter.getCount() == 2);
        return f;
    }

    @Test
    public void listsLeasesAndOpensRenewalAndReturnWithTheCard() throws Exception {
        HireHomeFragment f = open();
        TextView days = f.hireAdapter.getView(0, null, f.listView).findViewById(R.id.tv_remain_date);
        // remainderDays -4 is shown as 4 overdue days through the hire_remain_over_days format.
        assertEquals(String.format(f.getString(R.string.hire_remain_over_days), 4), days.getText().toString());

        f.listView.performItemClick(null, 0, 0);
        Screens.tapInDialog(f.getString(R.string.renewal));
        Intent renew = nextStarted(f.getActivity());
        assertEquals(RenewalFragment.class.getName(), renew.getStringExtra("fragment_dst"));
        assertEquals("L1", renew.getStringExtra("en_id"));
        assertEquals(SIM, renew.getStringExtra("en_simid"));

        // Return passes the device mac as en_id, where renewal passed the lease id.
        f.listView.performItemClick(null, 0, 0);
        Screens.tapInDialog(f.getString(R.string.giveback));
        Intent back = nextStarted(f.getActivity());
        assertEquals(HireReturnFragment.class.getName(), back.getStringExtra("fragment_dst"));
        assertEquals("AA:BB:CC:DD:EE:FF", back.getStringExtra("en_id"));
        assertEquals(SIM, back.getStringExtra("en_simid"));
    }

    @Test
    public void payIsOfferedOnlyForOverdueAndShowsTheSupplement() throws Exception {
        answerOk("lease/supplement/info", "[{\"amount\":\"12.50\",\"expireDays\":\"4\"}]");
        answerOk("lease/supplement/confirm", "[{\"orderCode\":\"O9\"}]");
        HireHomeFragment f = open();
        // Row 1 is L2, which is not overdue: its dialog has neither a pay nor a return item and is
        // dismissed by hand.
        f.listView.performItemClick(null, 1, 1);
        assertNull(Screens.find(Screens.dialog().getWindow().getDecorView(), f.getString(R.string.btn_hire_pay)));
        assertNull(Screens.find(Screens.dialog().getWindow().getDecorView(), f.getString(R.string.giveback)));
        Screens.dialog().dismiss();

        f.listView.performItemClick(null, 0, 0);
        Screens.tapInDialog(f.getString(R.string.btn_hire_pay));
        // The supplement is looked up by card number and cached in supplementInfos under that
        // number.
        assertTrue(waitForRequest("/lease/supplement/info").query.contains("cardNum=" + SIM));
        waitFor(() -> f.supplementInfos.containsKey(SIM));
        // the dialog comes 300 ms after the supplement arrives
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(Screens.find(Screens.dialog().getWindow().getDecorView(), "12.50") != null);
        // Paying from the supplement dialog sends the confirm request, whose order code O9 goes on
        // to PayFragment.
        Screens.tapInDialog(f.getString(R.string.btn_hire_pay));
        assertTrue(waitForRequest("/lease/supplement/confirm").query.contains("cardNum=" + SIM));
        // Polls shadowNext until a started intent aimed at PayFragment has been seen.
        waitFor(() -> shadowNext(f) != null);
    }

    /**
     * Remembers the PayFragment intent once it is found, so later polls that see no new intent
     * still return it.
     */
    Intent next;

    /**
     * Reads the next started intent; only one aimed at PayFragment is checked for en_id O9 and
     * stored.
     */
    Intent shadowNext(HireHomeFragment f) {
        Intent i = nextStarted(f.getActivity());
        if (i != null && PayFragment.class.getName().equals(i.getStringExtra("fragment_dst"))) {
            assertEquals("O9", i.getStringExtra("en_id"));
            next = i;
        }
        return next;
    }

    @Test
    public void newLeaseOpensTheOrderInLeaseMode() throws Exception {
        HireHomeFragment f = open();
        // The new lease button opens the order screen with en_select set to the int 6.
        f.getView().findViewById(R.id.tv_go_hire).performClick();
        Intent order = nextStarted(f.getActivity());
        assertEquals(OrderCreateFragment.class.getName(), order.getStringExtra("fragment_dst"));
        assertEquals(6, order.getIntExtra("en_select", 0));
    }
}
