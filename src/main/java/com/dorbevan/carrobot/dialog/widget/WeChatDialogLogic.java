/*
 * Drives the in-car WeChat message panel: it takes incoming messages from WxIncomingMsgQueue and
 * state callbacks from WeChatManager, and turns keys and timeouts into text commands for SdsBrain.
 * A new message passes through updateIncomingMsg to WeChatManager. The manager then answers with
 * onWcStateChanged and the confirm callbacks, which update the view, the badge and a countdown.
 * When the countdown finishes or a key is pressed, performConfirm or performIgnore sends a label
 * such as send or ignore. Call order matters: resume registers the listeners and pulls any unread
 * message, pause drops only the queue and EventBus listeners, and stop drops all of them and hides
 * the panel.
 */
package com.dorbevan.carrobot.dialog.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.PageConstants.PageIndicator;
import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.KeyDownEvent;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.service.AutoReplyService;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TTSInfo.TTSType;
import com.dorbevan.carrobot.ui.screen.manager.BaseListener;
import com.dorbevan.carrobot.ui.screen.manager.BaseManager;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager.WcUIState;
import com.dorbevan.carrobot.ui.screen.manager.WeChatManager.WeChatListener;
import com.dorbevan.carrobot.wechat.utils.WxContact;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue.WxIncomingMsgListener;
import com.dorbevan.util.CountDownHelper;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class WeChatDialogLogic implements BaseListener, WeChatListener {

    private static final String TAG = "WeChatLogic";

    private Context context;
    /**
     * View that receives state, message, badge, ASR and countdown updates; it may be null, so
     * every use is null-checked.
     */
    private WeChatMsgView uiListener;
    /**
     * Last ASR result from onWcInputContentResult; its isAudio flag picks the 4 s or 15 s
     * countdown and decides whether a finished countdown confirms or ignores.
     */
    private WeChatAsrRealBackInfo asrBackInfo;

    private CountDownHelper countDown;

    /**
     * Local record of panel visibility, starting as GONE; setVisibility notifies the listener only
     * when this value changes.
     */
    private int visibility = View.GONE;

    /**
     * Copy of the last state pushed by WeChatManager, replayed by restoreUI; getUiState reads the
     * manager's live state instead.
     */
    private WcUIState uiState;
    Object stateObject;

    /**
     * Message currently shown; it also limits badge counts and unread queries to this sender, and
     * it is set to null once that sender's queue is empty.
     */
    private WeChatIncomingMsgInfo msgInfo;
    private WeChatVisibilityListener visibilityListener;

    /**
     * These labels are sent as UI text input to SdsBrain, so changing one changes the command the
     * dialog engine receives.
     */
    protected final String ignoreLabel = "忽略";
    protected final String broadcastLabel = "播报";
    protected final String replyLabel = "回复";
    protected final String repeatLabel = "重说";

    protected final String sendLabel = "发送";

    protected final String naviLabel = "导航";
    protected final String cancelLabel = "取消";

    protected final String exitLabel = "退出";

    /**
     * Lets only one incoming message at a time start a manager flow; resetState clears it so the
     * next message can start one.
     */
    private boolean wxMsgProcessing = false;

    /**
     * Set when a TTS confirmation countdown starts; onWcShow uses it once to call addWhiteCount
     * and then clears it.
     */
    private boolean ttsConfirmed = false;
    private boolean reserved = false;

    /**
     * Messages captured on key-down in onEventMainThread; on key-up only the first one is put back
     * in the queue, and the list is cleared.
     */
    private ArrayList<WeChatIncomingMsgInfo> pendingMsgs = new ArrayList<WeChatIncomingMsgInfo>();

    /**
     * Main-thread handler used to delay singleIgnore in onExitAction.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Page tag passed to every CountlyTracker report from this class.
     */
    private PageIndicator pageIndicator = PageIndicator.navi_wechat;

    /**
     * Tracks WeChatManager registration on its own, because pause leaves the manager listener
     * registered while stop removes it.
     */
    private boolean listenerRegistered = false;

    /**
     * Kept as a field so that unregisterWcListener removes the same instance that
     * registerWcListener added.
     */
    private WxIncomingMsgListener wcListener = new WxIncomingMsgListener() {
        @Override
        public void onMessage(WeChatIncomingMsgInfo msgInfo) {
            updateIncomingMsg(msgInfo);
        }
    };

    /**
     * Wires the countdown callback once; the helper is reused by every restart and cancel.
     */
    public WeChatDialogLogic(Context context) {
        this.context = context;
        countDown = new CountDownHelper();
        countDown.setListener(new CountDownCallback());
    }

    /**
     * Implemented by the panel host: setVisible runs on every visibility change, onShow when the
     * panel enters from GONE, and onHide when it leaves.
     */
    public interface WeChatVisibilityListener {
        void setVisible(boolean show);

        void onShow();

        void onHide(boolean animation);
    }

    private void sendSdsText(String text) {
        SdsBrain.getInstance().sendUiInput(text);
    }

    /**
     * Replays the current state at once, so a view attached late or replaced shows the live dialog
     * and not a blank panel.
     */
    public void setUiListener(WeChatMsgView uiListener) {
        this.uiListener = uiListener;
        restoreUI();
    }

    /**
     * Replays the cached state, then calls the matching confirm or show callback with msgInfo,
     * which also restarts the countdown. Example: a view reattached in ST_REPLY_CONFIRM runs
     * onWcReplyConfirm, which shows the message, starts a new 15 s countdown and reports the speak
     * event again.
     */
    private void restoreUI() {
        if (uiListener != null && uiState != null) {
            uiListener.onStateChanged(uiState, stateObject);
            AILog.d(TAG, "restoreUI, MsgInfo: " + msgInfo);
            if (uiState == WcUIState.ST_NAVI_CONFIRM) {
                if (msgInfo != null)
                    onWcNaviConfirm(msgInfo);
            } else if (uiState == WcUIState.ST_TTS_AUDIO_CONFIRM || uiState == WcUIState.ST_TTS_TXT_CONFIRM) {
                if (msgInfo != null)
                    onWcTtsConfirm(msgInfo);
            } else if (uiState == WcUIState.ST_REPLY_CONFIRM) {
                if (msgInfo != null)
                    onWcReplyConfirm(msgInfo);
            } else if (uiState == WcUIState.ST_WX_SHOW || uiState == WcUIState.ST_WXCONT_INPUT || uiState == WcUIState.ST_WAITING_SND_ORDER) {
                if (msgInfo != null)
                    onWcShow(msgInfo);
            }

            // Runs even when msgInfo is null; showBadgeCount then does nothing.
            showBadgeCount(msgInfo);

            if (visibilityListener != null) {
                // Reapplies visibility only while the manager is neither idle nor exited.
                if (isWorking()) {
                    visibilityListener.setVisible(visibility == View.VISIBLE);
                }
            }
        }
    }


    public void setPageIndicator(PageIndicator indicator) {
        pageIndicator = indicator;
    }

    /* public API */
    public void resume() {
        AILog.d(TAG, "onResume()");
        registerListeners();
        if (!hasUnReadMsg(true)) {
            if (!WeChatManager.getInstance(context).isWcLoggedIn()) {
                AILog.d(TAG, "onResume(), notifySdsSessionTimeout");
                WeChatManager.getInstance(context).notifySdsSessionTimeout();
            }
        }
        maybeResumeCountDown();
    }

    /**
     * Keeps the WeChatManager listener (false), so state callbacks still arrive while hidden; only
     * queue and EventBus delivery stop.
     */
    public void pause() {
        AILog.d(TAG, "onPause()");
        unregisterListeners(false);
        maybePauseCountDown();
    }

    /**
     * Always returns null; it removes every listener and hides the panel, with animation when
     * isBtPage is true.
     */
    public Bundle stop(boolean isBtPage) {
        AILog.d(TAG, "onStop()");
        unregisterListeners(true);
        resetState(isBtPage, true);
        return null;
    }

    /**
     * Safe to call twice; each registration is guarded, and the EventBus check avoids registering
     * the same subscriber again, which EventBus rejects.
     */
    private void registerListeners() {
        if (!listenerRegistered) {
            WeChatManager.getInstance(context).registerListener(this);
            listenerRegistered = true;
        }
        registerWcListener();
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        AILog.d(TAG, "registerWeChatListener");
    }

    private void unregisterListeners(boolean unregisterSdsListener) {

        if (unregisterSdsListener) {
            if (listenerRegistered) {
                WeChatManager.getInstance(context).unRegisterListener(this);
                listenerRegistered = false;
            }
        }
        unregisterWcListener();
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        AILog.d(TAG, "unRegisterWeChatListener");
    }

    private void registerWcListener() {
        WxIncomingMsgQueue.getInstance().registerListener(wcListener);
    }

    private void unregisterWcListener() {
        WxIncomingMsgQueue.getInstance().unregisterListener(wcListener);
    }

    /**
     * Looks up the current sender's queue if a message is shown, and otherwise the top of the
     * whole queue. With notify set, the found message is fed into updateIncomingMsg.
     */
    public boolean hasUnReadMsg(boolean notify) {
        AILog.d(TAG, "queryHasUnReadWeChatIncomingMsg(), notify:" + notify);

        boolean hasUnReadMsg = queryMsgAndNotify(msgInfo == null ? null : msgInfo.getUserName(), notify);

        AILog.d(TAG, "queryHasUnReadWeChatIncomingMsg(), hasUnReadMsg:" + hasUnReadMsg);
        return hasUnReadMsg;
    }

    /**
     * With notify and no message found, updateIncomingMsg gets null and ignores it, so the result
     * is false with no side effect.
     */
    private boolean queryMsgAndNotify(String userName, boolean notify) {
        WeChatIncomingMsgInfo msgInfo;
        if (TextUtils.isEmpty(userName)) {
            msgInfo = WxIncomingMsgQueue.getInstance().peekTopMsgInfo();
        } else {
            msgInfo = WxIncomingMsgQueue.getInstance().peekMsgInfo(userName);
        }
        if (notify) {
            updateIncomingMsg(msgInfo);
        }
        return msgInfo != null;
    }

    /**
     * Pauses only in the four confirm states, or while waiting for the send order after an audio
     * ASR result; in other states the countdown keeps running.
     */
    private void maybePauseCountDown() {
        if (getUiState() == WcUIState.ST_TTS_AUDIO_CONFIRM || getUiState() == WcUIState.ST_TTS_TXT_CONFIRM
                || (getUiState() == WcUIState.ST_NAVI_CONFIRM || getUiState() == WcUIState.ST_REPLY_CONFIRM)) {
            countDown.pauseCountDown();
            AILog.i(TAG, "maybePauseCountDown()");
        } else if (getUiState() == WcUIState.ST_WAITING_SND_ORDER && isAudioAsr()) {
            countDown.pauseCountDown();
            AILog.i(TAG, "maybePauseCountDown()");
        }
    }

    private void maybeResumeCountDown() {
        if (getUiState() == WcUIState.ST_TTS_AUDIO_CONFIRM || getUiState() == WcUIState.ST_TTS_TXT_CONFIRM
                || (getUiState() == WcUIState.ST_NAVI_CONFIRM || getUiState() == WcUIState.ST_REPLY_CONFIRM)) {
            countDown.resumeCountDown();
            AILog.i(TAG, "maybeResumeCountDown()");
        } else if (getUiState() == WcUIState.ST_WAITING_SND_ORDER && isAudioAsr()) {
            countDown.resumeCountDown();
            AILog.i(TAG, "maybeResumeCountDown()");
        }
    }

    /**
     * Cancels first so that only one countdown is active. Waiting to send an audio message gives
     * 4000 ms; every other state gives 15000 ms, including waiting to send a text result.
     */
    public void restartCountDown() {
        countDown.cancelCountDown();
        int totalTime;
        if (getUiState() == WcUIState.ST_WAITING_SND_ORDER && isAudioAsr()) {
            totalTime = 4000;
        } else {
            totalTime = 15000;
        }
        countDown.startCountDown(totalTime);
        AILog.i(TAG, "reStartCountDown() totalTime:" + totalTime);
    }

    public void stopCountDown() {
        countDown.cancelCountDown();
        AILog.i(TAG, "stopCountDown()");
    }

    /**
     * Always returns false, so the key is never reported as consumed. Back and up send exit during
     * content input and ignore otherwise, without the BLE check that left and right go through.
     */
    public boolean handleKey(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (uiState == WcUIState.ST_WXCONT_INPUT)
                    sendSdsText(exitLabel);
                else
                    sendSdsText(ignoreLabel);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                ignoreCurrent();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                confirmCurrent();
                break;
        }
        return false;
    }

    private WcUIState getUiState() {
        return WeChatManager.getInstance(context).getCurrentState();
    }

    private void ignoreCurrent() {
        performIgnore(false);
    }

    /**
     * Does nothing while the BLE service is connected, and does nothing in states not listed. In
     * ST_WAITING_SND_ORDER a timeout sends cancel and a key sends repeat, but both are reported
     * with the ignore label.
     */
    private void performIgnore(boolean fromTimeout) {
        if (!BtLeCommServiceConnector.getInstance().isConnected()) {
            switch (getUiState()) {
                case ST_TTS_AUDIO_CONFIRM:
                case ST_TTS_TXT_CONFIRM:
                    sendSdsText(ignoreLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, ignoreLabel, "ttsConfirm");
                    break;
                case ST_REPLY_CONFIRM:
                    sendSdsText(ignoreLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, ignoreLabel, "replyConfirm");
                    break;
                case ST_NAVI_CONFIRM:
                    sendSdsText(ignoreLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, ignoreLabel, "fromFriendsNaviConfirm");
                    break;
                case ST_WXCONT_INPUT:
                    sendSdsText(ignoreLabel);
                    break;
                case ST_WAITING_SND_ORDER:
                    if (fromTimeout) {
                        sendSdsText(cancelLabel);
                    } else {
                        sendSdsText(repeatLabel);
                    }
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, ignoreLabel, "sendConfirm");
                    break;
                case ST_SESSION_TIMEOUT:
                    sendSdsText(cancelLabel);
                    break;
            }
        }
    }

    private void confirmCurrent() {
        performConfirm(false);
    }

    /**
     * Same BLE guard as performIgnore; there is no confirm case for content input or session
     * timeout, so the right key does nothing there.
     */
    private void performConfirm(boolean fromTimeout) {
        if (!BtLeCommServiceConnector.getInstance().isConnected()) {
            switch (getUiState()) {
                case ST_TTS_AUDIO_CONFIRM:
                case ST_TTS_TXT_CONFIRM:
                    sendSdsText(broadcastLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, broadcastLabel, "ttsConfirm");
                    break;
                case ST_REPLY_CONFIRM:
                    sendSdsText(replyLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, replyLabel, "replyConfirm");
                    break;
                case ST_NAVI_CONFIRM:
                    sendSdsText(naviLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, naviLabel, "fromFriendsNaviConfirm");
                    break;
                case ST_WAITING_SND_ORDER:
                    sendSdsText(sendLabel);
                    CountlyTracker.reportUiInput(fromTimeout, pageIndicator, sendLabel, "sendConfirm");
                    break;
            }
        }
    }

    /**
     * Leaving always hides and calls onHide. Entering acts only from GONE, so repeated enter calls
     * never fire onShow twice.
     */
    private void handleEnterState(boolean animation, boolean enter) {
        int visible = getVisibility();
        AILog.d(TAG, "wcEnterCallback(), enter:" + enter + ", visible:" + visible);

        if (!enter) {// 目的执行消失
            setVisibility(View.GONE);
            if (visibilityListener != null) {
                visibilityListener.onHide(animation);
            }
        }
        else if (View.GONE == visible && enter) {
            setVisibility(View.VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onShow();
            }
        }
    }

    private void setVisibility(int v) {
        if (this.visibility == v) {
            AILog.d(TAG, "setVisibility() equals ignore, visibility:" + (v == View.VISIBLE));
        } else {
            AILog.d(TAG, "setVisibility(), visibility:" + (v == View.VISIBLE));
            this.visibility = v;
            if (visibilityListener != null) {
                visibilityListener.setVisible(v == View.VISIBLE);
            }
        }
    }

    private int getVisibility() {
        return visibility;
    }


    /**
     * The badge is refreshed for every message, but only the first one that arrives while not
     * processing goes to the manager. Later ones wait in the queue until resetState clears the
     * flag.
     */
    private void updateIncomingMsg(WeChatIncomingMsgInfo msgInfo) {
        AILog.d(TAG, "updateWeChatIncomingMsgInfo(), msg:" + msgInfo + ", mWxMsgProcessing:" + wxMsgProcessing);

        if (msgInfo != null) {
            showBadgeCount(msgInfo);

            if (!wxMsgProcessing) {
                setWxMsgProcessing(true);

                WeChatManager.getInstance(context).incomingWxMsgInputFeedback(msgInfo);
            }
        }
    }

    /**
     * Counts only when nothing is shown or the message comes from the shown sender. Example: A is
     * shown with 3 queued and a message from B arrives; the badge stays at A's count.
     */
    private void showBadgeCount(WeChatIncomingMsgInfo msg) {
        AILog.d(TAG, "showBadgeCount(), mWeChatIncomingMsgInfo:" + msgInfo + ", msg:" + msg);
        if (msg != null
                && ((msgInfo == null) || (msgInfo != null && TextUtils.equals(msg.getUserName(), msgInfo.getUserName())))) {

            if (uiListener != null) {
                int leftCount = queryUnReadMsgCount(msg.getUserName());
                uiListener.setBadgeCount(leftCount);
            }
        }
    }

    /**
     * Stores the argument even when it is null, which clears the current message without touching
     * the view.
     */
    private void updateMsgShow(WeChatIncomingMsgInfo msgInfo) {
        AILog.d(TAG, "updateIncomingMsgInfoShow(), msg:" + msgInfo);
        if (msgInfo != null) {
            if (uiListener != null) {
                uiListener.showIncomingMsg(msgInfo);
            }
        }

        this.msgInfo = msgInfo;
    }

    @Override
    public void onWcInputContentResult(WeChatAsrRealBackInfo backInfo) {

        this.asrBackInfo = backInfo;

        if (uiListener != null) {
            uiListener.showAsrResult(backInfo);
        }
    }

    @Override
    public void onWcNaviConfirm(WeChatIncomingMsgInfo msg) {
        AILog.d(TAG, "onWxNaviConfirm, msg:" + msg);

        updateMsgShow(msg);

        showBadgeCount(msg);

        restartCountDown();
    }

    /**
     * An unsupported message is broadcast at once with no countdown; otherwise a 15 s confirmation
     * starts. msg must not be null, since isUnsupported is called on it.
     */
    @Override
    public void onWcTtsConfirm(WeChatIncomingMsgInfo msg) {
        AILog.d(TAG, "onWxTtsConfirm(), msg:" + msg);

        updateMsgShow(msg);

        if (msg.isUnsupported()) {
            sendSdsText(broadcastLabel);
            CountlyTracker.reportUiAction(pageIndicator, broadcastLabel, "ttsConfirm");
        } else {
            restartCountDown();
            ttsConfirmed = true;
        }
    }

    @Override
    public void onWcReplyConfirm(WeChatIncomingMsgInfo msgInfo) {
        AILog.d(TAG, "onWcReplyConfirm(), msg:" + msgInfo);
        updateMsgShow(msgInfo);
        restartCountDown();
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "wc.speak.count"));
    }

    /**
     * Clears every queued message from the shown sender, not just the shown one, then hides the
     * panel.
     */
    @Override
    public void onWcTtsIgnore() {
        batchIgnore();

        WeChatManager.getInstance(context).subtractWhiteCount();
    }

    /**
     * Removes only the shown message and hides the panel; the user name argument is not used.
     */
    @Override
    public void onWcReplyIgnore(String userName) {
        singleIgnore(true);
    }

    @Override
    public void onWcNaviIgnore(String userName) {
        singleIgnore(true);
    }

    /**
     * Consumes the ttsConfirmed flag, so addWhiteCount runs once for each confirmed TTS and not on
     * every show.
     */
    @Override
    public void onWcShow(WeChatIncomingMsgInfo msg) {
        AILog.d(TAG, "onWcShow(), mTtsConfirm:" + ttsConfirmed);

        updateMsgShow(msg);

        showBadgeCount(msg);

        if (ttsConfirmed) {
            WeChatManager.getInstance(context).addWhiteCount();
            ttsConfirmed = false;
        }

        CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "wc.main.recv.wc.count"));
    }

    @Override
    public void onDisAction() {
        AILog.d(TAG, "onDisAction()");
    }

    /**
     * The date parameter carries the sender's user name; that sender's queued message is looked up
     * and handed to the manager for playback.
     */
    @Override
    public void onWcConcerned(boolean success, String date) {
        AILog.d(TAG, "onWcConcerned(), concerned:" + success);
        if (success) {

            String userName = date;
            if (userName == null) {
                AILog.e(TAG, "onEvent(), WxQryEvent wxId == null !!!");
            }

            WeChatIncomingMsgInfo msgToPlay = WxIncomingMsgQueue.getInstance().peekMsgInfo(userName);

            WeChatManager.getInstance(context).sdsMsgWxIn(msgToPlay, userName);
        }
    }

    @Override
    public void onWcInputOrder() {
    }

    @Override
    public void onWcSend(WxContact contact, String curSendMsg) {
        stopCountDown();
    }

    @Override
    public void onWcSendResult(String wxId, int result) {
    }

    @Override
    public void onIni() {
    }

    @Override
    public void onWxContentIn(WxContact contact) {
    }

    @Override
    public void onWxChatChange(String delChatId, String topId) {
    }

    /**
     * Ignores both arguments and only signals a chat change to the manager, with every field null.
     */
    @Override
    public void onWcChatIndex(boolean hasUnread, int unreadChatCount) {
        WeChatManager.getInstance(context).sdsMsgWcChatChange(null, null, null);
    }

    /**
     * Caches the state before dispatching, so restoreUI can later replay it to a new view.
     */
    @Override
    public void onWcStateChanged(WcUIState state, Object object) {
        uiState = state;
        stateObject = object;
        dispatchStateChange(state, object);
    }

    @Override
    public void onSelectIndexAction(int num) {
    }

    /**
     * Hides at once. If a reply is pending, the message is ignored right away; otherwise after
     * 1500 ms, and the delayed run uses whatever msgInfo holds at that moment.
     */
    @Override
    public void onExitAction(UIAction action) {
        final boolean toMainPage = BaseManager.goToMainPageWhenExit(action);

        AILog.d(TAG, "onExitAction(), toMainPage:" + toMainPage + ",WC_SENDING_SUCESS:" + AutoReplyService.replyPending);
        setVisibility(View.GONE);
        if (AutoReplyService.replyPending) {
            singleIgnore(toMainPage);
        } else {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    singleIgnore(toMainPage);
                }
            }, 1500);
        }
    }

    @Override
    public void onOrderSel() {
        AILog.d(TAG, "onOrderSel()");
        restartCountDown();
    }

    /**
     * The countdown stops while TTS speaks and restarts when speech ends, so the user gets the
     * full time after hearing the message.
     */
    @Override
    public void onWcTtsStateChange(boolean isover) {
        AILog.i(TAG, "onWcTtsStateChange(), ttsEnd:" + isover);
        if (isover) {
            restartCountDown();
        } else {
            stopCountDown();
        }
    }

    @Override
    public void onWxLoginIni() {
    }

    @Override
    public void onWxGotShowContacts() {
    }

    @Override
    public void onWxContactSel(List<WxContact> lists) {
    }

    @Override
    public void onNextAll() {
    }

    @Override
    public void onWxScanned() {
    }

    @Override
    public void onWxLoginDone() {
    }

    @Override
    public void onRecorderRms(float value) {
    }

    @Override
    public void onRecorderStart() {
    }

    @Override
    public void onRecorderStop() {
        // Resumes the countdown that voice detection paused.
        maybeResumeCountDown();
    }

    @Override
    public void onRecorderDetectVoice() {
        maybePauseCountDown();
    }

    @Override
    public void onRecorderError(int error) {
    }

    @Override
    public void onRecorderResult(String command) {
    }

    @Override
    public void onNextBack() {
    }

    @Override
    public void onTTSContent(String content) {
    }


    /**
     * Removes just the shown message. msgInfo stays set while the sender still has queued
     * messages, so the badge and unread lookups stay on that sender. Example: 2 queued, one
     * removed, 1 left, msgInfo kept.
     */
    private void singleIgnore(boolean toMainPage) {
        AILog.d(TAG, "singleIgnore(), hide:" + toMainPage);

        if (msgInfo != null) {
            String userName = msgInfo.getUserName();
            WxIncomingMsgQueue.getInstance().rmIncomingMsg(msgInfo);

            int leftCount = queryUnReadMsgCount(userName);
            AILog.d(TAG, "singleIgnore(), queryUnReadMsgCount:" + leftCount);
            if (leftCount == 0) {
                msgInfo = null;
            }
        }

        resetState(true, toMainPage);
    }

    private void batchIgnore() {
        AILog.d(TAG, "batchIgnore()");

        if (msgInfo != null) {
            WxIncomingMsgQueue.getInstance().clearQueue(msgInfo.getUserName());
            msgInfo = null;
        }

        resetState(true, true);
    }

    /**
     * Clearing the processing flag lets the next incoming message start a flow; queued WeChat TTS
     * is also dropped. The panel is hidden only when hide is true.
     */
    private void resetState(boolean animation, boolean hide) {
        AILog.d(TAG, "reset(), hide:" + hide);

        ttsConfirmed = false;

        setWxMsgProcessing(false);

        stopCountDown();
        TTSManager.getInstance().clear(TTSType.WeChatType);

        if (hide) {
            handleEnterState(animation, false);
        }
    }

    private void setWxMsgProcessing(boolean processing) {
        AILog.d(TAG, "setWxMsgProcessing(), processing:" + processing);
        wxMsgProcessing = processing;
    }

    /**
     * A null or empty user name gives 0 without asking the queue.
     */
    private int queryUnReadMsgCount(String userName) {
        int leftCount = 0;
        if (!TextUtils.isEmpty(userName)) {
            leftCount = WxIncomingMsgQueue.getInstance().getQueueSize(userName);
        }

        AILog.d(TAG, "queryUnReadMsgCount(), leftCount:" + leftCount);
        return leftCount;
    }


    public void setVisibilityListener(WeChatVisibilityListener l) {
        AILog.d(TAG, "setWeChatListener(), listener:" + l);
        visibilityListener = l;
    }

    /**
     * The listed states show the panel if it is hidden and are passed to the view; any other state
     * is only logged, so the view never receives it.
     */
    private void dispatchStateChange(WcUIState state, Object object) {
        switch (state) {
            case ST_TTS_AUDIO_CONFIRM:
            case ST_TTS_TXT_CONFIRM:
            case ST_REPLY_CONFIRM:
            case ST_NAVI_CONFIRM:
            case ST_WXCONT_INPUT:
            case ST_WAITING_SND_ORDER:
            case ST_WAITING_SND_RESULT:
            case ST_WX_SHOW:
                AILog.d(TAG, "onStateChanged(), state:" + state);
                if (getVisibility() != View.VISIBLE) {
                    handleEnterState(true, true);
                }
                if (uiListener != null) {
                    uiListener.onStateChanged(state, object);
                }
                break;
            default:
                AILog.w(TAG, "unconcerned state:" + state + " in current screen, return");
                break;
        }
    }

    /**
     * Reads the manager's live state; every state except idle and exit counts as working.
     */
    public boolean isWorking() {
        WcUIState state = WeChatManager.getInstance(context).getCurrentState();
        return state != WcUIState.ST_IDLE && state != WcUIState.ST_EXIT;
    }

    /**
     * Each tick updates the gesture tip for the live state. When time runs out, an audio send wait
     * is confirmed (sent) and every other state is ignored.
     */
    private class CountDownCallback implements CountDownHelper.CountDownListener {
        @Override
        public void onSecondsChanged(int seconds) {
            if (uiListener != null) {
                uiListener.updateGestureTip(getUiState(), seconds);
            }
        }

        @Override
        public void onFinished(String id) {
            AILog.i(TAG, "WcOnCountDown fire, onFinish(), state:" + getUiState() + " ,isAudioType:" + isAudioAsr());
            if (isWaitingAudioSend()) {
                performConfirm(true);
            } else {
                performIgnore(true);
            }
        }
    }

    private boolean isAudioAsr() {
        return asrBackInfo != null && asrBackInfo.isAudio();
    }

    private boolean isWaitingAudioSend() {
        return getUiState() == WcUIState.ST_WAITING_SND_ORDER && isAudioAsr();
    }

    /**
     * EventBus delivers this on the main thread. On key-down while working, the shown message is
     * saved and ignore is triggered. On key-up the first saved message goes back into the queue
     * with its pending intent, and resume runs if anything is unread.
     */
    public void onEventMainThread(KeyDownEvent event) {
        if (event.isDown()) {
            if (isWorking()) {
                if (msgInfo != null)
                    pendingMsgs.add(msgInfo);
                SdsSampleMessages.onIgnoreRecognized();
            }
        } else {
            if (pendingMsgs != null && pendingMsgs.size() > 0) {
                WeChatIncomingMsgInfo info = pendingMsgs.get(0);
                WxIncomingMsgQueue.getInstance().addIncomingMsg(info);
                WxIncomingMsgQueue.getInstance().notifyListeners(info);
                WeChatManager.getInstance(LauncherApplication.getInstance()).addPendingIntent(info.getUserName(), info.getPendingIntent());
                pendingMsgs.clear();
            }
            // Called with notify false so the message is not fed in twice; resume performs the
            // notifying query itself.
            if (hasUnReadMsg(false)) {
                AILog.d(TAG, "onEventMainThread detect exit wechat IncomingMsg, has unread msg, resume query.", LogLevel.RELEASE);
                resume();
            }
        }

        AILog.d(TAG, "onEventMainThread IncomingMsg Event:" + event.toString() + ",isWorking:" + isWorking());
    }

}
