/*
 * Posts a missed-call notification titled with the peer number. It returns without posting when
 * there is no context or no notification service.
 */
package com.evrovan.ebjar.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.evrovan.jlog.JLog;

/**
 * An incoming call whose screen could not be opened (no peer name, or the call already ended)
 * is shown as a missed-call notification with the peer number.
 */
public class CallFallbackUtil {

    public static final String TAG = "CallFallbackUtil";
    public static final String CHANNEL_ID = "ebjar_missed_call";
    /**
     * Fixed id, so a later missed call replaces the earlier notification rather than adding a
     * second one.
     */
    public static final int NOTIFICATION_ID = 0x0eb1;

    public static void handleIncomingCall(Context context, String peerNumber) {
        JLog.i(TAG, "handleIncomingCall peer=" + peerNumber);
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        Notification.Builder builder;
        // Android 8.0 and later need a channel; creating one that already exists with this id is
        // allowed, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A null peer becomes an empty title, and auto cancel removes the notification once it is
        // tapped.
        builder.setSmallIcon(android.R.drawable.stat_notify_missed_call)
                .setContentTitle(peerNumber == null ? "" : peerNumber)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
