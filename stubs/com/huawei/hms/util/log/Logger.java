// Stand-in for the HMS SDK's logger (com.huawei.hms.util.log): writes to android.util.Log.
package com.huawei.hms.util.log;

import android.util.Log;

public final class Logger {

    private Logger() {
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }
}
