// Stand-in replacement of the xUtils3 library (org.xutils): the entry point to the HTTP, view,
// image and database parts, and the library setup the App does at start.
package org.xutils;

import android.app.Application;

import org.xutils.common.Callback;
import org.xutils.http.HttpTask;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageManager;

public final class x {

    private static final HttpManager HTTP = new HttpManager() {
        @Override
        public <T> Callback.Cancelable get(RequestParams entity, Callback.CommonCallback<T> callback) {
            return HttpTask.start("GET", entity, callback);
        }

        @Override
        public <T> Callback.Cancelable post(RequestParams entity, Callback.CommonCallback<T> callback) {
            return HttpTask.start("POST", entity, callback);
        }
    };
    private static final ViewInjector VIEW = new ViewInjector();
    private static final ImageManager IMAGE = new ImageManager();

    private x() {
    }

    public static boolean isDebug() {
        return Ext.debug;
    }

    public static Application app() {
        return Ext.app;
    }

    public static HttpManager http() {
        return HTTP;
    }

    public static ViewInjector view() {
        return VIEW;
    }

    public static ImageManager image() {
        return IMAGE;
    }

    public static DbManager getDb(DbManager.DaoConfig daoConfig) {
        return DbManager.getInstance(daoConfig);
    }

    public static class Ext {
        private static Application app;
        private static volatile boolean debug;

        private Ext() {
        }

        /**
         * This stub only stores the application, unlike xUtils3, whose init also does further
         * library setup, such as registering its task controller.
         */
        public static void init(Application app) {
            Ext.app = app;
        }

        public static void setDebug(boolean debug) {
            Ext.debug = debug;
        }
    }
}
