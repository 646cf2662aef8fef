/*
 * Wraps SharedPreferences with two static stores. instance is opened once by init on a file named
 * "yyb_sp", and userInstance is opened by initUser on a file named after the account's username.
 * Both getters return null until the matching init has run. encodeKey and decodeValue return their
 * argument unchanged, and every read and write goes through them.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.UserAccount;
import app.support.core.ContextInitializer;
import app.ui2.BooleanFlags;

public final class PrefsCache {

    public static PrefsCache instance, userInstance;
    public SharedPreferences prefs;

    public PrefsCache(Context context, String spName){
        if(spName == null){
            this.prefs = context.getSharedPreferences("yyb_sp", Context.MODE_PRIVATE);
        }else {
            this.prefs = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        }
        if(BooleanFlags.TRUE){
            ContextInitializer.setup(context);
        }
    }

    public static PrefsCache getInstance(){
        return instance;
    }

    public static PrefsCache getUserInstance(){
        return userInstance;
    }

    public static void init(Context context){
        // Later calls keep the first store.
        if(instance == null){
            instance = new PrefsCache(context, null);
        }
    }

    public static void initUser(Context context, UserAccount account){
        // Each non-null account replaces the user store; a null account keeps the previous one.
        if(account != null){
            userInstance = new PrefsCache(context, account.getUsername());
        }
    }

    public final String encodeKey(String key){
        return key;
    }

    public final String decodeValue(String value){
        return value;
    }

    public void remove(String key) {
        // A null key clears every entry in this store.
        if(key == null){
            prefs.edit().clear().apply();
        }else{
            prefs.edit().remove(encodeKey(key)).apply();
        }
    }

    public boolean getBoolean(String key){
        return prefs.getBoolean(encodeKey(key), false);
    }

    public long getLong(String key){
        return prefs.getLong(encodeKey(key), 0L);
    }

    public String getString(String key, String defaultValue) {
        String value = decodeValue(prefs.getString(encodeKey(key), null));
        return value != null ? value : defaultValue;
    }

    public void putLong(String key, long value){
        prefs.edit().putLong(encodeKey(key), value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(encodeKey(key), encodeKey(value)).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(encodeKey(key), value).apply();
    }
}
