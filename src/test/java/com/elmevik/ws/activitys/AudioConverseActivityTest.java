/*
 * Drives the call screen through the VoIP library's test hooks. Each test logs the VoIP session
 * in, rings a call in from a number, and lets the main looper run until the app starts
 * AudioConverseActivity with call_id and comefrom extras. The tests then cover answering and
 * hanging up, leaving while it rings, the keyguard, and the proximity wake lock. ringingScreen
 * bundles the login, ring-in and setup steps for the last two tests.
 */
package com.elmevik.ws.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvabex.cloud.lemon.MtcCall;
import com.elmevik.ws.myapp.R;
import com.evrovan.ebjar.EbLoginDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import app.voip.VoipManager;
import support.AppTest;

/** V2: a call rung in by the VoIP stand-in opens the call screen, is answered, talked and ended. */
public class AudioConverseActivityTest extends AppTest {

    @Test
    public void incomingCallIsAnsweredTalkedAndEnded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        // The VoIP session as a trusted login leaves it (VoipManager logs in with the auth code).
        EbLoginDelegate.login("17000000001", "authcode");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        int callId = MtcCall.ringIn("13800000002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Nothing is started 400 ms after the ring, but the screen is started after a further 200
        // ms, so the app delays the launch to between 400 and 600 ms; the other tests idle 600 ms
        // at once for this reason.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(ring);
        assertEquals(AudioConverseActivity.class.getName(), ring.getComponent().getClassName());
        // The started intent carries the library's call id and marks the call as coming from a
        // peer; the screen needs both to bind to the ringing call.
        assertEquals(callId, ring.getIntExtra("call_id", -1));
        assertEquals("frompeer", ring.getStringExtra("comefrom"));

        AudioConverseActivity screen = launch(AudioConverseActivity.class, ring);
        assertEquals("13800000002", ((TextView) screen.findViewById(R.id.tv_name)).getText().toString());
        // callState is 0 while the call rings; answering moves it to 1, sets connected and makes
        // the manager report an active call.
        assertEquals(0, screen.callState);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tab_answer).getVisibility());

        screen.findViewById(R.id.tab_answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, screen.callState);
        assertTrue(screen.connected);
        assertTrue(VoipManager.getInstance().isCallActive());

        screen.findViewById(R.id.tab_endcall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.tip_call_ended),
                ((TextView) screen.findViewById(R.id.tv_duration)).getText().toString());
        // After hang-up callId is reset to -1 and the manager no longer reports an active call;
        // the screen does not finish at once, which is why one second of idling comes before
        // isFinishing is checked.
        assertEquals(-1, screen.callId);
        assertFalse(VoipManager.getInstance().isCallActive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void callScreenLeftWhileRingingDoesNotBlockTheNextIncomingCall() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS);
        EbLoginDelegate.login("17000000001", "authcode");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MtcCall.ringIn("13800000002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // the user backs out of the ringing screen: it drops the call and unregisters as it goes,
        // so the end of the call is reported with no callback
        ActivityController<AudioConverseActivity> screen = Robolectric.buildActivity(AudioConverseActivity.class, ring).setup();
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // A second ring from another number must still open the screen with its own id, which
        // shows the manager accepted a new call after the first screen left without an end-of-call
        // callback.
        int next = MtcCall.ringIn("13800000003");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(again);
        assertEquals(next, again.getIntExtra("call_id", -1));
        AudioConverseActivity second = launch(AudioConverseActivity.class, again);
        assertEquals("13800000003", ((TextView) second.findViewById(R.id.tv_name)).getText().toString());
        // Hangs up so the second call does not stay active after the test.
        second.findViewById(R.id.tab_endcall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Grants the audio and phone-state permissions, logs the VoIP session in, rings one call, and
     * returns the created, started and resumed screen while the call still rings. The 600 ms idle
     * covers the delay before the app starts the screen.
     */
    ActivityController<AudioConverseActivity> ringingScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.READ_PHONE_STATE);
        EbLoginDelegate.login("17000000001", "authcode");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MtcCall.ringIn("13800000002");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent ring = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(AudioConverseActivity.class, ring).setup();
    }

    @Test
    public void lockScreenComesBackWhenTheScreenOutlastsItsWakeLock() throws Exception {
        ActivityController<AudioConverseActivity> screen = ringingScreen();
        // While the call rings, the screen holds its keyguard lock disabled; the shadow exposes
        // whether the lock is enabled.
        KeyguardManager.KeyguardLock lock = screen.get().keyguardLock;
        ShadowKeyguardManager.ShadowKeyguardLock shadowLock = Shadow.extract(lock);
        assertFalse(shadowLock.isEnabled());
        // the call rings past the 5 s that the wake lock lasts, then the user leaves
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The lock is enabled again once the screen is destroyed after ringing for longer than its
        // wake lock.
        assertTrue(shadowLock.isEnabled());
    }

    @Test
    public void phoneAtTheEarLetsTheScreenGoDark() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The proximity sensor is added before ringingScreen builds the screen, so a listener can
        // be registered on it during setup.
        shadowOf(sensors).addSensor(proximity);
        AudioConverseActivity screen = ringingScreen().get();
        // A reading of 0 means the phone is near: the screen releases its wake lock so the display
        // can go dark. The reading of 5 that follows takes the lock again.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{0f}).build());
        assertFalse(screen.wakeLock.isHeld());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[]{5f}).build());
        assertTrue(screen.wakeLock.isHeld());
        // Ends the call so it does not stay active after the test.
        screen.findViewById(R.id.tab_endcall).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
