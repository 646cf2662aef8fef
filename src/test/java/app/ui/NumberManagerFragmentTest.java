/*
 * Exercises the number manager tab for a signed-in user, using the inherited signIn and SIM,
 * against stubbed backend answers. Most tests serve PAGE (one paired card with one unused number)
 * and open the tab through openTab. From there they drive the number row, the card choice dialog,
 * the lease check, the renewal and exchange links, the APN copy and the more menu. Each test
 * asserts on the requests sent and the activities started. One test stops the backend and shows
 * that the tab takes its card from the page stored during sign-in.
 */
package app.ui;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.dialog.SimCardDialog;
import app.util.AppSettings;
import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** [B1] the number manager tab. */
public class NumberManagerFragmentTest extends SignedInBase {

    /** A paired card with one unused number that is not bound to any card yet. */
    static final String PAGE = "[{\"iccid\":\"" + SIM + "\",\"mac\":\"aa:bb:cc:dd:ee:ff\",\"simName\":\"Box\","
            + "\"unUsedNumbers\":[{\"id\":\"n1\",\"phone\":\"447900000001\",\"country\":\"UK\","
            + "\"packagesName\":\"UK 30\",\"position\":-1,\"packageFlag\":1}]}]";

    /**
     * Returns only once the fragment has a card and pending work has run, so a test that serves no
     * page cannot use it; the more-menu test opens the host itself for that reason.
     */
    NumberManagerFragment openTab() throws Exception {
        FragmentActivity host = openDetail(NumberManagerFragment.class, null);
        NumberManagerFragment f = fragment(host, NumberManagerFragment.class);
        waitFor(() -> f.simCard != null);
        settle();
        return f;
    }

