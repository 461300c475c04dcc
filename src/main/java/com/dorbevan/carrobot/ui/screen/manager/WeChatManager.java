/*
 * Connects the WeChat screen's UI actions, EventBus events and the dialogue engine SdsBrain
 * through one shared instance. That instance tracks the current UI state, the contact being
 * chatted with and the content waiting to be sent. onUIAction routes each view action to a
 * handler, which usually calls transferState and then sends one specific callback to every
 * registered WeChatListener. transferState records the new WcUIState, passes it to all listeners
 * and switches TTS ducking on or off. The sdsMsg* methods wrap state in JSON SdsMessages for
 * SdsBrain, and the onEvent handlers react to bus events by notifying listeners or dispatching
 * those messages. Sending uses the content stored by the last final recognition result: text goes
 * straight to WxFsm, while an audio file is uploaded first and the returned link is sent instead.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.WeChatAsrRealBackInfo;
import com.dorbevan.carrobot.bean.WeChatIncomingMsgInfo;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.CodeEvent;
import com.dorbevan.carrobot.event.LabelEvent;
import com.dorbevan.carrobot.event.MessageEvent;
import com.dorbevan.carrobot.event.TextEvent;
import com.dorbevan.carrobot.event.TtsEvent;
import com.dorbevan.carrobot.event.ValueEvent;
import com.dorbevan.carrobot.event.VisibleEvent;
import com.dorbevan.carrobot.event.WakeupEvent;
import com.dorbevan.carrobot.model.WeChatContactsData;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.server.request.wechat.UserRecorderRequest;
import com.dorbevan.carrobot.server.response2.UserRecorderResponse;
import com.dorbevan.carrobot.service.UpdateResourceService;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.tts.bean.WeChatTTSInfo;
import com.dorbevan.carrobot.wechat.utils.WxContact;
import com.dorbevan.carrobot.wechat.utils.WxFlagSetter;
import com.dorbevan.carrobot.wechat.utils.WxFsm;
import com.dorbevan.carrobot.wechat.utils.WxIncomingMsgQueue;
import com.dorbevan.carrobot.wechat.utils.WxWhiteBlackList;
import com.dorbevan.util.FileObserverManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Process-wide singleton created lazily by getInstance and torn down by destroy; the listener list
 * mListeners and the cached-action handling are inherited from BaseManager, and every listener in
 * that list is cast to WeChatListener when notified.
 */
public class WeChatManager extends BaseManager {
    private static final String TAG = "WeChatManager";
    /**
     * Holds the single instance; destroy sets it back to null so the next getInstance builds a
     * fresh manager.
     */
    private static WeChatManager mWeChatManager;

    /**
     * Upper bound on a spoken contact position: the ValueEvent handler rejects any zero-based
     * index of 8 or more, even if the shown contact list is longer.
     */
    public static final int MAX_RECENT_CONTACTS = 8;
    /**
     * Upper bound on the index chosen among similar contacts; onActionWxSelectIndex turns any
     * index outside 0..3 into -1 before reporting it.
     */
    public static final int MAX_SIMILAR_CONTACTS = 4;

    /**
     * UI states passed to listeners through onWcStateChanged; only ST_WXCONT_INPUT has a side
     * effect here, because transferState ducks TTS volume while in it.
     */
    public enum WcUIState {
        ST_IDLE,
        ST_REQING_QRCODE,
        ST_QRCODE_SCANED,
        ST_LOGIN_DONE,
        ST_SHOW_CONTACTS,
        ST_SELING_CONTACTS,
        ST_SELING_SIMIL_CONTACTS,
        ST_ENTER_CHATVIEW,
        ST_INPUT_ORDER,
        ST_WXCONT_INPUT,
        ST_WAITING_SND_ORDER,
        ST_WAITING_SND_RESULT,
        ST_WAITING_NEXT_ORDER,//Page change
        ST_WAITING_BACK_ORDER,//Page change
        ST_SESSION_TIMEOUT,
        ST_NAVI_CONFIRM,
        ST_TTS_AUDIO_CONFIRM,
        ST_TTS_TXT_CONFIRM,
        ST_WX_SHOW,
        ST_REPLY_CONFIRM,
        ST_PERFORM_ORDER_ING,//Order executing
        ST_EXIT,
        ST_MAX
    }
	
	/**
	 * Pending intents keyed by id; every access synchronizes on the map itself, so callers on
	 * different threads see a consistent map.
	 */
	private Map<String, PendingIntent> pendingIntentMap = new HashMap<>();
    /**
     * Last incoming message peeked from WxIncomingMsgQueue by the TTS-confirm, show or
     * navi-confirm handlers; the reply-confirm handler reuses whatever value they left here.
     */
    private WeChatIncomingMsgInfo mWeChatIncomingMsgInfo = null;

    private WxFsm mWxFsm;
    private boolean mForeground = false;
    /**
     * Current UI state, written only by transferState and read back by getCurrentState.
     */
    private WcUIState mState = WcUIState.ST_IDLE;

    private Context mContext;
    /**
     * Id of the contact currently being chatted with, set through setWxToUserId from the action
     * data; send, whitelist counting and concern events are all keyed on it.
     */
    private String mChatingWithWxId;
    /**
     * Contact standing for the user; it is passed as the state data and the sender bean when a
     * send starts.
     */
    private WxContact mMineBean;
    private WxFlagSetter mWcFlagSetter;
    private boolean wcSessiontimeoutFlag;


    /**
     * Label from the last login-check event; sdsMsgWcRecentContactsTts sends it once and then
     * clears it.
     */
    private String mCandidate;
    /**
     * Size of the last contact list shown for selection, so a spoken index can be resolved against
     * it; -1 means no list is pending, and the index handler resets it to -1 after each use.
     */
    private int mContactListSize;

    private WxWhiteBlackList mWcWhiteBlackList;
    /**
     * Content captured from the final speech-recognition result, waiting to be sent; cleared once
     * it has been handed to WxFsm.
     */
    private WeChatAsrRealBackInfo mSendWxContent;


