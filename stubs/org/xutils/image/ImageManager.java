// Stand-in replacement of the xUtils3 library (org.xutils): the image loader of x.image(). Reads
// the bytes of an http(s) URL through the HTTP layer (so the backend setting applies), or of a
// local file path, decodes them with BitmapFactory in the background and sets the result on the
// main thread; the loading drawable shows meanwhile and the failure drawable on errors. A view
// bound again before its load ends keeps only the latest URL's image.
package org.xutils.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import org.xutils.common.Callback;
import org.xutils.http.HttpTask;
import org.xutils.x;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageManager {

    private static final ImageOptions DEFAULT = new ImageOptions();

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "xutils-image");
        t.setDaemon(true);
        return t;
    });

    /** The URL last bound to each view; touched on the main thread only. */
    private final Map<ImageView, String> bound = new WeakHashMap<>();

    public ImageManager() {
    }

    public void bind(ImageView view, String url) {
        bind(view, url, null);
    }

    public void bind(final ImageView view, final String url, ImageOptions options) {
        final ImageOptions opts = options != null ? options : DEFAULT;
        bound.put(view, url);
        if (TextUtils.isEmpty(url)) {
            showPlaceholder(view, opts.failureDrawableId, opts);
            return;
        }
        showPlaceholder(view, opts.loadingDrawableId, opts);
        load(url, opts, new Result() {
            @Override
            void done(Bitmap bitmap, Throwable error) {
                if (!url.equals(bound.get(view))) {
                    return;
                }
                if (bitmap == null) {
                    showPlaceholder(view, opts.failureDrawableId, opts);
                    return;
                }
                if (opts.imageScaleType != null) {
                    view.setScaleType(opts.imageScaleType);
                }
                view.setImageDrawable(new BitmapDrawable(view.getResources(), bitmap));
            }
        });
    }

    public Callback.Cancelable loadDrawable(String url, ImageOptions options, final Callback.CommonCallback<Drawable> callback) {
        final ImageOptions opts = options != null ? options : DEFAULT;
        Result result = new Result() {
            @Override
            void done(Bitmap bitmap, Throwable error) {
                try {
                    if (cancelled) {
                        callback.onCancelled(new Callback.CancelledException("cancelled"));
                    } else if (bitmap == null) {
                        callback.onError(error, false);
                    } else {
                        Resources res = x.app() != null ? x.app().getResources() : Resources.getSystem();
                        try {
                            callback.onSuccess(new BitmapDrawable(res, bitmap));
                        } catch (Throwable e) {
                            callback.onError(e, true);
                        }
                    }
                } finally {
                    callback.onFinished();
                }
            }
        };
        if (TextUtils.isEmpty(url)) {
            result.post(null, new IllegalArgumentException("empty url"));
        } else {
            load(url, opts, result);
        }
        return result;
    }

    private static void showPlaceholder(ImageView view, int drawableId, ImageOptions opts) {
        if (drawableId == 0) {
            return;
        }
        if (opts.placeholderScaleType != null) {
            view.setScaleType(opts.placeholderScaleType);
        }
        view.setImageResource(drawableId);
    }

    /**
     * Nothing is cached in this stub: each bind or loadDrawable reads and decodes the image again,
     * whereas xUtils3 keeps decoded bitmaps in a memory cache and downloaded images in a disk
     * cache.
     */
    private static void load(final String url, final ImageOptions opts, final Result result) {
        EXECUTOR.execute(() -> {
            if (result.cancelled) {
                return;
            }
            try {
                BitmapFactory.Options decode = new BitmapFactory.Options();
                if (opts.config != null) {
                    decode.inPreferredConfig = opts.config;
                }
                Bitmap bitmap;
                if (url.startsWith("/") || url.startsWith("file://")) {
                    bitmap = BitmapFactory.decodeFile(url.startsWith("/") ? url : url.substring(7), decode);
                } else {
                    byte[] bytes = HttpTask.getBytes(url);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decode);
                }
                result.post(bitmap, bitmap == null ? new IOException("cannot decode image " + url) : null);
            } catch (Throwable e) {
                result.post(null, e);
            }
        });
    }

    private abstract static class Result implements Callback.Cancelable {
        volatile boolean cancelled;
        private boolean finished;

        abstract void done(Bitmap bitmap, Throwable error);

        void post(final Bitmap bitmap, final Throwable error) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!finished) {
                    finished = true;
                    done(bitmap, error);
                }
            });
        }

        @Override
        public void cancel() {
            if (!cancelled) {
                cancelled = true;
                post(null, null);
            }
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
