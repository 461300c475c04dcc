/*
 * Derives call events from the sequence of telephony call states, reported to a PhoneStateListener
 * registered when the receiver is built. As a broadcast receiver it only records the dialed number
 * from the outgoing-call broadcast, which the listener then uses for outgoing events. The listener
 * compares each new state with the previous one to choose which abstract handler to call, and
 * posts SwitchEvent and KeyDownEvent on the EventBus, true while a call rings or is active and
 * false when idle.
 */
package com.dorbevan.carrobot.bluetoothsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dorbevan.carrobot.event.KeyDownEvent;
import com.dorbevan.carrobot.event.SwitchEvent;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * 电话广播接收处理类
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {

    protected abstract void onIncomingCallEnded(String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(String number, Date start);

    protected abstract void onOutgoingCallEnded(String number, Date start, Date end);

    protected abstract void onIncomingCallStarted(String number, Date start);

    protected abstract void onIncomingCallAnswered(String number, Date start);

    protected abstract void onMissedCall(String number, Date start);

    private final String tag = "PhoneCallReceiver";

    private CallStateListener stateListener = null;

    /**
     * Registers the listener for call-state changes through the system telephony service.
     */
    public PhoneCallReceiver(Context context) {
        if (stateListener == null) {
            stateListener = new CallStateListener();
            ((TelephonyManager) (context.getSystemService(Context.TELEPHONY_SERVICE))).listen(stateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra holds the number being dialed; it becomes callerNumber for the OFFHOOK that
        // follows, so the number is known only if this broadcast comes before it.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            String number = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            stateListener.setNumber(number);
        }
    }

    public CallStateListener getStateListener() {
        return stateListener;
    }

    public class CallStateListener extends PhoneStateListener {
        int lastState = TelephonyManager.CALL_STATE_IDLE;

        /**
         * isIncoming is set on RINGING and cleared only on OFFHOOK from IDLE, so it tells whether
         * the active call was answered or dialed.
         */
        boolean isIncoming;
        String callerNumber;

        public void setNumber(String number) {
            Log.d(tag, "number:" + number);
            callerNumber = number;
        }

        public int getLastState() {
            return lastState;
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d(tag, "lastState:" + lastState + ", state:" + state + "isIncoming=" + isIncoming);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    //挂断/拒接
                    EventBus.getDefault().post(new SwitchEvent(false));
                    EventBus.getDefault().post(new KeyDownEvent(false));
                    // IDLE after RINGING is reported as missed even when the ring was rejected;
                    // the subclass decides which it was. An IDLE report while already IDLE calls
                    // no handler.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        onMissedCall(callerNumber, new Date());
                    } else if (lastState == TelephonyManager.CALL_STATE_OFFHOOK && isIncoming) {
                        onIncomingCallEnded(callerNumber, null, new Date());
                    } else if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        onOutgoingCallEnded(callerNumber, null, new Date());
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    EventBus.getDefault().post(new SwitchEvent(true));
                    EventBus.getDefault().post(new KeyDownEvent(true));
                    isIncoming = true;
                    // The ringing number replaces any number stored from an earlier outgoing
                    // broadcast.
                    callerNumber = incomingNumber;
                    onIncomingCallStarted(incomingNumber, new Date());
                    break;
                // OFFHOOK straight from IDLE means a dialed call; from RINGING it means the ring
                // was answered. OFFHOOK while already OFFHOOK calls no handler.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    EventBus.getDefault().post(new SwitchEvent(true));
                    EventBus.getDefault().post(new KeyDownEvent(true));
                    //电话开通
                    if (lastState == TelephonyManager.CALL_STATE_IDLE) {
                        isIncoming = false;
                        onOutgoingCallStarted(callerNumber, new Date());
                    } else if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        onIncomingCallAnswered(callerNumber, new Date());
                    }
                    break;
                default:
                    break;
            }
            // Stored after the switch so every handler above compares against the previous state.
            lastState = state;
        }

    }
}
