// Stand-in for the HMS SDK's update file provider (com.huawei.hms.update.provider): only the local
// file lookup, a file of the given name in the app's external cache folder (null when there is
// none).
package com.huawei.hms.update.provider;

import android.content.Context;

import java.io.File;

public class UpdateProvider {

    public static File getLocalFile(Context context, String name) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            return null;
        }
        return new File(dir, name);
    }
}
