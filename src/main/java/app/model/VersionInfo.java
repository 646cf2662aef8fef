package app.model;

/**
 * One app version from /check/version: the name and notes shown in the update dialog and the
 * apk url it downloads or opens.
 */
public class VersionInfo {
    public String versionName;
    public String versionDesc;
    public String versionUrl;

    public String getVersionName() {
        return versionName;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public String getVersionUrl() {
        return versionUrl;
    }
}
