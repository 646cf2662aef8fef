// Stand-in for the MobTech SDK core (com.mob.MobSDK, used by ShareSDK): a plain stand-in that
// keeps the context and the privacy-consent answer and talks to no server.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context context;
    private static boolean policyGranted;

    public static void init(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted, Object callback) {
        policyGranted = granted;
    }
}
