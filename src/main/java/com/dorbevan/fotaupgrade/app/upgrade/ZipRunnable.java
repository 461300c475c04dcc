package com.dorbevan.fotaupgrade.app.upgrade;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.zip.ZipSignatureChecker;
import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.UpgradeRemoteFile;

import java.io.File;

/**
 * Full upgrade: downloads the zip of apks (unless a complete copy with the right MD5 is already
 * there), checks its MD5 and that it is a zip (ZipSignatureChecker) and unpacks it into the upgrade folder. Success is reported with
 * onFinished(true, file name, zip path); a failure with onFailure(code, file name, version).
 */
public class ZipRunnable extends TransferTask {

    public ZipRunnable(UpgradeListener listener) {
        super(listener);
    }

    @Override
    protected void process(UpgradeRemoteFile file) {
        String name = baseName(file.dlFileName, ".zip");
        File dir = new File(path);
        File zip = new File(dir, name + ".zip");
        File tmp = new File(dir, name + ".mc");
        AILog.i("ZipRunnable", "process " + file);

        if (!(zip.exists() && md5Matches(zip, file.dlFileMd5))) {
            if (!download(file, tmp, zip)) {
                if (!stopped) {
                    listener.onFailure(ERR_DOWNLOAD, file.dlFileName, file.cfgVersion);
                }
                return;
            }
            if (!md5Matches(zip, file.dlFileMd5)) {
                zip.delete();
                listener.onFailure(ERR_MD5, file.dlFileName, file.cfgVersion);
                return;
            }
        }
        if (!ZipSignatureChecker.isZipFile(zip) || !unzip(zip, dir, file)) {
            listener.onFailure(ERR_UNZIP, file.dlFileName, file.cfgVersion);
            return;
        }
        listener.onFinished(true, file.dlFileName, zip.getAbsolutePath());
    }
}
