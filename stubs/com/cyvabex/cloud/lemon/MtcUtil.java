// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// the SDK log call.
package com.cyvabex.cloud.lemon;

import android.util.Log;

public class MtcUtil {
    public static void Mtc_AnyLogInfoStr(String tag, String info) {
        Log.i(tag, info);
    }
}
