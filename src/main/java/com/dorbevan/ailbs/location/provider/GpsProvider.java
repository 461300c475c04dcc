/*
 * Feeds platform GPS updates to a set of AILocationCallback listeners. The first addListener
 * registers three system callbacks: location updates every second, GNSS satellite status and NMEA
 * sentences. Removing the last listener, or calling stop(), unregisters them. Fix state is tracked
 * through lastLocation: the first location while it is null reports fix acquired. RMC sentences
 * without a valid status for over 5 s clear it and report fix lost, both to listeners and to the
 * optional stateCallback.
 */
package com.dorbevan.ailbs.location.provider;

import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.ailbs.location.listener.AILocationCallback;
import com.dorbevan.ailbs.location.listener.BooleanCallback;

import java.util.HashSet;
import java.util.Set;

public class GpsProvider extends LocationProvider {

    private Set<AILocationCallback> listeners;
    private LocationManager locationManager;

    private GpsLocationListener gpsListener;
    private GpsStatusListener statusListener;
    private GpsNmeaListener nmeaListener;

    /**
     * Null means no fix. Each GPS location sets it, and the NMEA timeout clears it.
     */
    private AILocation lastLocation;

    private BooleanCallback stateCallback;

    public GpsProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listeners = new HashSet<AILocationCallback>();
    }

    public void addListener(AILocationCallback listener) {
        if (locationManager != null) {
            // The listener is added before registration, so it stays in the set even if the
            // location request below fails. gpsListener is reset to null in that case, so a later
            // addListener retries the request.
            listeners.add(listener);
            if (gpsListener == null) {
                gpsListener = new GpsLocationListener();
                try {
                    // Minimum interval is 1000 ms and minimum distance is 0 m, so updates are
                    // driven by time only.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    gpsListener = null;
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    gpsListener = null;
                    return;
                }
            }

            if (statusListener == null) {
                statusListener = new GpsStatusListener();
                locationManager.registerGnssStatusCallback(statusListener);
            }

            if (nmeaListener == null) {
                nmeaListener = new GpsNmeaListener();
                locationManager.addNmeaListener(nmeaListener);
            }
        }
    }

    public void removeListener(AILocationCallback listener) {
        if (locationManager != null) {
            listeners.remove(listener);
            // Only the last removal unregisters the system callbacks, whereas stop() unregisters
            // them but keeps the listener set.
            if (listeners.size() == 0) {
                removeAllUpdates();
            }
        }
    }

    public void stop() {
        removeAllUpdates();
    }

    private void removeAllUpdates() {
        if (locationManager != null) {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
                gpsListener = null;
            }
            if (statusListener != null) {
                locationManager.unregisterGnssStatusCallback(statusListener);
                statusListener = null;
            }
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListener = null;
            }
        }
    }

    public boolean hasListener(AILocationCallback listener) {
        return listeners.contains(listener);
    }

    public void setStateCallback(BooleanCallback stateCallback) {
        this.stateCallback = stateCallback;
    }

    private void dispatchLocation(AILocation location) {
        for (AILocationCallback listener : listeners) {
            listener.onLocationChanged(location);
        }
    }

    private void dispatchFixStatus(int count) {
        for (AILocationCallback listener : listeners) {
            listener.onSatelliteChanged(count);
        }
    }

    // state: 0 enabled, 1 disabled, 2 fix acquired, 3 fix lost
    private void dispatchProviderState(int state) {
        for (AILocationCallback listener : listeners) {
            listener.onStatusChanged(state);
        }
    }

    private class GpsLocationListener implements LocationListener {
        public GpsLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                // A location that arrives while lastLocation is null marks fix acquired: listeners
                // get state 2 and stateCallback gets true before the location itself is
                // dispatched.
                if (lastLocation == null) {
                    dispatchProviderState(2);
                    if (stateCallback != null) {
                        stateCallback.onGpsFixChanged(true);
                    }
                }
                lastLocation = new AILocation("gps");
                lastLocation.fillFromLocation(location);
                lastLocation.setLatLng(location.getLongitude(), location.getLatitude());
                AILog.d("GpsProvider", "location = " + location.toString());
                dispatchLocation(lastLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Enable and disable pass through as states 0 and 1; the platform's onStatusChanged is
         * ignored.
         */
        @Override
        public void onProviderEnabled(String provider) {
            dispatchProviderState(0);
        }

        @Override
        public void onProviderDisabled(String provider) {
            dispatchProviderState(1);
        }
    }


    private class GpsStatusListener extends GnssStatus.Callback {
        /**
         * Starts at -1, which no count equals, so the first status event always dispatches, even
         * with a count of 0.
         */
        int lastFixCount = -1;

        @Override
        public void onStarted() {
            // Start, stop and first-fix events carry no satellite data; passing null makes the
            // count 0.
            onGpsStatusChanged(null);
        }

        @Override
        public void onStopped() {
            onGpsStatusChanged(null);
        }

        @Override
        public void onFirstFix(int ttffMillis) {
            onGpsStatusChanged(null);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            onGpsStatusChanged(status);
        }

        private void onGpsStatusChanged(GnssStatus status) {
            try {
                if (locationManager != null) {
                    int fixCount = countUsedSatellites(status);
                    // Only changes are reported: counts of 7, 7, 8 dispatch 7 and then 8.
                    if (fixCount != lastFixCount) {
                        lastFixCount = fixCount;
                        dispatchFixStatus(lastFixCount);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private int countUsedSatellites(GnssStatus status) {
            int count = 0;
            if (status != null) {
                for (int i = 0; i < status.getSatelliteCount(); i++) {
                    if (status.usedInFix(i)) {
                        count++;
                    }
                }
            }
            return count;
        }

    }

    private class GpsNmeaListener implements OnNmeaMessageListener {
        /**
         * Starts at construction time, so fix loss cannot be reported within 5 s of registering
         * the NMEA listener.
         */
        long lastFixTime = System.currentTimeMillis();

        public GpsNmeaListener() {
        }

        @Override
        public void onNmeaMessage(String nmea, long timestamp) {
            if (!TextUtils.isEmpty(nmea) && nmea.contains("$GPRMC")) {
                if (AILocation.debugEnabled) {
                    AILog.d("AILocation", "nmea=" + nmea);
                }
                // A valid RMC resets the timer. An invalid one reports fix lost only after more
                // than 5000 ms without a valid one, and only while a fix is recorded, so loss is
                // signalled once per fix.
                if (isFixValid(nmea)) {
                    lastFixTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - lastFixTime > 5000) {
                    if (lastLocation != null) {
                        lastLocation = null;
                        dispatchProviderState(3);
                        if (stateCallback != null) {
                            stateCallback.onGpsFixChanged(false);
                        }
                    }
                }
            }
        }

        private boolean isFixValid(String nmea) {
            // In an RMC sentence such as "$GPRMC,123519,A,..." the third comma-separated field is
            // the status; A (in either case) counts as valid and any other value as invalid.
            String[] items = nmea.split(",");
            if ("a".equalsIgnoreCase(items[2])) {
                return true;
            } else {
                return false;
            }
        }
    }

}
