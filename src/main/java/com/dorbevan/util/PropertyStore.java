/*
 * Keeps one shared map of string properties, filled from Java properties files and read back by
 * key. loadFromFile merges each file's non-empty entries into that map, and getProperty looks
 * values up in it. saveToFile and readProperties work on a Properties object the caller passes in
 * or gets back, and do not touch the shared map.
 */
package com.dorbevan.util;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertyStore {
    /**
     * Entries build up across loadFromFile calls. A later file overwrites equal keys, and nothing
     * here removes entries.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    private static PropertyStore instance = null;

    /**
     * 提供静态实例化方法。
     *
     * @return 返回PropertyStore实例
     */
    public synchronized static PropertyStore getInstance() {
        if (instance == null) {
            instance = new PropertyStore();
        }
        return instance;
    }

    public void loadFromFile(Context context, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        try {

            File f = new File(filePath);
            if (!f.exists()) {
                // A missing file only logs a warning; opening it below then throws, the catch
                // prints it, and the map stays unchanged.
                AILog.w("PendingIntentContent", filePath + " not exist",
                        LogLevel.RELEASE);
            }

            FileInputStream fis = new FileInputStream(filePath);

            Properties props = new Properties();

            props.load(fis);

            Enumeration<?> en = props.propertyNames();
            while (en.hasMoreElements()) {
                String key = (String) en.nextElement();
                // Empty keys and values are skipped, so getProperty returns null for a key whose
                // value was blank in the file.
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                String value = props.getProperty(key);
                if (TextUtils.isEmpty(value)) {
                    continue;
                }

                properties.put(key, value);
            }

            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getProperty(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return properties.get(key);
    }

    public void saveToFile(String filePath, Properties ppt) {
        try {
            // Passing false opens the file in overwrite mode, so its previous contents are
            // replaced.
            OutputStream out = new FileOutputStream(filePath, false);
            ppt.store(out, null);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Properties readProperties(String file) {
        Properties ppt = new Properties();
        try {
            InputStream is = new FileInputStream(file);
            ppt.load(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A read error is printed and an empty or partly loaded Properties is returned, never
        // null.
        return ppt;
    }
}
