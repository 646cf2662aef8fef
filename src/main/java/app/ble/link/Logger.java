/*
 * Writes to the Android log with an empty tag; debug output needs a level above 3, and errors
 * always print.
 */
package app.ble.link;

import android.util.Log;

/**
 * 日志打印机
 */
public class Logger {
    public static int level;

    public final static void debug(String text) {
        if (level > 3) Log.d("", text);
    }

    public final static void error(String text) {
        Log.e("", text);
    }

    public static void setLevel(int newLevel) {
        level = newLevel;
    }
}
