/*
 * Turns Android call-state callbacks into a de-duplicated stream of CallEventManager events and
 * carries out accept, hang-up and dial requests. Outgoing and incoming calls are tracked
 * separately by OutGoingState and InComingState; each transfer method reports whether the state
 * really changed, and an event is forwarded only on a real change. dial marks CallStart, the
 * OFFHOOK callback moves to Calling, and endCall moves to Ending, starts a 45-second timer and
 * waits for the IDLE callback, which the timer fakes if it never comes. Every forwarded event uses
 * position 1.
 */
package com.dorbevan.carrobot.bluetoothsync;

import com.quavador.common.AITimer;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.util.CallUtils;
import com.dorbevan.util.ResourceManager;

import java.util.Date;
import java.util.TimerTask;

public class CallFSM extends PhoneCallReceiver {

    /**
     * The number is stored on the enum constant itself, so it is shared by every CallFSM instance
     * and stays there after the state is left, until the constant is entered again.
     */
    enum OutGoingState {
        CallStart,
        Calling,
        Offhooked,
        Ending,
        End;

        private String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    enum InComingState {
        WaitAccept,
        Offhooked,
        Missed,
        Ending,
        End;

        private String number;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }
    }

    private boolean endPending = false;
    private OutGoingState outgoingState = OutGoingState.End;
    private InComingState incomingState = InComingState.End;
    private CallTimeoutTask outgoingTimeoutTask;
    private CallTimeoutTask incomingTimeoutTask;
    /**
     * 45,000 ms: how long a triggered hang-up waits for the end callback before the timer ends the
     * outgoing call itself.
     */
    private final int timeoutMillis = 45 * 1000;


    public CallFSM() {
        super(LauncherApplication.getInstance());
    }



    /**
     * A repeat of this callback while already Calling sends nothing. A hang-up asked for before
     * the call reached Calling is carried out here, once the call can be ended.
     */
    public void onOutgoingCallStarted(String number, Date start) {
        AILog.d("CallFSM", "onOutgoingCallStarted 1," + number);

        if (transferOutgoingState(OutGoingState.Calling, number)) {
            ResourceManager.getInstance().onCallStarted();
            cancelOutCallTimeoutTask();

            CallEventManager.getInstance().onOutgoingCallStarted(1, number);
            if (endPending) {
                endPending = false;
                endCall();
            }
        }
    }

    public void onOutgoingCallEnded(String number, Date start, Date end) {
        AILog.d("CallFSM", "onOutgoingCallEnded 1," + number + ",true," + CallUtils.available);
        // Cleared first so that the synthetic start below doesn't issue a hang-up for a call that
        // is already over.
        endPending = false;
        //尚未进入呼叫状态时先补发开始事件
        if (outgoingState == OutGoingState.CallStart) {
            // CallEventManager ignores an end while IDLE, so without this start the end event
            // would be dropped.
            onOutgoingCallStarted(number, null);
        }

        if (transferOutgoingState(OutGoingState.End, number)) {
            ResourceManager.getInstance().onCallEnded();
            cancelOutCallTimeoutTask();

            // CallUtils.available is forwarded as the last flag of the end event and cleared after
            // every outgoing end, whether or not a transfer happened.
            CallEventManager.getInstance().onOutgoingCallEnded(1, number, true, CallUtils.available);
        }
        CallUtils.available = false;
    }

    @Override
    protected void onIncomingCallEnded(String number, Date start, Date end) {
        AILog.d("CallFSM", "onIncomingCallEnded 1," + number);
        cancelIncomingCallTimeoutTask();
        if (transferIncomingState(InComingState.End, number)) {
            CallEventManager.getInstance().onIncomingCallEnded(1, number);
        }
    }

    @Override
    protected void onIncomingCallStarted(String number, Date start) {
        AILog.d("CallFSM", "onIncomingCallStarted 1," + number);
        // A second ring report while already WaitAccept sends no second start.
        if (transferIncomingState(InComingState.WaitAccept, number)) {
            CallEventManager.getInstance().onIncomingCallStarted(1, number);
        }
    }

    @Override
    protected void onIncomingCallAnswered(String number, Date start) {
        AILog.d("CallFSM", "onIncomingCallAnswered 1," + number);
        if (transferIncomingState(InComingState.Offhooked, number)) {
            CallEventManager.getInstance().onIncomingCallOffhook(1, number);
        }
    }

    @Override
    protected void onMissedCall(String number, Date start) {
        AILog.d("CallFSM", "onMissedCall 1," + number);
        // A ring ended by endCall was rejected, not missed.
        if (incomingState == InComingState.Ending) {
            // Ending was set by endCall; going through onIncomingCallEnded moves the state to End
            // and sends the end message instead of the missed one.
            onIncomingCallEnded(number, start, null);
        } else if (transferIncomingState(InComingState.Missed, number)) {
            CallEventManager.getInstance().onIncomingCallMissed(1, number);
        }
    }

    /**
     * Returns both halves to End and stops the timers without sending any event; CallEventManager
     * is left as it is.
     */
    public void reset() {
        outgoingState = OutGoingState.End;
        incomingState = InComingState.End;
        endPending = false;
        cancelOutCallTimeoutTask();
        cancelIncomingCallTimeoutTask();
    }



    public void acceptCall() {

        // Only a ringing call is answered, by sending a headset-hook key; the state moves to
        // Offhooked later, when the OFFHOOK callback arrives.
        if (incomingState == InComingState.WaitAccept) {
            CallUtils.sendHeadsetHook(LauncherApplication.getInstance());
        }
    }

