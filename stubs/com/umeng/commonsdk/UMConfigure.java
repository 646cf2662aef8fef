// Stand-in for the Umeng common SDK (com.umeng.commonsdk): a plain stand-in; init only records
// that it ran.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    private static boolean initialized;

    public static void init(Context context, int deviceType, String pushSecret) {
        initialized = true;
    }

    public static void setEncryptEnabled(boolean enabled) {
    }

    public static void setLogEnabled(boolean enabled) {
    }
}