    /**
     * Registers with EventBus first so bus events reach the onEvent methods, then builds the
     * helpers; the white/black list is initialised before its black list is handed to WxFsm as
     * contacts to ignore.
     */
    private WeChatManager(Context context) {
        EventBus.getDefault().register(this);

        mContext = context;
        // A null context falls back to the application context, because the helpers below and
        // startService need a usable one.
        if (null == mContext) {
            mContext = LauncherApplication.getAppContext();
        }
        wcSessiontimeoutFlag = false;

        mChatingWithWxId = null;
        mCandidate = null;
        mSendWxContent = null;
        mContactListSize = -1;

        mMineBean = new WxContact(null, "我", null);
        // The callback fires when WxFlagSetter reaches its target flags; onActionWxLoginDone sets
        // one of those flags.
        mWcFlagSetter = new WxFlagSetter(new FlagAllSetCallback());
        mWcWhiteBlackList = new WxWhiteBlackList(mContext);
        mWcWhiteBlackList.init();
        mWxFsm = WxFsm.getInstance(mContext.getApplicationContext());
        mWxFsm.addIgnoreList(mWcWhiteBlackList.getBlackList());
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context argument is used
     * only by the call that creates it.
     */
    public static synchronized WeChatManager getInstance(Context context) {
        if (mWeChatManager == null) {
            mWeChatManager = new WeChatManager(context);
        }
        return mWeChatManager;
    }

    /**
     * Scans the array and keeps overwriting the result, so the wx_id of the last non-null object
     * wins; for example [{"wx_id":"a"},{"wx_id":"b"}] gives "b". A null or empty array gives null.
     */
    private String getWxId(JSONArray jsonArray) {
        String wxid = null;
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (null == obj) {
                    continue;
                }
                wxid = obj.optString("wx_id");
            }
        }

