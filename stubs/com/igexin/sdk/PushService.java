// Stand-in for the GeTui push SDK's core service (com.igexin.sdk): a plain service that does
// nothing.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
