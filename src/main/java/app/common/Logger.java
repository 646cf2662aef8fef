package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide logging through android.util.Log. Messages whose upload failed are kept as pending
 * logs in the "app_pending_log" prefs; NetStatusReceiver reads them back and sends them again
 * when the network returns.
 */
public class Logger {

    public static final String TAG = "App";
    private static final String PREFS_NAME = "app_pending_log";
    private static final String KEY_COUNT = "count";
    private static final String KEY_ITEM = "log_";

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void exception(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logThrowable(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }

    /**
     * Keeps a log whose upload failed, to be sent again by NetStatusReceiver. Without init, or
     * for a null log, nothing is kept.
     */
    public static synchronized void savePendingLog(String log) {
        if (appContext == null || log == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_COUNT, 0);
        prefs.edit().putString(KEY_ITEM + count, log).putInt(KEY_COUNT, count + 1).apply();
    }

    /**
     * Same as savePendingLog.
     */
    public static void s(String log) {
        savePendingLog(log);
    }

    /**
     * Same as savePendingLog.
     */
    public static void report(String log) {
        savePendingLog(log);
    }

    /**
     * Returns the pending logs in the order they were saved and removes them from the store, so
     * a log that fails again must be saved again. Returns null when there are none.
     */
    public static synchronized List<String> readPendingLogs() {
        if (appContext == null) {
            return null;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int count = prefs.getInt(KEY_COUNT, 0);
        if (count <= 0) {
            return null;
        }
        List<String> logs = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String log = prefs.getString(KEY_ITEM + i, null);
            if (log != null) {
                logs.add(log);
            }
        }
        prefs.edit().clear().apply();
        return logs;
    }

    /**
     * Drops the pending logs of the user who logged out.
     */
    public static synchronized void onLogout() {
        if (appContext == null) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
