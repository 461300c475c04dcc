/*
 * Holds one process-wide AIAreaCode. init creates it only when none exists and a context is given,
 * get throws until then, and release destroys it so that a later init builds a new one.
 */
package com.dorbevan.ailbs.city;

import android.content.Context;

public class AreaCodeManager {
    private static AIAreaCode instance;

    /**
     * 初始化城市信息查询
     */
    public static void init(Context context) {
        if (instance == null && context != null) {
            synchronized (AreaCodeManager.class) {
                instance = new AIAreaCode(context);
            }
        }
    }

    /**
     * 获取AreaCode实例
     */
    public static AIAreaCode get() {
        if (instance == null) {
            throw new IllegalStateException("AdCode need to be init first!");
        }
        return instance;
    }

    /**
     * 释放城市信息查询
     */
    public static void release() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }
}
