/*
 * Tracks when notices were last handled and which notice ids have been seen, both kept as strings
 * in AppSettings. Timestamps are millisecond text, written by saveTimestamp and read by the expiry
 * checks. Ids are a JSON string list under "noticeId": addNoticeId reads the list, then
 * saveNoticeId reads it again and writes it back with the new id. formatRemainingTime and
 * parseTime are standalone helpers.
 */
package app.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmevik.ws.myapp.R;

import app.common.Logger;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoticeUtils {
    /**
     * 未保存时间、时间在将来或已超过12小时返回 true，
     * 12小时内或解析失败返回 false
     */
    public static boolean isExpired(String key) {
        String value = AppSettings.getString(key);
        if(TextUtils.isEmpty(value)) return true;
        try {
            long time = Long.parseLong(value);
            long currentTime = System.currentTimeMillis();
            if(currentTime < time) {
                return true;
            }
            long timeGap = currentTime - time;
            // 12 * 60 * 60 * 1000 is 43,200,000 ms, well inside int range.
            if(timeGap > 12 * 60 * 60 * 1000) {//大于12小时
                return true;
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Follows the same rules as isExpired, with the caller's threshold in milliseconds. A missing
     * value or a time in the future counts as expired, and an unparseable value counts as not
     * expired.
     */
    public static boolean isExpiredWithType(String key, int type) {
        String value = AppSettings.getString(key);
        if(TextUtils.isEmpty(value)) return true;
        try {
            long time = Long.parseLong(value);
            long currentTime = System.currentTimeMillis();
            if(currentTime < time) {
                return true;
            }
            long timeGap = currentTime - time;
            if(timeGap > type) {
                return true;
            }
            return false;
        } catch (Exception e) {

        }
        return false;
    }

    public static long parseTime(String strTime, String const_time) {
        SimpleDateFormat sdf = new SimpleDateFormat(const_time);
        // Falls back to the current time if the text does not match the pattern.
        long time = System.currentTimeMillis();
        try {
            time = sdf.parse(strTime).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    public static void saveTimestamp(String key) {
        AppSettings.putString(key, String.valueOf(System.currentTimeMillis()));
    }

    public static boolean addNoticeId(String notice) {

        List<String> ids = getNoticeIds();

        // Returns false and writes nothing for an id that is already stored.
        if(ids.contains(notice)) return false;

        saveNoticeId(notice);

        return true;
    }

    public static String formatRemainingTime(long time, Context context) {
        // Only the largest nonzero unit is shown: 3,725,000 ms gives 1 hour, 125,000 ms gives 2
        // min, 45,000 ms gives 45 sec, and anything under one second gives an empty string.
        int second = (int) (time / 1000);
        int seconds = second % 60 ;
        int minnutes = second / 60 % 60;
        int hours = second / 3600;

        String format = "";

        if(hours > 0) {
            return context.getString(R.string.x_hour, hours);
        }

        if(minnutes > 0 && hours <= 0) {
            return context.getString(R.string.x_min, minnutes);
        }

        if(minnutes <= 0) {
            if(seconds > 0) {
                format = context.getString(R.string.x_sec, seconds);
            }
            return format;
        }

        return format;
    }

    public static List<String> getNoticeIds() {
        String json = AppSettings.getString("noticeId",null);
        Logger.e(json+"");
        Gson gson = new Gson();
        Type listType = new TypeToken<List<String>>(){}.getType();
        // No stored value gives a new empty list.
        return json==null? new ArrayList<String>() : gson.fromJson(json, listType);
    }


    public static void saveNoticeId(String id) {
        // Appends without checking for duplicates; addNoticeId does that check.
        List<String> list = getNoticeIds();
        list.add(id);
        Gson gson = new Gson();
        String json = gson.toJson(list);
        AppSettings.putString("noticeId",json);
    }
}
