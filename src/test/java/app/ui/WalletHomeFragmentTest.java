/*
 * Drives the wallet screens against scripted backend replies: the wallet home with its balance and
 * currency switch, the bill list with its filters, and the bill detail. Each test registers its
 * replies before opening a screen, waits through start-up with started(), opens the fragment in an
 * activity, and then waits until the fields it reads are filled. A screen that leads elsewhere is
 * checked by the intent it starts, whose "fragment_dst" extra names the next fragment class.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;

import backend.BackendServer;
import support.AppTest;

/** P2: wallet home, bills with their filters, bill detail. */
public class WalletHomeFragmentTest extends AppTest {

    /**
     * Account restored by login(): an accountId plus the accessToken that the wallet request must
     * then carry as its Token header.
     */
    static final String ACCOUNT = "{\"accountId\":\"u1\",\"accessToken\":\"t1\"}";

    /** Lets the app's start finish (it restores the saved account, then asks for the currency) and its clock pass the first-load throttle. */
    void started() {
        // The currency request marks the end of start-up, so the screen opens only after the saved
        // account has been restored.
        waitForRequest("/default/currency");
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void walletShowsBalanceAndOpensBills() throws Exception {
        // Replies go in before the screen opens because the fragment asks for the wallet and the
        // currency list as it starts.
        answerOk("/wallet", "[{\"currencyId\":\"c2\",\"currencyName\":\"Euro\",\"currencySymbol\":\"E\",\"balance\":\"12.50\","
                + "\"prestoreAmount\":\"10\",\"giveAmount\":\"2.5\",\"linkName\":\"FAQ\",\"linkUrl\":\"https://x.example/faq\"}]");
        answerOk("/sysCurrency/list", "[{\"currencyId\":\"c1\",\"currencyName\":\"Dollar\",\"currencySymbol\":\"$\"},"
                + "{\"currencyId\":\"c2\",\"currencyName\":\"Euro\",\"currencySymbol\":\"E\"}]");
        started();
        login(ACCOUNT);
        FragmentActivity a = openDetail(WalletHomeFragment.class, null);
        WalletHomeFragment f = fragment(a, WalletHomeFragment.class);
        // The two replies arrive separately, so the test waits for both fields before it reads any
        // view.
        waitFor(() -> f.wallet != null && f.currencies != null);
        // The balance text is currencySymbol followed by balance: "E" + "12.50".
        assertEquals("E12.50", f.balanceView.getText().toString());
        assertEquals("(Euro)", f.balanceTypeView.getText().toString());
        assertEquals("FAQ", f.problemsView.getText().toString());
        // The Token header is present only because login(ACCOUNT) ran before the screen opened.
        assertTrue(waitForRequest("/wallet").headers.containsKey("Token"));

        // switching the wallet currency shows the wallet the backend answers
        answerOk("/wallet/change", "[{\"currencyId\":\"c1\",\"currencyName\":\"Dollar\",\"currencySymbol\":\"$\",\"balance\":\"3\"}]");
        a.findViewById(R.id.tv_change_wallet).performClick();
        settle();
        // The dialog is filled from the /sysCurrency/list reply, so both currency names must
        // appear in it.
        java.util.List<String> shown = Screens.texts(Screens.dialog().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Dollar") && shown.contains("Euro"));
        Screens.tapInDialog(a.getString(android.R.string.ok));
        // "$3" is the symbol "$" plus the balance "3" from the /wallet/change reply, which shows
        // the view took the new wallet.
        waitFor(() -> "$3".equals(f.balanceView.getText().toString()));
        assertEquals("currencyId=c1", backend.requests("/wallet/change").get(0).query);

        a.findViewById(R.id.toolbar_menu).performClick();
        Intent next = nextStarted(a);
        assertEquals(BillListFragment.class.getName(), next.getStringExtra("fragment_dst"));
    }

    @Test
    public void billFiltersReloadAndChildOpensDetail() throws Exception {
        answerOk("/wallet/bills", "[{\"date\":\"2026-12\",\"bills\":[{\"id\":\"b7\",\"amount\":\"5\",\"billName\":\"Top-up\","
                + "\"createTime\":1700000000000,\"currency\":\"$\",\"orderType\":1}]}]");
        started();
        FragmentActivity a = openDetail(BillListFragment.class, null);
        BillListFragment f = fragment(a, BillListFragment.class);
        waitFor(() -> f.bills != null);
        // The first load uses the "all" filter, before any filter is tapped.
        assertEquals("filter=all", backend.requests("/wallet/bills").get(0).query);
        assertEquals(1, f.billAdapter.getGroupCount());

        a.findViewById(R.id.tv_filter_recharge).performClick();
        // Each filter tap sends its own request, so the test waits for the count to grow before it
        // reads that request's query.
        waitFor(() -> backend.requests("/wallet/bills").size() == 2);
        assertEquals("filter=recharge", backend.requests("/wallet/bills").get(1).query);
        a.findViewById(R.id.tv_filter_pay).performClick();
        waitFor(() -> backend.requests("/wallet/bills").size() == 3);
        // The pay filter goes to the backend as "consume", not as "pay".
        assertEquals("filter=consume", backend.requests("/wallet/bills").get(2).query);

        // Every reload gets the same one-group reply, so waiting for size 1 lets the last reload
        // settle before the click.
        waitFor(() -> f.bills != null && f.bills.size() == 1);
        // Group 0, child 0 is the single bill b7, whose id becomes the detail screen's en_id.
        f.onChildClick(f.expandableList, null, 0, 0, 0);
        Intent next = nextStarted(a);
        assertEquals(BillDetailFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("b7", next.getStringExtra("en_id"));
    }

    @Test
    public void billDetailShowsTheBill() throws Exception {
        answerOk("/wallet/bill/detail", "[{\"orderName\":\"Top-up\",\"orderCode\":\"R100\",\"createTime\":\"1700000000000\","
                + "\"payType\":\"Wallet\",\"amount\":\"$5\"}]");
        Bundle b = new Bundle();
        b.putString("en_id", "b7");
        started();
        FragmentActivity a = openDetail(BillDetailFragment.class, b);
        BillDetailFragment f = fragment(a, BillDetailFragment.class);
        waitFor(() -> "R100".contentEquals(f.tvBillNumber.getText()));
        // Looking up "/bill/detail" finds the request whose full path is "/wallet/bill/detail",
        // which the next assertion pins down.
        BackendServer.Request r = backend.requests("/bill/detail").get(0);
        assertEquals("/wallet/bill/detail", r.path);
        assertEquals("id=b7", r.query);
        assertEquals("Top-up", f.tvBillName.getText().toString());
        // Only the ending is checked, since the shown amount may carry other text before "$5".
        assertTrue(f.tvPayMoney.getText().toString().endsWith("$5"));
        // The time is formatted from the millisecond string; only that some text appears is
        // checked.
        assertTrue(f.tvBillTime.getText().length() > 0);
    }
}
