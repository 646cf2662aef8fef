package com.evrovan.ebauth.biz.api;

import android.content.Context;

import com.evrovan.ebauth.biz.json.SignHelper;
import com.evrovan.ebauth.biz.util.AuthPrefs;

import i6.r_2;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import k5.c0_2;
import k5.u_2;
import k5.x_2;

public class RetrofitClients {

    public static AuthApi createSdkV2Api(final Context context) {
        r_2.b_2 builder = new r_2.b_2();
        builder.b("https://203.0.113.10:18443/wfc/sdk/v2/");
        builder.a(NoBodyConverterFactory.create());
        builder.a(j6.a_2.b());
        builder.f(buildSignedClient(context));
        return  builder.d().b(AuthApi.class);
    }

    public static AuthApi createSdkV1Api(final Context context) {
        r_2.b_2 builder = new r_2.b_2();
        builder.b("https://203.0.113.10:18443/wfc/sdk/v1/");
        builder.a(NoBodyConverterFactory.create());
        builder.a(j6.a_2.b());
        builder.f(buildSignedClient(context));
        return  builder.d().b(AuthApi.class);
    }

    public static AuthApi createServerApi(final Context context) {
        r_2.b_2 builder = new r_2.b_2();
        builder.b("http://203.0.113.20:8080/");
        builder.a(NoBodyConverterFactory.create());
        builder.a(j6.a_2.b());
        builder.f(buildJsonClient(context));
        return  builder.d().b(AuthApi.class);
    }

    public static x_2 buildSignedClient(final Context context){
        x_2.b_2 builder = new x_2.b_2();
        builder.a(new u_2() {
            @Override
            public c0_2 intercept(u_2.a_2 chain) throws IOException {
                Long timestamp = System.currentTimeMillis();
                return chain.d(chain.request().g()
                        .addHeader("Authorization", " WIFICALLINGAUTH appkey=" + AuthPrefs.getAppKey(context) + ",timestamp=" + (timestamp / 1000) + ",sign=" + SignHelper.buildShortSign(context, timestamp))
                        .addHeader("connection", "close")
                        .build());
            }
        });
        builder.c(10L, TimeUnit.SECONDS);
        builder.e(10L, TimeUnit.SECONDS);
        builder.f(ConverterSupport.create());
        builder.d(new ConverterSupport.Factory());
        return builder.b();
    }

    public static x_2 buildJsonClient(final Context context){
        x_2.b_2 builder = new x_2.b_2();
        builder.a(new u_2() {
            @Override
            public c0_2 intercept(u_2.a_2 chain) throws IOException {
                System.currentTimeMillis();
                return chain.d(chain.request().g()
                        .addHeader("Content-Type", "application/json; charset=utf-8")
                        .addHeader("connection", "close")
                        .build());
            }
        });
        builder.c(10L, TimeUnit.SECONDS);
        builder.e(10L, TimeUnit.SECONDS);
        builder.f(ConverterSupport.create());
        builder.d(new ConverterSupport.Factory());
        return builder.b();
    }
}
