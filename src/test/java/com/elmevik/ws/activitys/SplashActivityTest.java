/*
 * Launches the splash screen with an empty intent and follows each branch. The privacy dialog can
 * be agreed, refused or used to open its links, and the /check/version answer then lets the start
 * go on, blocks it or offers an update. Consent is written and read through AppSettings, and the
 * update tests preset it to 1 so the version check runs at launch. Timed steps are driven by
 * idling the main looper for a set number of seconds, so every delay here is measured on
 * Robolectric's clock rather than wall time.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.ui.WebFragment;
import app.util.AppSettings;
import support.AppTest;

/** [S2] the launcher: privacy consent, version check, lease flag, then the next screen. */
public class SplashActivityTest extends AppTest {

    /**
     * One update body shared by both update tests. Only versionDesc "Faster" is checked, as text
     * inside the dialog.
     */
    static final String UPDATE = "{\"versionName\":\"9.1\",\"versionDesc\":\"Faster\",\"versionUrl\":\"http://dl.example/app.apk\"}";

    @Test
    public void firstRunAgreeChecksVersionThenOpensTheGuide() throws Exception {
        // Both calls answer with an empty list of results, so no update is offered and the start
        // goes on.
        answerOk("/check/version", "[]");
        answerOk("/leaseFlag", "[]");
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // On a first run with no stored consent, the dialog is already showing when launch
        // returns.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickInDialog(splash.getString(R.string.privacy_agree));
        assertTrue(AppSettings.getUserPrivacy() > 0);
        // The version request carries only the platform and the app's version code as its query.
        assertEquals("hdtype=android&ver=" + App.versionCode, waitForRequest("/check/version").query);
        waitForRequest("/leaseFlag");
        // The test waits for App.safeMode to turn true after the lease flag request before idling
        // the clock.
        waitFor(() -> App.safeMode);
        // Three seconds of looper time lets the splash's delayed start of the next screen run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = nextStarted(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The guide gets CHECK_UPDATE false and en_id 2000, the code WelcomeActivityTest pairs
        // with version 2.0.
        assertFalse(next.getBooleanExtra("CHECK_UPDATE", true));
        assertEquals(2000, next.getIntExtra("en_id", -1));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusingPrivacyEndsTheAppWithoutChecking() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        // Refusing closes the splash and leaves consent at 0. Even after three seconds it starts
        // nothing and sends no version request.
        clickInDialog(splash.getString(R.string.privacy_cancle));
        assertTrue(splash.isFinishing());
        assertEquals(0, AppSettings.getUserPrivacy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextStarted(splash));
        assertTrue(backend.requests("/check/version").isEmpty());
    }

    @Test
    public void privacyLinksOpenTheWebScreen() throws Exception {
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The consent text holds exactly two clickable spans. The first opens the user agreement
        // in the app's language and the second opens the privacy page, both as a WebFragment
        // inside DetailActivity.
        TextView message = (TextView) findText(dialog.getWindow().getDecorView(), splash.getString(R.string.privacy_content));
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(message);
        Intent agreement = nextStarted(splash);
        assertEquals(DetailActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(WebFragment.class.getName(), agreement.getStringExtra("fragment_dst"));
        assertTrue(agreement.getStringExtra("en_url").endsWith("/userAgreement?lang=" + App.language));
        links[1].onClick(message);
        assertTrue(nextStarted(splash).getStringExtra("en_url").endsWith("/privacy.html"));
        // the consent is still open
        assertTrue(dialog.isShowing());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void forcedUpdateHoldsTheStart() throws Exception {
        AppSettings.setUserPrivacy(1);
        answer("/check/version", "{\"status\":-2,\"msg\":\"new\",\"results\":[" + UPDATE + "]}");
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Faster"));
        // A forced update (status -2) ignores Back: the dialog stays up and no screen starts, even
        // after five seconds.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(dialog.isShowing());
        assertNull(nextStarted(splash));
    }

    @Test
    public void optionalUpdateCanBeClosedAndTheStartGoesOn() throws Exception {
        AppSettings.setUserPrivacy(1);
        answer("/check/version", "{\"status\":-3,\"msg\":\"new\",\"results\":[" + UPDATE + "]}");
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An optional update (status -3) also holds the start while its dialog is open. Back
        // closes the dialog, and the splash goes on to the guide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextStarted(splash));
        dialog.onBackPressed();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals(WelcomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void agreeingOnTheSameVersionRecordsConsent() throws Exception {
        answerOk("/check/version", "[]");
        answerOk("/leaseFlag", "[]");
        // the app's current major.minor (manifest versionName) was already run
        AppSettings.putString("sp_first_run", "2.0");
        // Even with the current version already stored as run, agreeing still stores consent.
        SplashActivity splash = launch(SplashActivity.class, new Intent());
        clickInDialog(splash.getString(R.string.privacy_agree));
        assertTrue(AppSettings.getUserPrivacy() > 0);
    }
}
