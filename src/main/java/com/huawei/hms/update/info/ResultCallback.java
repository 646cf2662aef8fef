// Stand-in for the HMS SDK's update-check callback (com.huawei.hms.update.info).
// It sits in src/main/java beside UpdateInfo (first commit), which it names, because stubs/
// must compile on its own.
package com.huawei.hms.update.info;

public interface ResultCallback {

    void onResult(int rstCode, UpdateInfo info);
}