    public boolean endCall() {
        // Ending is allowed only from Calling or Offhooked. If the hang-up fails, the state
        // rolls back to the previous one with its number. Because numbers live on the constants,
        // the rollback restores the same number.
        if (outgoingState == OutGoingState.Calling || this.outgoingState == OutGoingState.Offhooked) {
            OutGoingState previousState = outgoingState;
            if (transferOutgoingState(OutGoingState.Ending, null)) {
                // On success the timer is armed with the number of the state being left, since
                // Ending itself was given a null number.
                boolean triggered = CallUtils.endCall(LauncherApplication.getInstance());

                if (triggered) {
                    startOutCallTimeoutTask(previousState.getNumber());
                    return triggered;
                }
                AILog.e("CallFSM", "endCall failed, roll back state.");
                transferOutgoingState(previousState, previousState.number);
                return triggered;
            }
        } else if (incomingState == InComingState.WaitAccept || incomingState == InComingState.Offhooked) {
            // Rejecting the ring or hanging up the answered call.
            InComingState previousState = incomingState;
            // Incoming hang-ups start no timer; the IDLE callback alone moves the state on,
            // through onMissedCall for a ring or onIncomingCallEnded for an answered call.
            transferIncomingState(InComingState.Ending, previousState.getNumber());
            if (CallUtils.endCall(LauncherApplication.getInstance())) {
                return true;
            }
            transferIncomingState(previousState, previousState.getNumber());
        } else {
            AILog.w("CallFSM", "endCall, OutGoingState:" + this.outgoingState + " ,InComingState:" + incomingState);
        }

        // Reached when nothing could be ended. If a dialed call is still in CallStart the request
        // is kept: dial("123") sets CallStart, endCall() returns false with endPending true, and
        // the later OFFHOOK callback moves to Calling and calls endCall again.
        if (isOutgoingActive()) {
            endPending = true;
        }
        return false;
    }

    public void dial(String phone) {
        AILog.d("CallFSM", "dial:" + phone);

        // Only records CallStart and the number; dialing while already in CallStart keeps the old
        // number, and a call under way stays in its state.
        if (!isOutgoingActive() && transferOutgoingState(OutGoingState.CallStart, phone)) {
        }
    }


    /**
     * True for every outgoing state except End, including CallStart and Ending.
     */
    public boolean isOutgoingActive() {
        return outgoingState != OutGoingState.End;
    }


    /**
     * 对电话呼出状态进行转移
     *
     * @param newState 目标状态
     * @param number   目标呼叫号码
     * @return 是否发生了转移
     */
    private boolean transferOutgoingState(OutGoingState newState, String number) {
        // Offhooked is always re-entered even when already current, so a repeated offhook still
        // returns true and overwrites the number.
        boolean ret = false;
        if (outgoingState != newState || newState == OutGoingState.Offhooked) {
            ret = true;
            AILog.i("CallFSM", "transferOutgoingState:(" + outgoingState + "->" + newState
                    + ") [" + outgoingState.number + "->" + number + "]");
            newState.setNumber(number);
            outgoingState = newState;
        } else {
            AILog.w("CallFSM", "transferOutgoingState:(" + outgoingState + "->" + newState
                    + ") [" + outgoingState.number + "->" + number + "]"
                    + " no need transfer");
        }
        return ret;
    }

    /**
     * 对来电状态进行转移
     *
     * @param newState 目标状态
     * @param number   来电号码
     * @return 是否发生了转移
     */
    private boolean transferIncomingState(InComingState newState, String number) {
        // Unlike the outgoing side, no state is re-entered; the number is written to the constant
        // only on a real change.
        if (incomingState == newState) {
            return false;
        }
        AILog.i("CallFSM", "transferIncomingState:(" + incomingState + "->" + newState + ") [" + number + "]");
        newState.setNumber(number);
        incomingState = newState;
        return true;
    }

    /**
     * 打开呼出超时延时监听
     *
     * @param number 呼叫号码
     */
    private synchronized void startOutCallTimeoutTask(String number) {
        if (outgoingTimeoutTask != null) {
            cancelOutCallTimeoutTask();
        }
        AILog.d("CallFSM", "startOutCallTimeoutTask, num: " + number);
        outgoingTimeoutTask = new CallTimeoutTask(number, true);//标记为呼出
        AITimer.getInstance().schedule(outgoingTimeoutTask, timeoutMillis);
    }

    /**
     * 取消呼出超时延时监听
     */
    private synchronized void cancelOutCallTimeoutTask() {
        if (outgoingTimeoutTask != null) {
            AILog.d("CallFSM", "cancelOutCallTimeoutTask");
            outgoingTimeoutTask.cancel();
            outgoingTimeoutTask = null;
        }
    }

    /**
     * 取消来电超时延时监听
     */
    private synchronized void cancelIncomingCallTimeoutTask() {
        if (incomingTimeoutTask != null) {
            AILog.d("CallFSM", "cancelIncomingCallTimeoutTask");
            incomingTimeoutTask.cancel();
            incomingTimeoutTask = null;
        }
    }

    /**
     * 集成超时监听的Task
     */
    private class CallTimeoutTask extends TimerTask {
        private String number;
        private boolean outgoing;//是否为呼出

        public CallTimeoutTask(String number) {
            this.number = number;
        }

        public CallTimeoutTask(String number, boolean outgoing) {
            this(number);
            this.outgoing = outgoing;
        }

        @Override
        public void run() {
            // For an outgoing call the fake end goes through onOutgoingCallEnded, which moves to
            // End, sends the end event and clears the timer field.
            if (outgoing) {
                CallFSM.this.onOutgoingCallEnded(number, null, null);
            } else {
                AILog.e("CallFSM", "send onIncomingCallEnded event....", LogLevel.RELEASE);
                CallFSM.this.onIncomingCallEnded(number, null, null);
            }

        }
    }
}
