/*
 * Exercises BuyGuideFragment, which loads a card's name, description and price from
 * /trade/card/info and shows them. Its ok button opens a ConfirmDialog tagged "buyguide". The
 * dialog's confirm leads to the main tab, and its cancel leads to a card order when logged in or
 * to the login screen when not. The tests also show that recreating the screen drops the dialog,
 * and that a card already loaded stays shown when a later load fails.
 */
package app.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;

import com.elmevik.ws.App;
import com.elmevik.ws.activitys.LoginActivity;
import com.elmevik.ws.activitys.MainActivity;
import com.elmevik.ws.myapp.R;

import app.dialog.ConfirmDialog;
import support.AppTest;

/** O1: the buy guide shows the card and its dialog leads to the main tab or to a card order. */
public class BuyGuideFragmentTest extends AppTest {

    /**
     * One card priced 3.5 with symbol "$", which the fragment shows as "$3.5".
     */
    static final String CARD = "[{\"cardName\":\"Travel SIM\",\"cardDesc\":\"Works abroad\",\"cardPrice\":3.5,"
            + "\"currencySymbol\":\"$\",\"cardImgUrl\":[\"/img/card.png\"]}]";

    /**
     * Opens the guide and waits until the card has loaded and the looper has settled, so the text
     * views are filled.
     */
    private BuyGuideFragment open() throws Exception {
        SignIn.upAWhile();
        FragmentActivity a = openDetail(BuyGuideFragment.class, null);
        BuyGuideFragment f = fragment(a, BuyGuideFragment.class);
        waitFor(() -> f.card != null);
        settle();
        return f;
    }

    /**
     * Clicks ok and looks the dialog up by its fragment tag; the result is null if no dialog with
     * that tag is attached.
     */
    private ConfirmDialog dialog(BuyGuideFragment f) {
        f.okButton.performClick();
        settle();
        return (ConfirmDialog) f.getFragmentManager().findFragmentByTag("buyguide");
    }

    @Test
    public void cardShownAndNoLeadsToCardOrder() throws Exception {
        answerOk("/trade/card/info", CARD);
        // The test waits for the default-currency request to finish before logging in, so that the
        // later cancel takes the logged-in path.
        waitForRequest("/default/currency");
        login(OrderCreateFragmentTest.ACCOUNT);
        BuyGuideFragment f = open();
        assertEquals("Travel SIM", f.titleText.getText().toString());
        assertEquals("Works abroad", f.contentText.getText().toString());
        assertEquals("$3.5", f.priceText.getText().toString());
        assertTrue(f.okButton.isEnabled());

        ConfirmDialog d = dialog(f);
        assertEquals(App.requireInstance().getString(R.string.buy_guide_tip), d.messageView.getText().toString());
        d.cancelButton.performClick();
        settle();
        Intent order = nextStarted(f.getActivity());
        assertEquals(OrderCreateFragment.class.getName(), order.getStringExtra("fragment_dst"));
        // A logged-in cancel opens OrderCreateFragment with en_select 4.
        assertEquals(4, order.getIntExtra("en_select", 0));
    }

    @Test
    public void yesGoesToMainTabAndNoWithoutLoginGoesToLogin() throws Exception {
        answerOk("/trade/card/info", CARD);
        BuyGuideFragment f = open();
        dialog(f).confirmButton.performClick();
        settle();
        Intent main = nextStarted(f.getActivity());
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Confirm opens MainActivity with en_jump 8192.
        assertEquals(8192, main.getIntExtra("en_jump", 0));

        dialog(f).cancelButton.performClick();
        settle();
        Intent login = nextStarted(f.getActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void dialogClosesWhenTheScreenIsRecreated() throws Exception {
        answerOk("/trade/card/info", CARD);
        assertNotNull(dialog(open()));
        // After the activity is recreated, the manager no longer has a fragment tagged "buyguide".
        assertNull(recreate().getSupportFragmentManager().findFragmentByTag("buyguide"));
    }

    @Test
    public void cachedCardShowsWhenTheBackendFails() throws Exception {
        answerOk("/trade/card/info", CARD);
        BuyGuideFragment first = open();
        first.getActivity().finish();
        // The second load gets status 0, but the card from the first load is still shown and ok
        // stays enabled.
        answer("/trade/card/info", "{\"status\":0,\"msg\":\"down\"}");
        SignIn.upAWhile();
        FragmentActivity a = openDetail(BuyGuideFragment.class, null);
        BuyGuideFragment f = fragment(a, BuyGuideFragment.class);
        waitFor(() -> backend.requests("/trade/card/info").size() == 2);
        settle();
        assertEquals("Travel SIM", f.titleText.getText().toString());
        assertTrue(f.okButton.isEnabled());
    }
}
