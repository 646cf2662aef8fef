// Stand-in replacement of the xUtils3 library (org.xutils): runs one request of x.http() over
// OkHttp on a background thread (URL passed through RequestParams.toBackendUrl) and posts the
// callbacks to the main looper in the library's order: onWaiting/onStarted/onLoading for progress
// callbacks, then onSuccess or onError (onError(ex, true) when onSuccess throws) or onCancelled,
// then onFinished. The result is the body text, or the saved file when setSaveFilePath was given.
package org.xutils.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xutils.common.Callback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpTask<T> implements Callback.Cancelable, Runnable {

    private static final String TAG = "x.http";

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "xutils-http");
        t.setDaemon(true);
        return t;
    });

    private final String method;
    private final RequestParams params;
    private final Callback.CommonCallback<T> callback;
    private volatile boolean cancelled;
    private volatile Call call;
    /** Touched on the main thread only. */
    private boolean finished;

    private HttpTask(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    public static <T> Callback.Cancelable start(String method, RequestParams params, Callback.CommonCallback<T> callback) {
        HttpTask<T> task = new HttpTask<>(method, params, callback);
        if (callback instanceof Callback.ProgressCallback) {
            post(((Callback.ProgressCallback<?>) callback)::onWaiting);
        }
        EXECUTOR.execute(task);
        return task;
    }

    /** Reads the body of a plain GET of url (after toBackendUrl); used by the image loader. */
    public static byte[] getBytes(String url) throws IOException {
        Request request = new Request.Builder().url(parseUrl(url)).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + request.url());
            }
            return response.body().bytes();
        }
    }

    private static HttpUrl parseUrl(String url) throws MalformedURLException {
        String target = RequestParams.toBackendUrl(url);
        HttpUrl httpUrl = target == null ? null : HttpUrl.parse(target);
        if (httpUrl == null) {
            throw new MalformedURLException("bad url: " + target);
        }
        String query = httpUrl.encodedQuery();
        if (query == null) {
            return httpUrl;
        }
        // Also encodes the characters OkHttp leaves as they are but strict URI parsers refuse.
        StringBuilder encoded = new StringBuilder(query.length());
        for (char c : query.toCharArray()) {
            if ("{}|\\^`[]\"<> ".indexOf(c) >= 0) {
                encoded.append('%').append(String.format("%02X", (int) c));
            } else {
                encoded.append(c);
            }
        }
        return httpUrl.newBuilder().encodedQuery(encoded.toString()).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
        deliver(null, null);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        if (callback instanceof Callback.ProgressCallback) {
            post(((Callback.ProgressCallback<?>) callback)::onStarted);
        }
        try {
            Request request = buildRequest();
            OkHttpClient client = CLIENT.newBuilder()
                    .connectTimeout(params.connectTimeout, TimeUnit.MILLISECONDS).build();
            call = client.newCall(request);
            if (cancelled) {
                call.cancel();
            }
            Object result;
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + response.message() + " " + request.url());
                }
                result = params.saveFilePath != null ? save(response.body()) : response.body().string();
            }
            deliver(result, null);
        } catch (Throwable e) {
            deliver(null, e);
        }
    }

    /**
     * params.cacheMaxAge is never read in this stub, so every request goes to the network; xUtils3
     * can answer a request from its own response cache while the stored entry is younger than that
     * age.
     */
    private Request buildRequest() throws IOException {
        HttpUrl url = parseUrl(params.uri);
        Headers.Builder headers = new Headers.Builder();
        for (RequestParams.Header header : params.headers) {
            String value = header.getValueStrOrNull();
            if (value != null) {
                headers.addUnsafeNonAscii(header.key, value);
            }
        }
        RequestBody body = null;
        if ("GET".equals(method)) {
            HttpUrl.Builder builder = url.newBuilder();
            for (Object[] p : params.bodyParams) {
                if (p[1] instanceof String) {
                    builder.addQueryParameter((String) p[0], (String) p[1]);
                }
            }
            url = builder.build();
        } else if (params.multipart || hasFilePart()) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Object[] p : params.bodyParams) {
                if (p[1] instanceof File) {
                    File file = (File) p[1];
                    if (!file.isFile()) {
                        // a missing file ends the request as a failed one, before anything is sent
                        throw new FileNotFoundException(file.getPath());
                    }
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    builder.addFormDataPart((String) p[0], file.getName(), RequestBody.create(
                            MediaType.parse(type != null ? type : "application/octet-stream"), file));
                } else {
                    builder.addFormDataPart((String) p[0], p[1] == null ? "" : (String) p[1]);
                }
            }
            body = params.bodyParams.isEmpty() ? RequestBody.create(null, new byte[0]) : builder.build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            for (Object[] p : params.bodyParams) {
                if (p[1] != null) {
                    builder.add((String) p[0], (String) p[1]);
                }
            }
            body = builder.build();
        }
        return new Request.Builder().url(url).headers(headers.build()).method(method, body).build();
    }

    private boolean hasFilePart() {
        for (Object[] p : params.bodyParams) {
            if (p[1] instanceof File) {
                return true;
            }
        }
        return false;
    }

    private File save(ResponseBody body) throws IOException {
        File file = new File(params.saveFilePath);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        long total = body.contentLength();
        long current = 0;
        long lastReport = 0;
        long reported = -1;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (cancelled) {
                    throw new Callback.CancelledException("cancelled while downloading");
                }
                out.write(buf, 0, n);
                current += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= 300) {
                    lastReport = now;
                    reported = current;
                    reportLoading(total, current);
                }
            }
        }
        if (reported != current) {
            reportLoading(total, current);
        }
        return file;
    }

    private void reportLoading(final long total, final long current) {
        if (callback instanceof Callback.ProgressCallback) {
            final Callback.ProgressCallback<?> progress = (Callback.ProgressCallback<?>) callback;
            post(() -> progress.onLoading(total, current, true));
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(final Object result, final Throwable error) {
        post(() -> {
            if (finished) {
                return;
            }
            finished = true;
            try {
                if (cancelled) {
                    callback.onCancelled(new Callback.CancelledException("cancelled"));
                } else if (error != null) {
                    callback.onError(error, false);
                } else {
                    try {
                        callback.onSuccess((T) result);
                    } catch (Throwable e) {
                        Log.e(TAG, "onSuccess failed: " + params.uri, e);
                        callback.onError(e, true);
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "callback failed: " + params.uri, e);
            } finally {
                try {
                    callback.onFinished();
                } catch (Throwable e) {
                    Log.e(TAG, "onFinished failed: " + params.uri, e);
                }
            }
        });
    }
}
