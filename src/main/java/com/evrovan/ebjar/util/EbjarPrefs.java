package com.evrovan.ebjar.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * ebjar的本地存储: domain, SDK version, VoIP app key and VoIP server address.
 * Each setter is setX(value, context), each getter getX(context) and gives "" when nothing is saved.
 */
public class EbjarPrefs {

    public static final String PREFS_NAME = "ebjar_prefs";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_VERSION = "version";
    public static final String KEY_APP_KEY = "just_appkey";
    public static final String KEY_ADDRESS = "just_address";

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    public static String get(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    public static void setDomain(String domain, Context context) {
        put(context, KEY_DOMAIN, domain);
    }

    public static String getDomain(Context context) {
        return get(context, KEY_DOMAIN);
    }

    public static void setVersion(String version, Context context) {
        put(context, KEY_VERSION, version);
    }

    public static String getVersion(Context context) {
        return get(context, KEY_VERSION);
    }

    public static void setAppKey(String appKey, Context context) {
        put(context, KEY_APP_KEY, appKey);
    }

    public static String getAppKey(Context context) {
        return get(context, KEY_APP_KEY);
    }

    public static void setAddress(String address, Context context) {
        put(context, KEY_ADDRESS, address);
    }

    public static String getAddress(Context context) {
        return get(context, KEY_ADDRESS);
    }
}
