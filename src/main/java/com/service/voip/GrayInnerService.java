package com.service.voip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Inner service of the background keep-alive; App stops it when the process winds down. Nothing
 * in the app starts it, so it only has to exist and stop cleanly.
 */
public class GrayInnerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
