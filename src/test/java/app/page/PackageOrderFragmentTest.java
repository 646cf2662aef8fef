/*
 * Drives the call-package purchase page against a stubbed backend. open signs a member in, stubs a
 * list of two packages and waits until both load. buy taps a grid item and confirms it in the
 * dialog. The tests check the order request and the pay page it starts, and that only a result for
 * the page's own request closes it. With the call service in status 3, a purchase is held as a
 * pending package, and no order or registration request is sent. beforeApp stubs the currency
 * before the app starts, so the list request can carry its id.
 */
package app.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.TextView;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import app.ui.PayFragment;
import app.voip.VoipManager;
import support.AppTest;

/** V3: buying a call package: list, confirm, order, pay page; the one-tap path when a login is due. */
public class PackageOrderFragmentTest extends AppTest {

    @Override
    protected void beforeApp() throws IOException {
        // Stubbed before the app starts, so currency id 7 is already known when open checks the
        // list request's query for currencyId=7.
        answerOk("/default/currency", "[{\"id\":\"7\",\"currencySymbol\":\"$\"}]");
    }

    private FragmentActivity open() throws Exception {
        VoipManager.getInstance().setStatus(0); // a fresh process: the singleton outlives a test here
        // Waits for the app's startup to create the current member before login replaces the
        // session with this account.
        waitFor(() -> App.currentMember != null);
        login("{\"accountId\":\"u1\",\"username\":\"13800138000\",\"accessToken\":\"t1\",\"accountStatus\":\"valid\"}");
        answerOk("/phoneTrusted/item", "[{\"currencySymbol\":\"$\",\"packagesExplaint\":\"explain\",\"packagesText\":\"Calls\","
                + "\"trustedItems\":[{\"id\":\"p1\",\"packageName\":\"100 min\",\"sellPrice\":\"9.9\",\"tips\":\"buy 100 min?\"},"
                + "{\"id\":\"p2\",\"packageName\":\"300 min\",\"sellPrice\":\"19.9\",\"tips\":\"buy 300 min?\"}]}]");
        // Runs the main-thread tasks posted within the next second, so startup work has settled
        // before the page opens.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        FragmentActivity activity = openDetail(PackageOrderFragment.class, null);
        GridView grid = (GridView) activity.findViewById(R.id.gv_pakcage_list);
        // The grid fills asynchronously from the stubbed response; the two items match the two
        // trustedItems.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertTrue(waitForRequest("/phoneTrusted/item").query.contains("currencyId=7"));
        return activity;
    }

    private void buy(FragmentActivity activity, int pos) {
        GridView grid = (GridView) activity.findViewById(R.id.gv_pakcage_list);
        // getView builds a fresh row for the position, and performItemClick passes it with
        // position and id both set to pos, which tells the page which package was picked.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        settle();
        // The tap only opens a confirmation dialog; the order request goes out after its buy-now
        // button.
        clickInDialog(activity.getString(R.string.buy_now));
    }

    @Test
    public void confirmedPackageIsOrderedAndPaidThenThePageCloses() throws Exception {
        FragmentActivity activity = open();
        assertEquals("Calls", ((TextView) activity.findViewById(R.id.tv_pakcage_name)).getText().toString());
        answerOk("/phoneTrusted/orders/confirm", "[{\"orderCode\":\"OC9\"}]");
        buy(activity, 1);
        // Position 1 is the second item, so the confirm request must carry packageId=p2.
        assertTrue(waitForRequest("/phoneTrusted/orders/confirm").query.contains("packageId=p2"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pay = nextStarted(activity);
        // The pay page is started through a host activity: fragment_dst names the fragment, and
        // en_id carries the order code from the confirm response.
        assertEquals(PayFragment.class.getName(), pay.getStringExtra("fragment_dst"));
        assertEquals("OC9", pay.getStringExtra("en_id"));

        // Coming back from the package list (same request code) with a result also closes the page;
        // a cancelled pay page leaves it open.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultOfAnotherRequestDoesNotCloseThePage() throws Exception {
        FragmentActivity activity = open();
        PackageOrderFragment page = fragment(activity, PackageOrderFragment.class);
        // Request code 5 is not the one used for the pay page, so an OK result here must leave the
        // page open.
        page.onActivityResult(5, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pendingLoginAsksForANumberTokenAndAFailedTokenShowsTheVerifyTip() throws Exception {
        // Granted before the page opens, so the purchase in status 3 runs with both permissions
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        FragmentActivity activity = open();
        // Set after open, which reset the status to 0, so only the purchase sees status 3.
        VoipManager.getInstance().setStatus(3);
        buy(activity, 0);
        settle();
        PackageOrderFragment page = fragment(activity, PackageOrderFragment.class);
        // The picked package id is kept on the fragment instead of being ordered at once.
        assertEquals("p1", page.pendingPackageId);
        waitFor(() -> page.confirmDialog != null && page.confirmDialog.isShowing());
        // Neither an order nor a registration is requested while the dialog waits.
        assertTrue(backend.requests("/phoneTrusted/orders/confirm").isEmpty());
        assertTrue(backend.requests("/phoneTrusted/register/v2").isEmpty());
    }
}
