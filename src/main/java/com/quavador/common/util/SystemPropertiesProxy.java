package com.quavador.common.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, which is hidden from apps, through reflection.
 */
public class SystemPropertiesProxy {

    /**
     * @return the property's value, or def when it is unset or cannot be read
     */
    public static String get(Context context, String key, String def) {
        try {
            ClassLoader loader = context != null ? context.getClassLoader() : SystemPropertiesProxy.class.getClassLoader();
            Class<?> props = loader.loadClass("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            AILog.w("SystemPropertiesProxy", "cannot read " + key + ": " + e);
            return def;
        }
    }
}
