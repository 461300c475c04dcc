/*
 * Holds the one call controller and Bluetooth connection watcher for the app, and passes accept,
 * hang-up and dial requests to the current CallFSM. bindService must run first: before it, and
 * again after unbindService, every call request is dropped because no CallFSM exists. Binding a
 * second time keeps the existing CallFSM and only clears its state.
 */
package com.dorbevan.carrobot.bluetoothsync;

import android.content.Context;
import android.content.IntentFilter;

import com.dorbevan.aibase.common.AILog;

import java.util.HashMap;

public class BtCommServiceConnector {
    private static volatile BtCommServiceConnector instance = null;
    private BluetoothHelper helper;

    //通信录同步的状态
    private HashMap<String, ContactSyncedState> syncedStates = new HashMap<>();

    private CallFSM callFsm = null;

    public enum ContactSyncedState {
        IDLE, SUCCESS, FAILED
    }

    //BT输入外设连接状态
    private enum InputDevConnectState {
        ST_IDLE, ST_CONNECTING, ST_CONNECTED, ST_MAX
    }
    private InputDevConnectState connectState;

    private BtCommServiceConnector() {
    }

    /**
     * Double-checked locking; the field is volatile so a thread that sees it non-null also sees
     * the finished object.
     */
    public static BtCommServiceConnector getInstance() {
        if (instance == null) {
            synchronized (BtCommServiceConnector.class) {
                if (instance == null) {
                    instance = new BtCommServiceConnector();
                }
            }
        }
        return instance;
    }

    public void bindService(Context context) {
        AILog.d("BtCommServiceConnector", "bindService");

        // The CallFSM is registered for the outgoing-call broadcast so the dialed number reaches
        // its state listener; when one already exists it is reset instead of being created and
        // registered again.
        if (callFsm == null) {
            callFsm = new CallFSM();
            context.registerReceiver(callFsm, new IntentFilter("android.intent.action.NEW_OUTGOING_CALL"));
        } else {
            callFsm.reset();
        }

        if (helper == null) {
            helper = new BluetoothHelper();
            AILog.e("BtCommServiceConnector", "bindService mBluetoothHelper : " + helper);

            helper.init(context, new BluetoothHelper.HelperListener() {

            });
        }
    }

    /**
     * Returns the shared CallEventManager to IDLE and drops the CallFSM, so the next bindService
     * builds and registers a new one.
     */
    public void unbindService(Context context) {
        CallEventManager.getInstance().reset();

        if (callFsm != null) {
            callFsm = null;
        }

        connectState = InputDevConnectState.ST_IDLE;
    }

    public boolean isSupported(String enginge, String cmd) {
        return false;
    }

    public void acceptCall() {
        if (callFsm != null) {
            callFsm.acceptCall();
        }
    }

    public void endCall() {
        if (callFsm != null) {
            callFsm.endCall();
        }
    }

    public CallFSM getCallFsm() {
        return callFsm;
    }

    public void dial(String phone) {
        if (callFsm != null) {
            callFsm.dial(phone);
        }
    }
}
