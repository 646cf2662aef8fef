package com.evrovan.ebauth.biz.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * 服务端默认时间戳格式 (the server's default timestamp format)
     */
    public static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

    /**
     * Formats ms with pattern; an empty pattern means DEFAULT_FORMAT
     */
    public static String format(long ms, String pattern) {
        String p = TextUtils.isEmpty(pattern) ? DEFAULT_FORMAT : pattern;
        return new SimpleDateFormat(p, Locale.US).format(new Date(ms));
    }
}
