package com.dorbevan.fotaupgrade.app.upgrade;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.UpgradeRemoteFile;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Patch upgrade: downloads the bsdiff patch and checks its MD5, checks that the zip on the device
 * is the one the patch was made from (nativeFileMd5), writes the patched zip and checks it
 * against patchFinishFileMd5, then unpacks it like a full upgrade. The old zip and the patch are
 * removed afterwards. Success is reported with onFinishedDetail(true, file name, new zip path,
 * version, "patched"); a failure with onFailure(code, file name, version).
 */
public class PatchRunnable extends TransferTask {

    public PatchRunnable(UpgradeListener listener) {
        super(listener);
    }

    @Override
    protected void process(UpgradeRemoteFile file) {
        String name = baseName(file.dlFileName, ".patch");
        File dir = new File(path);
        File patch = new File(dir, name + ".patch");
        File tmp = new File(dir, name + ".patchmc");
        AILog.i("PatchRunnable", "process " + file);

        if (!(patch.exists() && md5Matches(patch, file.dlFileMd5))) {
            if (!download(file, tmp, patch)) {
                if (!stopped) {
                    listener.onFailure(ERR_DOWNLOAD, file.dlFileName, file.cfgVersion);
                }
                return;
            }
            if (!md5Matches(patch, file.dlFileMd5)) {
                patch.delete();
                listener.onFailure(ERR_MD5, file.dlFileName, file.cfgVersion);
                return;
            }
        }

        String oldName = UpgradeFileHelper.getNativeUpFilePath();
        File oldZip = oldName == null ? null : new File(dir, oldName);
        if (oldZip == null || !md5Matches(oldZip, file.nativeFileMd5)) {
            AILog.e("PatchRunnable", "no base zip matching " + file.nativeFileMd5 + ": " + oldZip);
            listener.onFailure(ERR_MD5, file.dlFileName, file.cfgVersion);
            return;
        }

        File newZip = new File(dir, name + ".zip");
        File patched = new File(dir, name + ".zip.part");
        try {
            OutputStream out = new FileOutputStream(patched);
            try {
                Patch.patch(Files.readAllBytes(oldZip.toPath()), Files.readAllBytes(patch.toPath()), out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            AILog.e("PatchRunnable", "patch failed", e);
            patched.delete();
            listener.onFailure(ERR_PATCH, file.dlFileName, file.cfgVersion);
            return;
        }
        if (!md5Matches(patched, file.patchFinishFileMd5)) {
            patched.delete();
            listener.onFailure(ERR_MD5, file.dlFileName, file.cfgVersion);
            return;
        }
        if (!oldZip.equals(newZip)) {
            oldZip.delete();
        }
        newZip.delete();
        if (!patched.renameTo(newZip) || !unzip(newZip, dir, file)) {
            listener.onFailure(ERR_UNZIP, file.dlFileName, file.cfgVersion);
            return;
        }
        patch.delete();
        listener.onFinishedDetail(true, file.dlFileName, newZip.getAbsolutePath(), file.cfgVersion, "patched");
    }
}
