/*
 * Process-wide entry point that hands location listeners to a GPS provider, a network (lbs)
 * provider, or both. In mix mode it also receives GPS fix changes through BooleanCallback: it
 * stops network location while GPS has a fix and restarts it when the fix is lost. ensureProviders
 * recreates missing providers from the application context, so calls made after release() rebuild
 * them instead of failing.
 */
package com.dorbevan.ailbs.location;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.location.listener.AILocationCallback;
import com.dorbevan.ailbs.location.listener.BooleanCallback;
import com.dorbevan.ailbs.location.provider.GpsProvider;
import com.dorbevan.ailbs.location.provider.LbsProvider;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.util.ExtraLocationTracker;

public class AILocationManager implements BooleanCallback {

    /**
     * Enables the fix-driven network switching in onGpsFixChanged; any "mix" registration sets it.
     */
    private boolean mixMode = false;
    private final Set<AILocationCallback> mixListeners = new HashSet<>();
    private volatile static AILocationManager instance = null;

    private GpsProvider gpsProvider;
    private LbsProvider lbsProvider;

    private AILocationManager(Context context) {
        gpsProvider = new GpsProvider(context);
        gpsProvider.setStateCallback(this);
        lbsProvider = new LbsProvider(context);
    }

    /**
     * Double-checked locking on the volatile instance. Only the first call's context is used;
     * later calls return the existing manager.
     */
    public static AILocationManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AILocationManager.class) {
                if (instance == null) {
                    instance = new AILocationManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 请求定位信息开始更新数据
     *
     * @param source   定位提供者名字
     * @param listener 定位监听
     */
    public synchronized void requestLocation(String source, AILocationCallback listener) {
        // While ExtraLocationTracker is tracking, listeners go to it instead of the providers.
        // Removal reaches the tracker's list and the providers alike.
        if (ExtraLocationTracker.getInstance().isTracking()) {
            ExtraLocationTracker.getInstance().addListener(listener);
        } else {
            ensureProviders();
            // Any other source registers nothing and returns silently.
            if ("gps".equals(source)) {
                gpsProvider.addListener(listener);
            } else if ("lbs".equals(source)) {
                lbsProvider.addListener(listener);
            } else if ("mix".equals(source)) {
                gpsProvider.addListener(listener);
                lbsProvider.addListener(listener);
                mixListeners.add(listener);
                mixMode = true;
            }
        }

    }

    public synchronized void removeLocationListener(AILocationCallback listener) {
        if (ExtraLocationTracker.getInstance().isTracking()) {
            ExtraLocationTracker.getInstance().removeListener(listener);
        }
        ensureProviders();
        gpsProvider.removeListener(listener);
        lbsProvider.removeListener(listener);
        mixListeners.remove(listener);
        // mixMode is cleared once no listener registered in mix mode remains.
        if (mixListeners.isEmpty()) {
            mixMode = false;
        }

    }

    /**
     * Not synchronized. Stops GPS updates and destroys the network client, then drops the
     * providers and the singleton so the next getInstance builds a new manager.
     */
    public void release() {
        ensureProviders();
        gpsProvider.stop();
        lbsProvider.release();
        gpsProvider = null;
        lbsProvider = null;
        instance = null;
    }


    /**
     * GpsProvider calls this with true on the first location after having no fix, and with false
     * when NMEA shows no valid fix for over 5 s.
     */
    @Override
    public void onGpsFixChanged(boolean hasFix) {
        ensureProviders();
        if (hasFix) {
            if (mixMode) {
                AILog.d("AILocation", "stop network");
                lbsProvider.stop();
            }
        } else {
            if (mixMode) {
                AILog.d("AILocation", "start network");
                lbsProvider.start();
            }
        }
    }

    private void ensureProviders() {
        if (gpsProvider == null) {
            gpsProvider = new GpsProvider(LauncherApplication.getAppContext());
            gpsProvider.setStateCallback(this);
        }
        if (lbsProvider == null) {
            lbsProvider = new LbsProvider(LauncherApplication.getAppContext());
        }
    }

}
