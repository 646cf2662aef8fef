/*
 * Exercises BindSimFragment, which takes a typed card number and sends it either as an add or as a
 * replace, depending on the flag_replace_sim extra. The open helper answers the card-history call,
 * signs in and returns the hosted fragment, and each test then queues its own answer for the add
 * or change call. The answer's status picks the next step: success closes the screen, -2 offers
 * the unpaid order, and -3 starts card activation for a result and then sends the add again with
 * the number that came back.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** [B3] bind or replace the SIM card. */
public class BindSimFragmentTest extends SignedInBase {

    /**
     * Twenty-two characters ending in lower-case letters. The tests use it to check the length
     * rule for the ok button and the upper-casing done before sending.
     */
    static final String ICCID = "89860012345678901234ab";

    BindSimFragment open(Bundle extras) throws Exception {
        answerOk("account/card/history", "[]");
        signIn();
        FragmentActivity host = openDetail(BindSimFragment.class, extras);
        return fragment(host, BindSimFragment.class);
    }

    @Test
    public void addsTheTypedCardAndClosesWithOk() throws Exception {
        answerOk("account/sim/add/v2", "[]");
        BindSimFragment f = open(null);
        // Nineteen characters keep ok disabled, while the full 22 enable it.
        f.cardInput.setText(ICCID.substring(0, 19));
        assertFalse(f.okButton.isEnabled());
        f.cardInput.setText(ICCID);
        assertTrue(f.okButton.isEnabled());
        f.okButton.performClick();

        BackendServer.Request add = waitForRequest("/account/sim/add/v2");
        // The add request carries only the card number, upper-cased.
        assertEquals("iccid=" + ICCID.toUpperCase(), add.query);
        waitFor(() -> f.getActivity() == null || f.getActivity().isFinishing());
    }

    @Test
    public void replacesTheCardWithTheChosenFlag() throws Exception {
        answerOk("account/sim/change/v2", "[]");
        Bundle b = new Bundle();
        // A replace flag of 1 makes the fragment call the change endpoint instead of add.
        b.putInt("flag_replace_sim", 1);
        BindSimFragment f = open(b);
        f.cardInput.setText(ICCID);
        f.okButton.performClick();
        BackendServer.Request change = waitForRequest("/account/sim/change/v2");
        // The change query holds the upper-cased card, the flag and phoneId=0, in exactly that
        // order.
        assertEquals("cardNum=" + ICCID.toUpperCase() + "&flag=1&phoneId=0", change.query);
    }

    @Test
    public void pendingOrderOffersTheOrder() throws Exception {
        // Status -2 with an orderCode in results makes the fragment show the server message in a
        // dialog whose go button opens that order.
        answer("account/sim/add/v2", "{\"status\":-2,\"msg\":\"unpaid order\",\"results\":[{\"orderCode\":\"O77\"}]}");
        BindSimFragment f = open(null);
        f.cardInput.setText(ICCID);
        f.okButton.performClick();
        waitForRequest("/account/sim/add/v2");
        waitFor(() -> Screens.find(Screens.dialog().getWindow().getDecorView(), "unpaid order") != null);
        Screens.tapInDialog(f.getString(R.string.btn_goto));
        Intent next = nextStarted(f.getActivity());
        // The order opens in OrderDetailFragment, carrying the code from the answer (O77).
        assertEquals(OrderDetailFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("O77", next.getStringExtra("orderCode"));
    }

    @Test
    public void unactivatedCardGoesToActivationAndIsSentAgainAfterIt() throws Exception {
        // Status -3 sends the user to CardActivationFragment for a result, passing the upper-cased
        // card and value_type 14.
        answer("account/sim/add/v2", "{\"status\":-3,\"msg\":\"not active\",\"results\":[]}");
        BindSimFragment f = open(null);
        FragmentActivity host = f.getActivity();
        f.cardInput.setText(ICCID);
        f.okButton.performClick();
        waitForRequest("/account/sim/add/v2");
        waitFor(() -> shadowOf(host).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(CardActivationFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals(ICCID.toUpperCase(), next.getStringExtra("en_number"));
        assertEquals(14, next.getIntExtra("value_type", -1));

        // the activation screen answers with value_type 15 and the card number
        Intent result = new Intent().putExtra("value_type", 15).putExtra("en_data_text", "89860099999999999999");
        // A returned value_type of 15 makes the fragment send the add a second time, using the
        // en_data_text number instead of the typed one.
        shadowOf(host).receiveResult(next, Activity.RESULT_OK, result);
        waitFor(() -> backend.requests("/account/sim/add/v2").size() == 2);
        assertEquals("iccid=89860099999999999999", backend.requests("/account/sim/add/v2").get(1).query);
    }
}
