/*
 * Drives the phone-call screen from UI actions. Handlers update the contact being called and a
 * screen state, then notify registered CallListeners. onUIAction first lets BaseManager cache the
 * action or handle its recorder and TTS parts, then switches on the view action. Handlers parse
 * contacts from the action's JSON data into mCallingContactInfo, change mCurrentState through
 * setCurrentState (which also notifies listeners) and fan out the event. Dialing, answering and
 * hanging up go to BtCommServiceConnector and report a CountlyTracker event. Actions marked unused
 * are removed from the base cache, so they are not replayed when a listener registers.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.ContactInfo;
import com.dorbevan.carrobot.bluetoothsync.BtCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.uiaction.UIAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallManager extends BaseManager {
    private static final String TAG = "CallManager";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible to other threads.
     */
    private static volatile CallManager mCallManager;
    /**
     * Contact of the current outgoing or incoming call. It is set by dial, call-start and
     * call-in-confirm actions, and cleared on exit and destroy.
     */
    private ContactInfo mCallingContactInfo;
    /**
     * Written only through setCurrentState, which tells listeners about every change.
     */
    private ScreenState mCurrentState = ScreenState.IDLE;
    /**
     * Reset to false whenever the state returns to IDLE; read and replaced together through
     * getAndSetHasMissCallWhenCallEnded.
     */
    private boolean mHasMissCallMsg;

    /**
     * isWorking treats only IDLE and CALL_END as not working, and dial only proceeds in
     * OUTCALL_CONFIRMING or CALL_REDIALING.
     */
    public enum ScreenState {
        IDLE,
        LOADING,
        DIS,
        SELECTING,
        OUTCALL_CONFIRMING,
        OUTCALL_DAILING,
        CALL_END,
        CALL_REDIALING,
        OFFHOOKED,
        INCALL_CONFIRMING,
        MISSCALL
    }

    /**
     * Listeners registered on this manager must implement this interface, since every fan-out
     * below casts each listener to it.
     */
    public interface CallListener extends BaseListener {
        void onCallCancelAction();

        void onCallDirectAction(ContactInfo contactInfo);

        void onCallEndAction(ContactInfo contactInfo, boolean endCall);

        void onCallInConfirmAction(ContactInfo contactInfo);

        void onCallOffhookAction(ContactInfo contactInfo);

        void onCallStartAction(ContactInfo contactInfo);

        void onCallTerminateAction();

        void onCountDownStartAction(ContactInfo contactInfo);

        void onDialAction(ContactInfo contactInfo);

        void onDisAction(String text);

        void onExitAction(UIAction uiAction);

        void onLoadingAction(String text);

        void onMissCallAction(String text, List<BaseInfo> contacts);

        void onPageAction(UIAction uiAction);

        void onSelectAction(List<BaseInfo> contacts);

        void onSelectIndexAction(UIAction uiAction);

        void onStateChanged(ScreenState screenState);

        void onTipCallDlgAction(UIAction uiAction);
    }

    private CallManager() {
    }

    /**
     * The first null check skips locking once the instance exists; the second stops two threads
     * that both saw null from creating two instances.
     */
    public static CallManager getInstance() {
        if (mCallManager == null) {
            synchronized (CallManager.class) {
                if (mCallManager == null) {
                    mCallManager = new CallManager();
                }
            }
        }
        return mCallManager;
    }

    public ContactInfo getCallingContactInfo() {
        return this.mCallingContactInfo;
    }

    /**
     * The switch runs even when super cached the action for lack of listeners. In that case state
     * and contact still change, and the fan-outs reach no one until replay. The return value
     * ignores super's result.
     */
    @Override
    public boolean onUIAction(UIAction uiAction) {
        super.onUIAction(uiAction);
        // Stays true for view actions not listed, so they remain cached for replay.
        boolean used = true;
        switch (uiAction.getViewAction()) {
            case VIEW_ACTION_DIS:
                // The missed-call view goes to onMissCallAction with a contact list; every other
                // view shows the output as plain text.
                if (uiAction.getViewType() != UIAction.ViewType.VIEW_MISSCALL) {
                    used = true;
                    onDisAction(String.valueOf(uiAction.getOutput()));
                    break;
                } else {
                    used = true;
                    onMissCallAction(uiAction);
                    break;
                }
            case VIEW_ACTION_LOADING:
                used = true;
                onLoadingAction(String.valueOf(uiAction.getOutput()));
                break;
            case VIEW_ACTION_DIAL:
                used = true;
                onDialAction(uiAction);
                break;
            case VIEW_ACTION_REDIAL:
                used = true;
                onReDialAction();
                break;
            case VIEW_ACTION_CALL_DIRECT:
                used = true;
                onCallDirectAction();
                break;
            case VIEW_ACTION_SEL:
                used = true;
                onSelectAction(uiAction);
                break;
            case VIEW_ACTION_SEL_INDEX:
                used = true;
                onSelectIndexAction(uiAction);
                break;
            case VIEW_ACTION_PAGE:
                used = true;
                onPageAction(uiAction);
                break;
            case VIEW_ACTION_CALL_START:
                used = true;
                onCallStartAction(uiAction);
                break;
            case VIEW_ACTION_CALL_OFFHOOK:
                used = true;
                onCallOffhookAction(uiAction);
                break;
            // Actions marked false here are removed from the cache below, so they are not replayed
            // when a listener later registers.
            case VIEW_ACTION_CALL_END:
                used = false;
                onCallEndAction(uiAction);
                break;
            case VIEW_ACTION_CALL_CANCEL:
                used = true;
                onCallCancelAction(uiAction);
                break;
            case VIEW_ACTION_CALL_TERMINATE:
                used = true;
                onCallTerminateAction(uiAction);
                break;
            case VIEW_ACTION_TIPS_CALLOUTPAGE:
            case VIEW_ACTION_TIPS_MISSCALLPAGE:
                used = false;
                onTipCallDlgAction(uiAction);
                // Tips go both to the call listeners and to the navigator's prompt handling.
                getJumper().onPromptAction(uiAction);
                break;
            case VIEW_ACTION_ERROR_CALLPAGE:
                used = false;
                getJumper().onErrorTipAction(uiAction);
                break;
            case VIEW_ACTION_EXIT:
                used = false;
                onExitAction(uiAction);
                break;
            case VIEW_ACTION_COUNTDOWN:
                used = true;
                onCountDownStartAction(uiAction);
                break;
            case VIEW_ACTION_CALLIN_CONFIRM:
                used = true;
                onCallInConfirmAction(uiAction);
                break;
            case VIEW_ACTION_CALLIN_ANSWERING:
                used = true;
                onCallInAnswering(uiAction);
                break;
            case VIEW_ACTION_CALLIN_REJECT:
                used = true;
                onCallInReject(uiAction);
                break;
        }
        // Removes the action only if it is cached; when listeners exist it never was, so the call
        // does nothing.
        if (!used) {
            super.removeCachedUIAction(uiAction);
        }
        return used;
    }

    /**
     * Sends the contact already being called; the action's own data is not read.
     */
    private void onCountDownStartAction(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCountDownStartAction(this.mCallingContactInfo);
            }
        }
    }

    private void onTipCallDlgAction(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onTipCallDlgAction(uiAction);
            }
        }
    }

    /**
     * Clears the contact and returns to IDLE (which also resets the missed-call flag) before
     * listeners hear of the exit. The navigator then opens the main page unless the extra says
     * tomainpage is not 1.
     */
    private void onExitAction(UIAction uiAction) {
        this.mCallingContactInfo = null;
        AILog.d(TAG, "onExitAction mListeners:" + this.mListeners);
        setCurrentState(ScreenState.IDLE);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onExitAction(uiAction);
            }
        }
        if (BaseManager.goToMainPageWhenExit(uiAction)) {
            getJumper().onMainAction(new UIAction());
        }
    }

    /**
     * Hangs up through the connector before notifying, and leaves mCurrentState unchanged.
     */
    private void onCallCancelAction(UIAction uiAction) {
        AILog.d(TAG, "EndCall. onCallCancelAction, currentState: " + this.mCurrentState, LogLevel.RELEASE);
        getInstance().endCall();
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallCancelAction();
            }
        }
    }

    /**
     * The extra hang-up event is reported only when the call was answered (OFFHOOKED). This method
     * does not change mCurrentState itself.
     */
    private void onCallTerminateAction(UIAction uiAction) {
        AILog.d(TAG, "EndCall. onCallTerminateAction, currentState: " + this.mCurrentState, LogLevel.RELEASE);
        getInstance().endCall();
        if (getCurrentState() == ScreenState.OFFHOOKED) {
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("Call", "offhookedHangup.speech"));
        }
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallTerminateAction();
            }
        }
    }

    /**
     * A real call end: the state becomes CALL_END and listeners get the last contact with endCall
     * true.
     */
    private void onCallEndAction(UIAction uiAction) {
        dispatchOnCallEndAction(this.mCallingContactInfo, true);
    }

    /**
     * endCall true gives CALL_END, false gives CALL_REDIALING; either way listeners receive the
     * contact passed in, not a newly parsed one.
     */
    private void dispatchOnCallEndAction(ContactInfo prevContact, boolean endCall) {
        if (endCall) {
            setCurrentState(ScreenState.CALL_END);
        } else {
            setCurrentState(ScreenState.CALL_REDIALING);
        }
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallEndAction(prevContact, endCall);
            }
        }
    }

    /**
     * Marks the call as answered; listeners get the current calling contact.
     */
    private void onCallOffhookAction(UIAction uiAction) {
        setCurrentState(ScreenState.OFFHOOKED);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallOffhookAction(this.mCallingContactInfo);
            }
        }
    }

    /**
     * Needs at least one contact in the action's db data, because an empty list makes get(0)
     * throw. With several, only the first is used, and a warning is logged.
     */
    private void onCallStartAction(UIAction uiAction) {
        List<BaseInfo> contacts = getContactsFromAction(uiAction.getDbData());
        if (contacts.size() > 1) {
            AILog.w(TAG, "call start, More than one contact offer while begin dial");
        }
        this.mCallingContactInfo = (ContactInfo) contacts.get(0);
        setCurrentState(ScreenState.OUTCALL_DAILING);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallStartAction(this.mCallingContactInfo);
            }
        }
    }

    /**
     * Contacts are parsed again for each listener, so each one receives its own list.
     */
    private void onSelectAction(UIAction uiAction) {
        setCurrentState(ScreenState.SELECTING);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onSelectAction(getContactsFromAction(uiAction.getDbData()));
            }
        }
    }

    /**
     * As in onSelectAction, the contact list is built afresh for each listener.
     */
    private void onMissCallAction(UIAction uiAction) {
        setCurrentState(ScreenState.MISSCALL);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            List<BaseInfo> missCallContacts = getContactsFromAction(uiAction.getDbData());
            if (listener != null) {
                ((CallListener) listener).onMissCallAction(String.valueOf(uiAction.getOutput()), missCallContacts);
            }
        }
    }

    private void onSelectIndexAction(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onSelectIndexAction(uiAction);
            }
        }
    }

    private void onPageAction(UIAction uiAction) {
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onPageAction(uiAction);
            }
        }
    }

    /**
     * When the text matches the contact-not-found string resource (ignoring case), it is replaced
     * with the speak-prompt string before being passed on.
     */
    private void onDisAction(String text) {
        setCurrentState(ScreenState.DIS);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                if (LauncherApplication.getInstance().getResources().getString(R.string.phone_contact_not_found_text).equalsIgnoreCase(text)) {
                    text = LauncherApplication.getContext().getResources().getString(R.string.phone_contact_speak_text);
                }
                ((CallListener) listener).onDisAction(text);
            }
        }
    }

    private void onLoadingAction(String text) {
        setCurrentState(ScreenState.LOADING);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onLoadingAction(text);
            }
        }
    }

    /**
     * Enters OUTCALL_CONFIRMING, one of the two states in which dial() will actually place the
     * call. The first contact in the data becomes the calling contact, and empty data makes get(0)
     * throw.
     */
    private void onDialAction(UIAction uiAction) {
        List<BaseInfo> contacts = getContactsFromAction(uiAction.getDbData());
        if (contacts.size() > 1) {
            AILog.w(TAG, "More than one contact offer while begin dial");
        }
        this.mCallingContactInfo = (ContactInfo) contacts.get(0);
        AILog.d(TAG, "onDialAction: " + this.mCallingContactInfo, LogLevel.RELEASE);
        setCurrentState(ScreenState.OUTCALL_CONFIRMING);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onDialAction(this.mCallingContactInfo);
            }
        }
    }

    /**
     * Reuses the contact from the previous dial and moves to CALL_REDIALING, the other state that
     * lets dial() proceed.
     */
    private void onReDialAction() {
        dispatchOnCallEndAction(this.mCallingContactInfo, false);
    }

    /**
     * Neither the state nor the contact changes; listeners get the contact already set by an
     * earlier dial action.
     */
    private void onCallDirectAction() {
        AILog.d(TAG, "onCallDirectAction: " + this.mCallingContactInfo, LogLevel.RELEASE);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallDirectAction(this.mCallingContactInfo);
            }
        }
    }

    /**
     * The ringing call's caller (the first contact of the db data) becomes the calling contact.
     */
    private void onCallInConfirmAction(UIAction uiAction) {
        this.mCallingContactInfo = (ContactInfo) getContactsFromAction(uiAction.getDbData()).get(0);
        setCurrentState(ScreenState.INCALL_CONFIRMING);
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onCallInConfirmAction(this.mCallingContactInfo);
            }
        }
    }

    /**
     * Builds one ContactInfo with a single PhoneInfo for each JSON object in the array, skipping
     * non-object entries. A null or empty array gives an empty list. For example,
     * {"name":"","num":"12345"} yields a contact named "12345" whose phone number is also "12345".
     */
    private List<BaseInfo> getContactsFromAction(JSONArray jsonArray) {
        List<BaseInfo> infos = new ArrayList();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    String contactID = obj.optString("id");
                    String name = obj.optString("name");
                    String phoneNumber = obj.optString("num");
                    String operator = obj.optString("operator");
                    String numFlag = obj.optString("num_flag");
                    String numType = obj.optString("num_type");
                    String numID = obj.optString("num_id");
                    String callerLoc = obj.optString("callerloc");
                    ContactInfo contactInfo = new ContactInfo();
                    // The id is set only when present and numeric; otherwise the contact is left
                    // without one.
                    if (!TextUtils.isEmpty(contactID)) {
                        try {
                            contactInfo.setContactId(Long.valueOf(contactID));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    if (TextUtils.isEmpty(name)) {
                        contactInfo.setName(phoneNumber);
                    } else {
                        contactInfo.setName(name);
                    }
                    ContactInfo.PhoneInfo phoneInfo = new ContactInfo.PhoneInfo();
                    phoneInfo.setCallerLoc(callerLoc);
                    phoneInfo.setOperator(operator);
                    phoneInfo.setNumFlag(numFlag);
                    phoneInfo.setNumber(phoneNumber);
                    phoneInfo.setNumType(numType);
                    // The num_id value is stored as the phone entry's name.
                    phoneInfo.setName(numID);
                    contactInfo.addPhoneInfo(phoneInfo);
                    infos.add(contactInfo);
                }
            }
        }
        return infos;
    }

    /**
     * Answers through the connector; the screen state changes only when a later offhook action
     * arrives.
     */
    private void onCallInAnswering(UIAction uiAction) {
        acceptCall();
    }

    /**
     * Hangs up without changing the state here.
     */
    private void onCallInReject(UIAction uiAction) {
        endCall();
        AILog.d(TAG, "EndCall. CallInRejectAction", LogLevel.RELEASE);
    }

    /**
     * Notifies listeners even when the new state equals the old one. Entering IDLE also clears the
     * missed-call flag.
     */
    private void setCurrentState(ScreenState newState) {
        AILog.d(TAG, "transfer call state from:(" + this.mCurrentState + ") ,to:(" + newState + ")");
        this.mCurrentState = newState;
        Iterator iterator = this.mListeners.iterator();
        while (iterator.hasNext()) {
            BaseListener listener = (BaseListener) iterator.next();
            if (listener != null) {
                ((CallListener) listener).onStateChanged(this.mCurrentState);
            }
        }
        if (this.mCurrentState == ScreenState.IDLE) {
            setHasMissCallWhenCallEnded(false);
        }
    }

    /**
     * Places the call only while confirming an outgoing call or redialing. An empty number or any
     * other state is logged and ignored.
     */
    public void dial(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            try {
                // The exception is thrown and caught at once only so its stack trace is printed;
                // the method then returns without dialing.
                throw new AndroidRuntimeException("ERROR:(" + phoneNumber + ") is Empty");
            } catch (RuntimeException e) {
                e.printStackTrace();
                AILog.w(TAG, "ERROR:(" + phoneNumber + ") is Empty");
                return;
            }
        } else if (this.mCurrentState == ScreenState.OUTCALL_CONFIRMING || this.mCurrentState == ScreenState.CALL_REDIALING) {
            AILog.d(TAG, "try dial: (" + phoneNumber + ")", LogLevel.RELEASE);
            getInstance().dialCall(phoneNumber);
            return;
        } else {
            AILog.w(TAG, "dialing, ignore");
            return;
        }
    }

    /**
     * The event is reported after the connector call returns.
     */
    public void acceptCall() {
        BtCommServiceConnector.getInstance().acceptCall();
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Call", "answer"));
    }

    public void endCall() {
        BtCommServiceConnector.getInstance().endCall();
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Call", "hangup"));
    }

    /**
     * Unlike acceptCall and endCall, the event is reported before the connector dials.
     */
    public void dialCall(String number) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Call", "dial"));
        BtCommServiceConnector.getInstance().dial(number);
    }

    public ScreenState getCurrentState() {
        return this.mCurrentState;
    }

    /**
     * Every state other than IDLE and CALL_END counts as working, including LOADING, DIS and
     * MISSCALL.
     */
    public boolean isWorking() {
        if (this.mCurrentState == ScreenState.IDLE || this.mCurrentState == ScreenState.CALL_END) {
            return false;
        }
        AILog.d(TAG, "Call isWorking. CurrentState: " + this.mCurrentState, LogLevel.RELEASE);
        return true;
    }

    public boolean isOffHooked() {
        return this.mCurrentState == ScreenState.OFFHOOKED;
    }

    /**
     * Listeners are cleared before moving to IDLE, so that last state change reaches no one; the
     * base then drops the navigator.
     */
    @Override
    public void destroy() {
        this.mCallingContactInfo = null;
        this.mListeners.clear();
        setCurrentState(ScreenState.IDLE);
        super.destroy();
    }

    /**
     * Logs only when the value actually changes.
     */
    public void setHasMissCallWhenCallEnded(boolean hasMissCallMsg) {
        if (this.mHasMissCallMsg != hasMissCallMsg) {
            this.mHasMissCallMsg = hasMissCallMsg;
            AILog.d(TAG, "setHasMissCallWhenCallEnded:" + this.mHasMissCallMsg);
        }
    }

    /**
     * Returns the value held before the call. For example, with the flag true, passing false
     * returns true and leaves the flag false.
     */
    public boolean getAndSetHasMissCallWhenCallEnded(boolean hasMissCallMsg) {
        boolean hasMissCall = this.mHasMissCallMsg;
        if (this.mHasMissCallMsg != hasMissCallMsg) {
            this.mHasMissCallMsg = hasMissCallMsg;
            AILog.d(TAG, "getAndSetHasMissCallWhenCallEnded: current:" + hasMissCall + " ,dest:" + this.mHasMissCallMsg);
        } else {
            AILog.d(TAG, "getHasMissCallWhenCallEnded: current:" + hasMissCall);
        }
        return hasMissCall;
    }
}
