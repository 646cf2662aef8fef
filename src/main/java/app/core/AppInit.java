package app.core;

import android.app.Application;

/**
 * Start-up step App.onCreate runs in every process, before the main-process check.
 */
public class AppInit {

    private static Application application;

    /**
     * Keeps the application of this process; later calls replace it.
     */
    public static void init(Application app) {
        application = app;
    }
}
