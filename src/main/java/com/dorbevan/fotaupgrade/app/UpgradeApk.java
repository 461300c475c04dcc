/*
 * Serializable record of one app package that an upgrade may replace: its names, version, download
 * url, size and checksum. The fields are public and set directly, while the constructors fill only
 * the names and the update flag.
 */
package com.dorbevan.fotaupgrade.app;

import android.text.TextUtils;

import java.io.Serializable;

public class UpgradeApk implements Serializable {

    private static final long serialVersionUID = 6203280398824443285L;

    public UpgradeApk() {
    }

    public UpgradeApk(String pkgName, String appName) {
        this.pkgName = pkgName;
        this.appName = appName;
    }

    public UpgradeApk(String pkgName, String appName, boolean isUpdate) {
        this.pkgName = pkgName;
        this.appName = appName;
        this.isUpdate = isUpdate;
    }

    public String pkgName = null;
    public String appName = null;
    public String version = null;
    public String url = null;
    public long size = -1;
    public String md5 = null;
    public boolean isUpdate = true;


    /**
     * Ready only when pkgName, appName, md5 and version are all non-empty; url and size are not
     * checked.
     */
    public boolean isPrepare() {
        return !TextUtils.isEmpty(pkgName)
                && !TextUtils.isEmpty(appName)
                && !TextUtils.isEmpty(md5)
                && !TextUtils.isEmpty(version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }

        if (!(o instanceof UpgradeApk)) {
            return false;
        }


        UpgradeApk oa = (UpgradeApk) o;

        // md5 is compared with TextUtils.equals, so two null checksums match. The other three
        // fields are compared with equals.
        if (!TextUtils.equals(md5, oa.md5)) {
            return false;
        }

        if (!pkgName.equals(oa.pkgName)) {
            return false;
        }

        if (!appName.equals(oa.appName)) {
            return false;
        }

        if (!version.equals(oa.version)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the two names, both of which equals also compares, so equal objects get equal
        // hashes.
        return pkgName.hashCode() * 29 + appName.hashCode();
    }

    @Override
    public String toString() {
        return "UpgradeApk [pkgName=" + pkgName + ", appName=" + appName + ", version=" + version + ", url=" + url
                + ", size=" + size + ", md5=" + md5 + ", isUpdate=" + isUpdate + "]";
    }


}
