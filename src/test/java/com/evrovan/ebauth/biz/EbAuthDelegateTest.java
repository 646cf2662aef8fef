/*
 * Exercises the auth SDK's three calls against stubbed /wfc/sdk endpoints: an SMS code request, a
 * login with that code, and a login without a code started by VoipManager. Each call reports back
 * through a listener, which the tests capture in an AtomicReference and poll. Both login paths
 * first call /v2/register, take a session id from the X-APPPWD-AUTH response header, and send it
 * with a signature to /v2/user_auth. A last test checks the SIM state check against the shadow
 * TelephonyManager.
 */
package com.evrovan.ebauth.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evrovan.ebauth.biz.auth.OnAuthLoginListener;
import com.evrovan.ebauth.biz.auth.OnAuthcodeListener;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.voip.VoipManager;
import backend.BackendServer;
import support.AppTest;

/** V5: the auth SDK's SMS code, code login and trusted login (as VoipManager starts it) against /wfc/sdk/*. */
public class EbAuthDelegateTest extends AppTest {

    /**
     * The phone number, sent as bindnumber in the SMS request and as USERID in the register
     * header.
     */
    private static final String NUMBER = "17000000001";

    /**
     * Writes a headers file next to the stubbed register body under data, so that answer carries
     * the session id in its X-APPPWD-AUTH header.
     */
    private void answerRegister(String sessionId) throws Exception {
        answer("/wfc/sdk/v2/register", "{}");
        Files.write(new File(data, "/wfc/sdk/v2/register.json.headers").toPath(),
                ("X-APPPWD-AUTH: SESSIONID=" + sessionId + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Advances the main looper in 200 ms steps and settles after each one, so work posted between
     * steps also runs. idle(200) is a single step.
     */
    private void idle(long millis) {
        for (long t = 0; t < millis; t += 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            settle();
        }
    }

    @Test
    public void smsCodeIsRequestedWithTheSignedAuthorization() throws Exception {
        // Code 00000000 reaches ebAuthCodeOk, while the 20000009 answer below reaches
        // ebAuthCodeFailed with its code and description.
        answer("/wfc/sdk/v1/sms_verification_code", "{\"code\":\"00000000\",\"description\":\"\"}");
        AtomicReference<String> result = new AtomicReference<>();
        EbAuthDelegate.getAuthcode(NUMBER, new OnAuthcodeListener() {
            @Override
            public void ebAuthCodeOk() {
                result.set("ok");
            }

            @Override
            public void ebAuthCodeFailed(int code, String description) {
                result.set("fail " + code);
            }
        });
        BackendServer.Request request = waitForRequest("/wfc/sdk/v1/sms_verification_code");
        waitFor(() -> result.get() != null);
        assertEquals("ok", result.get());
        // The number goes into the JSON body as bindnumber.
        assertTrue(request.body, request.body.contains("\"bindnumber\":\"" + NUMBER + "\""));
        String auth = request.headers.get("Authorization").get(0);
        // The Authorization header is matched loosely: an optional leading space, an appkey, a
        // numeric timestamp and a non-blank sign.
        assertTrue(auth, auth.matches(" ?WIFICALLINGAUTH appkey=[^,]*,timestamp=\\d+,sign=\\S+"));

        // The stub is replaced and the reference cleared, so the second wait sees only the new
        // outcome.
        answer("/wfc/sdk/v1/sms_verification_code", "{\"code\":\"20000009\",\"description\":\"too often\"}");
        result.set(null);
        EbAuthDelegate.getAuthcode(NUMBER, new OnAuthcodeListener() {
            @Override
            public void ebAuthCodeOk() {
                result.set("ok");
            }

            @Override
            public void ebAuthCodeFailed(int code, String description) {
                result.set("fail " + code + " " + description);
            }
        });
        waitFor(() -> result.get() != null);
        assertEquals("fail 20000009 too often", result.get());
    }

    @Test
    public void codeLoginRegistersASessionThenSignsTheAuth() throws Exception {
        answerRegister("sess42");
        answer("/wfc/sdk/v2/user_auth", "{\"code\":\"00000000\",\"authcode\":\"ac1\",\"deadline\":\"2026-12-31\"}");
        AtomicReference<String> result = new AtomicReference<>();
        EbAuthDelegate.AuthloginByVfc(NUMBER, "123456", new OnAuthLoginListener() {
            @Override
            public void ebAuthOk(String authcode, String deadline) {
                result.set(authcode + " " + deadline);
            }

            @Override
            public void ebAuthFailed(int code, String description) {
                result.set("fail " + code);
            }
        });
        // Login needs the register and auth round trips, so the test idles up to 60 rounds of 200
        // ms, 12 s of looper time, and stops as soon as a result arrives.
        for (int i = 0; i < 60 && result.get() == null; i++) idle(200);
        assertEquals("ac1 2026-12-31", result.get());
        String reg = backend.requests("/wfc/sdk/v2/register").get(0).headers.get("X-apppwd-auth").get(0);
        // The register header holds the user id, a timestamp and a SIGN_REG of 32 lowercase hex
        // digits.
        assertTrue(reg, reg.matches("USERID=" + NUMBER + ",TIMESTAMP=\\S+,SIGN_REG=[0-9a-f]{32}"));
        BackendServer.Request auth = backend.requests("/wfc/sdk/v2/user_auth").get(0);
        String header = auth.headers.get("X-apppwd-auth").get(0);
        // The auth header carries SESSIONID sess421, which is the stubbed sess42 followed by a 1,
        // plus a signature.
        assertTrue(header, header.matches("SESSIONID=sess421,SIGN=\\S+"));
        // The code login sends the SMS code as verificationcode, while the trusted path below
        // sends none.
        assertTrue(auth.body, auth.body.contains("\"verificationcode\":\"123456\""));
    }

    @Test
    public void trustedLoginThroughVoipManagerEndsInAVoipSession() throws Exception {
        answerRegister("sess7");
        answer("/wfc/sdk/v2/user_auth", "{\"code\":\"00000000\",\"authcode\":\"ac7\",\"deadline\":\"2026-12-31\"}");
        AtomicReference<String> result = new AtomicReference<>();
        // Only the three outcome callbacks record a result; onAuthCodeSuccess is left empty.
        VoipManager.getInstance().login(NUMBER, new VoipManager.VoipListener() {
            @Override
            public void onVoipReady() {
                result.set("ready");
            }

            @Override
            public void onLoginFailed(int errorCode, String message) {
                result.set("login failed " + errorCode);
            }

            @Override
            public void onVoipError(int errorCode, String message) {
                result.set("error " + errorCode);
            }

            @Override
            public void onAuthCodeSuccess() {
            }
        });
        for (int i = 0; i < 60 && result.get() == null; i++) idle(200);
        assertEquals("ready", result.get());
        // Success leaves VoipManager registered, and the auth body has no verificationcode, which
        // sets this path apart from code login.
        assertTrue(VoipManager.getInstance().isRegistered());
        BackendServer.Request auth = backend.requests("/wfc/sdk/v2/user_auth").get(0);
        assertTrue(auth.body, !auth.body.contains("verificationcode"));
    }

    @Test
    public void simCardStateIsValidOnlyWithAReadySim() {
        ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        // An absent SIM fails the check, and a ready SIM with an operator set passes it.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(EbAuthDelegate.checkSimCardState());
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator("46001");
        assertTrue(EbAuthDelegate.checkSimCardState());
    }
}
