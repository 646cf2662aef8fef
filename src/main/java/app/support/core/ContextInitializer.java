package app.support.core;

import android.content.Context;

/**
 * Holds the application context for code that has no Context of its own. PrefsCache sets it up
 * whenever it opens its preferences.
 */
public class ContextInitializer {

    private static Context appContext;

    /**
     * Keeps the application context of the given context; the first call wins.
     */
    public static synchronized void setup(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }
}
