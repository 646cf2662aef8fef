// Stand-in for the GeTui push SDK's receiving service (com.igexin.sdk): a plain stand-in. A run
// hands a transmit message to the app's subclass by starting it with the extras "taskid",
// "messageid" and "payload" (byte[]), or by calling onReceiveMessageData itself.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientId);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage message);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage message);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage message);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage message);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("payload")) {
            GTTransmitMessage message = new GTTransmitMessage();
            message.setTaskId(intent.getStringExtra("taskid"));
            message.setMessageId(intent.getStringExtra("messageid"));
            message.setPayload(intent.getByteArrayExtra("payload"));
            onReceiveMessageData(this, message);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
