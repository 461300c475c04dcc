package com.quavador;

import com.quavador.common.Log;

/**
 * Installed on the SDK thread when logcat debugging is off: an exception escaping a message there is
 * written to the SDK log with its stack trace instead of reaching the default handler.
 */
public class AIUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "AIUncaughtException";

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName() + ": "
                + android.util.Log.getStackTraceString(ex));
    }
}
