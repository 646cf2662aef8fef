/*
 * Builds AuthApi proxies for three base addresses. The two SDK versions get a client that adds a
 * signed Authorization header to each request, and the server address gets a client that only sets
 * a JSON content type. Each factory call creates a fresh Retrofit and OkHttpClient, registers
 * NoBodyConverterFactory ahead of Gson, and passes its address through baseUrl so that a
 * backend.url system property can redirect all of them.
 */
package com.evrovan.ebauth.biz.api;

import android.content.Context;

import com.evrovan.ebauth.biz.json.SignHelper;
import com.evrovan.ebauth.biz.util.AuthPrefs;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class RetrofitClients {

    /**
     * The fixed server address, or the same path on the base named by the system property
     * backend.url when it is set (e.g. backend.url=http://127.0.0.1:8080).
     */
    public static String baseUrl(String fixedUrl) {
        String backend = System.getProperty("backend.url");
        if (backend == null || backend.isEmpty()) {
            return fixedUrl;
        }
        return fixedUrl.replaceFirst("^https?://[^/]+", backend.replaceAll("/+$", ""));
    }

    public static AuthApi createSdkV2Api(final Context context) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl("https://203.0.113.10:18443/wfc/sdk/v2/"));
        // Must precede the Gson factory, otherwise Gson would claim NoBodyEntity and try to parse
        // the body.
        builder.addConverterFactory(NoBodyConverterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(buildSignedClient(context));
        return  builder.build().create(AuthApi.class);
    }

    public static AuthApi createSdkV1Api(final Context context) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl("https://203.0.113.10:18443/wfc/sdk/v1/"));
        builder.addConverterFactory(NoBodyConverterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(buildSignedClient(context));
        return  builder.build().create(AuthApi.class);
    }

    public static AuthApi createServerApi(final Context context) {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl("https://203.0.113.20:8080/"));
        builder.addConverterFactory(NoBodyConverterFactory.create());
        builder.addConverterFactory(GsonConverterFactory.create());
        // This client adds no Authorization header, unlike the SDK clients.
        builder.client(buildJsonClient(context));
        return  builder.build().create(AuthApi.class);
    }

    public static OkHttpClient buildSignedClient(final Context context){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                // Read once so the header timestamp and the sign are derived from the same
                // instant.
                Long timestamp = System.currentTimeMillis();
                // The header's timestamp field is in whole seconds while buildShortSign receives
                // milliseconds, e.g. 12345678 ms is sent as timestamp=12345. The connection: close
                // header asks the server not to keep the connection open after the response.
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("Authorization", " WIFICALLINGAUTH appkey=" + AuthPrefs.getAppKey(context) + ",timestamp=" + (timestamp / 1000) + ",sign=" + SignHelper.buildShortSign(context, timestamp))
                        .addHeader("connection", "close")
                        .build());
            }
        });
        // Connecting and each read each give up after 10 seconds.
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        // Both clients take their TLS socket factory, trust manager and hostname verifier from
        // ConverterSupport.
        builder.sslSocketFactory(ConverterSupport.create(), ConverterSupport.TRUST_MANAGER);
        builder.hostnameVerifier(new ConverterSupport.Factory());
        return builder.build();
    }

    public static OkHttpClient buildJsonClient(final Context context){
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                System.currentTimeMillis();
                return chain.proceed(chain.request().newBuilder()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("connection", "close")
                        .build());
            }
        });
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(10L, TimeUnit.SECONDS);
        builder.sslSocketFactory(ConverterSupport.create(), ConverterSupport.TRUST_MANAGER);
        builder.hostnameVerifier(new ConverterSupport.Factory());
        return builder.build();
    }
}
