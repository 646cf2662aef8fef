// Stand-in for the renamed JusTalk-style VoIP cloud SDK (com.cyvabex.cloud, native, not served):
// video init (the app makes audio calls only).
package com.cyvabex.cloud.zmf;

import android.content.Context;

public class ZmfVideo {
    public static int initialize(Context context) {
        return 0;
    }
}
