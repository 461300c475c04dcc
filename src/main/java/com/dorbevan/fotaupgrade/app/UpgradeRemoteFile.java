package com.dorbevan.fotaupgrade.app;

import java.util.HashMap;
import java.util.Map;

/**
 * One file offered by the upgrade server: a full zip of apks, or a patch that turns the zip
 * already on the device (MD5 nativeFileMd5) into the new one (MD5 patchFinishFileMd5). apkFiles
 * holds the apks the zip carries, by app name, with their MD5s.
 */
public class UpgradeRemoteFile extends BaseBean {

    private static final long serialVersionUID = 1L;

    public String dlFileName;
    public String cfgVersion;
    public String dlUrl;
    public long dlFileSize;
    public String dlFileMd5;
    public String nativeFileMd5;
    public String patchFinishFileMd5;
    public Map<String, UpgradeApk> apkFiles = new HashMap<String, UpgradeApk>();

    @Override
    public String toString() {
        return "UpgradeRemoteFile [dlFileName=" + dlFileName + ", cfgVersion=" + cfgVersion + ", dlUrl=" + dlUrl
                + ", dlFileSize=" + dlFileSize + ", dlFileMd5=" + dlFileMd5 + ", apkFiles=" + apkFiles.keySet() + "]";
    }
}
