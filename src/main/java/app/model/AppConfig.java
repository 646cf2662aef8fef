/*
 * Holds client settings sent by the server: contact channels, info links and three optional menu
 * entries. Each string field starts with a built-in default value. The string getters turn null
 * into "", and the has* checks report whether a contact channel is usable.
 */
package app.model;

import android.text.TextUtils;

import config.ConstantValue;
import app.util.TextHelper;

/**
 * 服务端原始配置参数信息
 */
public class AppConfig {
    public String hotLine = "+861000000000";
    public String onlineService = ConstantValue.ONLINE_SERVICE;
    public String contactEmail = "service@vendor.example";
    public String aboutLink = "http://www.vendor.example";
    public String versionHistoryUrl = "https://api.vendor.example/static/verson-control/edition.html";
    public MenuItem2 integralMall;
    public MenuItem2 newUserActivity;
    public MenuItem2 oldUserActivity;

    public String getAboutLink() {
        return TextHelper.nullToEmpty(aboutLink);
    }

    public String getContactEmail() {
        return TextHelper.nullToEmpty(contactEmail);
    }

    public String getHotLine() {
        return TextHelper.nullToEmpty(hotLine);
    }

    /**
     * Menu entries have no default and are returned as stored, so they may be null and callers
     * must check.
     */
    public MenuItem2 getIntegralMall() {
        return integralMall;
    }

    public MenuItem2 getNewUserActivity() {
        return newUserActivity;
    }

    public MenuItem2 getOldUserActivity() {
        return oldUserActivity;
    }

    public String getOnlineService() {
        return TextHelper.nullToEmpty(onlineService);
    }

    public String getVersionHistoryUrl() {
        return TextHelper.nullToEmpty(versionHistoryUrl);
    }

    /**
     * TextUtils.isEmpty counts both null and "" as absent, so the has* checks return false for
     * either.
     */
    public boolean hasContactEmail() {
        return !TextUtils.isEmpty(contactEmail);
    }

    public boolean hasHotLine() {
        return !TextUtils.isEmpty(hotLine);
    }

    public boolean hasOnlineService() {
        return !TextUtils.isEmpty(onlineService);
    }

    @Override
    public String toString() {
        // Delegates to Object.toString, which gives the class name and hash code rather than the
        // field values.
        return super.toString();
    }

    /**
     * 进入菜单
     */
    public static class MenuItem2 {
        public int needLogin;
        public String menuName;
        public String link;

        public String getLink() {
            return link;
        }

        public String getMenuName() {
            return menuName;
        }

        /**
         * 点击前是否需要登录
         *
         * @return {@code true} 需要先登录
         */
        public boolean needLogin() {
            // Only the value 1 requires login; 0 or any other value lets the entry open without
            // it.
            return needLogin == 1;
        }
    }
}
