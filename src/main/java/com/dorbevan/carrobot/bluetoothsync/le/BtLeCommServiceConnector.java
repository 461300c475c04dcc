/*
 * Keeps one BleInputDeviceManager per process, tracks the remote's connection state from its
 * listener callbacks, speaks a tip on each change, and forwards scan requests to it.
 */
package com.dorbevan.carrobot.bluetoothsync.le;

import android.content.Context;
import android.os.Build;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;

public class BtLeCommServiceConnector {
    /**
     * Volatile together with the locked second check in getInstance keeps two threads from each
     * creating an instance.
     */
    private static volatile BtLeCommServiceConnector instance = null;
    public static boolean enabled = true;

    /**
     * ST_CONNECTING is entered only through markConnecting; the listener moves the state to
     * connected or disconnected.
     */
    private enum InputDevConnectState {
        ST_IDLE,
        ST_CONNECTING,
        ST_CONNECTED,
        ST_DISCONNECTED,
        ST_MAX 
    }
    private InputDevConnectState connectState = InputDevConnectState.ST_IDLE;

    private BleInputDeviceManager bleHelper;
    private boolean bound = false;

    public static BtLeCommServiceConnector getInstance() {
        if (instance == null) {
            synchronized (BtLeCommServiceConnector.class) {
                if (instance == null) {
                    instance = new BtLeCommServiceConnector();
                }
            }
        }
        return instance;
    }


    private BtLeCommServiceConnector() {
    }
    
    /**
     * The connected tip is spoken on every connect, but the disconnected tip only on the first
     * disconnect in a row, so repeated disconnect broadcasts speak once.
     */
    private void onInputDevStateChanged(boolean connected) {
        AILog.d("BtLeCommServiceConnector", "inputBtDevStateChange(), connected:" + connected);

        if (connected) {
            connectState = InputDevConnectState.ST_CONNECTED;
            TTSManager.getInstance().speak(new TipTTSInfo("蓝牙遥控器已连接")); 
        } else {
            if (connectState != InputDevConnectState.ST_DISCONNECTED) {
                connectState = InputDevConnectState.ST_DISCONNECTED;
                TTSManager.getInstance().speak(new TipTTSInfo("蓝牙遥控器已断开")); 
            }
        }
           
        AILog.d("BluetoothLeHelper", "inputBtDevStateChange(), connected:" + connected
                + ", mInputDevConnectState:" + connectState);
    }
    
    public boolean isConnected() {
        return connectState == InputDevConnectState.ST_CONNECTED;
    }
    
    /**
     * Busy while a connection attempt is under way.
     */
    public boolean isBusy() {
        return connectState == InputDevConnectState.ST_CONNECTING;
    }

    public void markConnecting() {
        connectState = InputDevConnectState.ST_CONNECTING;
    }

    /**
     * Creates and registers the manager at most once and only on API 18 or later; later calls do
     * nothing.
     */
    public void init(Context context) {
        AILog.d("BtLeCommServiceConnector", "BtLeCommServiceConnector init...");
        if (Build.VERSION.SDK_INT >= 18 && bleHelper == null) {
            bleHelper = new BleInputDeviceManager();
            AILog.e("BtLeCommServiceConnector", "bindService mBluetoothHelper : " + bleHelper);
            bleHelper.register(context, new BleInputDeviceManager.ConnectionListener() {
                @Override public void onConnected() {
                    onInputDevStateChanged(true);
                    AILog.e("BtLeCommServiceConnector", "蓝牙遥控器连接", LogLevel.RELEASE);
                }

                @Override public void onDisconnected() {
                    onInputDevStateChanged(false);
                    AILog.e("BtLeCommServiceConnector", "蓝牙遥控器断开", LogLevel.RELEASE);
                }
            });
            bound = true;
        }
    }

    /**
     * Creates the manager with the application context on first use and returns scanLeDevice's
     * result; returns false on API levels below 18.
     */
    public boolean setScanning(boolean enable) {
        if (Build.VERSION.SDK_INT >= 18) {
            if (bleHelper == null) {
                init(LauncherApplication.getAppContext());
            }
            if (bound && bleHelper != null) {
                return bleHelper.scanLeDevice(enable);
            }
        }
        return false;
    }

    public boolean isSupported() {
        return false;
    }

    /**
     * Same as setScanning(false), so it may also create the manager.
     */
    public void stopScan() {
        setScanning(false);
    }

}
