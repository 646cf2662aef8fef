package com.evrovan.ebauth.biz.util;

import android.content.Context;

/**
 * 启动初始化: gives the session store (and the SIM info read through it) the SDK's context
 */
public class StartupHelper {

    public static void initStartup(Context context) {
        SessionState.getInstance(context);
    }
}
