/*
 * Maps a latitude and longitude to an area code through a native library, then maps that code to a
 * city parsed from a bundled JSON asset. The constructor starts a background loader that first
 * parses the city list, then copies the native index files from assets into app storage and opens
 * a native handle on them. Lookups go through a static 100-entry cache keyed by 0.01-degree cells.
 * Whichever of release() and the loader's locked block runs second destroys the handle.
 */
package com.dorbevan.ailbs.city;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.dorbevan.aibase.encrypt.MD5Util;
import com.dorbevan.ailbs.bean.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIAreaCode {

    /**
     * Load progress: 0 while loading, 1 once the city list is parsed, 2 once the native handle
     * step has finished, whether or not the handle was kept.
     */
    private volatile int initState = 0;
    /**
     * Zero means no native lookup is available, either not loaded yet or released; getCity checks
     * it before querying.
     */
    private volatile long nativeHandle = 0;
    private boolean released = false;
    private Context context;

    private static final HashMap<Long, Integer> cache = new HashMap<>();
    private ArrayList<AIProvince> provinces;

    private static native long create(Context context, String dataPath);

    private static native void destroy(long handle);

    private static native long getAdcode(long handle, double lat, double lng);

    private static native int translatePointLocal(int longitudeE6, int latitudeE6, Point point);

    static {
        System.loadLibrary("adcode");
    }

    AIAreaCode(Context context) {
        this.context = context;
        this.provinces = new ArrayList<AIProvince>();

        // provinces is filled before the volatile handle is published, so once getCity sees a
        // non-zero handle the city list is already in place.
        new Thread() {
            @Override
            public void run() {
                loadCityData(AIAreaCode.this.context);
                AIAreaCode.this.initState = 1;
                String path = copyDataFiles(AIAreaCode.this.context);
                long handle = create(AIAreaCode.this.context, path);
                // Uses the same lock as release(): if release() already ran, the new handle is
                // destroyed here instead of being stored; otherwise release() destroys it later.
                synchronized (AIAreaCode.this) {
                    if (released) {
                        destroy(handle);
                    } else {
                        nativeHandle = handle;
                    }
                }
                AIAreaCode.this.initState = 2;
            }
        }.start();
    }

    /**
     * 释放资源
     */
    public synchronized void release() {
        released = true;
        if (nativeHandle != 0) {
            provinces.clear();
            destroy(nativeHandle);
            nativeHandle = 0;
        }
    }

    /**
     * Truncates both coordinates to hundredths of a degree, then puts longitude in the high 32
     * bits and latitude in the low 32 bits; the mask keeps a negative latitude's sign bits out of
     * the high half. Example: lng 116.397 and lat 39.908 give 11639 << 32 | 3990, so every point
     * in that 0.01-degree cell shares one key.
     */
    private long encodeKey(double lng, double lat) {
        return (long) (int) (lng * 100) << 32 | ((int) (lat * 100) & 0xFFFFFFFFL);
    }

    private synchronized int getCachedAdcode(long key) {
        return cache.containsKey(key) ? cache.get(key) : -1;
    }

    private synchronized void putCache(long key, int adcode) {
        // At the cap, one entry is evicted: whichever the HashMap iterator yields first, which is
        // not necessarily the oldest.
        if (cache.size() >= 100) {
            Iterator<Map.Entry<Long, Integer>> it = cache.entrySet().iterator();
            if (it.hasNext()) {
                it.next();
                it.remove();
            }
        }
        cache.put(key, adcode);
    }

    /**
     * 根据经纬度查找相应的地区编号
     */
    public int queryAdcode(double latitude, double longitude) {
        long key = encodeKey(longitude, latitude);
        int adcode = getCachedAdcode(key);
        // A miss (getCachedAdcode returns -1) or a cached non-positive code triggers the native
        // lookup. The result is cached whatever its value, so a stored 0 is looked up again on
        // every call.
        if (adcode <= 0) {
            adcode = (int) getAdcode(nativeHandle, latitude, longitude);
            putCache(key, adcode);
        }
        return adcode;
    }

    /**
     * 根据经纬度获取响应的城市
     */
    public AICity getCity(double latitude, double longitude) {
        // Returns null until the loader has stored a handle, and again after release(); a code
        // with no matching city also yields null.
        if (nativeHandle == 0) {
            return null;
        }
        return findCityByAdcode(this.queryAdcode(latitude, longitude));
    }

    @Override
    protected void finalize() {
        release();
    }

    /**
     * Creates the adcode directory under the app's files dir if needed and refreshes both index
     * files. It returns the directory path with a trailing slash even when copying failed.
     */
    private String copyDataFiles(Context context) {
        File filesPath = context.getFilesDir();
        File file = new File(filesPath, "adcode");
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            File data = new File(file, "citycode.dat");
            File idx = new File(file, "citycode.idx");
            copyAssetIfChanged(context, "adcode/citycode.dat", data);
            copyAssetIfChanged(context, "adcode/citycode.idx", idx);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file.toString() + "/";
    }

    /**
     * Expects a JSON object whose pros array holds one object per province, each parsed by
     * AIProvince. Any exception is printed and leaves provinces with whatever was added before it.
     */
    private void loadCityData(Context context) {
        try {
            byte[] data = readAsset(context, "adcode/city.dat");
            if (data != null) {
                provinces.clear();
                String s = new String(data, "utf-8");
                JSONObject json = new JSONObject(s);
                JSONArray jProvinces = json.optJSONArray("pros");
                for (int i = 0; i < jProvinces.length(); i++) {
                    JSONObject jProvince = jProvinces.getJSONObject(i);
                    AIProvince province = new AIProvince();
                    province.Parse(jProvince);
                    provinces.add(province);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] readAsset(Context context, String path) throws IOException {
        InputStream in = context.getAssets().open(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Linear scan over every city of every province; returns the first city whose string code
     * parses to the given number, or null.
     */
    public AICity findCityByAdcode(long adcode) {
        int provinceSize = provinces.size();
        for (int i = 0; i < provinceSize; i++) {
            ArrayList<AICity> cities = provinces.get(i).getCitiesList();
            for (int j = 0; j < cities.size(); j++) {
                AICity cn = cities.get(j);
                if (Integer.parseInt(cn.getAdCode()) == adcode) {
                    return cn;
                }
            }
        }
        return null;
    }

    /**
     * Writes the asset to dstFile only when the file is missing or its MD5 differs from the asset
     * bytes. An unreadable or empty asset leaves the existing file untouched.
     */
    private void copyAssetIfChanged(Context ctx, String assetPath, File dstFile) {
        String oldMD5 = null;
        if (dstFile.exists()) {
            oldMD5 = MD5Util.getFileMD5(dstFile.getAbsolutePath());
        }
        byte[] data = null;
        try {
            data = readAsset(ctx, assetPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (data == null || data.length <= 0) {
            return;
        }
        String newMD5 = MD5Util.getByteArrayMD5(data);
        if (!TextUtils.isEmpty(oldMD5) && oldMD5.equals(newMD5)) {
            return;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstFile);
            out.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public GeoPoint toLocalPoint(GeoPoint p) {
        if (p == null) {
            return null;
        }
        Point pt = new Point();
        // Coordinates go to native code as truncated integer millionths of a degree, e.g.
        // 116.3971285 becomes 116397128. The filled Point's x and y are divided by 1e6 to build
        // the result.
        translatePointLocal((int) (p.getLongitude() * 1e6), (int) (p.getLatitude() * 1e6), pt);
        return new GeoPoint(pt.x / 1e6, pt.y / 1e6);
    }
}
