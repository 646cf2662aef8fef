/*
 * Covers the login screen against canned backend answers. Phone login sends an SMS code, posts an
 * encrypted register request, and stores the returned account. The input checks enable buttons by
 * number length per country and leave the backend untouched for an empty code or no network. SIM
 * login by a typed or scanned ICCID routes to a different follow-up screen for each backend
 * status. simLogin and waitStarted are the shared steps, and request parameters are read from the
 * query or else the body.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import app.common.CipherUtils;
import app.ui.BindMobileActivity2;
import app.ui.CardActivationFragment;
import app.ui.ValidatePhoneFragment;
import backend.BackendServer;
import support.AppTest;

public class LoginActivityTest extends AppTest {

    /**
     * A one-element array, the shape that register and SIM login return. Account id 77, the
     * username and countryCode 86 reappear as route extras; countryId 1 goes into the encrypted
     * register params.
     */
    private static final String ACCOUNT = "[{\"accountId\":\"77\",\"username\":\"13800138000\",\"accountStatus\":\"valid\",\"accessToken\":\"t1\",\"countryCode\":\"86\",\"countryId\":\"1\"}]";

    private LoginActivity open() {
        return launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @Test
    public void phoneLoginSendsCodeRegistersAndStoresTheAccount() throws Exception {
        answerOk("/send/short/message/v2", "[{\"phone\":\"13800138000\"}]");
        answerOk("/register", ACCOUNT);
        App app = App.requireInstance();
        LoginActivity login = open();

        login.phoneInput.setText("13800138000");
        assertTrue(login.getCodeButton.isEnabled());
        login.getCodeButton.performClick();
        BackendServer.Request sms = waitForRequest("/send/short/message/v2");
        assertTrue(sms.query, sms.query.contains("phone=13800138000"));
        assertTrue(sms.query, sms.query.contains("countryCode=86"));
        assertTrue(sms.query, sms.query.contains("type=login"));
        // The code button turns off once the code request has been sent.
        assertFalse(login.getCodeButton.isEnabled());

        login.codeInput.setText("4321");
        assertTrue(login.loginButton.isEnabled());
        login.loginButton.performClick();
        BackendServer.Request register = waitForRequest("/register");
        // The expected params are built the same way the screen builds them: the four fields
        // joined with '#', encrypted with CipherUtils and URL-encoded, so the check keeps pace
        // with the cipher.
        String params = URLEncoder.encode(CipherUtils.encrypt(
                "username=13800138000#validatecode=4321#countryId=1#countryCode=86"), "UTF-8");
        // The parameters may travel in the query or in the body; the body is used when there is no
        // query.
        String query = register.query == null ? register.body : register.query;
        assertTrue(query, query.contains("registerType=phone"));
        assertTrue(query, query.contains("params=" + params));

        waitFor(() -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("77", app.getAccount().getAccountId());
        // After the account is stored, the app also posts a currency change for it.
        waitForRequest("/account/currency/change");
    }

    @Test
    public void inputChecksCodeLengthByCountryEmptyFieldAndOffline() {
        LoginActivity login = open();
        login.phoneInput.setText("1380013800");
        // Ten digits under the default +86 keep the code button off.
        assertFalse("+86 needs 11 digits", login.getCodeButton.isEnabled());
        login.phoneInput.setText("13800138000");
        assertTrue(login.getCodeButton.isEnabled());

        login.findViewById(R.id.ll_country).performClick();
        Intent select = nextStarted(login);
        assertEquals(SelectCountryActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(1, select.getIntExtra("en_select", 0));
        // Plays the country picker's answer: value_type 13, country id 44, dial code 852 and name
        // HK. The screen then shows +852 and clears the typed number.
        Intent picked = new Intent();
        picked.putExtra("value_type", 13);
        picked.putExtra("en_id", "44");
        picked.putExtra("en_number", "852");
        picked.putExtra("en_country_name", "HK");
        shadowOf(login).receiveResult(select, Activity.RESULT_OK, picked);
        assertEquals("+852", login.countryCodeText.getText().toString());
        assertEquals("", login.phoneInput.getText().toString());
        login.phoneInput.setText("1234");
        assertFalse(login.getCodeButton.isEnabled());
        login.phoneInput.setText("12345");
        assertTrue("other codes need 5 digits", login.getCodeButton.isEnabled());

        // the login button is tapped with an empty code: nothing is sent and no loading dialog stays
        login.doLogin();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.requests("/register").isEmpty());

        // offline: the login only tells so
        login.codeInput.setText("4321");
        // With no active network the app treats itself as offline; the click only shows the
        // network error toast.
        shadowOf((android.net.ConnectivityManager) login.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        login.loginButton.performClick();
        settle();
        assertEquals(login.getString(R.string.title_network_err), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("/register").isEmpty());
    }

    /**
     * Opens the SIM panel and checks that 19 characters keep its button off and 20 turn it on. It
     * clicks, then returns once a request beyond the count taken before has arrived. That
     * request's ICCID must be upper-cased, as the third case with lowercase abc shows.
     */
    private LoginActivity simLogin(String iccid) {
        LoginActivity login = open();
        login.findViewById(R.id.btn_login_sim).performClick();
        login.iccidInput.setText(iccid.substring(0, 19));
        assertFalse("ICCID needs 20 characters", login.simLoginButton.isEnabled());
        login.iccidInput.setText(iccid);
        assertTrue(login.simLoginButton.isEnabled());
        // Earlier calls within one test have already sent requests, so only one past this count
        // belongs to this click.
        final int before = backend.requests("/sim/login/v2").size();
        login.simLoginButton.performClick();
        waitFor(() -> backend.requests("/sim/login/v2").size() > before);
        BackendServer.Request request = backend.requests("/sim/login/v2").get(before);
        String query = request.query == null ? request.body : request.query;
        assertTrue(query, query.contains("iccid=" + iccid.toUpperCase()));
        return login;
    }

    @Test
    public void simLoginRoutesByStatus() throws Exception {
        App app = App.requireInstance();
        // Status -1 with results routes to ValidatePhoneFragment, with the account id, phone and
        // country code as extras.
        answer("/sim/login/v2", "{\"status\":-1,\"msg\":\"\",\"results\":" + ACCOUNT + "}");
        LoginActivity login = simLogin("89860012345678901234");
        Intent next = waitStarted(login);
        assertEquals(ValidatePhoneFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("77", next.getStringExtra("en_id"));
        assertEquals("13800138000", next.getStringExtra("en_number"));
        assertEquals("86", next.getStringExtra("en_country_id"));

        // Status -2 without results routes to card activation with the ICCID, and no account is
        // stored.
        answer("/sim/login/v2", "{\"status\":-2,\"msg\":\"\"}");
        login = simLogin("89860012345678901235");
        next = waitStarted(login);
        assertEquals(CardActivationFragment.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("89860012345678901235", next.getStringExtra("en_number"));
        assertNull(app.getAccount());

        // A plain OK answer stores the account, finishes the login, and opens the mobile binding
        // screen with the upper-cased ICCID.
        answerOk("/sim/login/v2", ACCOUNT);
        login = simLogin("89860012345678901abc");
        next = waitStarted(login);
        assertEquals(BindMobileActivity2.class.getName(), next.getStringExtra("fragment_dst"));
        assertEquals("89860012345678901ABC", next.getStringExtra("en_number"));
        assertTrue(login.isFinishing());
        assertNotNull(app.getAccount());
    }

    @Test
    public void scannedIccidLogsInAtOnce() throws Exception {
        answer("/sim/login/v2", "{\"status\":-2,\"msg\":\"\"}");
        LoginActivity login = open();
        login.findViewById(R.id.btn_qr).performClick();
        Intent asked = nextStarted(login);
        // Without the camera permission the QR button must not start the capture screen;
        // nextStarted may give null or a permission request instead.
        assertTrue("no camera permission yet: it is asked first", asked == null || asked.getComponent() == null
                || !CaptureActivity.class.getName().equals(asked.getComponent().getClassName()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        login.findViewById(R.id.btn_qr).performClick();
        Intent scan = nextStarted(login);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("value_type", 0));
        Intent scanned = new Intent();
        scanned.putExtra("value_type", 1);
        scanned.putExtra("en_data_text", "89860012345678905555");
        // A scan result with value_type 1 starts the SIM login with no button press and leaves the
        // SIM panel showing.
        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, scanned);
        BackendServer.Request request = waitForRequest("/sim/login/v2");
        String query = request.query == null ? request.body : request.query;
        assertTrue(query, query.contains("iccid=89860012345678905555"));
        assertEquals(View.VISIBLE, login.simLoginView.getVisibility());
    }

    /**
     * Polls nextStarted until an intent appears; the one-element array lets the lambda hand back
     * what it found, since a lambda can only capture effectively final locals.
     */
    private Intent waitStarted(final Activity activity) {
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted(activity)) != null);
        return found[0];
    }
}
