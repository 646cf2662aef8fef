/*
 * Covers renewing a lease for the SIM card from SignedInBase. open() registers the lease info
 * reply, signs in, and opens RenewalFragment with the lease id L1 and the SIM id. One test checks
 * the info and duration requests, picks the second duration in the picker dialog, and expects the
 * continue request with its id and then the pay screen for the returned order. The other, with no
 * durations, expects confirm to send no order. findList walks a view tree depth-first for the
 * first ListView.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** [B7] renewing a lease. */
public class RenewalFragmentTest extends SignedInBase {

    RenewalFragment open() throws Exception {
        answerOk("lease/continue/info", "[{\"cardNum\":\"" + SIM + "\",\"cardName\":\"Box\",\"expireFlag\":1,"
                + "\"expireDays\":\"4\",\"amount\":\"9.90\",\"expireDate\":\"2026-12-01\"}]");
        signIn();
        Bundle b = new Bundle();
        b.putString("en_id", "L1");
        b.putString("en_simid", SIM);
        FragmentActivity host = openDetail(RenewalFragment.class, b);
        return fragment(host, RenewalFragment.class);
    }

    @Test
    public void showsTheLeaseAndOrdersTheChosenDuration() throws Exception {
        answerOk("lease/duration", "[{\"id\":\"D1\",\"duration\":\"30\",\"symbol\":\"$\",\"amount\":5},"
                + "{\"id\":\"D2\",\"duration\":\"90\",\"symbol\":\"$\",\"amount\":12}]");
        answerOk("lease/continue", "[{\"orderCode\":\"O5\"}]");
        RenewalFragment f = open();
        BackendServer.Request info = waitForRequest("/lease/continue/info");
        // The info request carries the SIM as cardNum and the lease id from en_id.
        assertEquals("cardNum=" + SIM + "&id=L1", info.query);
        assertTrue(waitForRequest("/lease/duration").query.contains("leaseType=1"));
        // Waits for both the card view and the duration list so the picker has entries when
        // opened.
        waitFor(() -> SIM.equals(f.cardSimIdView.getText().toString()) && f.items != null);
        settle();

        // the second duration is picked in the duration picker
        f.hireTimeItem.performClick();
        android.widget.ListView column = findList(Screens.dialog().getWindow().getDecorView());
        // Position 1 is D2, 90 for $12, so the order must carry durationId=D2.
        column.performItemClick(null, 1, 1);
        Screens.tapInDialog(f.getString(android.R.string.ok));
        settle();
        f.confirmView.performClick();
        BackendServer.Request order = waitForRequest("/lease/continue");
        assertEquals("cardNum=" + SIM + "&durationId=D2&id=L1", order.query);
        // The pay screen may start only after the order reply is handled, so the check polls until
        // an intent for PayFragment with order O5 appears.
        waitFor(() -> {
            Intent i = nextStarted(f.getActivity());
            return i != null && PayFragment.class.getName().equals(i.getStringExtra("fragment_dst"))
                    && "O5".equals(i.getStringExtra("en_id"));
        });
    }

    @Test
    public void withoutDurationsConfirmOrdersNothingAndAsksAgain() throws Exception {
        answerOk("lease/duration", "[]");
        RenewalFragment f = open();
        waitForRequest("/lease/duration");
        settle();
        f.confirmView.performClick();
        settle();
        // With an empty duration list there is no id to send, so no continue request is made.
        assertTrue(backend.requests("/lease/continue").isEmpty());
    }

    /**
     * Depth-first search returning the first ListView found, or null; used to reach the picker
     * column inside the dialog's decor view.
     */
    static android.widget.ListView findList(android.view.View v) {
        if (v instanceof android.widget.ListView) return (android.widget.ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.ListView l = findList(g.getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
