package com.selmevan.finder.adapter;

/**
 * The package name, icon and label resource ids and version of an APK file.
 */
public final class ApkInfo {
    public final String packageName;
    public final int icon;
    public final int labelRes;
    public final String versionName;
    public final int versionCode;

    public ApkInfo(String packageName, int icon, int labelRes, String versionName, int versionCode) {
        this.packageName = packageName;
        this.icon = icon;
        this.labelRes = labelRes;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }
}
