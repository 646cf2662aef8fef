package com.evrovan.ebauth.biz.json;

import android.content.Context;

import com.evrovan.ebauth.biz.crypto.Md5Util;
import com.evrovan.ebauth.biz.util.AuthPrefs;

public class SignHelper {

    /**
     * sign= part of the Authorization header: md5(appkey + timestamp in seconds + secret)
     */
    public static String buildShortSign(Context context, Long timestampMs) {
        return Md5Util.md5(AuthPrefs.getAppKey(context) + (timestampMs / 1000) + AuthPrefs.getAppSecret(context));
    }
}
