package com.jalrarix.monsterble;

/**
 * An app version: the name shown to the user and the code that orders versions.
 */
public class AppVersion {

    private final String versionName;
    private final int versionCode;

    public AppVersion(String versionName, int versionCode) {
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }
}
