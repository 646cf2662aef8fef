/*
 * Feeds a push payload to PushIntentService as a Robolectric service start, then reads
 * notification 0 from the shadow NotificationManager. The app's process importance, set through
 * the shadow ActivityManager, decides whether anything is posted: in the foreground a PHONELIST
 * push posts nothing. The payload's type decides which screen the notification's PendingIntent
 * opens. The message test then launches that screen and checks that it loads the message named by
 * relationId.
 */
package com.elmevik.ws.getui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import com.elmevik.ws.activitys.DetailActivity;
import com.elmevik.ws.activitys.MainActivity;

import app.ui.MessageDetailFragment;
import support.AppTest;

/** [S8] a transmitted push message becomes a notification that opens the right screen. */
public class PushIntentServiceTest extends AppTest {

    /**
     * Replaces the running-process list with this app's single entry at the given importance.
     * Tests call it before each receive, so foreground and background starts differ only in this
     * value.
     */
    void appIn(int importance) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /**
     * The taskid, messageid and payload bytes form the transmitted message. After create and one
     * start command, notification id 0 is read back, and it is null when nothing was posted.
     */
    Notification receive(String json) {
        Intent intent = new Intent().putExtra("taskid", "t1").putExtra("messageid", "m1")
                .putExtra("payload", json.getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(PushIntentService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(0);
    }

    @Test
    public void messageNotificationOpensTheMessage() throws Exception {
        // The detail screen's later load receives this content for message 42.
        answerOk("/account/message/view", "[{\"id\":42,\"content\":\"Your SIM has shipped\"}]");
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Notification n = receive("{\"id\":9,\"title\":\"Shipping news\",\"type\":\"messagedetail\",\"relationId\":\"42\"}");
        // The push title becomes the notification's text.
        assertEquals("Shipping news", n.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent returns the intent wrapped in the PendingIntent, so the test can launch
        // it as is.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        // a device has been up far longer than the screens' 500 ms load throttle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        FragmentActivity detail = launch(DetailActivity.class, open);
        MessageDetailFragment shown = fragment(detail, MessageDetailFragment.class);
        // The message view asks for relationId 42, not the push id 9.
        assertEquals("id=42", waitForRequest("/account/message/view").query);
        // contentEquals compares the expected text with the TextView's CharSequence without
        // converting it to a String first.
        waitFor(() -> "Your SIM has shipped".contentEquals(shown.textView.getText()));
    }

    @Test
    public void foregroundDropsMessagesAndListTypesOpenTheirTab() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // In the foreground, no notification is posted for this list-type push.
        assertNull(receive("{\"id\":1,\"title\":\"Numbers\",\"type\":\"PHONELIST\"}"));
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Notification n = receive("{\"id\":1,\"title\":\"Numbers\",\"type\":\"PHONELIST\"}");
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // PHONELIST opens MainActivity with en_jump 2 and CLEAR_TOP, so a main screen already in
        // the task is reused and the screens above it are cleared.
        assertEquals(2, open.getIntExtra("en_jump", -1));
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void notificationHasItsIconBeforeAndroidM() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to API 22 for this one build. It is restored in finally because it is
        // a static field every later test would otherwise see.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Notification n = receive("{\"id\":1,\"title\":\"Numbers\",\"type\":\"PHONELIST\"}");
            assertNotNull(n.getSmallIcon());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notificationIsPostedOnAChannel() throws Exception {
        appIn(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Notification n = receive("{\"id\":1,\"title\":\"Numbers\",\"type\":\"PHONELIST\"}");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must be set on the notification and also registered with the manager.
        assertNotNull(n.getChannelId());
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
    }
}
