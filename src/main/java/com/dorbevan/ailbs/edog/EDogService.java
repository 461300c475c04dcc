/*
 * Combines AmapNaviFrame with optional GPS tracking and fans every event out to a set of
 * registered listeners. The frame reports to the private adapter listener, whose methods call the
 * dispatch methods, each looping over the set. GPS fixes from AILocationManager take the same
 * adapter route after onLocationChanged records the speed. Callers drive the lifecycle with start,
 * stop and release, and may toggle the traffic and camera feeds in between.
 */
package com.dorbevan.ailbs.edog;

import android.content.Context;
import android.location.LocationManager;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.edog.amap.AmapNaviFrame;
import com.dorbevan.ailbs.location.AILocationManager;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.ailbs.location.listener.AILocationCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * describe: EDog服务
 */
public class EDogService implements AILocationCallback {
    private AmapNaviFrame amapNavi;
    /**
     * A HashSet, so adding the same listener twice registers it once, and dispatch order is
     * unspecified.
     */
    private Set<EDogListener> listeners;

    private Context context;

    private float speed;

    /**
     * Handed to the frame in start and also called directly by onLocationChanged, so GPS fixes
     * reach listeners even while the frame's listener is cleared.
     */
    private EDogListener listener = new EDogListener() {
        @Override
        public void onEDogEvent(EDogEvent event) {
            dispatchEvent(event);
        }

        @Override
        public void onEDogText(String text) {
            dispatchText(text);
        }

        @Override
        public void onTip() {
            dispatchTip();
        }

        @Override
        public void onGpsLocationChange(AILocation location) {
            dispatchLocation(location);
        }
    };

    public EDogService(Context context) {
        this.context = context;
        amapNavi = new AmapNaviFrame(context);
        listeners = new HashSet<>();
    }

    /**
     * Traffic is enabled before camera, so the first call starts the frame's aimless mode and the
     * second only sets its flag. The adapter is attached after both feeds are on.
     */
    public void start(boolean showGps) {
        if (showGps) {
            startUpdateLocation();
        }
        amapNavi.enableTrafficInfo();
        amapNavi.enableCameraInfo();
        amapNavi.setListener(listener);
    }

    /**
     * Pass the same showGps value as to start, because GPS updates are removed only here. The
     * frame stops aimless mode once the second of its two feeds is disabled.
     */
    public void stop(boolean showGps) {
        if (showGps) {
            stopUpdateLocation();
        }
        amapNavi.disableCameraInfo();
        amapNavi.setListener(null);
        amapNavi.disableTrafficInfo();
    }

    public void setTrafficEnabled(boolean enabled) {
        if (enabled) {
            amapNavi.enableTrafficInfo();
        } else {
            amapNavi.disableTrafficInfo();
        }
    }

    public void setCameraEnabled(boolean enabled) {
        if (enabled) {
            amapNavi.enableCameraInfo();
        } else {
            amapNavi.disableCameraInfo();
        }
    }

    public void addListener(EDogListener item) {
        if (item != null) {
            listeners.add(item);
        }
    }

    public void removeListener(EDogListener item) {
        if (item != null) {
            listeners.remove(item);
        }
    }

    /**
     * Drops all listeners and unregisters the frame from AMapNavi. It does not remove the GPS
     * subscription made by start(true).
     */
    public void release() {
        listeners.clear();
        amapNavi.destroy();
    }

    /**
     * Listeners must not add or remove listeners from inside a callback: the HashSet is iterated
     * directly, and its iterator fails fast on such changes.
     */
    private void dispatchText(String text) {
        for (EDogListener item :
                listeners) {
            item.onEDogText(text);
        }
    }

    private void dispatchEvent(EDogEvent event) {
        for (EDogListener item :
                listeners) {
            item.onEDogEvent(event);
        }
    }

    private void dispatchTip() {
        for (EDogListener item :
                listeners) {
            item.onTip();
        }
    }

    private void dispatchLocation(AILocation location) {
        for (EDogListener item :
                listeners) {
            item.onGpsLocationChange(location);
        }
    }

    /**
     * 开始侦听定位
     */
    private void startUpdateLocation() {
        AILocationManager.getInstance(context).requestLocation(
                LocationManager.GPS_PROVIDER,
                this
        );
        AILog.d("EDogService", "====startUpdateLocation====");
    }

    /**
     * 停止侦听定位
     */
    private void stopUpdateLocation() {
        AILocationManager.getInstance(context).removeLocationListener(this);
        AILog.d("EDogService", "====stopUpdateLoaction====");
    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onSatelliteChanged(int status) {

    }

    @Override
    public void onLocationChanged(AILocation location) {
        AILog.d("EDogService", "get location=" + location);
        if (location != null) {
            // Stores the reported speed times 3.6, the factor from metres per second to kilometres
            // per hour, so 10 becomes 36. A null location keeps the previous speed but is still
            // forwarded.
            speed = location.getSpeed() * 3.6f;
        }
        if (listener != null) {
            listener.onGpsLocationChange(location);
        }
    }

    /**
     * Returns the last speed recorded by onLocationChanged, or 0 before any fix.
     */
    public float getSpeed() {
        return speed;
    }
}