    @Test
    public void showsNumbersAndBindsAnUnboundNumberToTheChosenCard() throws Exception {
        answerOk("number/use/page", PAGE);
        answerOk("packages/recommend", "[{\"packageName\":\"Asia 7\"}]");
        answerOk("number/card/list", "[{\"cardNum\":\"" + SIM + "\",\"cardName\":\"Box\",\"current\":1}]");
        answerOk("number/bind/sim", "[]");
        signIn();
        NumberManagerFragment f = openTab();

        // PAGE has one unused number, so the adapter has one row.
        assertEquals(1, f.numberAdapter.getCount());
        View row = f.numberAdapter.getView(0, null, f.numberListView);
        assertEquals("447900000001", ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
        assertTrue(f.simAliasText.getText().toString().contains("Box"));
        // The recommendation list fills on its own, so its single item is waited for rather than
        // asserted at once.
        waitFor(() -> f.recommendAdapter.getItemCount() == 1);

        // "use": an unbound number asks for the card list, then the chosen card is bound
        row.findViewById(R.id.tv_change_number).performClick();
        waitForRequest("/number/card/list");
        waitFor(() -> f.cardSelectDialog != null && f.cardSelectDialog.dialog.isShowing());
        SimCardDialog d = f.cardSelectDialog;
        // A null view with position 0 selects the first served card, the only one in this answer.
        d.cardList.performItemClick(null, 0, 0);
        d.okButton.performClick();
        BackendServer.Request bind = waitForRequest("/number/bind/sim");
        // The bind sends the number's id n1 together with the chosen card's number.
        assertTrue(bind.query, bind.query.contains("id=n1") && bind.query.contains("cardNum=" + SIM));
        // The toast is read only after the page has been requested at least three times, so the
        // work that follows the bind has run.
        waitFor(() -> backend.requests("/number/use/page").size() >= 3);
        settle();
        assertEquals(f.getString(R.string.title_number_change_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnboundNumberMovesToAnotherChosenCard() throws Exception {
        answerOk("number/use/page", PAGE);
        answerOk("number/card/list", "[{\"cardNum\":\"89860099999999999999\",\"cardName\":\"Spare\"}]");
        answerOk("account/sim/change/v2", "[]");
        signIn();
        NumberManagerFragment f = openTab();
        // The card list served here holds a card other than the paired SIM, without a current
        // flag.
        f.numberAdapter.getView(0, null, f.numberListView).findViewById(R.id.tv_change_number).performClick();
        waitFor(() -> f.cardSelectDialog != null && f.cardSelectDialog.dialog.isShowing());
        f.cardSelectDialog.cardList.performItemClick(null, 0, 0);
        f.cardSelectDialog.okButton.performClick();
        // For this card the choice goes to the sim change endpoint, which sends the card as
        // cardNum and the number as phoneId instead of calling the bind endpoint.
        BackendServer.Request change = waitForRequest("/account/sim/change/v2");
        assertTrue(change.query, change.query.contains("cardNum=89860099999999999999") && change.query.contains("phoneId=n1"));
    }

    @Test
    public void offlineCacheIsTheOneOtherScreensWrite() throws Exception {
        // the page as the sync manager stored it at login
        answerOk("number/use/page", PAGE);
        signIn();
        // Waits until the setting keyed by the page's full request address contains SIM, so the
        // stored page exists before the backend stops.
        waitFor(() -> AppSettings.getStringSafe("https://api.simcard.example/number/use/page?returnData=0").contains(SIM));
        // then the backend fails: the tab falls back to the cached card
        backend.stop();
        NumberManagerFragment f = openTab();
        // With the backend stopped, the tab's card can only come from that stored page.
        assertEquals(SIM, f.simCard.getSimId());
    }

    @Test
    public void moreMenuOpensBeforeAnyCardArrives() throws Exception {
        // no card page is served: signed in, but no card has been loaded
        signIn();
        FragmentActivity host = openDetail(NumberManagerFragment.class, null);
        NumberManagerFragment f = fragment(host, NumberManagerFragment.class);
        // No page is answered here, so instead of openTab's wait for a card the test waits for the
        // page request itself.
        waitForRequest("/number/use/page");
        settle();
        // The more button is clicked while the tab may still have no card.
        f.getView().findViewById(R.id.btn_func).performClick();
        assertTrue(f.functionPopup != null && f.functionPopup.isShowing());
    }

    @Test
    public void aLockedLeaseCardIsNotBound() throws Exception {
        answerOk("number/use/page", PAGE);
        // The chosen card has leaseFlag 1, and the lease check answers status 3 with a message;
        // the test expects that message in a dialog and no bind.
        answerOk("number/card/list", "[{\"cardNum\":\"L-CARD-0000000000000\",\"cardName\":\"Lease\",\"leaseFlag\":1}]");
        answerOk("lease/card/check", "[{\"cardNum\":\"L-CARD-0000000000000\",\"leaseFlag\":1,\"status\":3,"
                + "\"expireMsg\":\"lease overdue\"}]");
        answerOk("number/bind/sim", "[]");
        signIn();
        NumberManagerFragment f = openTab();
        View row = f.numberAdapter.getView(0, null, f.numberListView);
        row.findViewById(R.id.tv_change_number).performClick();
        waitFor(() -> f.cardSelectDialog != null && f.cardSelectDialog.dialog.isShowing());
        f.cardSelectDialog.cardList.performItemClick(null, 0, 0);
        f.cardSelectDialog.okButton.performClick();
        // The lease check is sent for the chosen card's number.
        assertTrue(waitForRequest("/lease/card/check").query.contains("cardNum=L-CARD-0000000000000"));
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && Screens.find(Screens.dialog().getWindow().getDecorView(), "lease overdue") != null);
        settle();
        // settle has run pending work first, so an empty list means the bind was never sent, not
        // merely not sent yet.
        assertTrue(backend.requests("/number/bind/sim").isEmpty());
    }

    @Test
    public void renewOpensTheRenewalOfThisCard() throws Exception {
        answerOk("number/use/page", PAGE);
        signIn();
        NumberManagerFragment f = openTab();
        f.btnFireRenew.performClick();
        android.content.Intent i = nextStarted(f.getActivity());
        // The renewal page is named by the fragment_dst extra.
        assertEquals(RenewalFragment.class.getName(), i.getStringExtra("fragment_dst"));
        // The renewal is opened for the tab's card, passed as en_simid.
        assertEquals(SIM, i.getStringExtra("en_simid"));
    }

    @Test
    public void currentNumberApnIsCopiedAndRedeemOpens() throws Exception {
        // This page has a current number with an apn, a mac without separators, and no unused
        // numbers.
        answerOk("number/use/page", "[{\"iccid\":\"" + SIM + "\",\"mac\":\"aabbccddeeff\","
                + "\"currentNumber\":{\"id\":\"n0\",\"cardNum\":\"" + SIM + "\",\"phone\":\"447900000000\","
                + "\"position\":0,\"apn\":\"roam.example\"}}]");
        signIn();
        NumberManagerFragment f = openTab();
        // The APN row is visible because the current number has an apn.
        assertEquals(View.VISIBLE, f.apnLayout.getVisibility());
        f.apnButton.performClick();
        android.content.ClipboardManager cm = (android.content.ClipboardManager) f.getContext()
                .getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The APN button puts the current number's apn on the clipboard as its first item.
        assertEquals("roam.example", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // no operator code to tell one SIM from two: the roaming settings open
        assertEquals("android.settings.DATA_ROAMING_SETTINGS", nextStarted(f.getActivity()).getAction());

        // The exchange link opens the exchange package page.
        f.exchangePackageText.performClick();
        assertEquals(ExchangePackageFragment.class.getName(), nextStarted(f.getActivity()).getStringExtra("fragment_dst"));
    }
}
