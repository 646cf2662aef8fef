/*
 * Gives static access to the app's key-value settings and its local database setup. Most getters
 * and setters go through the global PrefsCache from getInstance. The others go through the
 * per-user cache from getUserInstance, which can be null; then reads give an empty string and
 * writes are dropped. The DaoConfig here is the database configuration that NumberSyncManager
 * passes to x.getDb. styleDialog gives dialog builders a shared look.
 */
package app.util;

import android.content.res.Resources;

import com.elmevik.ws.App;
import com.elmevik.ws.myapp.R;

import app.common.Logger;
import app.dialog.DialogBuilder;
import app.model.SimCommand;
import app.model.Country2;
import app.model.OperatorData;
import app.model.UserAccount;
import app.dialog.PopupFrame;

import java.text.DecimalFormat;

import org.xutils.DbManager;

/**
 * 应用数据库和 SharedPreferences ，包括 xutils.db 和 {@link PrefsCache}。
 */
public final class AppSettings {

    /**
     * Preference keys; the helpers below read and write them, all through the global cache except
     * the per-user methods that take a key argument.
     */
    public static final String KEY_LAST_LOGIN = "sp_last_login"; //最后一次登入
    public static final String KEY_SETTING_LANG = "sp_language"; //语言
    public static final String KEY_TEMP_UNIT = "sp_temp_unit"; //温度单位
    public static final String KEY_CURRENCY_INFO = "sp_currency_info"; //货币信息
    public static final String KEY_USER_PRIVACY = "sp_user_privacy"; //用户隐私政策
    public static final String KEY_CITY = "sp_city"; //城市
    public static final String KEY_FREE_PACKAGE_H5 = "sp_free_package_h5"; //免费套餐H5地址

    /**
     * Always prints two decimal places, so 3.5 becomes "3.50"; FLEXIBLE_DECIMAL_FORMAT drops
     * trailing zeros, so 3.5 prints as "3.5" and 3.0 as "3".
     */
    public static DecimalFormat TWO_DECIMAL_FORMAT;
    public static DecimalFormat FLEXIBLE_DECIMAL_FORMAT;

    static {
        new DecimalFormat("0.0");
        TWO_DECIMAL_FORMAT = new DecimalFormat("0.00");
        FLEXIBLE_DECIMAL_FORMAT = new DecimalFormat("##.##");
    }

