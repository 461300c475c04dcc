package com.quavador.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Helpers of the speech SDK: the resource directory and the copying of assets into it, device id,
 * network state and storage.
 */
public class Util {

    private static final String TAG = "Util";
    private static final String PREFS = "quavador_sdk";
    private static final String KEY_DID = "did";
    private static final Random RANDOM = new Random();

    /**
     * The directory the engines read their resources from: the app's files directory.
     */
    public static String getResourceDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static int copyResource(Context context, String resName) {
        return copyResource(context, resName, null);
    }

    /**
     * Copies the asset resName into the resource directory unless the copy there already has the
     * same md5 (the given one, or the asset's own when md5sum is null). A ".zip" asset is also
     * unpacked into the resource directory when it is copied.
     *
     * @return 0 when the resource is in place, -1 when the asset cannot be read or written
     */
    public static int copyResource(Context context, String resName, String md5sum) {
        if (context == null || TextUtils.isEmpty(resName)) {
            return -1;
        }
        File target = new File(getResourceDir(context), resName);
        AssetManager assets = context.getAssets();
        try {
            String expected = md5sum;
            if (TextUtils.isEmpty(expected)) {
                InputStream in = assets.open(resName);
                try {
                    expected = md5(in);
                } finally {
                    in.close();
                }
            }
            if (target.exists() && expected.equalsIgnoreCase(md5(target))) {
                return 0;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = assets.open(resName);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            if (resName.toLowerCase().endsWith(".zip")) {
                unzip(target, new File(getResourceDir(context)));
            }
            Log.d(TAG, "copied resource " + resName + " to " + target);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "copy resource " + resName + " failed: " + e);
            return -1;
        }
    }

    private static void unzip(File zip, File dir) throws IOException {
        String root = dir.getCanonicalPath() + File.separator;
        ZipInputStream zin = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    copy(zin, os);
                } finally {
                    os.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    private static String md5(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return md5(in);
        } finally {
            in.close();
        }
    }

    private static String md5(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The external cache directory, or the internal one when external storage is missing.
     */
    public static String getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * The named subdirectory of the external cache directory, created when missing; null when it
     * cannot be had.
     */
    public static File getExternalCacheDir(Context context, String name) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            return null;
        }
        File dir = new File(base, name);
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * A random positive number with the given count of decimal digits (at most 18).
     */
    public static long generateRandom(int digits) {
        int n = Math.max(1, Math.min(18, digits));
        long low = 1;
        for (int i = 1; i < n; i++) {
            low *= 10;
        }
        long span = low * 9;
        return low + (long) (RANDOM.nextDouble() * span);
    }

    /**
     * The device id sent with each request: ANDROID_ID, or a UUID made once and kept in the
     * preferences when there is none.
     */
    public static String getDid(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString(KEY_DID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DID, id).apply();
        }
        return id;
    }

    /**
     * Speex quality for the uploaded audio, from the kind of network: 8 on Wi-Fi, ethernet, 4G and
     * newer (and when unknown), 6 on 3G, 4 on 2G.
     */
    public static int getNetworkQuality(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 8;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 6;
            default:
                return 8;
        }
    }

    /**
     * True when the SDK's own unit tests run it: their base class android.test.AndroidTestCase is
     * loaded with the test package. Before API 28 the framework holds that class as well; a copy
     * from the framework's boot class loader does not count.
     */
    public static boolean isUnitTesting() {
        try {
            Class<?> c = Class.forName("android.test.AndroidTestCase");
            return c.getClassLoader() != Object.class.getClassLoader();
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Free bytes on the external storage, 0 when it is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }

    public static String newUTF8String(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