        return wxid;
    }

    /**
     * Asks UpdateResourceService to rebuild the WeChat contact speech resources; the ctx argument
     * is ignored in favour of mContext.
     */
    private void startUpdateAsrResource(Context ctx) {
        Intent intent = new Intent(mContext, UpdateResourceService.class);
        intent.setAction("com.quavador.action_res_wechat_contact_update");
        mContext.startService(intent);
    }

    /**
     * Called on every listener register and unregister; it assigns false to the foreground flag
     * that onUIAction reads.
     */
    private void setWeChatForeground() {
        mForeground = false;
        AILog.d(TAG, "setWeChatForeground(), foreground:" + mForeground);
    }

    private boolean checkWeChatForeground() {
        return mForeground;
    }

    /**
     * Dispatches one view action and returns whether it is finished; finished actions are removed
     * from BaseManager's cache before returning.
     */
    @Override
    public boolean onUIAction(UIAction uiAction) {
        boolean isFinished = false;

        super.onUIAction(uiAction);

        // Finished defaults to true for a removal action or when the foreground flag is false; the
        // init, login, loading and main-page cases force it back to false, and exit and the tips
        // page force it to true.
        if (uiAction.getViewAction().isEqual(UIAction.ViewAction.VIEW_ACTION_RMS) || !checkWeChatForeground()) {
            isFinished = true;
        }

        AILog.e(TAG, "name:" + uiAction.getViewAction().getName() + ",action:" + uiAction.getViewAction());
        switch (uiAction.getViewAction()) {
            case VIEW_ACTION_INI:
                isFinished = false;
                onActionIni(uiAction);
                break;
            case VIEW_ACTION_WX_LOGIN_INI:
                isFinished = false;
                onActionWxLoginIni(uiAction);
                break;
            case VIEW_ACTION_WX_SCANNED:
                onActionWxScanned(uiAction);
                break;
            case VIEW_ACTION_WX_LOGIN_DONE:
                isFinished = false;
                onActionWxLoginDone(uiAction);
                break;
            case VIEW_ACTION_LOADING:
                isFinished = false;
                break;
            case VIEW_ACTION_WX_TTS_CONFIRM:
                onActionWxTtsConfirm(uiAction);
                break;
            case VIEW_ACTION_WX_NAVI_CONFIRM:
                onActionWxNaviConfirm(uiAction);
                break;
            case VIEW_ACTION_WX_REPLY_CONFIRM:
                onActionWxReplyConfirm(uiAction);
                break;
            case VIEW_ACTION_WX_TTS_IGNORE:
                onActionWxTtsIgnore(uiAction);
                break;
            case VIEW_ACTION_WX_NAVI_IGNORE:
                onActionWxNaviIgnore(uiAction);
                break;
            case VIEW_ACTION_WX_REPLY_IGNORE:
                onActionWxReplyIgnore(uiAction);
                break;
            case VIEW_ACTION_NEXT_ALL:
                onActionNextAll(uiAction);
                break;
			case VIEW_ACTION_EXIT:
                onActionExit(uiAction);
                isFinished = true;
                break;

            case VIEW_ACTION_SEL:
                onActionWxContactSel(uiAction);
                break;
            case VIEW_ACTION_SEL_INDEX:
                onActionWxSelectIndex(uiAction);
                break;
            case VIEW_ACTION_WX_CHAT_CHANGE:
                onActionWxChatChange(uiAction);
                break;
            case VIEW_ACTION_SHOW:
                onActionWxShow(uiAction);
                break;
            case VIEW_ACTION_DIS:
                onActionDis(uiAction);
                break;
            case VIEW_ACTION_WX_CONTENT_IN:
                onActionWxContentIn(uiAction);
                break;
            // The sent result (1) and error code 0 are reported right after onActionWxSend
            // returns, so they do not wait for an audio upload started in that call to finish.
            case VIEW_ACTION_WX_SEND:
                onActionWxSend(uiAction);
                sdsMsgWxSended(1, getChatingWithWxId());
                onWxSendResult(getChatingWithWxId(), 0);
                break;
            case VIEW_ACTION_NEXT_BACK:
                onActionNextBack(uiAction);
                break;
            case VIEW_ACTION_WX_SEL:
                onActionOrderSel(uiAction);
                break;
            case VIEW_ACTION_WX_INPUT_ORDER:
                onActionWxInputOrder(uiAction);
                break;
            case VIEW_ACTION_TIPS_WEIXINPAGE:
                getJumper().onPromptAction(uiAction);
                isFinished = true;
                break;
            // The output of this action is expected to be a WeChatAsrRealBackInfo; any other type
            // fails the cast.
            case VIEW_ACTION_REALBACK_TEMP_RESULT:
                AILog.d(TAG, "微信内容输入：[" + uiAction.getOutput() + "]");
                onActionRealbackTempResult((WeChatAsrRealBackInfo) uiAction.getOutput());
                break;
            case VIEW_ACTION_MAINPAGE:
                onActionMainPage(uiAction);
                isFinished = false;
                break;
            default:
                break;
        }
        if (isFinished) {
            super.removeCachedUIAction(uiAction);
        }
        return isFinished;
    }

    /**
     * Moves to content input, which also turns TTS ducking on through transferState, then tells
     * listeners.
     */
    private void onActionDis(UIAction uiAction) {
        AILog.d(TAG, "onActionDis()");
        transferState(WcUIState.ST_WXCONT_INPUT, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onDisAction();
            }
        }
    }

    /**
     * Order matters: the state change and resource rebuild run before WxFsm gets EVT_EXIT, then
     * listeners see the exit, and the main page opens only when BaseManager says this exit should
     * go there.
     */
    private void onActionExit(UIAction uiAction) {
        AILog.d(TAG, "onActionExit(), extra:" + uiAction.getExtra());
        transferState(WcUIState.ST_EXIT, uiAction);
        startUpdateAsrResource(mContext);
        mWxFsm.sendEvent(WxFsm.Event.EVT_EXIT);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onExitAction(uiAction);
            }
        }

        if (BaseManager.goToMainPageWhenExit(uiAction)) {
            getJumper().onMainAction(new UIAction());
        }
    }

    private void onActionWxInputOrder(UIAction uiAction) {
        AILog.i(TAG, "onActionWxInputOrder()");
        transferState(WcUIState.ST_INPUT_ORDER, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcInputOrder();
            }
        }
    }

    /**
     * Moves to the QR-code request state and starts WxFsm with EVT_INIT before telling listeners.
     */
    private void onActionWxLoginIni(UIAction uiAction) {
        AILog.d(TAG, "onActionWxLoginIni(), startFsm");
        transferState(WcUIState.ST_REQING_QRCODE, null);
        wxFsmStart();

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWxLoginIni();
            }
        }
    }

    private void onActionWxScanned(UIAction uiAction) {
        transferState(WcUIState.ST_QRCODE_SCANED, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWxScanned();
            }
        }
    }

    private void onActionIni(UIAction uiAction) {
        transferState(WcUIState.ST_SHOW_CONTACTS, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onIni();
            }
        }
    }

    /**
     * The state change and the login flag happen only while at least one listener is registered;
     * the listener loop itself does nothing on an empty list.
     */
    private void onActionWxLoginDone(UIAction uiAction) {
        if (mListeners.size() != 0) {
            AILog.d(TAG, "onActionWxLoginDone()");
            transferState(WcUIState.ST_LOGIN_DONE, null);
            // Sets flag value 1 with a target of 3 (bits 0 and 1 together), so the recent-contacts
            // callback needs bit value 2 to be set as well.
            mWcFlagSetter.setAndCheck((1 << 0), (1 << 0) + (1 << 1));
        }

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWxLoginDone();
            }
        }

    }

    /**
     * Picks the contact from the action data, peeks (does not remove) its next queued message, and
     * chooses the audio or text confirm state from that message; without a queued message it logs
     * and leaves the state unchanged.
     */
    private void onActionWxTtsConfirm(UIAction uiAction) {
        AILog.d(TAG, "onActionWxTtsConfirm()");
        String wcId = getWxId(uiAction.getDbData());
        setWxToUserId(wcId);
        mWeChatIncomingMsgInfo = WxIncomingMsgQueue.getInstance().peekMsgInfo(wcId);
        if (mWeChatIncomingMsgInfo == null) {
            AILog.e(TAG, "onActionWxTtsConfirm(), wcId:" + wcId + " has no wcMsg");
            return;
        }
        if (mWeChatIncomingMsgInfo.isAudio()) {
            transferState(WcUIState.ST_TTS_AUDIO_CONFIRM, null);
        } else {
            transferState(WcUIState.ST_TTS_TXT_CONFIRM, null);
        }

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcTtsConfirm(mWeChatIncomingMsgInfo);
            }
        }
    }

    /**
     * Same lookup as the TTS confirm, but it always moves to ST_WX_SHOW once a message is found.
     */
    private void onActionWxShow(UIAction uiAction) {
        String wcId = getWxId(uiAction.getDbData());
        AILog.d(TAG, "onActionWxShow()");
        setWxToUserId(wcId);
        mWeChatIncomingMsgInfo = WxIncomingMsgQueue.getInstance().peekMsgInfo(wcId);
        if (mWeChatIncomingMsgInfo == null) {
            AILog.e(TAG, "onActionWxShow(), msgInfo == null");
            return;
        }
        transferState(WcUIState.ST_WX_SHOW, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcShow(mWeChatIncomingMsgInfo);
            }
        }
    }

    private void onActionWxTtsIgnore(UIAction uiAction) {
        AILog.d(TAG, "onActionWxTtsIgnore(), wcId:" + getChatingWithWxId());

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcTtsIgnore();
            }
        }
    }

    /**
     * The state changes before the message lookup, so listeners see ST_NAVI_CONFIRM even when no
     * message is found; they then receive a null message info.
     */
    private void onActionWxNaviConfirm(UIAction uiAction) {
        transferState(WcUIState.ST_NAVI_CONFIRM, null);
        String wcId = null;
        try {
            // get(0) throws JSONException on an empty array; it is caught and wcId stays null.
            JSONObject obj = (JSONObject) uiAction.getDbData().get(0);
            wcId = obj.optString("wx_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AILog.d(TAG, "onActionWxNaviConfirm(), wcId:" + wcId);
        mWeChatIncomingMsgInfo = WxIncomingMsgQueue.getInstance().peekMsgInfo(wcId);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcNaviConfirm(mWeChatIncomingMsgInfo);
            }
        }
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "friendsAddressCount"));
    }

    /**
     * No lookup here: listeners get the message left in mWeChatIncomingMsgInfo by an earlier
     * confirm or show action.
     */
    private void onActionWxReplyConfirm(UIAction uiAction) {
        transferState(WcUIState.ST_REPLY_CONFIRM, null);
        getChatingWithWxId();

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcReplyConfirm(mWeChatIncomingMsgInfo);
            }
        }
    }

    private void onActionWxNaviIgnore(UIAction uiAction) {
        AILog.d(TAG, "onActionWxNaviIgnore(), action:" + uiAction.getDbData());
        String wcId = getChatingWithWxId();

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcNaviIgnore(wcId);
            }
        }
    }

    private void onActionWxReplyIgnore(UIAction uiAction) {
        AILog.d(TAG, "onActionWxReplyIgnore(), action:" + uiAction.getDbData());

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcReplyIgnore(null);
            }
        }
    }

    /**
     * A non-empty array means a contact was chosen: the chat id is set and the chat view opens for
     * that contact. An empty or null array is treated as the end of a send, which waits for the
     * next order.
     */
    private void onActionWxContentIn(UIAction uiAction) {
        JSONArray jsonArray = uiAction.getDbData();
        if (jsonArray != null && jsonArray.length() > 0) {
            AILog.d(TAG, "onActionWxContentIn(), json:" + jsonArray);
            try {
                JSONObject jsonobj = (JSONObject) jsonArray.get(0);
                String wxId = jsonobj.optString("wx_id");
                setWxToUserId(wxId);
                WxContact contact = mWxFsm.getContact(getChatingWithWxId());

                // A chat id that WxFsm does not know stops here, so no state change or listener
                // call happens.
                if (null == contact) {
                    AILog.e(TAG, "onActionWxContentIn(), WcContactBean is null!!");
                    return;
                }
                transferState(WcUIState.ST_ENTER_CHATVIEW, contact);

                for (BaseListener listener : mListeners) {
                    if (null != listener) {
                        ((WeChatListener) listener).onWxContentIn(contact);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //action_send
            AILog.i(TAG, "onActionWxContentIn(), wxSended");
            transferState(WcUIState.ST_WAITING_NEXT_ORDER, null);

            for (BaseListener listener : mListeners) {
                if (null != listener) {
                    ((WeChatListener) listener).onNextAll();
                }
            }
        }
    }

    /**
     * Switches the chat partner and speaks the new nickname as a tip when it is not empty;
     * listeners get the new id and name even when the name is empty.
     */
    private void onActionWxChatChange(UIAction uiAction) {
        JSONArray jsonArray = uiAction.getDbData();
        if (jsonArray != null && jsonArray.length() > 0) {
            AILog.d(TAG, "onActionWxChatChange(), json:" + jsonArray);
            try {
                JSONObject jsonobj = (JSONObject) jsonArray.get(0);
                String wxId = jsonobj.optString("wx_id");
                setWxToUserId(wxId);
                String name = jsonobj.optString("wx_name");

                if (!TextUtils.isEmpty(name)) {
                    TTSManager.getInstance().speak(new TipTTSInfo(name));
                }

                for (BaseListener listener : mListeners) {
                    if (null != listener) {
                        ((WeChatListener) listener).onWxChatChange(getChatingWithWxId(), name);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every partial result goes to listeners for display, but only the final one (eof == 1) is
     * kept as the content to send.
     */
    private void onActionRealbackTempResult(WeChatAsrRealBackInfo result) {
        if (result.getEof() == 1) {
            setToSendWcContent(result);
        }
        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcInputContentResult(result);
            }
        }
    }

    public void setWxToUserId(String wxId) {
        mChatingWithWxId = wxId;
    }

    /**
     * A null argument clears the pending content; otherwise a copy is stored unless it equals the
     * stored value, so later changes to the caller's object do not change what gets sent.
     */
    public void setToSendWcContent(WeChatAsrRealBackInfo content) {
        if (content == null) {
            mSendWxContent = null;
        } else if (!content.equals(mSendWxContent)) {
            mSendWxContent = content.copy();
        }
        AILog.d(TAG, "setToSendWcContent(), content:" + mSendWxContent);
    }

    /**
     * Returns the current chat id, logging an error when none has been set.
     */
    public String getChatingWithWxId() {
        if (mChatingWithWxId == null) {
            AILog.e(TAG, "getChatingWithWxId return null");
        }
        return mChatingWithWxId;
    }

    /**
     * Listeners are told about the send before the content is checked, so they fire even when
     * there is nothing to send. Text is handed to WxFsm at once; audio must first be uploaded, and
     * the upload waits for the recorder to close the file if it is still empty.
     */
    private void onActionWxSend(UIAction uiAction) {
        AILog.d(TAG, "onActionWxSend()");
        transferState(WcUIState.ST_WAITING_SND_RESULT, mMineBean);
        final String wcid = getChatingWithWxId();

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcSend(mMineBean, wcid);
            }
        }
        if (mSendWxContent == null || mSendWxContent.isEmpty()) {
            AILog.w(TAG, "WARNING!!! content:[" + mSendWxContent + "] ,nothing to send.", LogLevel.RELEASE);
            return;
        }
        AILog.d(TAG, "send content:[" + mSendWxContent + "]");
        // Captured in a final local so the upload callback keeps this content even if
        // mSendWxContent changes or is cleared meanwhile.
        final WeChatAsrRealBackInfo content = mSendWxContent;
        if (content.isAudio()) {
            final File audioFile = new File(content.getAudioPath());
            // A missing or zero-length file means the recorder is still writing it, so the upload
            // is deferred to the write-closed callback.
            if (audioFile.exists() && audioFile.length() > 0) {
                uploadWxaudio(wcid, content);
            } else {
                AILog.w(TAG, "audio file is empty, waiting write finish, path: " + content.getAudioPath(), LogLevel.RELEASE);

                // wait until the recorder has closed the file before uploading
                final FileObserverManager observer = new FileObserverManager();
                observer.startWatch(content.getAudioPath(), new FileObserverManager.WatchListener() {
                    @Override
                    public void onWriteClosed() {
                        AILog.d(TAG, "writeFinish, path: " + content.getAudioPath(), LogLevel.RELEASE);
                        // Watching stops after the first close event, and the file is checked
                        // again then; a file that is still empty is dropped with a warning.
                        observer.stopWatch();
                        if (audioFile.exists() && audioFile.length() > 0) {
                            uploadWxaudio(wcid, content);
                        } else {
                            AILog.w(TAG, "WARNING!!! content:[" + content + "] , audio file is empty. nothing to send.", LogLevel.RELEASE);
                        }
                    }
                });
            }
        } else {
            send(wcid, content.getRecText(), false);
        }
    }

    /**
     * Uploads the recorded file asynchronously; on success the returned voice page URL is sent as
     * the message content, on failure the user hears a retry tip and an error event is reported.
     */
    private void uploadWxaudio(final String wcid, final WeChatAsrRealBackInfo content) {
        AILog.d(TAG, "uploadWxaudio, path: " + content.getAudioPath(), LogLevel.RELEASE);
        UserRecorderRequest request = new UserRecorderRequest();
        request.loadFile(content.getAudioPath(), content.getAudioLength());
        HttpTrigger.sendInNoneUIThread(request, new ResponseHandler() {

            @Override
            public void onSuccess(Object responseObj, boolean isUiThread) {
                UserRecorderResponse uploadResponse = (UserRecorderResponse) responseObj;
                handleUploadResult(uploadResponse, isUiThread);

            }

            public void handleUploadResult(UserRecorderResponse uploadResponse, boolean isUiThread) {
                // The local recording is deleted whether or not a URL came back, so a failed send
                // cannot be retried from the same file.
                new File(content.getAudioPath()).delete();
                String url = uploadResponse.getVoiceHtmlUrl();
                if (!TextUtils.isEmpty(url)) {
                    AILog.d("ResponseHandler", "send Success, url:" + url, LogLevel.RELEASE);
                    send(wcid, url, true);
                } else {
                    AILog.d("ResponseHandler", "send failed, url:" + url, LogLevel.RELEASE);
                }
            }

            @Override
            public void onFailure(int tag) {
                // The failure path also deletes the file, and adds the numeric failure tag to the
                // reported error text.
                new File(content.getAudioPath()).delete();
                TTSManager.getInstance().speak(new TipTTSInfo("语音发送失败，请重试"));
                Map params = new HashMap<>();
                params.put("err", String.valueOf(tag) + "-微信语音上传失败");
                CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent("Error", null), params);
                AILog.e("ResponseHandler", "send onFailure:" + tag, LogLevel.RELEASE);
            }

        });
    }

    /**
     * Hands the recipient and content to WxFsm as an EVT_SND_WX bundle and then clears the pending
     * content; the isAudio flag does not change the bundle.
     */
    private void send(String wcid, String content, boolean isAudio) {
        Bundle bundle = new Bundle();
        bundle.putString("snd_wx_to_usr", wcid);
        bundle.putString("snd_wx_content", content);
        mWxFsm.sendEvent(WxFsm.Event.EVT_SND_WX, bundle);
        AILog.d(TAG, "send to wxfsm，clear send data");
        setToSendWcContent(null);
    }

    private void onFsmNotifyWxContactSel(List<WxContact> list) {

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWxContactSel(list);
            }
        }
    }

    /**
     * Builds the candidate list in the same order as the action data, looking up each wx_id in
     * WxFsm, and records its size so the next index selection resolves against it. A null array
     * leaves the size unchanged and notifies no one.
     */
    private void onActionWxContactSel(UIAction uiAction) {
        JSONArray jsonArray = uiAction.getDbData();
        List<WxContact> list = new ArrayList<WxContact>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // opt returns null for an element that is not present, and the cast then fails on
                // optString; the loop expects every element to be a JSON object.
                JSONObject jsonobj = (JSONObject) jsonArray.opt(i);
                String wxId = jsonobj.optString("wx_id");

                WxContact contact = mWxFsm.getContact(wxId);
                list.add(contact);
            }
            mContactListSize = list.size();
            onFsmNotifyWxContactSel(list);
        }
    }

    /**
     * Resolves the spoken index against the stored list size, then clears that size so each list
     * supports one selection. For example, 2 is kept, while 5 or a failed resolution (-1) is sent
     * to SdsBrain and listeners as -1.
     */
    private void onActionWxSelectIndex(UIAction uiAction) {
        int selectIndex = uiAction.resolveIndex(mContactListSize, -1);
        mContactListSize = -1;
        AILog.d(TAG, "onActionWXSelectIndex(), selectIndex:" + selectIndex);

        if (selectIndex < 0 || selectIndex >= MAX_SIMILAR_CONTACTS) {
            selectIndex = -1;
        }

        sdsMsgItemSel(selectIndex);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onSelectIndexAction(selectIndex);
            }
        }
    }

    /**
     * Reads the pending content back through TTS: audio is wrapped as an incoming audio message so
     * the TTS path can play the file, and text is spoken directly. Null or empty content is
     * skipped.
     */
    private void readToSendMsg(WeChatAsrRealBackInfo content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        WeChatTTSInfo info = null;
        if (content.isAudio()) {
            WeChatIncomingMsgInfo msg = WeChatIncomingMsgInfo.createAudioMsg(null, null, content.getAudioPath(), content.getAudioLength());
            info = WeChatTTSInfo.fromMsgInfo(null, msg);
        } else {
            info = WeChatTTSInfo.fromText(content.getRecText());
        }

        if (null != info) {
            TTSManager.getInstance().speak(info);
        }

    }

    /**
     * Both the next-page and back-page actions only set their waiting state and tell listeners.
     */
    private void onActionNextAll(UIAction uiAction) {
        transferState(WcUIState.ST_WAITING_NEXT_ORDER, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onNextAll();
            }
        }
    }

    private void onActionNextBack(UIAction uiAction) {
        transferState(WcUIState.ST_WAITING_BACK_ORDER, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onNextBack();
            }
        }
    }

    private void onActionOrderSel(UIAction uiAction) {
        transferState(WcUIState.ST_WAITING_SND_ORDER, null);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onOrderSel();
            }
        }
    }

    private void onActionMainPage(UIAction uiAction) {
        AILog.d(TAG, "onActionMainPage()");
    }

    private void onFsmNotifyGotRecentContacts() {

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWxGotShowContacts();
            }
        }
    }

    /**
     * Fans a send result out to listeners; onUIAction calls it with error code 0 right after a
     * send is started.
     */
    private void onWxSendResult(String wcid, int errCode) {
        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcSendResult(wcid, errCode);
            }
        }
    }

    /**
     * Tells SdsBrain about the next unread message, or that there is none. Without a message,
     * has_content is 0, the given wcid is used, and respeak_tips is added only when the queue has
     * a message waiting to be spoken again. Keys whose value stays null are left out, because
     * org.json's put removes a key when given null.
     */
    public void sdsMsgWxIn(WeChatIncomingMsgInfo msgInfo, String wcid) {
        int has_content = 0;
        Object wx_content = null;
        String wx_name = null;
        String wx_id = wcid;
        String type = null;
        int audioLength = 0;
        int respeak_tips = 0;

        if (msgInfo != null) {
            has_content = 1;
            WeChatIncomingMsgInfo.MsgType msgType = msgInfo.getType();
            type = msgType.getMsgTypeValue();
            audioLength = msgInfo.getAudioLength();
            wx_content = msgInfo.getContent();
            // Navigation messages carry their navigation data in wx_content instead of the plain
            // content.
            if (msgType == WeChatIncomingMsgInfo.MsgType.TYPE_NAVI) {
                wx_content = msgInfo.getNaviData();
            }
            // With a message present, the id sent is the message's user name, not the wcid
            // argument.
            wx_id = msgInfo.getUserName();
            wx_name = msgInfo.getNickName();
        } else {
            if (WxIncomingMsgQueue.getInstance().hasPendingRespeak()) {
                respeak_tips = 1;
            }
            AILog.d(TAG, "There's no unread wechat msg");
        }

        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_IN);
        JSONObject obj = new JSONObject();
        try {
            obj.put("has_content", has_content);
            obj.put("wx_id", wx_id);
            obj.put("wx_content", wx_content);
            obj.put("wx_name", wx_name);
            obj.put("wx_audiolength", audioLength);
            obj.put("type", type);
            if (respeak_tips != 0) {
                obj.put("respeak_tips", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(obj);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Reports the send outcome and recipient to SdsBrain; result 1 is what onUIAction passes after
     * a send.
     */
    public void sdsMsgWxSended(int result, String wcid) {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_SENDED);
        JSONObject obj = new JSONObject();
        try {
            obj.put("isSend", result);
            obj.put("wx_id", wcid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(obj);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Reports login state to SdsBrain; the login-check handler passes isLogin as 1 or 0 and speed
     * as 0.
     */
    public void sdsMsgWxLogined(int isLogin, int speed) {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_LOGIN_CHECK);
        JSONObject obj = new JSONObject();
        try {
            obj.put("isLogin", isLogin);
            obj.put("speed", speed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(obj);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    public void sdsMsgItemSel(int index) {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_ITEM_SEL);
        JSONObject obj = new JSONObject();
        try {
            obj.put("index", index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(obj);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Handles a newly arrived message. A sender not yet saved is added to the stored contacts and
     * to WxFsm's list, and the contact grammar is rebuilt. The sender's whitelist code then
     * decides whether SdsBrain is asked to speak the message directly or only to hold back the
     * tip.
     */
    public void incomingWxMsgInputFeedback(WeChatIncomingMsgInfo msgInfo) {
        // The sender is known from now on: a contact for 发微信给 and the recent contacts, and the
        // WeChat contact grammar is rebuilt.
        if (WeChatContactsData.getInstance(mContext).addContact(msgInfo.getUserName(), msgInfo.getNickName())) {
            mWxFsm.getContacts().add(new WxContact(msgInfo.getUserName(), msgInfo.getNickName(), null));
            startUpdateAsrResource(mContext);
        }
        final String type = msgInfo.getType().getMsgTypeValue();
        Object wxContent = msgInfo.getContent();
        boolean blockTips = false;
        boolean ttsDirectly = false;

        // Code 1 from the white/black list sets tts_direct, code 2 sets block_tips, and any other
        // code adds neither key.
        int checkCode = checkInWhiteList(msgInfo.getUserName());

        switch (checkCode) {
            case 1:
                ttsDirectly = true;
                break;

            case 2:
                blockTips = true;
                break;

            default:
                break;
        }

        if (msgInfo.getType() == WeChatIncomingMsgInfo.MsgType.TYPE_NAVI) {
            wxContent = msgInfo.getNaviData();
        }

        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_INCOMING_WX);
        JSONObject obj = new JSONObject();
        try {
            obj.put("wx_id", msgInfo.getUserName());
            obj.put("wx_name", msgInfo.getNickName());
            obj.put("wx_content", wxContent);
            obj.put("wx_audiolength", msgInfo.getAudioLength());
            obj.put("type", type);
            if (ttsDirectly) {
                obj.put("tts_direct", 1);
            } else if (blockTips) {
                obj.put("block_tips", 1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(obj);

        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Asks SdsBrain to read the recent contacts; a non-empty candidate is attached and then
     * cleared, so it is sent only once, and without one the message carries no data.
     */
    public void sdsMsgWcRecentContactsTts() {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_RECENT_CONTACT);
        if (!TextUtils.isEmpty(mCandidate)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("candidate", mCandidate);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            msg.setData(obj);
            mCandidate = null;//clear
        }
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Sends the selected contact, or null id and name when the selection failed; the ValueEvent
     * handler relies on this for both outcomes.
     */
    public void sdsMsgWcSelContacts(String wxId, String nickName) {
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_DIRECT_SELCONTACT);
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("wx_id", wxId);
            jobj.put("wx_name", nickName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(jobj);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Tells SdsBrain the chat partner changed, along with the chat state before the change.
     */
    public void sdsMsgWcChatChange(String wxId, String nickName, String chatState) {
        AILog.d(TAG, "sdsMsgWcChatChange(), wcId:" + wxId + ", nickName:" + nickName);
        SdsMessage msg = new SdsMessage();
        msg.setMsgId(SdsMsgId.MSG_WX_CHAT_CHANGE);
        JSONObject obj = new JSONObject();
        try {
            obj.put("wx_id", wxId);
            obj.put("wx_name", nickName);
            obj.put("pre_chat_state", chatState);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(obj);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Clears the white/black list counts before reporting the timeout and its speed to SdsBrain.
     */
    public void sdsMsgSessionTimeout(int speed) {
        mWcWhiteBlackList.clear();
        SdsMessage msg = new SdsMessage();
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("speed", speed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg.setData(jobj);
        msg.setMsgId(SdsMsgId.MSG_WX_SESSION_TIMEOUT);
        SdsBrain.getInstance().dispatchMessage(msg);
    }

    /**
     * Single point of state change: it stores the new state, passes it and the optional data
     * object to every listener, and ducks TTS volume only while in ST_WXCONT_INPUT. Every other
     * state turns ducking off, so leaving content input restores the volume.
     */
    private void transferState(WcUIState toState, Object obj) {
        AILog.d(TAG, "transferState(), from:" + mState + ", to:" + toState);
        mState = toState;

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcStateChanged(toState, obj);
            }
        }
        if (getCurrentState() == WcUIState.ST_WXCONT_INPUT) {
            TTSManager.getInstance().setDuckVolume(true);
        } else {
            TTSManager.getInstance().setDuckVolume(false);
        }
    }

    public WcUIState getCurrentState() {
        return mState;
    }

    public void onEvent(TtsEvent ttsEvent) {

    }

    /**
     * The event's visibility flag is forwarded to listeners as whether the panel may be touched
     * again after message TTS.
     */
    public void onEvent(VisibleEvent wcMsgTtsEvent) {
        boolean isEnd = wcMsgTtsEvent.isVisible();
        AILog.d(TAG, "WcMsgTtsEvent, onEvent(), isEnd:" + isEnd);

        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcTtsStateChange(isEnd);
            }
        }
    }

    /**
     * A concern result is passed to listeners only when it is for the contact currently chatted
     * with; for any other contact SdsBrain is told there is no unread message for that id.
     */
    public void onEvent(MessageEvent wxEvent) {
        boolean isConcerned = wxEvent.isSuccess();
        String wxid = wxEvent.getMessage();
        AILog.d(TAG, "WxQryEvent onEvent isConcerned():" + isConcerned + ", wxId:" + wxEvent.getMessage());
        if (mChatingWithWxId != null && mChatingWithWxId.equals(wxid)) {
            for (BaseListener listener : mListeners) {
                if (null != listener) {
                    ((WeChatListener) listener).onWcConcerned(isConcerned, wxid);
                }
            }
        } else {
            AILog.e(TAG, "onEvent(), WxQryEvent wcId is not equal");
            sdsMsgWxIn(null, wxid);
        }
    }

    /**
     * Handles a login check: login state comes from whether WxFsm is active, and an active FSM
     * gets EVT_INIT again. A non-empty label is kept as the candidate for the later
     * recent-contacts message, and the speed reported is always 0.
     */
    public void onEvent(LabelEvent wxLoginCheckEvent) {
        int isLogin = mWxFsm.isActive() ? 1 : 0;
        if (isLogin == 1) {
            wxFsmStart();
        }

        String candidate = wxLoginCheckEvent.getLabel();
        if (!TextUtils.isEmpty(candidate)) {
            mCandidate = candidate;
        }

        int speed = 0;
        AILog.d(TAG, "onEvent(), WxLoginCheckEvent isLogin:" + isLogin + ", speed:" + speed + ", mCandidate:" + mCandidate);
        sdsMsgWxLogined(isLogin, speed);
    }

    /**
     * The event value is a 1-based position among the shown contacts. For example, value 3 with
     * five contacts gives index 2; the loop stops at the third contact with cnt 2, which is below
     * the size, so that contact is sent.
     */
    public void onEvent(ValueEvent wcContactSelEvent) {
        int shouldSelIndex = wcContactSelEvent.getValue() - 1;
        List<WxContact> contacts = getInstance(mContext).getShowContacts();
        // A value of 0 gives index -1, which passes this check; the loop then never matches, cnt
        // ends equal to the list size, and a null selection is sent. An empty list takes the same
        // path with cnt 0.
        if (contacts != null && contacts.size() > shouldSelIndex && MAX_RECENT_CONTACTS > shouldSelIndex) {
            AILog.i(TAG, "onEvent(), WxContactSelEvent, size:" + contacts.size() + ", index:" + shouldSelIndex);
            WxContact selContact = null;
            int cnt = 0;
            for (WxContact c : contacts) {
                selContact = c;
                if (cnt == shouldSelIndex) {
                    break;
                }
                cnt++;
            }
            if (cnt >= contacts.size()) {
                sdsMsgWcSelContacts(null, null);
            } else {
                sdsMsgWcSelContacts(selContact.getWcId(), selContact.getName());
            }
        } else {
            AILog.w(TAG, "WxContactSelEvent, has no such contact, index:" + shouldSelIndex);
            sdsMsgWcSelContacts(null, null);
        }
    }

    /**
     * On wake-up, any content still waiting to be sent is read back to the user.
     */
    public void onEvent(WakeupEvent wakeupEvent) {
        readToSendMsg(mSendWxContent);
    }

    /**
     * Handled on the main thread (greenrobot's onEventMainThread), because listeners move the chat
     * view; the flag says whether the index is a relative step or an absolute position.
     */
    public void onEventMainThread(CodeEvent wcChatIndexEvent) {
        int index = wcChatIndexEvent.getCode();
        boolean relativeMove = wcChatIndexEvent.isFlagged();
        AILog.d(TAG, "WcChatIndexEvent(), index:" + index + ", relativeChange:" + relativeMove);
        for (BaseListener listener : mListeners) {
            if (null != listener) {
                ((WeChatListener) listener).onWcChatIndex(relativeMove, index);
            }
        }
    }

    /**
     * Do-not-disturb for one contact: a contact newly added to the black list is also ignored by
     * WxFsm, and that contact's queued messages are dropped and the event counted even when it was
     * already blocked. Empty ids are ignored.
     */
    public void onEvent(TextEvent wcNotDisturbEvent) {
        String wcId = wcNotDisturbEvent.getText();
        AILog.d(TAG, "WcNotDisturbEvent, onEvent(), wcId:" + wcId);
        if (!TextUtils.isEmpty(wcId)) {
            if (mWcWhiteBlackList.addBlackContact(wcId)) {
                mWxFsm.addIgnore(wcId);
            }
            WxIncomingMsgQueue.getInstance().clearQueue(wcId);
            CountlyTracker.reportEvent(EventNameMapper.buildEvent("WeChat", "wc.nodisturb.count"));
        }
    }

    /**
     * Unlike registerMicListener, this also resets the foreground flag, so registering a screen
     * listener changes how onUIAction finishes actions.
     */
    @Override
    public void registerListener(BaseListener listener) {
        super.registerListener(listener);
        setWeChatForeground();
    }

    @Override
    public void unRegisterListener(BaseListener listener) {
        super.unRegisterListener(listener);
        setWeChatForeground();
    }

    /**
     * Adds a listener without touching the foreground flag; it still receives every WeChatListener
     * callback, since all listeners share one list.
     */
    public void registerMicListener(BaseListener listener) {
        super.registerListener(listener);
    }

    public void unRegisterMicListener(BaseListener listener) {
        super.unRegisterListener(listener);
    }

    public String getContactNickname(String wcId) {
        return mWxFsm.getAlias(wcId);
    }

    public boolean isWcLoggedIn() {
        return mWxFsm.isActive();
    }

    /**
     * Consumes the session-timeout flag: it is cleared before dispatching, so each time the flag
     * is raised the timeout is reported once, and true is returned only for that call.
     */
    public boolean notifySdsSessionTimeout() {
        boolean isTimeout = false;
        AILog.d(TAG, "notifySdsSessionTimeout(), wcSessiontimeoutFlag:" + wcSessiontimeoutFlag);
        if (wcSessiontimeoutFlag) {
            wcSessiontimeoutFlag = false;
            int speed = 0;
            AILog.d(TAG, "sessionTimeout(), speed:" + speed);
            sdsMsgSessionTimeout(speed);
            isTimeout = true;
        }
        return isTimeout;
    }

    public void wxFsmStart() {
        mWxFsm.sendEvent(WxFsm.Event.EVT_INIT);
    }

    public void wxFsmStop() {
        mWxFsm.sendEvent(WxFsm.Event.EVT_EXIT);
    }

    /**
     * Counts against the contact currently chatted with; with no chat id set, null is passed
     * through to the list.
     */
    public void addWhiteCount() {
        String wcId = this.mChatingWithWxId;
        mWcWhiteBlackList.addWhiteCount(wcId);
    }

    public void subtractWhiteCount() {
        String wcId = this.mChatingWithWxId;
        mWcWhiteBlackList.subtractWhiteCount(wcId);
    }

    public int checkInWhiteList(String wcId) {
        return mWcWhiteBlackList.checkInWhiteList(wcId);
    }

    /**
     * Returns WxFsm's own contact list, which incomingWxMsgInputFeedback also appends to.
     */
    public List<WxContact> getShowContacts() {
        return mWxFsm.getContacts();
    }

    public void clearFlags() {
        mWcFlagSetter.clearFlag();
    }

    /**
     * Synchronized like getInstance. WxFsm is shut down and EventBus unregistered only while the
     * singleton is still set, and the singleton is then cleared so getInstance builds a new
     * manager. Listeners, pending intents and the white/black list are cleared in every case.
     */
    @Override
    public synchronized void destroy() {
        AILog.i(TAG, "destroy(), mWeChatManager:" + mWeChatManager);
        if (mWeChatManager != null) {
            if (mWxFsm != null) {
                mWxFsm.shutDown();
                mWxFsm = null;
            }
            EventBus.getDefault().unregister(this);
            mWeChatManager = null;
        }

        mListeners.clear();

        clearAllPendingIntent();
        if (mWcWhiteBlackList != null) {
            mWcWhiteBlackList.clear();
        }
        super.destroy();

    }

    /**
     * Runs when WxFlagSetter reaches its target: listeners learn the contacts are ready, then
     * SdsBrain is asked to read the recent contacts.
     */
    private class FlagAllSetCallback implements WxFlagSetter.FlagCallback {
        @Override
        public void onFlagReached() {
            AILog.i(TAG, "onFlagAllSet() fire, send MSG_WX_RECENT_CONTACT");
            onFsmNotifyGotRecentContacts();
            sdsMsgWcRecentContactsTts();
        }
    }

    /**
     * Callbacks a WeChat screen implements; every registered listener is cast to this type before
     * being called, so it receives each state change and action result.
     */
    public interface WeChatListener extends BaseListener {
        public void onIni();

        public void onWxLoginIni();

        public void onWxScanned();

        public void onWxLoginDone();

        public void onWxGotShowContacts();

        public void onWcTtsStateChange(boolean canTouchPanel);

        public void onWcStateChanged(WcUIState newState, Object data);

        public void onWcNaviConfirm(WeChatIncomingMsgInfo info);

        public void onWcReplyConfirm(WeChatIncomingMsgInfo info);

        public void onWcTtsConfirm(WeChatIncomingMsgInfo info);

        public void onWcShow(WeChatIncomingMsgInfo info);

        public void onWcNaviIgnore(String wcid);

        public void onWcReplyIgnore(String wcid);

        public void onWcTtsIgnore();

        public void onWxChatChange(String wcid, String nickname);

        public void onWcSend(WxContact bean, String wcid);

        public void onWcSendResult(String wcid, int errCode);

        public void onWxContentIn(WxContact currentChatBean);

        public void onWxContactSel(List<WxContact> shouldSelList);

        public void onSelectIndexAction(int selectIndex);

        public void onWcInputContentResult(WeChatAsrRealBackInfo backInfo);

        public void onWcInputOrder();

        public void onDisAction();

        public void onNextAll();

        public void onNextBack();

        public void onOrderSel();

        public void onWcChatIndex(boolean relativeMove, int index);//relativeMove:true表示相对位置移动，false表示绝对位置

        public void onWcConcerned(boolean isConcerned, String wxid);

        public void onExitAction(UIAction uiAction);
    }

    /**
     * Callbacks for a microphone view: input volume level and whether the mic is shown as on.
     */
    public interface MicWaveFunc {

        /**
         * set volume
         */
        public void setVolume(float volume);

        /**
         * set ui to mic-on or not
         */
        public void setMicOn(boolean isMicOn);
    }

    /**
     * Stores the intent under its id, replacing any earlier one for the same id.
     */
    public void addPendingIntent(String id, PendingIntent pendingIntent) {
        synchronized (pendingIntentMap) {
            if (pendingIntentMap.containsKey(id))
                pendingIntentMap.remove(id);

            pendingIntentMap.put(id, pendingIntent);
        }
    }

    public PendingIntent getPendingIntent(String id) {
        synchronized (pendingIntentMap) {
            return pendingIntentMap.get(id);
        }
    }

    public void removePendingIntent(String id) {
        synchronized (pendingIntentMap) {
            pendingIntentMap.remove(id);
        }
    }

    /**
     * Empties the map; destroy calls this so no intent outlives the manager.
     */
    public void clearAllPendingIntent() {
        synchronized (pendingIntentMap) {
            pendingIntentMap.clear();
        }
    }

    public boolean checkInBlackList(String wxid) {
        return mWcWhiteBlackList.isInBlackList(wxid);
    }
}
