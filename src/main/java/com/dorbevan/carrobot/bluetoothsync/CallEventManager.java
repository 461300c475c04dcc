/*
 * Turns call events into messages for the dialog engine through a state machine whose states are
 * the CallState constants. Each public on... method logs and hands the event to the current state;
 * a state overrides only the events it accepts, and the default no-op bodies drop the rest, so an
 * end event arriving in IDLE sends nothing. Handlers send their SdsBrain message first and then
 * call transitionTo, which stores the next state and logs its entry. One instance is shared;
 * CallFSM feeds it and BtCommServiceConnector resets it.
 */
package com.dorbevan.carrobot.bluetoothsync;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.bean.IncomingInfo;
import com.dorbevan.carrobot.bean.MissCallInfo;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.task.SdsMsgId;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * 汽车来电/去电事件管理
 */

public class CallEventManager {


    private CallState state = CallState.IDLE;

    private static CallEventManager instance;

    private CallEventManager() {

    }

    public static CallEventManager getInstance() {
        if (instance == null) {
            instance = new CallEventManager();
        }
        return instance;
    }

    /**
     * Each constant is a state with its own handlers; self is the manager whose state field gets
     * switched.
     */
    public enum CallState {

        /**
         * From IDLE a new outgoing or incoming call is reported and the machine moves to the
         * matching call state; the position argument is forwarded for outgoing calls but not for
         * incoming ones.
         */
        IDLE {
            @Override
            void onOutgoingCallStarted(CallEventManager self, int position, String phone) {
                // onExit reads self.state, so it must run before transitionTo to log the state
                // being left.
                onExit(self);
                SdsBrain.getInstance().sendOutgoingCallStart(position, phone);
                self.transitionTo(OUTGOING_CALL);
            }

            @Override
            void onIncomingCallStarted(CallEventManager self, int position, String phone) {
                onExit(self);
                SdsBrain.getInstance().sendIncomingCall(SdsMsgId.MSG_INCOMING_CALL_STARTED, phone);
                self.transitionTo(INCOMING_CALL);
            }
        },

        /**
         * Only the end of the call is handled here; a ringing call arriving while dialing is
         * ignored in this state.
         */
        OUTGOING_CALL {
            @Override
            void onOutgoingCallEnded(CallEventManager self, int position, String name, boolean success, boolean hangup) {
                onExit(self);
                SdsBrain.getInstance().sendOutgoingCallEnd(position, name, success, hangup);
                self.transitionTo(IDLE);
            }
        },

        /**
         * Answering sends the offhook message but keeps this state, since the same call still has
         * to end; ending or missing the call reports it and returns to IDLE.
         */
        INCOMING_CALL {
            @Override
            void onIncomingCallOffhook(CallEventManager self, int position, String phone) {
                SdsBrain.getInstance().sendIncomingCall(SdsMsgId.MSG_INCOMING_CALL_OFFHOOK, phone);
            }

            @Override
            void onIncomingCallEnded(CallEventManager self, int position, String phone) {
                onExit(self);
                SdsBrain.getInstance().sendIncomingCall(SdsMsgId.MSG_INCOMING_CALL_END, phone);
                self.transitionTo(IDLE);
            }

            @Override
            void onIncomingCallMissed(CallEventManager self, int position, String phone) {
                onExit(self);
                SdsBrain.getInstance().sendIncomingCall(SdsMsgId.MSG_INCOMING_CALL_MISSED, phone);
                self.transitionTo(IDLE);
            }
        },

        //当前去电，尚未挂断，来电又起
        OUTGOING_CALL_PENDING_INCOMING_CALL {
            // Ends the outgoing call without messaging the dialog engine and goes on with the
            // waiting incoming call.
            @Override
            void onOutgoingCallEnded(CallEventManager self, int position, String phone, boolean success, boolean end) {
                onExit(self);
                self.transitionTo(INCOMING_CALL);
            }
        },

        INCOMING_CALL_PENDING_INCOMING_CALL {
        };
        private static IncomingInfo mIncomingInfo;
        private static Set<IncomingInfo> mUnhandledIncomingCalls = new HashSet<>();
        private static Queue<MissCallInfo> mMissCallInfos = new LinkedList<>();

        /**
         * transitionTo calls this after the switch, so self.state is already the new state here.
         */
        void onEnter(CallEventManager self) {
            AILog.d("CallEventManager", "--> " + self.state.name());
        }

        void onExit(CallEventManager self) {
            AILog.d("CallEventManager", self.state.name() + "-->");
        }

        void onOutgoingCallStarted(CallEventManager self, int position, String phone) {
        }

        void onOutgoingCallEnded(CallEventManager self, int position, String name, boolean offholded, boolean isOnSelf) {
        }

        void onIncomingCallStarted(CallEventManager self, int position, String phone) {
        }

        void onIncomingCallOffhook(CallEventManager self, int position, String phone) {
        }

        void onIncomingCallEnded(CallEventManager self, int position, String phone) {
        }

        void onIncomingCallMissed(CallEventManager self, int position, String phone) {
        }
    }

    public void onOutgoingCallStarted(int position, String name) {
        AILog.d("CallEventManager", "State: " + state + " onOutgoingCallStarted id:" + position + " ,number:" + name);
        state.onOutgoingCallStarted(this, position, name);
    }

    public void onOutgoingCallEnded(int position, String phone, boolean offhooked, boolean isOnSelf) {
        AILog.d("CallEventManager", "State: " + state + " onOutgoingCallEnded id:" + position + " ,number:" + phone + " ,offhooked:"
                + offhooked + " ,isSelfHang:" + isOnSelf);
        state.onOutgoingCallEnded(this, position, phone, offhooked, isOnSelf);
    }


    public void onIncomingCallStarted(int position, String phone) {
        AILog.d("CallEventManager", "State: " + state + " onIncomingCallStarted id:" + position + " ,number:" + phone);
        state.onIncomingCallStarted(this, position, phone);
    }

    public void onIncomingCallOffhook(int position, String phone) {
        AILog.d("CallEventManager", "State: " + state + " onIncomingCallOffhook id:" + position + " ,number:" + phone);
        state.onIncomingCallOffhook(this, position, phone);
    }

    public void onIncomingCallEnded(int position, String phone) {
        AILog.d("CallEventManager", "State: " + state + " onIncomingCallEnded id:" + position + " ,number:" + phone);
        state.onIncomingCallEnded(this, position, phone);
    }

    public void onIncomingCallMissed(int position, String phone) {
        AILog.d("CallEventManager", "State: " + state + " onIncomingCallMissed id:" + position + " ,number:" + phone);
        state.onIncomingCallMissed(this, position, phone);
    }

    /**
     * Forces IDLE without running onExit or sending any message, as unbindService does.
     */
    public void reset() {
        transitionTo(CallState.IDLE);
    }


    /**
     * The state is assigned before onEnter so that onEnter logs the new state; handlers send their
     * message before calling this.
     */
    private void transitionTo(CallState next) {
        AILog.d("CallEventManager", "Transfer CallState:[ " + state + " ] ==>> [ " + next + " ]");
        this.state = next;
        next.onEnter(this);
    }
}
