/*
 * Runs the upgrade work shared by the full and patch modes on one worker thread. transfer() only
 * queues a file, and step() takes it and holds the inherited lock while the subclass's process()
 * downloads, verifies and unpacks. Subclasses build on download() for resumable fetching with
 * throttled progress, md5Matches() for checksum tests and unzip() for extraction with per-apk
 * checks. They report each outcome to the listener, using the ERR_ codes for failures.
 */
package com.dorbevan.fotaupgrade.app.upgrade;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.encrypt.MD5Util;
import com.dorbevan.fotaupgrade.app.UpgradeApk;
import com.dorbevan.fotaupgrade.app.UpgradeListener;
import com.dorbevan.fotaupgrade.app.UpgradeRemoteFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The work both upgrade modes share. transfer() hands a file to the task's thread, whose step()
 * takes it and calls process(); the result goes to the listener. Downloads go to a ".mc" (zip)
 * or ".patchmc" (patch) file in the upgrade folder, resume from what is already there, and are
 * renamed to the final name once complete.
 */
abstract class TransferTask extends UpgradeTask {

    /**
     * Fixed folder for every download, patch and unpacked file; the constructor stores it as the
     * inherited path.
     */
    static final String UPGRADE_DIR = "/sdcard/carrobotUpgrade/app/";

    /**
     * Codes passed to onFailure: the download failed, a checksum did not match, unpacking failed,
     * or applying the patch failed.
     */
    static final int ERR_DOWNLOAD = 1;
    static final int ERR_MD5 = 2;
    static final int ERR_UNZIP = 3;
    static final int ERR_PATCH = 4;

    /**
     * Unbounded and thread-safe, so transfer() can be called from any thread without blocking;
     * null files are never queued.
     */
    private final LinkedBlockingQueue<UpgradeRemoteFile> pending = new LinkedBlockingQueue<UpgradeRemoteFile>();

    TransferTask(UpgradeListener listener) {
        this.listener = listener;
        this.path = UPGRADE_DIR;
    }

    @Override
    protected void transfer(UpgradeRemoteFile file) {
        if (file != null) {
            pending.offer(file);
        }
    }

