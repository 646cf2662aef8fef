/*
 * Keeps the auth SDK's settings and session values in one private SharedPreferences file, plus an
 * IV and an RSA public key held as constants. Every getter and setter goes through prefs, and the
 * string ones through get and put, so each value lives under one key constant. Per-number values
 * such as the auto login flag and the deadline use a prefix followed by the phone number. Writes
 * use commit, which finishes writing before it returns. Missing string keys read as the empty
 * string, except nc, which reads as 0.
 */
package com.evrovan.ebauth.biz.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 鉴权SDK的本地存储 (the auth SDK's one preferences store). Getters are getX(context), setters
 * saveX(value, context); values saved under one name and read under another read the same key.
 */
public class AuthPrefs {

    /**
     * All values share this one file name; changing it would leave earlier values behind in the
     * old file.
     */
    public static final String PREFS_NAME = "ebauth_prefs";

    /**
     * AES/CBC IV for the SMS content cipher (16 bytes); never written, so it is fixed.
     */
    public static final String AES_IV = "0102030405060708";

    /**
     * RSA public key (X.509, Base64) the AES key is sent under; never written, so it is fixed.
     */
    public static final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCcWPBpTABze/yVxOms3K0UjAxqDSrHuH7aNAAwt0/Pig2093sD+ddcEWArEVqVbl+mH+6ZmbxLFBMc/SaQjrVkhXAQreupXGZRWw+08EsPHOqXd9r32PbZaZFSDKVRLew6Gwy9I0+KUzL9ojilkGt/k8O0dGpbDfE9hUzEDWIgIwIDAQAB";

    /**
     * Key names as stored in the file; renaming one makes values saved under the old name
     * unreadable.
     */
    public static final String KEY_APP_KEY = "appkey";
    public static final String KEY_APP_SECRET = "appsecret";
    public static final String KEY_AES_KEY = "aeskey";
    public static final String KEY_NEEDS_KEY_REFRESH = "needs_key_refresh";
    public static final String KEY_SESSION_ID = "sessionid";
    public static final String KEY_SESSION_NUMBER = "session_number";
    public static final String KEY_NC = "nc";
    public static final String KEY_AUTH_SEED = "authseed";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_DEVICE_INFO = "device_info";
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_DEVICE_TYPE = "device_type";
    public static final String KEY_SDK_VERSION = "sdk_version";
    public static final String KEY_LOGIN_NUMBER = "autologin_number";
    public static final String KEY_SMS_ENCRYPT_KEY = "sms_encrypt_key";
    /**
     * Followed by the phone number, so each number has its own flag: number 123 is stored under
     * autologin_123.
     */
    public static final String KEY_AUTO_LOGIN_PREFIX = "autologin_";
    /**
     * Same scheme for deadlines: number 123 is stored under deadline_123.
     */
    public static final String KEY_DEADLINE_PREFIX = "deadline_";

    /**
     * MODE_PRIVATE limits the file to this app; the platform caches the instance per name, so
     * calling this on every access does not reread the file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * def is returned when the key is missing; a key holding a non-string value makes getString
     * throw ClassCastException.
     */
    public static String get(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    /**
     * commit writes the file before returning, so a read that follows a save sees the new value.
     */
    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).commit();
    }

    /**
     * Read by SignHelper together with the app secret to build the request signature; empty until
     * saveAppKey runs.
     */
    public static String getAppKey(Context context) {
        return get(context, KEY_APP_KEY, "");
    }

    public static void saveAppKey(String appKey, Context context) {
        put(context, KEY_APP_KEY, appKey);
    }

    public static String getAppSecret(Context context) {
        return get(context, KEY_APP_SECRET, "");
    }

    public static void saveAppSecret(String appSecret, Context context) {
        put(context, KEY_APP_SECRET, appSecret);
    }

    public static String getAesKey(Context context) {
        return get(context, KEY_AES_KEY, "");
    }

    public static void saveAesKey(String aesKey, Context context) {
        put(context, KEY_AES_KEY, aesKey);
    }

    /**
     * context is used neither here nor in getRsaPublicKey, so both return their constants even
     * when context is null.
     */
    public static String getAesIv(Context context) {
        return AES_IV;
    }

    public static String getRsaPublicKey(Context context) {
        return RSA_PUBLIC_KEY;
    }

    /**
     * True until setKeyRefreshed(false) has run, so the first init makes an AES key.
     */
    public static boolean needsKeyRefresh(Context context) {
        // Any saved value, true or false, replaces the default; the default true applies only
        // while the key is missing.
        return prefs(context).getBoolean(KEY_NEEDS_KEY_REFRESH, true);
    }

    /**
     * The argument is the new needs-refresh flag, not whether a refresh happened: passing false
     * marks the key as current.
     */
    public static void setKeyRefreshed(boolean needsRefresh, Context context) {
        prefs(context).edit().putBoolean(KEY_NEEDS_KEY_REFRESH, needsRefresh).commit();
    }

    public static String getSessionId(Context context) {
        return get(context, KEY_SESSION_ID, "");
    }

    public static void saveSessionId(String sessionId, Context context) {
        put(context, KEY_SESSION_ID, sessionId);
    }

    public static String getSessionNumber(Context context) {
        return get(context, KEY_SESSION_NUMBER, "");
    }

    public static void saveSessionNumber(String number, Context context) {
        put(context, KEY_SESSION_NUMBER, number);
    }

    /**
     * Session counter as 8 digits; "0" (invalid, forces a register) until one is saved.
     */
    public static String getNc(Context context) {
        // The default is the string 0, not empty, so a caller parsing it as a number gets 0
        // instead of failing.
        return get(context, KEY_NC, "0");
    }

    public static void saveNc(String nc, Context context) {
        put(context, KEY_NC, nc);
    }

    public static String getAuthSeed(Context context) {
        return get(context, KEY_AUTH_SEED, "");
    }

    public static void saveAuthSeed(String authSeed, Context context) {
        put(context, KEY_AUTH_SEED, authSeed);
    }

    public static String getImei(Context context) {
        return get(context, KEY_IMEI, "");
    }

    public static void saveImei(String imei, Context context) {
        put(context, KEY_IMEI, imei);
    }

    public static String getLocation(Context context) {
        return get(context, KEY_LOCATION, "");
    }

    public static void saveLocation(String location, Context context) {
        put(context, KEY_LOCATION, location);
    }

    /**
     * The location saved by saveLocation.
     */
    public static String getLocationInfo(Context context) {
        return getLocation(context);
    }

    public static String getDeviceInfo(Context context) {
        return get(context, KEY_DEVICE_INFO, "");
    }

    public static void saveDeviceInfo(String deviceInfo, Context context) {
        put(context, KEY_DEVICE_INFO, deviceInfo);
    }

    public static String getDeviceModel(Context context) {
        return get(context, KEY_DEVICE_MODEL, "");
    }

    public static void saveDeviceModel(String model, Context context) {
        put(context, KEY_DEVICE_MODEL, model);
    }

    public static String getDeviceType(Context context) {
        return get(context, KEY_DEVICE_TYPE, "");
    }

    public static void saveDeviceType(String type, Context context) {
        put(context, KEY_DEVICE_TYPE, type);
    }

    /**
     * The device model saved by saveDeviceModel.
     */
    public static String getDeviceName(Context context) {
        return getDeviceModel(context);
    }

    /**
     * The system version summary saved by saveDeviceInfo.
     */
    public static String getDeviceVersion(Context context) {
        return getDeviceInfo(context);
    }

    public static String getSdkVersion(Context context) {
        return get(context, KEY_SDK_VERSION, "");
    }

    public static void setSdkVersion(String version, Context context) {
        put(context, KEY_SDK_VERSION, version);
    }

    /**
     * The host app's version name saved by setSdkVersion.
     */
    public static String getAppVersion(Context context) {
        return getSdkVersion(context);
    }

    public static void saveLoginNumber(String number, Context context) {
        put(context, KEY_LOGIN_NUMBER, number);
    }

    /**
     * The number saved by saveLoginNumber.
     */
    public static String getAutoLoginNumber(Context context) {
        return get(context, KEY_LOGIN_NUMBER, "");
    }

    public static void saveSmsEncryptKey(String key, Context context) {
        put(context, KEY_SMS_ENCRYPT_KEY, key);
    }

    public static boolean isAutoLoginSaved(Context context, String number) {
        // Checks presence only: a number saved with false still counts, which isAutoLogin alone
        // cannot tell apart from one never saved.
        return prefs(context).contains(KEY_AUTO_LOGIN_PREFIX + number);
    }

    /**
     * True when number's auto login was saved as on.
     */
    public static boolean isAutoLogin(Context context, String number) {
        return prefs(context).getBoolean(KEY_AUTO_LOGIN_PREFIX + number, false);
    }

    public static void setAutoLogin(String number, boolean autoLogin, Context context) {
        prefs(context).edit().putBoolean(KEY_AUTO_LOGIN_PREFIX + number, autoLogin).commit();
    }

    /**
     * Writes the same key as setAutoLogin with the given value; it does not remove the entry, so
     * isAutoLoginSaved stays true afterwards.
     */
    public static void resetAutoLogin(String number, boolean autoLogin, Context context) {
        setAutoLogin(number, autoLogin, context);
    }

    /**
     * Empty when no deadline was saved for this number; a null number reads the key deadline_null.
     */
    public static String getDeadline(Context context, String number) {
        return get(context, KEY_DEADLINE_PREFIX + number, "");
    }

    /**
     * Overwrites any earlier deadline for the same number, so each number keeps one entry.
     */
    public static void saveDeadline(String number, String deadline, Context context) {
        put(context, KEY_DEADLINE_PREFIX + number, deadline);
    }
}
