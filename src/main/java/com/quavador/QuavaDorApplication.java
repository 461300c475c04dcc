package com.quavador;

import android.app.Application;
import android.content.Context;

/**
 * Application of the speech SDK: holds the process's application Context for the parts of the SDK
 * that are built without one (the recorder). The app's Application class extends it (through
 * ServerApplication), so the Context is there from onCreate on.
 */
public class QuavaDorApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getApplicatonContext() {
        return sContext;
    }
}
