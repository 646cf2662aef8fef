/*
 * Reports whether coarse location may be used. Before Android 6.0 (API 23) permissions are granted
 * at install time, so the runtime check is skipped and true is returned.
 */
package com.evrovan.ebauth.biz.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

    public static boolean hasLocationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
