/*
 * Handles push callbacks from the Getui SDK, acting only on pass-through message data and leaving
 * the other callbacks empty. When a message arrives while the app is in the background, its
 * payload is parsed as JSON into a PushMessage, which performs its own work. If that message asks
 * for it, a feedback report is then sent for the task. Foreground detection reads the running
 * process list and matches this app's package name.
 */
package com.elmevik.ws.getui;

import android.app.ActivityManager;
import android.content.Context;

import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.elmevik.ws.App;

import app.model.PushMessage;

import app.common.Logger;

public class PushIntentService extends GTIntentService {

    /**
     * Shared by every instance and filled lazily from the application object when the first
     * message is handled. It then stays set for the rest of the process.
     */
    public static Gson gson;

    public PushIntentService() {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {

        // While this app's process is visible or foreground, the message is dropped entirely. It
        // is not parsed, not acted on and gets no feedback.
        if (isAppForeground(context)) return;

        if (gson == null) {
            App app = App.requireInstance();
            gson = app.getGson();
        }

        String taskid = gtTransmitMessage.getTaskId();
        String messageid = gtTransmitMessage.getMessageId();
        byte[] payload = gtTransmitMessage.getPayload();
        if (payload != null) {
            // Uses the platform default charset, which is UTF-8 on Android.
            String jsonString = new String(payload);
            // Gson returns null for empty JSON text, so a zero-length payload ends up at the next
            // check and is ignored.
            PushMessage pushMessage = gson.fromJson(jsonString, PushMessage.class);
            if (pushMessage == null) return;

            pushMessage.work(context);
            if (pushMessage.isNeedFeedBack()){
                // Feedback carries this message's own task and message ids, so it is reported
                // against the same push. The boolean result is only logged.
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                Logger.log("push.feedback " +(result ? "Success" :"Fail"));
            }
        }

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {

    }

    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the entry whose process name equals the package name is inspected. If no entry
        // matches, the loop ends and the method falls through to false.
        for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
            if (info.processName.equals(context.getPackageName())) {
                // 200 = visible, 100 = foreground
                return info.importance == 200 || info.importance == 100;
            }
        }
        return false;
    }

}
