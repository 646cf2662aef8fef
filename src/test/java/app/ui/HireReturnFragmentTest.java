/*
 * Robolectric tests for returning a leased card. open answers the refund check with the given
 * status, signs in, and opens the screen with the device address and card number. It then waits
 * until the fragment has stored that status. Tapping return acts on the status: 1 starts
 * CheckFragment with the same device and card, 2 shows the supplement amount in a dialog instead,
 * and 0 starts nothing.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** [B7] returning a leased card: the refund check decides what the return button does. */
public class HireReturnFragmentTest extends SignedInBase {

    HireReturnFragment open(int status) throws Exception {
        // The full response envelope is given, so its status field carries the value under test;
        // the supplement answer is always served.
        answer("lease/refund/check", "{\"status\":" + status + ",\"msg\":\"\",\"results\":[]}");
        answerOk("lease/supplement/info", "[{\"amount\":\"3.00\",\"expireDays\":\"2\"}]");
        signIn();
        Bundle b = new Bundle();
        b.putString("en_id", "AA:BB:CC:DD:EE:FF");
        b.putString("en_simid", SIM);
        FragmentActivity host = openDetail(HireReturnFragment.class, b);
        HireReturnFragment f = fragment(host, HireReturnFragment.class);
        assertTrue(waitForRequest("/lease/refund/check").query.contains("cardNum=" + SIM));
        // Waits until the fragment has stored the checked status, so the tap below sees it.
        waitFor(() -> f.returnStatus == status);
        return f;
    }

    void tapReturn(HireReturnFragment f) {
        f.getView().findViewById(R.id.tv_return).performClick();
        // The return button asks for confirmation, and the return_money item goes ahead.
        Screens.tapInDialog(f.getString(R.string.return_money));
    }

    @Test
    public void returnableCardGoesToTheSelfCheckWithItsDevice() throws Exception {
        HireReturnFragment f = open(1);
        tapReturn(f);
        Intent check = nextStarted(f.getActivity());
        assertEquals(CheckFragment.class.getName(), check.getStringExtra("fragment_dst"));
        assertEquals("AA:BB:CC:DD:EE:FF", check.getStringExtra("en_id"));
        assertEquals(SIM, check.getStringExtra("en_simid"));
    }

    @Test
    public void unpaidLeaseAsksForTheSupplementFirst() throws Exception {
        HireReturnFragment f = open(2);
        waitForRequest("/lease/supplement/info");
        // The card's supplement must be cached before the tap, so the dialog can show its 3.00
        // amount.
        waitFor(() -> f.supplementInfos.containsKey(SIM));
        tapReturn(f);
        assertTrue(Screens.find(Screens.dialog().getWindow().getDecorView(), "3.00") != null);
        // No screen is started while the supplement is unpaid.
        assertEquals(null, nextStarted(f.getActivity()));
    }

    @Test
    public void otherStatusesDoNothing() throws Exception {
        HireReturnFragment f = open(0);
        tapReturn(f);
        assertEquals(null, nextStarted(f.getActivity()));
    }
}
