/*
 * Tests the account management page and AddAccountActivity with a signed-in app and a stubbed
 * backend. The list tests load two accounts, with the first as the current one. They check that
 * switching needs a confirmation and then updates the app's account, and that removing sends the
 * account id and drops the row. The adding tests walk the phone path: a length check, the SMS code
 * request, then the merge request. They also walk the SIM path: ICCID length and upper-casing.
 * Each path ends with the activity finishing with RESULT_OK.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elmevik.ws.App;
import com.elmevik.ws.activitys.AddAccountActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import support.AppTest;

/** Accounts: the list, switching, removing, and adding one by phone or SIM. */
public class AccountSettingFragmentTest extends AppTest {

    /**
     * Two accounts: the first matches the signed-in number and has a signature; the second has
     * none, so its row falls back to the slogan.
     */
    static final String ACCOUNTS = "[{\"tips\":\"merge tip\",\"accountList\":["
            + "{\"accountId\":\"77\",\"username\":\"13800138000\",\"signature\":\"me\"},"
            + "{\"accountId\":\"88\",\"username\":\"13900139000\"}]}]";

    private View row(ListView list, int position) {
        // Builds a fresh row view on each call, so a row must be fetched again to see changes
        // after the adapter updates.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void accountsAreListedAndASwitchAskedThenSent() throws Exception {
        App app = SignIn.signIn();
        answerOk("/account/manage", ACCOUNTS);
        answerOk("/account/change", "[{\"accountId\":\"88\",\"username\":\"13900139000\",\"accountStatus\":\"valid\",\"accessToken\":\"t2\"}]");
        FragmentActivity page = openDetail(AccountSettingFragment.class, null);
        ListView list = (ListView) page.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        View current = row(list, 0);
        assertTrue(findText(current, "13800138000") != null);
        // Only the current account shows the selection mark; the other row hides it as INVISIBLE,
        // which keeps its space.
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_select).getVisibility());
        View other = row(list, 1);
        assertEquals(View.INVISIBLE, other.findViewById(R.id.iv_select).getVisibility());
        assertTrue("a missing signature shows the slogan", findText(other, page.getString(R.string.slogan)) != null);

        // tapping the current account does nothing; the other asks first
        current.findViewById(R.id.content).performClick();
        settle();
        // No change request is sent for the account already in use.
        assertTrue(backend.requests("/account/change").isEmpty());
        other.findViewById(R.id.content).performClick();
        settle();
        // The switch is sent only after OK in the confirmation dialog.
        clickInDialog(page.getString(R.string.ok));
        BackendServer.Request change = waitForRequest("/account/change");
        assertTrue(change.query, change.query.contains("accountId=88"));
        // The account from the change response replaces the app's current account.
        waitFor(() -> app.getAccount() != null && "88".equals(app.getAccount().getAccountId()));
    }

    @Test
    public void removingAnAccountDropsItsRow() throws Exception {
        SignIn.signIn();
        answerOk("/account/manage", ACCOUNTS);
        answerOk("/account/remove", "[]");
        FragmentActivity page = openDetail(AccountSettingFragment.class, null);
        ListView list = (ListView) page.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // No dialog is clicked here: the tap alone sends the remove request.
        row(list, 1).findViewById(R.id.view_delete).performClick();
        BackendServer.Request remove = waitForRequest("/account/remove");
        assertTrue(remove.query, remove.query.contains("accountId=88"));
        // The row disappears once the remove response returns, leaving only the current account.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(findText(row(list, 0), "13800138000") != null);
    }

    @Test
    public void addingAnAccountByPhoneReturnsOk() throws Exception {
        SignIn.signIn();
        answerOk("/account/manage", ACCOUNTS);
        FragmentActivity page = openDetail(AccountSettingFragment.class, null);
        // view_ok on the account page starts AddAccountActivity.
        page.findViewById(R.id.view_ok).performClick();
        Intent add = shadowOf(page).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), add.getComponent().getClassName());

        answerOk("/send/short/message/v2", "[]");
        answerOk("/account/merge/phone/add", "[{\"accountId\":\"99\"}]");
        AddAccountActivity activity = launch(AddAccountActivity.class, add);
        View phoneView = activity.findViewById(R.id.view_login_phone);
        EditText phone = (EditText) phoneView.findViewById(R.id.user_phone);
        phone.setText("1390013900");
        // Ten digits keep the code button disabled; the eleven digits set next are accepted and
        // the button is tapped.
        assertFalse("+86 needs 11 digits", phoneView.findViewById(R.id.user_code_get).isEnabled());
        phone.setText("13900139000");
        phoneView.findViewById(R.id.user_code_get).performClick();
        BackendServer.Request sms = waitForRequest("/send/short/message/v2");
        // The code request carries type=addAccont.
        assertTrue(sms.query, sms.query.contains("type=addAccont"));
        ((EditText) phoneView.findViewById(R.id.user_code)).setText("4321");
        phoneView.findViewById(R.id.view_ok).performClick();
        BackendServer.Request request = waitForRequest("/account/merge/phone/add");
        assertTrue(request.query, request.query.contains("phone=13900139000"));
        // The merge request sends both the phone number and the typed code.
        assertTrue(request.query, request.query.contains("validateCode=4321"));
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void addingBySimChecksTheIccidAndAnEmptyFieldLeavesNoDialog() throws Exception {
        SignIn.signIn();
        answerOk("/account/merge/sim/add", "[]");
        AddAccountActivity activity = launch(AddAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAccountActivity.class));
        View phoneView = activity.findViewById(R.id.view_login_phone);
        // the phone submit is tapped with no code: nothing is sent, no loading dialog stays
        phoneView.findViewById(R.id.view_ok).performClick();
        // Lets a second of main-thread work run before checking that no loading dialog is still
        // showing.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.requests("/account/merge/phone/add").isEmpty());

        // btn_login_sim switches from the phone form to the SIM form.
        phoneView.findViewById(R.id.btn_login_sim).performClick();
        View simView = activity.findViewById(R.id.view_login_sim);
        assertEquals(View.VISIBLE, simView.getVisibility());
        EditText iccid = (EditText) simView.findViewById(R.id.user_code_iccid);
        iccid.setText("8986001234567890123");
        // Nineteen characters keep submit disabled; the twentieth enables it.
        assertFalse("ICCID needs 20 characters", simView.findViewById(R.id.view_ok).isEnabled());
        iccid.setText("8986001234567890123x");
        assertTrue(simView.findViewById(R.id.view_ok).isEnabled());
        simView.findViewById(R.id.view_ok).performClick();
        BackendServer.Request request = waitForRequest("/account/merge/sim/add");
        // The trailing lower-case x is sent upper-cased.
        assertTrue(request.query, request.query.contains("iccid=8986001234567890123X"));
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
