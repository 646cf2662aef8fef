/*
 * Drives two phone screens on the same layout through the fake backend: BindMobileActivity2 binds
 * a phone to a signed-in account, and BindMobileActivity changes it. Each test signs in, queues
 * backend answers, opens the screen, and then types and clicks on its views. It then checks the
 * code and bind requests, the result intent, and where the new number is kept. The code request
 * must come before the bind or change request, and the change flow also needs a confirm dialog
 * before it sends anything.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.elmevik.ws.App;
import com.elmevik.ws.activitys.SelectCountryActivity;
import com.elmevik.ws.myapp.R;

import org.junit.Test;

import app.util.AppSettings;
import backend.BackendServer;
import support.AppTest;

/** Binding a phone (BindMobileActivity2) and changing it (BindMobileActivity), both on bind_mobile. */
public class BindMobileActivityTest extends AppTest {

    /** The username of the account the app reads back at its next start. */
    private static String storedUsername() throws Exception {
        // Reads the first UserAccount row from the xUtils database under AppSettings.daoConfig, so
        // a test can see that the new number outlives the in-memory account.
        return org.xutils.x.getDb(AppSettings.daoConfig).findFirst(app.model.UserAccount.class).getUsername();
    }

    @Test
    public void bindingAPhoneSendsCodeBindsAndReturns14() throws Exception {
        App app = SignIn.signIn();
        answerOk("/send/short/message/v2", "[]");
        answerOk("/account/bind/phone/v2", "[]");
        Bundle extras = new Bundle();
        // as LoginActivity.openBindMobile sends them
        extras.putString("en_number", "89860012345678901234");
        FragmentActivity activity = openDetail(BindMobileActivity2.class, extras);
        EditText phone = (EditText) activity.findViewById(R.id.user_phone);
        TextView getCode = (TextView) activity.findViewById(R.id.user_code_get);
        TextView ok = (TextView) activity.findViewById(R.id.view_ok);

        // With the default +86 prefix, ten digits keep the get-code button off and eleven turn it
        // on.
        phone.setText("1390013900");
        assertFalse("+86 needs 11 digits", getCode.isEnabled());
        phone.setText("13900139000");
        assertTrue(getCode.isEnabled());
        // The click sends the short-message request with type=bindPhone and starts a countdown,
        // which first shows "60s".
        getCode.performClick();
        BackendServer.Request sms = waitForRequest("/send/short/message/v2");
        assertTrue(sms.query, sms.query.contains("phone=13900139000"));
        assertTrue(sms.query, sms.query.contains("type=bindPhone"));
        assertEquals("60s", getCode.getText().toString());

        ((EditText) activity.findViewById(R.id.user_code)).setText("5678");
        assertTrue(ok.isEnabled());
        ok.performClick();
        BackendServer.Request bind = waitForRequest("/account/bind/phone/v2");
        assertTrue(bind.query, bind.query.contains("phone=13900139000"));
        assertTrue(bind.query, bind.query.contains("validateCode=5678"));
        // No country was picked, so the bind carries the default pair: countryId=1 and
        // countryCode=86.
        assertTrue(bind.query, bind.query.contains("countryId=1"));
        assertTrue(bind.query, bind.query.contains("countryCode=86"));
        // Success finishes the screen with value_type 14 in its result, and the new number
        // replaces the username in memory, in the database and in the last-login entry after the
        // '#'.
        waitFor(() -> activity.isFinishing());
        assertEquals(14, shadowOf(activity).getResultIntent().getIntExtra("value_type", 0));
        assertEquals("13900139000", app.getAccount().getUsername());
        assertEquals("kept for the next start", "13900139000", storedUsername());
        assertTrue(AppSettings.getLastLogin(), AppSettings.getLastLogin().endsWith("#13900139000"));
    }

    @Test
    public void pickedCountryChangesTheCodeRuleAndTheRequest() throws Exception {
        SignIn.signIn();
        answer("/account/bind/phone/v2", "{\"status\":0,\"msg\":\"taken\"}");
        FragmentActivity activity = openDetail(BindMobileActivity2.class, null);
        // The country row starts SelectCountryActivity, and the test feeds back a pick as that
        // screen's result: en_id 44, en_number 852 and the name HK.
        activity.findViewById(R.id.id_distinct).performClick();
        Intent select = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCountryActivity.class.getName(), select.getComponent().getClassName());
        Intent picked = new Intent();
        picked.putExtra("en_id", "44");
        picked.putExtra("en_number", "852");
        picked.putExtra("en_country_name", "HK");
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, picked);
        settle();
        // The picked number becomes the shown prefix, "+852".
        assertEquals("+852", ((TextView) activity.findViewById(R.id.tv_country_code)).getText().toString());
        EditText phone = (EditText) activity.findViewById(R.id.user_phone);
        // Outside +86, five digits are enough to enable the code button.
        phone.setText("12345");
        assertTrue("other codes need 5 digits", activity.findViewById(R.id.user_code_get).isEnabled());

        ((EditText) activity.findViewById(R.id.user_code)).setText("1111");
        activity.findViewById(R.id.view_ok).performClick();
        BackendServer.Request bind = waitForRequest("/account/bind/phone/v2");
        assertTrue(bind.query, bind.query.contains("countryId=44"));
        assertTrue(bind.query, bind.query.contains("countryCode=852"));
        settle();
        // Status 0 in the answer is a refusal: the screen does not finish, and ok is enabled again
        // so the user can retry.
        assertFalse("a refused bind stays on the page", activity.isFinishing());
        assertTrue(activity.findViewById(R.id.view_ok).isEnabled());
    }

    @Test
    public void changingThePhoneAsksFirstThenStoresTheNewNumber() throws Exception {
        App app = SignIn.signIn();
        answerOk("/account/phone/change/v2", "[]");
        // BindMobileActivity is the change flow; its code request uses type=changePhone instead of
        // bindPhone.
        FragmentActivity activity = openDetail(BindMobileActivity.class, null);
        ((EditText) activity.findViewById(R.id.user_phone)).setText("13700137000");
        activity.findViewById(R.id.user_code_get).performClick();
        BackendServer.Request sms = waitForRequest("/send/short/message/v2");
        assertTrue(sms.query, sms.query.contains("type=changePhone"));
        ((EditText) activity.findViewById(R.id.user_code)).setText("2468");
        // The first ok only opens a confirm dialog, so no change request exists until the dialog's
        // ok button is tapped.
        activity.findViewById(R.id.view_ok).performClick();
        settle();
        assertTrue(backend.requests("/account/phone/change/v2").isEmpty());
        clickInDialog(activity.getString(R.string.ok));
        BackendServer.Request change = waitForRequest("/account/phone/change/v2");
        assertTrue(change.query, change.query.contains("phone=13700137000"));
        assertTrue(change.query, change.query.contains("validateCode=2468"));
        waitFor(() -> activity.isFinishing());
        assertEquals(14, shadowOf(activity).getResultIntent().getIntExtra("value_type", 0));
        assertEquals("13700137000", app.getAccount().getUsername());
        assertEquals("kept for the next start", "13700137000", storedUsername());
    }
}
