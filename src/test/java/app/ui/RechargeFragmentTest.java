/*
 * Tests phone top-up. Digits typed one at a time are shown grouped with spaces, and the plans for
 * the bare number are requested. Picking a priced plan confirms an order and opens the pay page, a
 * plan with an empty price sends nothing, and without login the plan opens the login screen. A
 * saved history record and a contact picked through a test content provider both fill the number
 * and trigger the plan request again.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.activitys.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.model.SimRecord;
import app.util.AppSettings;
import support.AppTest;

/** P4: phone top-up, the number typed, from the history or from the contacts. */
public class RechargeFragmentTest extends AppTest {

    /**
     * Plan i1 has a price of 9.9. Plan i2 has an empty price, and the tests show that picking it
     * sends no confirm.
     */
    static final String PLANS = "[{\"flag\":1,\"item\":\"i1\",\"itemName\":\"10\",\"price\":\"9.9\",\"operator\":\"op1\"},"
            + "{\"flag\":0,\"item\":\"i2\",\"itemName\":\"20\",\"price\":\"\",\"operator\":\"op1\"}]";

    FragmentActivity a;
    RechargeFragment f;

    void open(boolean loggedIn) throws Exception {
        open(loggedIn, null);
    }

    void open(boolean loggedIn, String history) throws Exception {
        // The order matters: plans are scripted, start-up is awaited and a second passes, then
        // login and history come before the screen opens, so the screen reads both on creation.
        answerOk("/trade/recharge/item", PLANS);
        waitForRequest("/default/currency");
        // the app's clock passes the first-load throttle before the login: once logged in, the
        // tamper reaction (in force here) wipes the database a second later
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        if (loggedIn) login("{\"accountId\":\"u1\",\"accessToken\":\"t1\",\"accountStatus\":\"valid\"}");
        // numbers topped up before are kept as the pay page keeps them
        if (history != null) org.xutils.x.getDb(AppSettings.daoConfig).save(new SimRecord(history));
        a = openDetail(RechargeFragment.class, null);
        f = fragment(a, RechargeFragment.class);
    }

    void type(String digits) {
        // Each digit is appended separately, so the input's change handling runs once per digit.
        for (char c : digits.toCharArray()) f.phoneInput.append(String.valueOf(c));
        settle();
    }

    @Test
    public void typedNumberTopsUpThroughThePayPage() throws Exception {
        open(true);
        type("13812345678");
        // Eleven digits are grouped 3-4-4, while the plan query sends the bare digits.
        assertEquals("138 1234 5678", f.phoneInput.getText().toString());
        waitFor(() -> backend.requests("/trade/recharge/item").stream().anyMatch(r -> "phone=13812345678".equals(r.query)));
        waitFor(() -> f.priceAdapter.getCount() == 2);

        // a plan without a price cannot be ordered
        f.priceGrid.performItemClick(null, 1, 1);
        settle();
        assertTrue(backend.requests("/trade/recharge/confirm").isEmpty());

        answerOk("/trade/recharge/confirm", "[{\"orderCode\":\"T9\"}]");
        f.priceGrid.performItemClick(null, 0, 0);
        // The confirm query carries the number, then item i1 and operator op1 of the picked plan.
        assertEquals("phone=13812345678&item=i1&operator=op1", waitForRequest("/trade/recharge/confirm").query);
        Intent[] pay = new Intent[1];
        // The assignment inside the condition keeps the started intent once it appears.
        waitFor(() -> (pay[0] = nextStarted(a)) != null);
        assertEquals(PayFragment.class.getName(), pay[0].getStringExtra("fragment_dst"));
        assertEquals("T9", pay[0].getStringExtra("en_id"));
        // The pay URL is built with the new order code T9 as tradeNo.
        assertTrue(pay[0].getStringExtra("en_url").contains("tradeNo=T9&type=order"));
    }

    @Test
    public void withoutLoginThePlanAsksForLogin() throws Exception {
        open(false);
        type("13812345678");
        waitFor(() -> f.priceAdapter.getCount() == 2);
        f.priceGrid.performItemClick(null, 0, 0);
        Intent next = nextStarted(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(backend.requests("/trade/recharge/confirm").isEmpty());
    }

    /**
     * Registered for the contacts authority: every query returns one row with a number in the
     * Phone.NUMBER column, whatever the uri. The other operations return null or 0.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // The number has a country prefix, spaces and dashes. The screen shows 139 8765 4321
            // and queries 13987654321, so the prefix and separators are dropped.
            c.addRow(new Object[]{"+86 139-8765-4321"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void historyAndContactsFillTheNumber() throws Exception {
        open(true, "13812345678");
        // The one saved record shows as one history row. Clicking it fills the grouped number and
        // asks for that number's plans.
        assertEquals(1, f.historyAdapter.getCount());
        f.historyList.performItemClick(null, 0, 0);
        settle();
        assertEquals("138 1234 5678", f.phoneInput.getText().toString());
        waitFor(() -> backend.requests("/trade/recharge/item").stream().anyMatch(r -> "phone=13812345678".equals(r.query)));

        // The provider is installed before the pick result arrives, so reading the picked row
        // reaches it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Intent picked = new Intent().setData(Uri.parse("content://" + ContactsContract.AUTHORITY + "/data/1"));
        // Request code 2 with RESULT_OK and a data row uri is taken as a contact pick.
        f.onActivityResult(2, Activity.RESULT_OK, picked);
        waitFor(() -> "139 8765 4321".equals(f.phoneInput.getText().toString()));
        waitFor(() -> backend.requests("/trade/recharge/item").stream().anyMatch(r -> "phone=13987654321".equals(r.query)));
    }
}
