/*
 * Wraps an AMap location client and fans its results out to a set of AILocationCallback listeners.
 * The client starts in battery-saving mode with a 1000 ms interval and address lookup. It starts
 * when the first listener arrives or start() finds no callback registered, and stops when the last
 * listener leaves or stop() is called. After release() destroys the client, listeners can still be
 * added but no location is started.
 */
package com.dorbevan.ailbs.location.provider;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.ailbs.location.listener.AILocationCallback;

import java.util.HashSet;
import java.util.Set;

public class LbsProvider extends LocationProvider {

    private Set<AILocationCallback> listeners;

    private AMapLocationClient client;
    private LbsLocationListener locationListener;

    private AILocation lastLocation;

    public LbsProvider(Context context) {
        client = new AMapLocationClient(context);
        listeners = new HashSet<AILocationCallback>();
    }

    public void addListener(AILocationCallback listener) {
        // The client is configured and started only while no callback is registered, so later
        // listeners just join the set.
        if (client != null && locationListener == null) {
            locationListener = new LbsLocationListener();
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            option.setInterval(1000);
            option.setNeedAddress(true);
            client.setLocationOption(option);
            client.setLocationListener(locationListener);
            client.startLocation();
        }
        listeners.add(listener);
    }

    public void removeListener(AILocationCallback listener) {
        listeners.remove(listener);
        // When the last listener leaves, the callback is unregistered and location is
        // stopped.
        if (client != null && listeners.size() == 0) {
            client.unRegisterLocationListener(locationListener);
            client.stopLocation();
            locationListener = null;
        }
    }

    /**
     * Unlike stop(), also destroys and nulls the client, so later start() and addListener calls no
     * longer start location.
     */
    public void release() {
        if (client != null) {
            client.unRegisterLocationListener(locationListener);
            client.stopLocation();
            client.onDestroy();
            client = null;
        }
    }

    /**
     * AILocationManager calls this in mix mode to resume after GPS loses its fix. The listener set
     * is untouched, and nothing happens if a callback is already registered.
     */
    public void start() {
        if (client != null && locationListener == null) {
            locationListener = new LbsLocationListener();
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
            option.setInterval(1000);
            option.setNeedAddress(true);
            client.setLocationOption(option);
            client.setLocationListener(locationListener);
            client.startLocation();
        }
    }

    /**
     * Stops location but keeps the listener set, so start() can resume delivery to the same
     * listeners.
     */
    public void stop() {
        if (client != null) {
            client.unRegisterLocationListener(locationListener);
            client.stopLocation();
            locationListener = null;
        }
    }

    private void dispatchLocation(AILocation location) {
        for (AILocationCallback listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    public boolean hasListener(AILocationCallback listener) {
        return listeners.contains(listener);
    }

    class LbsLocationListener implements AMapLocationListener {
        long lastReportTime = 0;

        public LbsLocationListener() {
        }

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                lastLocation = new AILocation("lbs");
                lastLocation.fillFromLocation(amapLocation);
                lastLocation.setLatLngDescription(amapLocation.getLongitude(), amapLocation.getLatitude(), amapLocation.getCity());
                long curTime = System.currentTimeMillis();
                // Every location is dispatched, but logging happens at most once per 20 s.
                // lastReportTime starts at 0, so the first location is always logged.
                if (curTime - lastReportTime > 20 * 1000) {
                    lastReportTime = curTime;
                    AILog.d("NetWorkProvider", "location = " + amapLocation.toString(), LogLevel.RELEASE);
                }
                dispatchLocation(lastLocation);
            }
        }
    }
}
