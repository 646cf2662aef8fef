// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// the second push channel; start and stop only record the state.
package com.cyvabex.cloud.juspush;

import android.content.Context;

public class HMSPush {
    static boolean started;

    public static void start(Context context, String appId) {
        started = true;
    }

    public static void stop(Context context) {
        started = false;
    }

    public static void setCallPushParm() {
    }
}
