/*
 * Watches the mobile signal strength and data connection through one PhoneStateListener and passes
 * each change to a single SignalListener. registerListener subscribes to both events; each event
 * works out the network class from the current network type and sends it with the last stored
 * level. unregisterListener stops both events and drops the listener. destroy also drops the
 * TelephonyManager, so registering after it subscribes to nothing.
 */
package com.dorbevan.carrobot.monitor;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dorbevan.aibase.common.AILog;

/**
 * Watches the mobile signal and reports it with the network generation: class 0 unknown, 1 for
 * 2G, 2 for 3G, 3 for 4G and later; level 0 to 4 as the platform rates the signal.
 */
public class PhoneStateMonitor {

    public interface SignalListener {
        void onSignalChange(int netClass, int level);
    }

    private TelephonyManager telephonyManager;
    private SignalListener listener;
    /**
     * The last signal level seen. It stays 0 until the first strength report, and a
     * data-connection change sends it again unchanged.
     */
    private int level = 0;

    private final PhoneStateListener stateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // A null strength counts as level 0.
            level = signalStrength == null ? 0 : signalStrength.getLevel();
            notifyListener();
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // Only the network class can differ here, so the stored level is reported again with
            // it.
            notifyListener();
        }
    };

    public PhoneStateMonitor(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Replaces any earlier listener. The platform reports the current signal right away.
     */
    public void registerListener(SignalListener listener) {
        this.listener = listener;
        if (telephonyManager != null) {
            telephonyManager.listen(stateListener,
                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }
    }

    public void unregisterListener() {
        if (telephonyManager != null) {
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        }
        listener = null;
    }

    public void destroy() {
        unregisterListener();
        telephonyManager = null;
    }

    private void notifyListener() {
        // The field is read once, so clearing it after the null check cannot make the call below
        // fail.
        SignalListener l = listener;
        if (l != null) {
            int netClass = getNetworkClass();
            AILog.d("PhoneStateMonitor", "netClass:" + netClass + ", level:" + level);
            l.onSignalChange(netClass, level);
        }
    }

    private int getNetworkClass() {
        // After destroy the class is always 0.
        if (telephonyManager == null) {
            return 0;
        }
        int type;
        try {
            // If this call throws SecurityException, the class falls back to 0, the same as an
            // unknown type.
            type = telephonyManager.getNetworkType();
        } catch (SecurityException e) {
            return 0;
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 3;
            // For example, NETWORK_TYPE_UNKNOWN, or any type not listed above, gives class 0.
            default:
                return 0;
        }
    }
}
