package app.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Small text helpers used by the models' getters and by url building.
 */
public class TextHelper {

    /**
     * Null becomes "", any other value is returned as is.
     */
    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String nullToEmpty(String value) {
        return orEmpty(value);
    }

    /**
     * Returns the fallback when the value is null or empty.
     */
    public static String orDefault(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    public static String valueOrDefault(String value, String fallback) {
        return orDefault(value, fallback);
    }

    /**
     * Null becomes a new empty list, any other list is returned as is.
     */
    public static <T> List<T> orEmptyList(List<T> list) {
        return list == null ? new ArrayList<T>() : list;
    }

    /**
     * URL-encodes the value as UTF-8; null gives "".
     */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
