/*
 * Covers the pay-password screens: the manage screen that offers set or change, the set form that
 * sends a code to the bound phone, the change form and the forget flow. Each test scripts the
 * backend, waits through start-up, opens a screen and fills its EditTexts directly. It then checks
 * which buttons are enabled, the toast shown, the request sent, or whether the activity finished
 * with RESULT_OK. A refused form is checked both by its toast and by the missing request on the
 * backend.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import support.AppTest;

/** P5: pay password manage, set (PhoneVerifyForm), change and forget. */
public class WalletPasswordFragmentTest extends AppTest {

    /**
     * The currency request marks the end of start-up, and a second of main-looper time then passes
     * before a screen is opened.
     */
    void started() {
        waitForRequest("/default/currency");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void manageWithoutPasswordOffersSetOnly() throws Exception {
        // hasPwd 0 means no password is set yet, so a change has to be refused.
        answerOk("/wallet/manage", "[{\"hasPwd\":0,\"bindPhone\":1}]");
        started();
        FragmentActivity a = openDetail(WalletPayManageFragment.class, null);
        WalletPayManageFragment f = fragment(a, WalletPayManageFragment.class);
        waitFor(() -> f.walletInfo != null);
        assertTrue(f.passwordSetting.isEnabled());
        a.findViewById(R.id.btn_change_password).performClick();
        assertEquals(a.getString(R.string.notpsd_change_tip), ShadowToast.getTextOfLatestToast());
        // A refused change shows its tip and starts no screen.
        assertEquals(null, nextStarted(a));
        a.findViewById(R.id.btn_set_password).performClick();
        assertEquals(WalletPasswordFragment.class.getName(), nextStarted(a).getStringExtra("fragment_dst"));
    }

    @Test
    public void setPasswordForTheBoundPhone() throws Exception {
        // The set page supplies the bound phone and its country, and these fill the form.
        answerOk("/wallet/pwd/set/page", "[{\"countryId\":\"44\",\"countryCode\":\"44\",\"countryName\":\"UK\",\"phone\":\"7900000001\"}]");
        answerOk("/send/short/message/v2", "[]");
        answerOk("/wallet/pwd/set", "[]");
        started();
        FragmentActivity a = openDetail(WalletPasswordFragment.class, null);
        WalletPasswordFragment f = fragment(a, WalletPasswordFragment.class);
        waitFor(() -> "7900000001".contentEquals(f.phoneEdit.getText()));
        // A phone that comes from the server cannot be edited, so its field is disabled.
        assertFalse(f.phoneEdit.isEnabled());
        // The country code is shown with a leading "+".
        assertEquals("+44", f.countryCodeView.getText().toString());

        f.sendCodeButton.performClick();
        BackendServer.Request code = waitForRequest("/send/short/message/v2");
        // The code request carries phone, countryId and countryCode in that order.
        assertTrue(code.query, code.query.startsWith("phone=7900000001&countryId=44&countryCode=44"));
        // After a send the button is disabled, so the code cannot be requested again right away.
        assertFalse(f.sendCodeButton.isEnabled());

        f.codeEdit.setText("1234");
        f.newPsdEdit.setText("123456");
        f.newPsdAgainEdit.setText("123456");
        // A four-character code and two six-character passwords are enough to enable confirm.
        assertTrue(f.confirmButton.isEnabled());
        f.confirmButton.performClick();
        BackendServer.Request set = waitForRequest("/wallet/pwd/set");
        // The set request sends a single param value rather than the fields one by one; only its
        // presence and a length over 20 are checked.
        assertTrue(set.query, set.query.startsWith("param=") && set.query.length() > 20);
        // Success closes the activity with RESULT_OK for the screen that opened it.
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void formChecksCodePasswordsAndPhone() throws Exception {
        // This page has no phone, so the form has nothing to send a code to.
        answerOk("/wallet/pwd/set/page", "[{\"countryId\":\"1\",\"countryCode\":\"86\"}]");
        started();
        FragmentActivity a = openDetail(WalletPasswordFragment.class, null);
        WalletPasswordFragment f = fragment(a, WalletPasswordFragment.class);
        // The page reply must be handled before the form is checked.
        waitForRequest("/wallet/pwd/set/page");
        settle();
        // no phone yet: sending does nothing and the button stays usable
        f.sendCodeButton.performClick();
        settle();
        assertTrue(f.sendCodeButton.isEnabled());
        assertTrue(backend.requests("/send/short/message/v2").isEmpty());

        // code needs 4 characters, each password 6
        f.codeEdit.setText("123");
        f.newPsdEdit.setText("123456");
        f.newPsdAgainEdit.setText("123456");
        assertFalse(f.confirmButton.isEnabled());
        f.codeEdit.setText("1234");
        assertTrue(f.confirmButton.isEnabled());
        f.newPsdAgainEdit.setText("12345");
        // A five-character repeat disables confirm again.
        assertFalse(f.confirmButton.isEnabled());

        // passwords that differ are refused with their message
        f.newPsdAgainEdit.setText("654321");
        f.confirmButton.performClick();
        settle();
        assertEquals(a.getString(R.string.input_psd_not_equals), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/wallet/pwd/set").isEmpty());
    }

    @Test
    public void changePasswordChecksThenUpdates() throws Exception {
        answerOk("/wallet/pwd/update", "[]");
        started();
        FragmentActivity a = openDetail(ChangePayPasswordFragment.class, null);
        ChangePayPasswordFragment f = fragment(a, ChangePayPasswordFragment.class);
        // A five-character new password that matches its confirmation is still refused, with the
        // same "not equal" message as a mismatch.
        f.oldPasswordEdit.setText("111111");
        f.newPasswordEdit.setText("12345");
        f.confirmPasswordEdit.setText("12345");
        a.findViewById(R.id.tv_confrim_change).performClick();
        settle();
        assertEquals(a.getString(R.string.input_psd_not_equals), ShadowToast.getTextOfLatestToast());
        f.newPasswordEdit.setText("123456");
        f.confirmPasswordEdit.setText("123456");
        a.findViewById(R.id.tv_confrim_change).performClick();
        // A valid form sends the update as a single param value.
        assertTrue(waitForRequest("/wallet/pwd/update").query.startsWith("param="));
        waitFor(() -> a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void forgetPasswordSetsANewOne() throws Exception {
        answerOk("/wallet/pwd/set/page", "[{\"countryId\":\"44\",\"countryCode\":\"44\",\"phone\":\"7900000001\"}]");
        // Status 0 with a msg marks a failed reply, and the flow must show that msg.
        answer("/wallet/pwd/set", "{\"status\":0,\"msg\":\"bad code\",\"results\":[]}");
        started();
        FragmentActivity a = openDetail(ForgetPasswordActivity.class, null);
        ForgetPasswordActivity f = fragment(a, ForgetPasswordActivity.class);
        waitFor(() -> "7900000001".contentEquals(f.etPhone.getText()));
        f.etCode.setText("1234");
        f.etNewPsd.setText("123456");
        f.etNewPsdAgain.setText("123456");
        f.tvConfirm.performClick();
        waitForRequest("/wallet/pwd/set");
        // The server's msg becomes the toast, and the screen stays open for another try.
        waitFor(() -> "bad code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.isFinishing());
    }
}
