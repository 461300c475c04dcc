package com.quavador.common.util;

import com.quavador.common.Log;

/**
 * Log of the speech server side; the same output as the SDK's Log.
 */
public class AILog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