    //DB 配置
    public static DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("elmevik")
            .setDbVersion(10)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    try {
                        // The listener can be handed a null manager; that case is reported and the
                        // upgrade is skipped.
                        if (db == null) {
                            App.reportCrash(String.format("onUpgrade %d->%d,dbManager is NULL",
                                    oldVersion, newVersion));
                            return;
                        }
                        // The first stored account is read before the four tables are dropped and
                        // is saved back afterwards, so it outlives the version change while the
                        // other tables lose their rows.
                        UserAccount account = db.findFirst(UserAccount.class);
                        db.dropTable(UserAccount.class);
                        db.dropTable(SimCommand.class);
                        db.dropTable(OperatorData.class);
                        db.dropTable(Country2.class);
                        if (account != null) {
                            db.save(account);
                        }
                    } catch (Exception e) {
                        // Any failure is logged and reported here instead of being thrown out of
                        // the listener.
                        Logger.exception("DB.upgrade:" + newVersion, e);
                        App.reportCrash(String.format("onUpgradeFail %d->%d,%s",
                                oldVersion, newVersion, e.getMessage()));
                    }
                }
            });

    /**
     * Removes the key from the per-user cache only and does nothing when that cache is null;
     * values written with putString live in the global cache and are not touched here.
     */
    public static void clearKey(String key) {
        PrefsCache cache = PrefsCache.getUserInstance();
        if (cache != null) {
            cache.remove(key);
        }
    }

    /**
     * 从缓存读取数据.
     *
     * @param key 键
     * @return 值
     */
    public static String getString(String key) {
        return PrefsCache.getInstance().getString(key, null);
    }

    /**
     * 从缓存读取数据.
     *
     * @param key      键
     * @param noneVal 默认值
     * @return 值
     */
    public static String getString(String key, String noneVal) {
        return PrefsCache.getInstance().getString(key, noneVal);
    }

    /**
     * 从缓存读取数据，该值是应用程序在服务器上的设置.
     *
     * @param key 键
     * @return 字符串或空
     */
    public static String getStringSafe(String key) {
        // Unlike getString, this reads the per-user cache, so it returns values stored by
        // saveString.
        PrefsCache cache = PrefsCache.getUserInstance();
        if (cache == null) {
            return "";
        }
        return cache.getString(key, "");
    }

    /**
     * 保存键值.
     *
     * @param key 键
     * @param val 值
     */
    public static void putString(String key, String val) {
        PrefsCache.getInstance().putString(key, val);
    }

    /**
     * 保存从服务器获取的设置值，如果账号还没有初始化则丢弃该设置
     *
     * @param key 键
     * @param val 值
     * @return 是否保存成功
     */
    public static boolean saveString(String key, String val) {
        PrefsCache cache = PrefsCache.getUserInstance();
        if (cache == null) {
            return false;
        }
        cache.putString(key, val);
        return true;
    }

    /**
     * 保存货币信息.
     *
     * @param name 数据
     */
    public static void setCurrencyInfo(String name) {
        PrefsCache.getInstance().putString(KEY_CURRENCY_INFO, name);
    }

    /**
     * 获取货币信息.
     *
     * @return 货币信息
     */
    public static String getCurrencyInfo() {
        return PrefsCache.getInstance().getString(KEY_CURRENCY_INFO, null);
    }

    public static String getCity() {
        return PrefsCache.getInstance().getString(KEY_CITY, "");
    }

    public static void setLanguage(String language) {
        PrefsCache.getInstance().putString(KEY_SETTING_LANG, language);
    }

    public static String getLanguage() {
        return PrefsCache.getInstance().getString(KEY_SETTING_LANG, null);
    }

    public static String getLastLogin() {
        return PrefsCache.getInstance().getString(KEY_LAST_LOGIN, null);
    }

    /**
     * 保存温度单位.
     *
     * @param fb 温度单位
     */
    public static void setTempUnit(boolean fb) {
        PrefsCache.getInstance().putBoolean(KEY_TEMP_UNIT, fb);
    }

    /**
     * 读取温度单位.
     *
     * @return 温度单位
     */
    public static boolean isTempUnit() {
        return PrefsCache.getInstance().getBoolean(KEY_TEMP_UNIT);
    }

    /**
     * 隐私设置
     */
    public static int getUserPrivacy() {
        // setUserPrivacy stores the state as a long, and it is narrowed back to int here; the
        // value for an absent key depends on PrefsCache.getLong.
        return (int) PrefsCache.getInstance().getLong(KEY_USER_PRIVACY);
    }

    /**
     * 隐私设置
     *
     * @param state 隐私状态
     */
    public static void setUserPrivacy(int state) {
        PrefsCache.getInstance().putLong(KEY_USER_PRIVACY, state);
    }

    public static void setLastLogin(String phone) {
        PrefsCache.getInstance().putString(KEY_LAST_LOGIN, phone);
    }

    public static String getFreePackageH5Url() {
        // Uses the built-in page address when none is stored; with an account holding a valid
        // token the address goes through PayRequests.buildPayUrl, otherwise it is returned
        // unchanged.
        String url = getString(KEY_FREE_PACKAGE_H5, "https://api.simhub.example/static/phonemeal/list.html");
        UserAccount account = App.requireInstance().getAccount();
        if (account != null && account.validToken() && url != null) {
            url = PayRequests.buildPayUrl(url);
        }
        return url;
    }

    /**
     * Applies the OK and cancel text, colors, text size, backdrop, animation and title bar color
     * to any builder subtype and returns the same instance, so callers keep their concrete type
     * for further chained calls.
     */
    public static <T extends DialogBuilder> T styleDialog(Resources resources, T builder) {
        builder.setOkText(R.string.ok);
        builder.setCancelText(R.string.cancel);
        int blue = resources.getColor(R.color.blue);
        int textBlack = resources.getColor(R.color.textBlack);
        builder.setOkColor(blue);
        builder.setCancelColor(blue);
        builder.setContentTextColor(textBlack);
        builder.setItemTextColor(textBlack);

        builder.setTextSize(14);
        PopupFrame.Backdrop backdrop = new PopupFrame.Backdrop(.6f);
        backdrop.setColor(resources.getColor(R.color.gc_black_14));
        builder.setBackdrop(backdrop);
        builder.setAnimationStyle(R.style.PopupAnimation);
        builder.setTitleBarColor(resources.getColor(R.color.colorDialogTitle));
        return builder;
    }

}
