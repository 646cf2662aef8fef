package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.elmevik.ws.App;
import com.elmevik.ws.activitys.AddAccountActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.common.PasswordHasher;
import app.ui.ValidatePhoneFragment;
import app.ui.WalletPasswordFragment2;
import backend.BackendServer;
import support.AppTest;

/** Account merge as the add-account page meets it: the statuses 1001-1005 of a refused add. */
public class AccountMergeHelperTest extends AppTest {

    static final String ACCOUNT = "{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\"}";
    static final String MERGE = "[{\"mergeAccountId\":\"900\",\"countryCode\":\"86\",\"userName\":\"13900139000\"}]";

    /** Logs in as the app does with a login answer's account: App.persistAccount. */
    private void signIn() {
        App app = App.requireInstance();
        app.persistAccount(app.getGson().fromJson(ACCOUNT, app.model.UserAccount.class));
    }

    /** Adds an account by phone on AddAccountActivity; the backend refuses it with the status. */
    private AddAccountActivity addByPhone(int status) throws Exception {
        signIn();
        answer("/account/merge/phone/add", "{\"status\":" + status + ",\"msg\":\"merge " + status + "\",\"results\":" + MERGE + "}");
        AddAccountActivity activity = launch(AddAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddAccountActivity.class));
        ((EditText) activity.findViewById(R.id.view_login_phone).findViewById(R.id.user_phone)).setText("13900139000");
        ((EditText) activity.findViewById(R.id.view_login_phone).findViewById(R.id.user_code)).setText("1234");
        activity.findViewById(R.id.view_login_phone).findViewById(R.id.view_ok).performClick();
        BackendServer.Request add = waitForRequest("/account/merge/phone/add");
        assertTrue(add.query, add.query.contains("phone=13900139000"));
        assertTrue(add.query, add.query.contains("validateCode=1234"));
        settle();
        return activity;
    }

    private String ok() {
        return RuntimeEnvironment.getApplication().getString(R.string.ok);
    }

    @Test
    public void status1003AsksThenOpensPhoneValidationForTheMerge() throws Exception {
        AddAccountActivity activity = addByPhone(1003);
        assertTrue(dialogShows(activity, "merge 1003"));
        clickConfirm(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValidatePhoneFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("900", next.getStringExtra("en_id"));
        assertEquals("merge", next.getStringExtra("value_type"));
        assertEquals("addAccountByPhone", next.getStringExtra("source_type"));
        assertEquals("86", next.getStringExtra("en_country_id"));
        assertEquals("13900139000", next.getStringExtra("en_number"));
    }

    @Test
    public void status1001OnlyTellsAnd1005ChecksTheMergeFirst() throws Exception {
        AddAccountActivity activity = addByPhone(1001);
        assertTrue(dialogShows(activity, "merge 1001"));
        clickConfirm(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(backend.requests("/account/merge/check").isEmpty());

        answer("/account/merge/check", "{\"status\":1003,\"msg\":\"checked\",\"results\":" + MERGE + "}");
        activity = addByPhone(1005);
        BackendServer.Request check = waitForRequest("/account/merge/check");
        assertTrue(check.query, check.query.contains("mergeAccountId=900"));
        assertTrue(check.query, check.query.contains("operationType=phone"));
        settle();
        clickConfirm(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ValidatePhoneFragment.class.getName(), next.getStringExtra("fragment_dst"));
    }

    @Test
    public void status1002ChecksTheWalletThenAsksForThePassword() throws Exception {
        answer("/account/merge/wallet/validate/check", "{\"status\":1,\"msg\":\"enter the wallet password\"}");
        answerOk("/account/merge/confirm", "[]");
        AddAccountActivity activity = addByPhone(1002);
        clickConfirm(activity);
        BackendServer.Request check = waitForRequest("/account/merge/wallet/validate/check");
        assertTrue(check.query, check.query.contains("mergeAccountId=900"));
        settle();
        assertTrue(dialogShows(activity, "enter the wallet password"));
        clickConfirm(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WalletPasswordFragment2.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("900", next.getStringExtra("en_id"));
        assertEquals("addAccountByPhone", next.getStringExtra("source_type"));

        // the password page: six digits confirm the merge with the hashed password
        android.os.Bundle extras = next.getExtras();
        extras.remove("fragment_dst");
        FragmentActivity password = openDetail(WalletPasswordFragment2.class, extras);
        android.view.ViewGroup boxes = (android.view.ViewGroup) password.findViewById(R.id.input);
        EditText field = null;
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) field = (EditText) boxes.getChildAt(i);
        }
        field.append("12345");
        settle();
        assertTrue(backend.requests("/account/merge/confirm").isEmpty());
        field.append("6");
        BackendServer.Request confirm = waitForRequest("/account/merge/confirm");
        assertTrue(confirm.query, confirm.query.contains("mergeAccountId=900"));
        // the hash travels in the form body, not in the URL
        assertFalse(confirm.query, confirm.query.contains("pwd"));
        assertEquals("pwd=" + PasswordHasher.hash("123456"), confirm.body);
        // an add-account merge closes the add page and the password page
        waitFor(() -> password.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.merge_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void status1004ConfirmsWithoutPassword() throws Exception {
        answerOk("/account/merge/confirm", "[]");
        AddAccountActivity activity = addByPhone(1004);
        clickConfirm(activity);
        BackendServer.Request confirm = waitForRequest("/account/merge/confirm");
        assertTrue(confirm.query, confirm.query.contains("mergeAccountId=900"));
        assertEquals("pwd=", confirm.body);
        waitFor(() -> activity.isFinishing());
    }

    private boolean dialogShows(FragmentActivity activity, String text) {
        settle();
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof app.dialog.ConfirmDialog && f.getView() != null && findText(f.getView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    private void clickConfirm(FragmentActivity activity) {
        settle();
        app.dialog.ConfirmDialog dialog = (app.dialog.ConfirmDialog)
                activity.getSupportFragmentManager().findFragmentByTag("CommonDialog");
        dialog.confirmButton.performClick();
        settle();
    }
}
