package com.quavador.aiserver;

import android.content.Context;

import com.quavador.QuavaDorApplication;

/**
 * Application of the speech server (the ASR, wakeup and TTS services): keeps the application
 * Context for the binders. The app's Application class extends it, so the services and the SDK run
 * in the app's one process.
 */
public class ServerApplication extends QuavaDorApplication {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
