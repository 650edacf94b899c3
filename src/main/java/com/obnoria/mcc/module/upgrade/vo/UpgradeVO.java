/*
 * Mutable description of an available upgrade: a numeric version code, a display name, a
 * description, a download URL and a flag for whether the upgrade is forced.
 */
package com.obnoria.mcc.module.upgrade.vo;

/**
 * 版本升级信息
 */
public class UpgradeVO {
    /**
     * Starts at 0 until set. Being an int, it can be compared numerically with another version
     * code.
     */
    private int versionCode;
    private String versionName;
    private String description;
    /**
     * Stored as given, with no check of its format.
     */
    private String downloadUrl;
    /**
     * Starts as false, so isForce returns false unless setForce(true) has been called.
     */
    private boolean force;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }
}
