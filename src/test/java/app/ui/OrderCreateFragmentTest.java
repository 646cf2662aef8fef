/*
 * Drives the order form for package, card and lease orders against stubbed backend answers. Each
 * test signs in and stubs the product endpoint, the coupon and gift-card counts, and the submit
 * endpoint. It then opens the form through open with an order kind and optional ids, and fills in
 * dates, addresses or pickup stations by clicking and by handing results to onActivityResult.
 * Asserts cover the visible layouts and totals, the toast a failed check shows, the query the
 * submit sends, and the page started next: pay, existing order, delete numbers or bind SIM.
 * waitForStarted and later let waitFor poll for a started intent or move main-looper time on.
 */
package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowToast;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import support.AppTest;

/** O2: the order form for package, lease and card orders, its checks and its submit. */
public class OrderCreateFragmentTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"u1\",\"accessToken\":\"t1\",\"accountStatus\":\"valid\"}";
    /**
     * One day in milliseconds, used to place dates around START.
     */
    static final long DAY = 86400000L;
    /**
     * Fixed epoch-millisecond time that the served date windows start from.
     */
    static final long START = 1893456000000L;

    /** Logs in once the app's start (which restores the saved account, none here) is through. */
    private void signIn() {
        waitForRequest("/default/currency");
        SignIn.upAWhile();
        login(ACCOUNT);
    }

    private void answerCounts() throws Exception {
        // Both counts come back in msg with status 1; the coupon count 2 later shows as "2
        // available".
        answer("/coupon/getAvailableNum", "{\"status\":1,\"msg\":\"2\"}");
        answer("/giftCard/getAvailableNum", "{\"status\":1,\"msg\":\"0\"}");
    }

    /**
     * select goes in as en_select. Null ids are left out of the bundle instead of being stored.
     * The method returns once the gift-card count has been requested and pending work has run, so
     * the product answer has been applied before the test's asserts.
     */
    private OrderCreateFragment open(int select, String countryId, String packageId, String simId) throws Exception {
        Bundle b = new Bundle();
        b.putInt("en_select", select);
        if (countryId != null) b.putString("en_country_id", countryId);
        if (packageId != null) b.putString("en_id", packageId);
        if (simId != null) b.putString("en_simid", simId);
        SignIn.upAWhile();
        FragmentActivity a = openDetail(OrderCreateFragment.class, b);
        OrderCreateFragment f = fragment(a, OrderCreateFragment.class);
        waitFor(() -> !backend.requests("/giftCard/getAvailableNum").isEmpty());
        settle();
        return f;
    }

    private String string(int res) {
        // Strings are read from the app instance, so toasts and dialog buttons are compared
        // against the text the form itself uses.
        return App.requireInstance().getString(res);
    }

    /** A package order that needs an activation date: pick the date, submit, land on the pay page. */
    @Test
    public void packageOrderWithDateOpensPayPage() throws Exception {
        signIn();
        answerOk("/trade/buy/v2", "[{\"packageId\":\"p1\",\"countryId\":\"c1\",\"countryName\":\"Kenya\","
                + "\"packagesName\":\"Week pack\",\"currency\":\"$\",\"packagesFee\":5.0,\"packagesMode\":1,"
                + "\"activeStartTime\":" + START + ",\"activeEndTime\":" + (START + 2 * DAY) + "}]");
        answerCounts();
        answerOk("/trade/order/confirm/v2.4", "[{\"orderCode\":\"OC9\"}]");
        // Kind 1 is a package order: the activation date view shows and the card layout is hidden.
        OrderCreateFragment f = open(1, "c1", "p1", "SIM7");

        assertEquals("Week pack", f.serviceNameText.getText().toString());
        assertEquals("2 available", f.couponText.getText().toString());
        assertEquals(View.VISIBLE, f.packageDateView.getVisibility());
        assertEquals(View.GONE, f.cardLayout.getVisibility());
        // The product request carries the package and country ids from the bundle.
        assertTrue(backend.requests("/trade/buy/v2").get(0).query.contains("packageId=p1&countryId=c1"));

        // no date yet: the check stops the submit with its message
        f.okButton.performClick();
        settle();
        assertEquals(string(R.string.hire_date_empty), ShadowToast.getTextOfLatestToast());
        // The failed check sends no submit request.
        assertTrue(backend.requests("/trade/order/confirm/v2.4").isEmpty());

        f.packageDateView.performClick();
        clickInDialog(string(R.string.ok));
        // Confirming the picker with OK sets the date to START, the first day of the served
        // activation window.
        assertEquals(START, f.packageDateMillis);
        // The shown date uses the app's shared date format.
        assertEquals(App.dateFormat.format(START), f.packageDateText.getText().toString());

        f.okButton.performClick();
        String query = waitForRequest("/trade/order/confirm/v2.4").query;
        assertTrue(query, query.contains("countryId=c1&packageId=p1&orderType=buy&packageQuantity=1"));
        // A package order without mail sends no addressId.
        assertFalse(query, query.contains("addressId"));

        Intent pay = waitForStarted(f.getActivity());
        assertEquals(PayFragment.class.getName(), pay.getStringExtra("fragment_dst"));
        assertEquals("OC9", pay.getStringExtra("en_id"));
        // The pay page gets the new order code and the SIM id that was passed to open.
        assertEquals("SIM7", pay.getStringExtra("en_simid"));
    }

    /** Lets the app's time run on by the given milliseconds; false, so it can sit in a waitFor. */
    private boolean later(long millis) {
        // Each poll idles the main looper for the span, running tasks posted with delays that fall
        // inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return false;
    }

    private Intent waitForStarted(Activity activity) {
        // A one-element array lets the lambda store the intent it finds; the poll stops at the
        // first non-null one, which is then returned.
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted(activity)) != null);
        return found[0];
    }

    /** A card order by mail: the address and its checks, the -2 and -3 answers of the submit. */
    @Test
    public void cardOrderNeedsAddressAndHandlesExistingOrderAndFullNumbers() throws Exception {
        signIn();
        answerOk("/trade/card/buy", "[{\"cardName\":\"Travel SIM\",\"currency\":\"$\",\"simCardFee\":3.0,\"postFee\":2.0,\"shipFlag\":1}]");
        answerCounts();
        // Kind 4 is a card order: the order layout is hidden and the card layout is shown.
        OrderCreateFragment f = open(4, null, null, null);

        assertEquals("Travel SIM", f.cardNameText.getText().toString());
        assertEquals(View.GONE, f.orderLayout.getVisibility());
        assertEquals(View.VISIBLE, f.cardLayout.getVisibility());
        // The card fee 3.00 plus the post fee 2.00 gives $5.00.
        assertEquals("$5.00", f.totalPriceText.getText().toString());

        // mail without an address
        f.okButton.performClick();
        settle();
        assertEquals(string(R.string.err_empty_address), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/trade/order/card/confirm/v2.4").isEmpty());

        // the address list returns a chosen address
        f.emptyAddressView.performClick();
        Intent list = waitForStarted(f.getActivity());
        assertEquals(AddressEditFragment.class.getName(), list.getStringExtra("fragment_dst"));
        // The chosen address is read from App.currentSession, set just before the result call; the
        // result intent itself carries only value_type 1.
        App.currentSession = App.requireInstance().getGson().fromJson(
                "{\"id\":12,\"contact\":\"Ann\",\"phone\":\"555\",\"postFee\":4.0}", app.model.Address.class);
        f.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("value_type", 1));
        settle();
        assertEquals("Ann", f.nameText.getText().toString());
        // The address's postFee 4.00 replaces the product's 2.00: 3.00 + 4.00 = $7.00.
        assertEquals("$7.00", f.totalPriceText.getText().toString());

        // -2: an order exists already; the dialog offers to open it
        answer("/trade/order/card/confirm/v2.4", "{\"status\":-2,\"msg\":\"pending\",\"results\":[{\"orderCode\":\"OLD1\"}]}");
        // The -2 answer opens a dialog whose go button opens the order named in its results.
        f.okButton.performClick();
        String query = waitForRequest("/trade/order/card/confirm/v2.4").query;
        // The card submit sends the chosen address's id 12.
        assertTrue(query, query.contains("orderType=buy&addressId=12&cardQuantity=1"));
        // Each poll moves time on by 300 ms until pendingDialog is set, letting delayed tasks run.
        waitFor(() -> f.pendingDialog != null || later(300));
        clickInDialog(string(R.string.btn_goto));
        Intent existing = waitForStarted(f.getActivity());
        assertEquals(OrderDetailFragment.class.getName(), existing.getStringExtra("fragment_dst"));
        // OLD1 from the -2 answer's results is passed on as orderCode.
        assertEquals("OLD1", existing.getStringExtra("orderCode"));

        // -3: too many numbers; the dialog leads to deleting numbers
        answer("/trade/order/card/confirm/v2.4", "{\"status\":-3,\"msg\":\"full\"}");
        f.okButton.performClick();
        waitFor(() -> backend.requests("/trade/order/card/confirm/v2.4").size() == 2);
        settle();
        clickInDialog(string(R.string.btn_i_know));
        Intent delete = waitForStarted(f.getActivity());
        assertEquals(DeleteNumberFragment.class.getName(), delete.getStringExtra("fragment_dst"));
    }

    /** A lease order (bits 2|4) with pickup: the station comes back from its page, dates and duration are checked. */
    @Test
    public void leaseOrderWithPickupStation() throws Exception {
        signIn();
        answerOk("/trade/card/buy", "[{\"cardName\":\"Lease SIM\",\"currency\":\"$\",\"cardDepositFee\":50.0,"
                + "\"selfPostFee\":1.0,\"shipFlag\":1,\"selfgetFlag\":1,\"tripIntervalMaxTime\":2,"
                + "\"selfGetStartTime\":" + START + ",\"selfGetEndTime\":" + (START + 3 * DAY) + "}]");
        answerOk("/lease/duration", "[{\"id\":\"d7\",\"duration\":\"7\",\"symbol\":\"$\",\"amount\":10.0}]");
        answerCounts();
        answerOk("/trade/order/card/confirm/v2.4", "[{\"orderCode\":\"OL1\"}]");
        // Kind 6 (2|4) is a lease with a card; the served duration list fills items, and the first
        // duration's name is shown as the hire days.
        OrderCreateFragment f = open(6, null, null, null);
        waitFor(() -> f.items != null);
        settle();
        assertEquals(f.items.get(0).getName(), f.hireDaysText.getText().toString());
        assertEquals(View.VISIBLE, f.hireDateView.getVisibility());
        assertFalse(f.selfPickup);
        // The second address tab switches the form to self pickup.
        f.addressTab2.performClick();
        settle();
        assertTrue(f.selfPickup);

        // pickup without a station
        f.okButton.performClick();
        settle();
        assertEquals(string(R.string.err_empty_selfpick), ShadowToast.getTextOfLatestToast());

        // the pickup page is opened with the pickup window and its saved station comes back
        f.airEmptyView.performClick();
        Intent station = waitForStarted(f.getActivity());
        assertEquals(CreateAirAddressFragment.class.getName(), station.getStringExtra("fragment_dst"));
        // The pickup page receives the served selfGetStartTime, START, as en_data_text.
        assertEquals(START, station.getLongExtra("en_data_text", 0));
        // As with the address, the station goes to App.userDetail before the result call; its
        // cardID P123 becomes the shown name.
        App.userDetail = App.requireInstance().getGson().fromJson(
                "{\"id\":31,\"cardID\":\"P123\",\"takeDate\":" + (START + DAY) + ",\"dataMin\":" + (START + DAY) + "}",
                app.model.StationInfo.class);
        f.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("value_type", 2));
        settle();
        assertEquals("P123", f.airNameText.getText().toString());

        // a lease with a card needs its lease date
        f.okButton.performClick();
        settle();
        // With a station chosen, the check now stops at the missing lease date.
        assertEquals(string(R.string.hire_date_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/trade/order/card/confirm/v2.4").isEmpty());

        f.hireDateText.performClick();
        clickInDialog(string(R.string.ok));
        // OK on the lease picker gives START + DAY, which is the station's takeDate and dataMin.
        assertEquals(START + DAY, f.hireDateMillis);
        f.okButton.performClick();
        String query = waitForRequest("/trade/order/card/confirm/v2.4").query;
        // The lease submit sends the duration id, the lease date as cardDate, the station id as
        // siteId, its cardID as idNumber, and its take date.
        assertTrue(query, query.contains("orderType=lease&durationId=d7&cardDate=" + (START + DAY)
                + "&siteId=31&idNumber=P123&takeDate=" + (START + DAY) + "&cardQuantity=1"));
        Intent pay = waitForStarted(f.getActivity());
        assertEquals("OL1", pay.getStringExtra("en_id"));
    }

    /** A card order whose SIM is not bound yet: the bind page's result reaches the order, which reloads its counts. */
    @Test
    public void boundSimComesBackToTheOrder() throws Exception {
        signIn();
        answerOk("/trade/card/buy", "[{\"cardName\":\"Lease SIM\",\"currency\":\"$\",\"shipFlag\":1,\"selfgetFlag\":1}]");
        answerCounts();
        answerOk("/account/card/history", "[]");
        answerOk("/account/sim/add/v2", "[]");
        OrderCreateFragment f = open(4, null, null, null);
        // The coupon requests are counted before the bind, so exactly one more later shows that
        // the counts were loaded again.
        int counts = backend.requests("/coupon/getAvailableNum").size();

        // The first page view's change button opens the bind SIM page.
        f.pageViews.get(0).findViewById(R.id.btn_change_address_card).performClick();
        Intent bind = waitForStarted(f.getActivity());
        assertEquals(BindSimFragment.class.getName(), bind.getStringExtra("fragment_dst"));
        // The started intent is launched in a real DetailActivity host, so the bind page can run
        // and finish with a result.
        FragmentActivity page = launch(com.elmevik.ws.activitys.DetailActivity.class,
                bind.setClass(App.requireInstance(), com.elmevik.ws.activitys.DetailActivity.class));
        BindSimFragment b = fragment(page, BindSimFragment.class);
        b.cardInput.setText("89860000000000000001");
        b.okButton.performClick();
        assertEquals("iccid=89860000000000000001", waitForRequest("/account/sim/add/v2").query);
        waitFor(page::isFinishing);
        // After the add request, the bind page finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // Its result intent is handed to the form under request code 5.
        f.onActivityResult(5, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        waitFor(() -> backend.requests("/coupon/getAvailableNum").size() == counts + 1);
    }

    /** A lease that also needs an activation date: a pickup not before the lease date asks to continue; No keeps the form. */
    @Test
    public void latePickupAsksBeforeSubmitting() throws Exception {
        signIn();
        // packagesMode 1 adds an activation date to the lease. The station's take date, START +
        // DAY, is the same as the lease date chosen below, so the pickup is not before it.
        answerOk("/trade/card/buy", "[{\"cardName\":\"Lease SIM\",\"currency\":\"$\",\"shipFlag\":1,\"selfgetFlag\":1,"
                + "\"packagesMode\":1,\"tripIntervalMaxTime\":2,\"activeStartTime\":" + START + "}]");
        answerOk("/lease/duration", "[{\"id\":\"d7\",\"duration\":\"7\",\"symbol\":\"$\",\"amount\":10.0}]");
        answerCounts();
        answerOk("/trade/order/card/confirm/v2.4", "[{\"orderCode\":\"OL2\"}]");
        // The station is set before the form opens, so no pickup page is visited here.
        App.userDetail = App.requireInstance().getGson().fromJson(
                "{\"id\":31,\"cardID\":\"P123\",\"takeDate\":" + (START + DAY) + ",\"dataMin\":" + (START + DAY) + "}",
                app.model.StationInfo.class);
        OrderCreateFragment f = open(6, null, null, null);
        waitFor(() -> f.items != null);
        f.addressTab2.performClick();
        settle();
        f.packageDateView.performClick();
        clickInDialog(string(R.string.ok));
        f.hireDateText.performClick();
        clickInDialog(string(R.string.ok));
        assertEquals(START + DAY, f.hireDateMillis);

        f.okButton.performClick();
        settle();
        // No closes the question. After the delay no submit has been sent and the OK button is
        // enabled again.
        clickInDialog(string(R.string.no));
        later(300);
        settle();
        assertTrue(backend.requests("/trade/order/card/confirm/v2.4").isEmpty());
        assertTrue(f.okButton.isEnabled());

        f.okButton.performClick();
        settle();
        // Yes sends the order with the station's siteId and then opens the pay page.
        clickInDialog(string(R.string.yes));
        later(300);
        assertTrue(waitForRequest("/trade/order/card/confirm/v2.4").query.contains("siteId=31"));
        assertEquals("OL2", waitForStarted(f.getActivity()).getStringExtra("en_id"));
    }

    /** A mailed package order (bits 1|4, no lease) that arrives before the activation date submits without the late-SIM warning. */
    @Test
    public void mailedPackageArrivingBeforeActivationSubmitsWithoutWarning() throws Exception {
        signIn();
        // The product brings its own address, whose postData, START - DAY, is one day before the
        // activation date START.
        answerOk("/trade/buy/v2", "[{\"packageId\":\"p1\",\"countryId\":\"c1\",\"packagesName\":\"Week pack\",\"currency\":\"$\","
                + "\"packagesFee\":5.0,\"packagesMode\":1,\"shipFlag\":1,\"activeStartTime\":" + START + ",\"activeEndTime\":" + (START + 2 * DAY)
                + ",\"address\":{\"id\":12,\"contact\":\"Ann\",\"postData\":" + (START - DAY) + "}}]");
        answerCounts();
        answerOk("/trade/order/confirm/v2.4", "[{\"orderCode\":\"OC8\"}]");
        // Kind 5 (1|4) is a mailed package order, opened without a SIM id.
        OrderCreateFragment f = open(5, "c1", "p1", null);
        f.packageDateView.performClick();
        clickInDialog(string(R.string.ok));
        assertEquals(START, f.packageDateMillis);

        f.okButton.performClick();
        settle();
        // pendingDialog stays null, so the submit went out without asking first.
        assertNull(f.pendingDialog);
        String query = waitForRequest("/trade/order/confirm/v2.4").query;
        // The mailed package submit sends the product's own address id 12.
        assertTrue(query, query.contains("orderType=buy") && query.contains("addressId=12"));
    }
}
