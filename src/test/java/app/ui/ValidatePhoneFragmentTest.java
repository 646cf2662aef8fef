/*
 * Tests the six-digit code screen in its login and merge modes and the dialog of contacts behind
 * "forget". typeCode appends text to each EditText inside the input container, and confirm is
 * enabled only once six digits are in. The login mode sends the account id and code, stores the
 * returned account and finishes with value_type 14; the merge mode validates and then confirms
 * without a login request. The hot line answer is stored in AppSettings under its request address,
 * and a second page reads it from there instead of asking again.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppSettings;
import backend.BackendServer;
import support.AppTest;

public class ValidatePhoneFragmentTest extends AppTest {

    /**
     * accountId 77 matches the en_id the login extras send.
     */
    static final String ACCOUNT = "[{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\",\"countryCode\":\"86\"}]";
    static final String HOT_LINE = "[{\"hotLine\":\"+8612345\",\"onlineService\":\"https://im.example/x\",\"contactEmail\":\"help@example.org\"}]";

    /** Types into the code boxes as the user does (the boxes are fed by one hidden field). */
    static void typeCode(FragmentActivity activity, String code) {
        ViewGroup boxes = (ViewGroup) activity.findViewById(R.id.input);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) {
                ((EditText) boxes.getChildAt(i)).append(code);
            }
        }
    }

    private Bundle loginExtras() {
        // as LoginActivity.openValidatePhone sends them
        Bundle extras = new Bundle();
        extras.putString("en_id", "77");
        extras.putString("en_number", "138");
        extras.putString("en_country_id", "86");
        // In login mode value_type is the int 14, which the screen returns in its result.
        extras.putInt("value_type", 14);
        return extras;
    }

    @Test
    public void validatingTheCodeLogsInAndReturns14() throws Exception {
        answerOk("/sim/login/validate/v2", ACCOUNT);
        App app = App.requireInstance();
        FragmentActivity activity = openDetail(ValidatePhoneFragment.class, loginExtras());
        // The title is the country code with a plus, four spaces, then each digit of en_number
        // followed by a space.
        assertEquals("+86    1 3 8 ", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        TextView ok = (TextView) activity.findViewById(R.id.view_ok);
        typeCode(activity, "13579");
        // Five digits leave confirm disabled; the sixth, appended to the same field, enables it.
        assertTrue(!ok.isEnabled());
        typeCode(activity, "2");
        assertTrue(ok.isEnabled());
        ok.performClick();
        BackendServer.Request request = waitForRequest("/sim/login/validate/v2");
        assertTrue(request.query, request.query.contains("accountId=77"));
        // The full code, typed in two parts as 13579 and 2, goes out as the phone parameter.
        assertTrue(request.query, request.query.contains("phone=135792"));
        waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(14, shadowOf(activity).getResultIntent().getIntExtra("value_type", 0));
        // The account from the ACCOUNT answer is now held by App.
        assertEquals("77", app.getAccount().getAccountId());
    }

    @Test
    public void forgetFetchesTheHotLineOnceAndShowsTheContacts() throws Exception {
        answerOk("/hot/line", HOT_LINE);
        FragmentActivity activity = openDetail(ValidatePhoneFragment.class, loginExtras());
        activity.findViewById(R.id.tv_forget).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The hot line answer is kept in AppSettings, under its request address as the key.
        assertNotNull(AppSettings.getString("https://api.service.example/hot/line"));

        // a second page reads the stored answer without asking again
        FragmentActivity again = openDetail(CardActivationFragment.class, null);
        // The first dialog is dismissed so that a showing dialog after the next click can only
        // come from the second page.
        ShadowDialog.getLatestDialog().dismiss();
        again.findViewById(R.id.tv_forget).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Still a single hot line request: the second page used the stored answer.
        assertEquals(1, backend.requests("/hot/line").size());
    }

    @Test
    public void mergeVariantConfirmsTheMergeWithoutPassword() throws Exception {
        answerOk("/account/merge/validate/phone", "[]");
        Bundle extras = new Bundle();
        // as AccountMergeHelper.openMergeFragment sends them
        extras.putString("en_id", "900");
        extras.putString("source_type", "addAccountByPhone");
        // In merge mode value_type is the string "merge", not an int.
        extras.putString("value_type", "merge");
        extras.putString("en_country_id", "86");
        extras.putString("en_number", "139");
        FragmentActivity activity = openDetail(ValidatePhoneFragment.class, extras);
        typeCode(activity, "246810");
        activity.findViewById(R.id.view_ok).performClick();
        BackendServer.Request check = waitForRequest("/account/merge/validate/phone");
        assertTrue(check.query, check.query.contains("mergeAccountId=900"));
        assertTrue(check.query, check.query.contains("phone=246810"));
        // Confirming the merge follows the successful check without another tap.
        BackendServer.Request confirm = waitForRequest("/account/merge/confirm");
        assertTrue(confirm.query, confirm.query.contains("mergeAccountId=900"));
        // The merge path never sends the login request.
        assertTrue(backend.requests("/sim/login/validate/v2").isEmpty());
    }

    @Test
    public void deletingADigitOfTheFullCodeDisablesConfirmAgain() throws Exception {
        FragmentActivity activity = openDetail(ValidatePhoneFragment.class, loginExtras());
        TextView ok = (TextView) activity.findViewById(R.id.view_ok);
        typeCode(activity, "135792");
        assertTrue(ok.isEnabled());
        ViewGroup boxes = (ViewGroup) activity.findViewById(R.id.input);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) {
                Editable code = ((EditText) boxes.getChildAt(i)).getText();
                // Removes the last character from each field, leaving five digits of six.
                code.delete(code.length() - 1, code.length());
            }
        }
        // Confirm is disabled again as soon as the code is short of six digits.
        assertFalse(ok.isEnabled());
    }
}
