// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// the push channel; push is a device/server service, so start and stop only record the state.
package com.cyvabex.cloud.juspush;

import android.content.Context;

public class MiPush {
    static boolean registered;

    public static void start(Context context, String appId, String appKey) {
        registered = true;
    }

    public static void stop(Context context) {
        registered = false;
    }

    public static void setCallPushParm() {
    }

    public static boolean getJusPushReg() {
        return registered;
    }
}
