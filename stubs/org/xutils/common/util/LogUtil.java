// Stand-in replacement of the xUtils3 library (org.xutils): debug logging that is written only
// while x.Ext.setDebug(true) is in effect; the tag is the calling class.
package org.xutils.common.util;

import android.util.Log;

import org.xutils.x;

public final class LogUtil {

    private LogUtil() {
    }

    private static String tag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String name = caller.getClassName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void d(String content) {
        if (x.isDebug()) Log.d(tag(), content);
    }

    public static void e(String content) {
        if (x.isDebug()) Log.e(tag(), content);
    }

    public static void e(String content, Throwable tr) {
        if (x.isDebug()) Log.e(tag(), content, tr);
    }
}
