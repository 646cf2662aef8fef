// Stand-in for the HMS SDK's update constants (com.huawei.hms.update): the HMS package name and
// the name of the downloaded package file.
package com.huawei.hms.update;

public final class UpdateConstants {

    public static final String HMS_PACKAGE_NAME = "com.huawei.hwid";

    public static final String APK_FILE_NAME = "hms_update.apk";

    private UpdateConstants() {
    }
}