    /**
     * Waits up to half a second for a file; returns 0 only when interrupted, which ends run().
     */
    @Override
    protected int step() {
        UpgradeRemoteFile file;
        try {
            file = pending.poll(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return 0;
        }
        // A file polled after stop is dropped rather than put back.
        if (file != null && !stopped) {
            markBusy();
            // The lock is taken without reacting to interrupts and released in finally, so an
            // exception out of process() does not leave it held.
            lock.acquireUninterruptibly();
            try {
                process(file);
            } finally {
                lock.release();
            }
        }
        // Any outcome other than interruption, including an empty poll, keeps the loop going.
        return 1;
    }

    protected abstract void process(UpgradeRemoteFile file);

    /**
     * The last part of the file name without the given suffix, e.g. "a/b/app_12.zip" gives
     * "app_12".
     */
    static String baseName(String fileName, String suffix) {
        // Null gives an empty name, and the suffix is cut only where it ends the name, so
        // "app_12.zip" with ".patch" stays as it is.
        String name = fileName == null ? "" : fileName;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        return name.endsWith(suffix) ? name.substring(0, name.length() - suffix.length()) : name;
    }

    static boolean md5Matches(File file, String md5) {
        // Without an expected MD5 only existence is checked; otherwise the comparison ignores
        // case, and a null digest counts as a mismatch.
        if (TextUtils.isEmpty(md5)) {
            return file.exists();
        }
        String actual = MD5Util.getFileMD5(file);
        return actual != null && actual.equalsIgnoreCase(md5);
    }

    /**
     * Downloads url into tmp, continuing after the bytes tmp already holds, then renames it to
     * dst. Progress goes to the listener at most twice a second. Returns false when stopped or on
     * an error.
     */
    boolean download(UpgradeRemoteFile file, File tmp, File dst) {
        File dir = dst.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            AILog.e("TransferTask", "cannot create " + dir);
            return false;
        }
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile out = null;
        try {
            // The length of a partial tmp left by an earlier attempt is where the Range request
            // starts.
            long have = tmp.exists() ? tmp.length() : 0;
            conn = (HttpURLConnection) new URL(file.dlUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (have > 0) {
                conn.setRequestProperty("Range", "bytes=" + have + "-");
            }
            int code = conn.getResponseCode();
            // 200 means the server sent the whole file, so writing restarts at 0; 206 means it
            // sent only the bytes after have.
            if (code == HttpURLConnection.HTTP_OK) {
                have = 0;
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                AILog.e("TransferTask", "download " + file.dlUrl + " http " + code);
                return false;
            }
            long length = conn.getContentLength();
            // For example, 4,000,000 bytes already held and a 206 reply with 6,000,000 bytes of
            // content give totalBytes 10,000,000. An unknown length (-1) falls back to dlFileSize.
            totalBytes = length >= 0 ? have + length : file.dlFileSize;
            downloaded = have;
            out = new RandomAccessFile(tmp, "rw");
            // setLength cuts tmp back to have, which discards the old bytes after a 200 reply.
            out.setLength(have);
            out.seek(have);
            in = new BufferedInputStream(conn.getInputStream());
            byte[] buf = new byte[16 * 1024];
            int n;
            startTime = System.currentTimeMillis();
            long startBytes = have;
            while ((n = in.read(buf)) > 0) {
                // Checked after each read, so a stop leaves tmp holding what was written, ready to
                // resume next time.
                if (stopped) {
                    return false;
                }
                out.write(buf, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                if (now - lastReport >= 500) {
                    lastReport = now;
                    report(file, now, startBytes);
                }
            }
            // One last report after the loop, so listeners see the final count even when it falls
            // inside the half-second throttle.
            report(file, System.currentTimeMillis(), startBytes);
            // out is closed before the rename and set to null so the finally block does not close
            // it again.
            out.close();
            out = null;
            // An older dst is removed so the renamed tmp takes its place.
            if (dst.exists()) {
                dst.delete();
            }
            return tmp.renameTo(dst);
        } catch (IOException e) {
            AILog.e("TransferTask", "download failed: " + file.dlUrl, e);
            return false;
        } finally {
            closeQuietly(in);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void report(UpgradeRemoteFile file, long now, long startBytes) {
        // For example, 2,500,000 of 10,000,000 bytes gives 25 percent. Speed counts only this
        // session's bytes, so 1,000,000 new bytes over 2000 ms give 500,000 bytes per second.
        // elapsed is at least 1 so a report right at the start cannot divide by zero.
        int percent = totalBytes > 0 ? (int) (downloaded * 100 / totalBytes) : 0;
        long elapsed = Math.max(1, now - startTime);
        long speed = (downloaded - startBytes) * 1000 / elapsed;
        listener.onDownloadProgress(file.dlFileName, file.cfgVersion, percent, totalBytes, downloaded, speed);
    }

    /**
     * Extracts every entry of zip into dir; an entry that would land outside dir fails the whole
     * unzip. Then each extracted apk that the remote file lists must have its MD5.
     */
    static boolean unzip(File zip, File dir, UpgradeRemoteFile file) {
        ZipInputStream zin = null;
        try {
            // The trailing separator keeps a sibling folder such as app2 from passing the prefix
            // test for app.
            String root = dir.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new java.io.FileInputStream(zip));
            ZipEntry entry;
            byte[] buf = new byte[16 * 1024];
            while ((entry = zin.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // For example, an entry named ../x resolves outside dir; files extracted before it
                // stay on disk.
                if (!target.getCanonicalPath().startsWith(root)) {
                    AILog.e("TransferTask", "bad zip entry " + entry.getName());
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream out = new FileOutputStream(target);
                try {
                    int n;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry.
                    while ((n = zin.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
                // Each file is checked right after it is written, so the first wrong apk stops the
                // unzip.
                if (!apkMatches(target, file)) {
                    AILog.e("TransferTask", "apk md5 mismatch " + target);
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            AILog.e("TransferTask", "unzip failed: " + zip, e);
            return false;
        } finally {
            closeQuietly(zin);
        }
    }

    private static boolean apkMatches(File apkFile, UpgradeRemoteFile file) {
        String name = apkFile.getName();
        if (file == null || !name.endsWith(".apk")) {
            return true;
        }
        // The key is the name without .apk, so Music.apk looks up Music. An apk the list does not
        // name passes, and one listed with an empty MD5 only has to exist.
        UpgradeApk apk = file.apkFiles.get(name.substring(0, name.length() - ".apk".length()));
        return apk == null || md5Matches(apkFile, apk.md5);
    }

    static void closeQuietly(java.io.Closeable c) {
        // Null is ignored and a failing close is swallowed, so callers can use it in finally
        // blocks.
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
