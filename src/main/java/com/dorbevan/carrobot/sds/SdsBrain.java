/*
 * Runs one local dialog engine behind a single handler thread and routes its results to task
 * execution. The public send methods each build an SdsMessage (an SdsMsgId plus optional JSON
 * data) and post it as MSG_SDS_INPUT; BrainHandler then calls handleInput, which feeds the engine
 * and queues the message's input type. The engine listener posts each result back as
 * MSG_SDS_OUTPUT, and handleOutput takes one queued type per result and submits executable results
 * to the TaskExecutor. Nothing is handled until init has created the handler, and MSG_SDS_RELEASE
 * destroys the engine and stops the thread. EventBus ModeEvents trigger contact, music and WeChat
 * contact syncs as further inputs.
 */
package com.dorbevan.carrobot.sds;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AndroidException;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.Util;
import com.quavador.export.engines.AILocalDialogEngine;
import com.quavador.export.listeners.AIDialogListener;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.DateUtil;
import com.dorbevan.aibase.common.FileUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.AppComponents;
import com.dorbevan.carrobot.AppPaths;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.event.ModeEvent;
import com.dorbevan.carrobot.model.ContactsData;
import com.dorbevan.carrobot.model.LocalMusicData;
import com.dorbevan.carrobot.model.WeChatContactsData;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.sds.task.TaskExecutor;
import com.dorbevan.carrobot.sds.task.TaskTable;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.sds.uiaction.UIActionDispatcher;
import com.dorbevan.carrobot.ui.screen.manager.MicManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Description: sds dispatcher
 */

public class SdsBrain {
    public static final String TAG = "SdsBrain";
    /**
     * Volatile so the double-checked locking in getInstance never sees a half-built instance.
     */
    private static volatile SdsBrain instance = null;
    /**
     * Stays null until init and is set back to null by releaseEngine; while it is null,
     * sendMessage and injectTaskTable drop their work without notice.
     */
    private BrainHandler handler = null;
    private Context context;

    /**
     * Input types waiting for their engine output, oldest first. handleInput adds one entry per
     * input (empty when it has no type), and each handleOutput takes one entry off the front.
     */
    private BlockingQueue<String> inputTypeQueue;//输入类型（语音、点击）

    /**
     * The queue is created here, so it exists before the first input arrives.
     */
    private SdsBrain() {
        initQueue();
    }

    /**
     * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
     * check inside the lock stops two threads that both saw null from each building an instance.
     */
    public static SdsBrain getInstance() {
        if (instance == null) {
            synchronized (SdsBrain.class) {
                if (instance == null) {
                    instance = new SdsBrain();
                }
            }
        }
        return instance;
    }

    /**
     * The handler is created only once, so on a repeated init the looper argument is ignored.
     * Every call still posts MSG_SDS_INIT, which reruns initEngine on the existing handler thread.
     */
    public void init(Context context, Looper looper) {
        this.context = context;
        synchronized (SdsBrain.class) {
            if (handler == null)
                handler = new BrainHandler(looper);
        }
        // Engine setup runs on the handler's looper rather than the caller's thread, in order with
        // any input posted after it.
        sendMessage(MSG_SDS_INIT, null);
    }
    /**
     * Only creates the queue when none exists, so an existing queue and its pending entries are
     * kept.
     */
    private void initQueue(){
        if (inputTypeQueue == null) {
            inputTypeQueue = new LinkedBlockingDeque<>();
        }
    }
    /**
     * Reads the handler into a local once, so a release that nulls the field between the check and
     * the send cannot cause a null dereference. Before init or after release the message is
     * dropped.
     */
    public void sendMessage(int msgType, Object content) {
        BrainHandler h = handler;
        if (h != null)
            Message.obtain(h, msgType, content).sendToTarget();
    }

    /**
     * Message codes for BrainHandler. Input, output and release messages all go through the same
     * looper, so messages posted here are handled one at a time in the order they were sent.
     */
    private static final int MSG_SDS_INIT = 0;
    private static final int MSG_SDS_INPUT = 1;
    private static final int MSG_SDS_OUTPUT = 2;
    private static final int MSG_SDS_RELEASE = 3;

    private static final String SDS_APP_KEY = "YOUR_APP_KEY";
    //密钥
    private static final String SDS_SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Runs on the looper given to init and dispatches each message code to the matching brain
     * method.
     */
    class BrainHandler extends Handler {
        public BrainHandler(Looper loop) {
            super(loop);
        }        

        @Override
        public synchronized void handleMessage(Message msg) {
            // Runs before every message, so any message, including the first MSG_SDS_INIT, can
            // rely on the app components being set up.
            AppComponents.getInstance(context).ensureInitialized();
            switch (msg.what) {
                case MSG_SDS_INIT:
                    initEngine();
                    break;
                case MSG_SDS_INPUT:
                    Object inputContent = msg.obj;
                    // A wrong or null payload is reported as a stack trace of a locally thrown
                    // exception and then skipped; nothing propagates, so the looper keeps running.
                    if (inputContent != null && inputContent instanceof SdsMessage) {
                        SdsMessage sdsMsg = (SdsMessage) inputContent;
                        handleInput(sdsMsg);
                    } else {
                        try {
                            throw new AndroidException("Sds Input " + (inputContent == null ? "NULL" : "Cast") + " Exception ");
                        } catch (AndroidException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_SDS_OUTPUT:
                    Object output = msg.obj;
                    // Only a JSONObject is accepted, and onResults always posts one. Anything else
                    // is logged and dropped, and it consumes no input-type entry.
                    if (output != null && output instanceof JSONObject) {
                        JSONObject result = (JSONObject) output;
                        handleOutput(result);
                    } else {
                        try {
                            throw new AndroidException("Sds Output " + (output == null ? "NULL" : "Cast") + " Exception ");
                        } catch (AndroidException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_SDS_RELEASE:
                    releaseEngine();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Null before the first MSG_SDS_INIT and after release. handleInput checks it before touching
     * the engine.
     */
    private AILocalDialogEngine engine;
    /**
     * Rebuilt on every MSG_SDS_INIT with the brain handler, replacing any earlier executor. It is
     * null until then, so handleOutput and injected tables rely on init having run first.
     */
    private TaskExecutor taskDispatcher;


    /**
     * Resets the error counter and prepares directories on every init, but creates, configures and
     * initializes the engine only when none exists. Registering with EventBus happens in that same
     * branch, so it is paired with the single unregister in releaseEngine.
     */
    private void initEngine() {
        errorCount = 0;
        prepareDatabases();
        taskDispatcher = new TaskExecutor(handler);
        if (engine == null) {
            engine = AILocalDialogEngine.createInstance();
            engine.setResource("res.zip", "res/navos.0.0.1/brain.cfg");
            // The device serial from Build is used as the engine's user id.
            engine.setUserId(Build.SERIAL);

            engine.init(context, dialogListener, SDS_APP_KEY, SDS_SECRET_KEY);
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 初始化数据库文件路径
     */
    private synchronized void prepareDatabases() {
            /*检查文件夹，如果没有则创建*/
        ensureDatabaseDirs("navi.sqlite");
        ensureDatabaseDirs("log.sqlite");
    }


    /**
     * 检查数据库目录是否存在，若不存在则创建
     */
    private void ensureDatabaseDirs(String dbName) {
        // getFilesDir is the app's private internal storage. Both directories are created with
        // mkdirs, which also creates missing parent directories; its boolean result is not
        // checked.
        File internalStorage = context.getFilesDir();
        if (internalStorage != null) {
            File dbFile = new File(internalStorage, "res/navos.0.0.1/database/");
            if (!dbFile.exists()) {
                dbFile.mkdirs();
                AILog.i(TAG, "wtk navos.0.0.1 file path mkdirs");
            }

            File dynamicDb = new File(internalStorage, "dynamic/database/");
            if (!dynamicDb.exists()) {
                dynamicDb.mkdirs();
                AILog.i(TAG, " wtk dynamic file path is mkdirs");
            }

        }
    }


    /**
     * Does nothing when no engine exists, so a second release is harmless. The handler is nulled
     * right after the destroy so that new sends are dropped. The looper is then quit only when the
     * current thread has its own non-main looper, which stops the brain thread without ever
     * stopping the UI thread.
     */
    private void releaseEngine() {
        if (engine != null) {
            engine.destory();
            engine = null;
            handler = null;
            EventBus.getDefault().unregister(this);
            // Release runs on the brain looper, so this quits that thread; messages still queued
            // there are discarded. A later init then builds a new handler on whatever looper it is
            // given.
            if (Looper.myLooper() != null && Looper.myLooper() != Looper.getMainLooper()) {
                Looper.myLooper().quit();
            }
        }
    }

    /**
     * Logs the input, then hands its id and data to the engine and starts it. After each start one
     * input-type entry is queued; when the engine is gone the input is only logged and no entry is
     * queued.
     */
    public void handleInput(SdsMessage input) {
        //输入日志
        try {
            String msgLog = "handle sds input, id: " + input.getMsgId() + " (" + input.getMsgId().getValue() + ")";
            // Contact and WeChat contact sync payloads are left out of release logs unless
            // AppPaths.DEBUG is set; every other input is logged with its data.
            if (AppPaths.DEBUG || !((input.getMsgId()==SdsMsgId.MSG_SYNC_CONTACT) || (input.getMsgId()==SdsMsgId.MSG_WX_SYNC_CONTACT))) {
                msgLog += input.getData();
            }
            AILog.i(TAG, msgLog, LogLevel.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After release the input is reported as a stack trace and dropped. No queue entry is
        // added, so the queue stays in step with the outputs the engine can still produce.
        if (engine != null) {
            engine.setMsgId(input.getMsgId().getValue());
            engine.setMsgData(input.getData());
            engine.start();

            //sds引擎处理请求时，UI输入时添加到队列中
            String inputType = input.getInputType();
            // The type is queued only after start(). Inputs without a type add an empty entry so
            // the queue stays aligned with outputs.
            if (inputTypeQueue != null) {
                inputTypeQueue.add(TextUtils.isEmpty(inputType) ? "" : inputType);
            }

        } else {
            try {
                throw new AndroidException("Sds Engine已经销毁,此时收到消息");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Expects the output to contain a "result" object. optJSONObject returns null when it is
     * missing, and the chained optInt then throws on this handler thread.
     */
    private void handleOutput(JSONObject output) {
        try {
            AILog.i(TAG, "hand sds output: " + output.toString(), LogLevel.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //获取输出可执行性
        int executable = output.optJSONObject("result").optInt(
                "executable", 1);
        AILog.w("sds", "handleSdsOutput .. start " + executable);

        // executable defaults to 1 when the key is absent, so {"result":{}} is dispatched as a
        // task table. Every branch polls exactly one entry, so each output consumes the entry
        // queued by the input that caused it.
        switch (executable) {
            case 1:
                try {
                    if(inputTypeQueue!=null){
                        // poll returns null on an empty queue and TextUtils.isEmpty(null) is true,
                        // so an output with no waiting input just gets no "inputType". For
                        // example, a queued "click" is put into the output and the output is
                        // serialized into a new TaskTable.
                        String pollInput = inputTypeQueue.poll();
                        if (!TextUtils.isEmpty(pollInput)) {
                            output.put("inputType", pollInput);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                taskDispatcher.submitTaskTable(TaskTable.createTable(output.toString()));
                break;
            // executable 2 consumes its queue entry and runs nothing.
            case 2:
                if(inputTypeQueue!=null){
                    inputTypeQueue.poll();
                }
                break;
            // Any other value is logged as not executable, after its queue entry is consumed.
            default:
                if(inputTypeQueue!=null){
                    inputTypeQueue.poll();
                }
                AILog.w(TAG, "this task can not execute.");
                break;
        }
        AILog.w("sds", "handleSdsOutput .. end " + executable);
    }

    /**
     * 传递外部任务列表给taskDispatcher
     * @param table
     */
    public void injectTaskTable(final TaskTable table) {
        // Logs the table, then posts the submission to the brain handler so injected tables reach
        // taskDispatcher on the same thread as engine outputs. When the handler is null the table
        // is dropped.
        try {
            AILog.i(TAG, "injectTaskTable: " + table, LogLevel.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BrainHandler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public void run() {
                    taskDispatcher.submitTaskTable(table);
                }
            });
        }
    }


    /**
     * Counts error id 70903 in handleError. It is reset only by initEngine.
     */
    private int errorCount = 0;
    /**
     * Only onResults acts; every other callback is empty, including onError, so engine errors
     * reach this class only through handleError.
     */
    private AIDialogListener dialogListener = new AIDialogListener() {

        @Override
        public void onInit(int status) {

        }

        @Override
        public void onResults(AIResult results) {
            try {
                // Re-parses the result's string form into a new JSONObject and posts it to the
                // brain thread. If parsing fails the result is dropped and its queued input type
                // waits for the next output.
                JSONObject resultObj = new JSONObject(results.getResultObject().toString());
                sendMessage(MSG_SDS_OUTPUT, resultObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

        @Override
        public void onReadyForSpeech() {

        }

        @Override
        public void onRecorderReleased() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(AIError error) {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onBeginningOfSpeech() {

        }
    };

    /**
     * EventBus calls this method on the main thread because of its onEventMainThread name. The
     * four mode checks are independent, so one event can start several syncs in turn: contacts,
     * music, call log, then WeChat contacts.
     */
    public void onEventMainThread(ModeEvent mode) {
        AILog.i(TAG, "ResourceUpdate sds, CONTACT:" + mode.isMode(2)+ "(ContactSyncFinish:" + mode.isEnabled()
                + ") ,MUSIC:" + mode.isMode(4) + " ,CALLLOG:" + mode.isMode(8)
                + " ,WCCONTACT:" + mode.isMode(16));

        if (mode.isMode(2)) {
            updateContacts();
            ToastUtils.showToast(context, "告知对话内核更新联系人");
            // The success state is posted after the contact data through the same handler, so the
            // engine receives the contacts before it is told the sync finished.
            if (mode.isEnabled()) {
                SdsBrain.getInstance().sendContactSyncState(true,0);
            }
        }
        if (mode.isMode(4)) {
            updateMusic();
            ToastUtils.showToast(context, "告知对话内核更新音乐库");
        }
        if (mode.isMode(8)) {
            updateCallLog();
            ToastUtils.showToast(context, "告知对话内核更新通话记录");
        }
        if (mode.isMode(16)) {
            updateWcContacts();
            ToastUtils.showToast(context, "告知对话内核更新微信联系人");
        }
    }

    /**
     * Builds the WeChat contact payload, appends it to res.log in the external cache when
     * AppPaths.DEBUG is set, and posts it as input. On a JSONException nothing is posted and an
     * error is logged.
     */
    private void updateWcContacts() {
        AILog.d(TAG, "updateSdsWcContact()");
        SdsMessage wcContactMsg = new SdsMessage();
        wcContactMsg.setMsgId(SdsMsgId.MSG_WX_SYNC_CONTACT);
        try {
            JSONObject wc_content = new JSONObject();
            // The account value is a fixed string here, not read from any data source.
            wc_content.put("account", "testAccount");
            JSONArray jsonContacts = WeChatContactsData.getInstance(context).toJsonArray();
            wc_content.put("wx_contacts", jsonContacts);
            if (AppPaths.DEBUG) {
                FileUtil.saveStringToFile(Util.getExternalCacheDir(context) + File.separator + "res.log", DateUtil.getCurrentTimeStamp() + "--\tdlg res gen: " + wc_content + "\n\n", true);
            }
            wcContactMsg.setData(wc_content);
            sendMessage(MSG_SDS_INPUT, wcContactMsg);
            AILog.d(TAG, "wcContactSize:" + jsonContacts.length(),LogLevel.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
            AILog.e(TAG, "Sds contact sync failed! Invalid input.", LogLevel.RELEASE);
        }
    }

    private void updateCallLog() {
        // call log sync is not implemented
    }

    /**
     * Posts the local music list as one sync input. The message is posted only after all logging
     * succeeds, so a JSONException leaves nothing sent.
     */
    private void updateMusic() {
        SdsMessage musicMsg = new SdsMessage();
        musicMsg.setMsgId(SdsMsgId.MSG_SYNC_MUSIC);
        AILog.d(TAG, "updateSdsMusic()");
        try {
            JSONObject musicContent = new JSONObject();
            JSONArray jsonMusics = LocalMusicData.getInstance().toJsonArray(context);
            musicContent.put("musics", jsonMusics);
            if (AppPaths.DEBUG) {
                FileUtil.saveStringToFile(Util.getExternalCacheDir(context) + File.separator + "res.log", DateUtil.getCurrentTimeStamp() + "--\tdlg res gen: " + musicContent + "\n\n", true);
            }
            musicMsg.setData(musicContent);
            AILog.d(TAG, "musics:" + musicContent.toString());
            AILog.d(TAG, "musicSize:" + jsonMusics.length(),LogLevel.RELEASE);
            sendMessage(MSG_SDS_INPUT, musicMsg);
        } catch (JSONException e) {
            e.printStackTrace();
            AILog.e(TAG, "Sds music sync failed! Invalid input.", LogLevel.RELEASE);
        }

    }

    /**
     * Builds {"account", "contacts"} from ContactsData and posts it as a contact sync input.
     * handleInput keeps this payload out of release logs.
     */
    private void updateContacts() {
        SdsMessage contactMsg = new SdsMessage();
        contactMsg.setMsgId(SdsMsgId.MSG_SYNC_CONTACT);
        try {
            JSONObject contact_content = new JSONObject();
            contact_content.put("account", ContactsData.getInstance().getAccount());
            JSONArray jsonContacts = ContactsData.getInstance().getContactsJson(context);
            contact_content.put("contacts", jsonContacts);
            if (AppPaths.DEBUG) {
                FileUtil.saveStringToFile(Util.getExternalCacheDir(context) + File.separator + "res.log", DateUtil.getCurrentTimeStamp() + "--\tdlg res gen: " + contact_content + "\n\n", true);
            }
            contactMsg.setData(contact_content);
            sendMessage(MSG_SDS_INPUT, contactMsg);
            AILog.d(TAG, "contactsSize:" + jsonContacts.length(),LogLevel.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
            AILog.e(TAG, "Sds contact sync failed! Invalid input.", LogLevel.RELEASE);
        }
    }

    /**
     * 同步联系人结果
     * @param succeed
     * @param errId
     */
    public void sendContactSyncState(boolean succeed,int errId) {
        // errId is added, as a string, only on failure. For example, (false, 3) sends
        // {"errId":"3","state":"fail"}, while (true, 3) sends only {"state":"success"}. The
        // message is sent even if a put fails.
        SdsMessage contactSyncStateMsg = new SdsMessage();
        contactSyncStateMsg.setMsgId(SdsMsgId.MSG_SYNC_CONTACT_STATE);
        JSONObject data = new JSONObject();
        try {
            String state;
            if(succeed){
                state = "success";
            }else{
                state = "fail";
                data.put("errId",String.valueOf(errId));
            }
            data.put("state",state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        contactSyncStateMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,contactSyncStateMsg);
    }

    /**
     * 开始呼叫电话
     * @param subId
     * @param number
     */
    public void sendOutgoingCallStart(int subId, String number) {
        // Sends only the phone number; a null number leaves the data empty, because org.json
        // removes a key put with null.
        SdsMessage outgoingCallStartMsg = new SdsMessage();
        outgoingCallStartMsg.setMsgId(SdsMsgId.MSG_OUTCOMING_CALL_STARTED);
        JSONObject data = new JSONObject();
        try {
            data.put("phone", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        outgoingCallStartMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,outgoingCallStartMsg);
    }

    /**
     * 电话结束
     * @param subId
     * @param number
     * @param offhooked
     * @param connected
     */
    public void sendOutgoingCallEnd(int subId,String number,boolean offhooked,boolean connected){
        SdsMessage outgoingCallEndMsg = new SdsMessage();
        outgoingCallEndMsg.setMsgId(SdsMsgId.MSG_OUTCOMING_CALL_END);
        JSONObject data = new JSONObject();
        try {
            data.put("phone",number);
            // Reports 1 when either flag is true. For example, offhooked=false with connected=true
            // sends 1, and only both false sends 0.
            data.put("offhooked",offhooked||connected?1:0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        outgoingCallEndMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,outgoingCallEndMsg);
    }

    /**
     * 来电状态：响铃、接通、结束、未接
     * @param msgId MSG_INCOMING_CALL_STARTED/OFFHOOK/END/MISSED
     * @param number
     */
    public void sendIncomingCall(SdsMsgId msgId, String number) {
        // The caller picks the SdsMsgId, so this one builder serves every incoming-call stage with
        // the same {"phone"} payload.
        SdsMessage incomingCallMsg = new SdsMessage();
        incomingCallMsg.setMsgId(msgId);
        JSONObject data = new JSONObject();
        try {
            data.put("phone", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        incomingCallMsg.setData(data);
        sendMessage(MSG_SDS_INPUT, incomingCallMsg);
    }

    /**
     * 发送SDS返回的错误信息
     * @param error
     */
    public void handleError(AIError error) {
        // A null error is ignored. Error 70903 is forwarded for its first five occurrences; from
        // the sixth on (errorCount 6 > 5) the recorder is restarted and the error is neither
        // forwarded nor reported. Any other error is posted as MSG_ERR and reported with "err" set
        // to "id-message", e.g. id 12 with message "x" gives "12-x".
        if (error != null) {
            if (error.getErrId() == 70903) {
                errorCount++;
                if (errorCount > 5) {
                    MicManager.getInstance().onRecorderStart();
                    return;
                }
            }
            JSONObject data = new JSONObject();
            try {
                data.put("errId", error.getErrId());
                data.put("errMsg", error.getError());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SdsMessage errorMsg = new SdsMessage();
            errorMsg.setData(data);
            errorMsg.setMsgId(SdsMsgId.MSG_ERR);
            sendMessage(MSG_SDS_INPUT, errorMsg);
            Map<String, String> params = new HashMap<>();
            params.put("err", String.valueOf(error.getErrId()) + "-" + error.getError());
            CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent("Error", null), params);
        }
    }

    /**
     * Dispatch SDS's Input Information
     *
     * @param message
     */
    public void dispatchMessage(SdsMessage message) {
        // Posts the message unchanged as an engine input; the typed senders below build their
        // SdsMessage and route it through here or sendMessage.
        sendMessage(MSG_SDS_INPUT, message);
    }

    /**
     * 发送系统初始化
     *
     * @param wakeup
     * @param tips
     */
    public void sendSysInit(String wakeup, String tips) {
        // Sends the wakeup and tips strings together with a fixed conf value of 0.4.
        SdsMessage sysInitMsg = new SdsMessage();
        sysInitMsg.setMsgId(SdsMsgId.MSG_SYS_INI);
        JSONObject data = new JSONObject();
        try {
            data.put("conf", 0.4f);
            data.put("wakeup", wakeup);
            data.put("tips", tips);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sysInitMsg.setData(data);
        sendMessage(MSG_SDS_INPUT, sysInitMsg);
    }

    /**
     * 发送点击屏幕唤醒
     */
    public void sendEnterInput() {
        // Sets the click input type, so the engine output that answers this input carries
        // "inputType". A gesture wakeup event is also reported.
        SdsMessage enterMsg = new SdsMessage();
        enterMsg.setMsgId(SdsMsgId.MSG_UI_INPUT);
        enterMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        JSONObject data = new JSONObject();
        try {
            data.put("result", "enter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        enterMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(enterMsg);
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("GestureWakeup", null));
    }
    /**
     * Same as sendEnterInput except for the "select" result; it reports the same gesture wakeup
     * event.
     */
    public void sendSelectInput() {
        SdsMessage selectMsg = new SdsMessage();
        selectMsg.setMsgId(SdsMsgId.MSG_UI_INPUT);
        selectMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        JSONObject data = new JSONObject();
        try {
            data.put("result", "select");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(selectMsg);
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("GestureWakeup", null));
    }

    /**
     * 发送蓝牙状态变化事件
     * @param state
     */
    public void sendBluetoothState(boolean state) {
        // Sends the state as "connect" or "disconnect".
        SdsMessage blueToothMsg = new SdsMessage();
        blueToothMsg.setMsgId(SdsMsgId.MSG_BT_STATE);
        JSONObject data = new JSONObject();
        try {
            data.put("state", state ? "connect":"disconnect");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        blueToothMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,blueToothMsg);
    }

    /**
     * 发送网络连接状态
     * @param connected
     */
    public void sendNetworkState(boolean connected){
        // Sends the state as "network_accessible" or "network_unaccessible".
        SdsMessage networkMsg = new SdsMessage();
        networkMsg.setMsgId(SdsMsgId.MSG_NETWORK_STATE);
        JSONObject data = new JSONObject();
        try {
            data.put("state",connected ? "network_accessible":"network_unaccessible");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,networkMsg);
    }

    /**
     * 发送导航能状态
     * @param naviAvailable
     */
    public void sendNaviAvailable(boolean naviAvailable){
        // Sends the state as "navi_available" or "navi_unavailable".
        SdsMessage naviAvailableMsg = new SdsMessage();
        naviAvailableMsg.setMsgId(SdsMsgId.MSG_NAVIAVAILABLE_STATE);
        JSONObject data = new JSONObject();
        try {
            data.put("state",naviAvailable ? "navi_available":"navi_unavailable");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        naviAvailableMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,naviAvailableMsg);
    }

    /**
     * 发送导航开始状态
     */
    public void sendNaviStart(){
        // Carries no data, so the engine receives this id with a null data object.
        SdsMessage naviMsg = new SdsMessage();
        naviMsg.setMsgId(SdsMsgId.MSG_NAVI_START);
        sendMessage(MSG_SDS_INPUT,naviMsg);
    }

    /**
     * navi_exit is sent as 1 or 0, together with the report text.
     */
    public void sendNaviEnd(String naviReport, boolean isNaviExit) {
        SdsMessage naviMsg = new SdsMessage();
        naviMsg.setMsgId(SdsMsgId.MSG_NAVI_END);
        JSONObject data = new JSONObject();
        try {
            data.put("navi_report",naviReport);
            data.put("navi_exit",isNaviExit ? 1:0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        naviMsg.setData(data);
        sendMessage(MSG_SDS_INPUT,naviMsg);
    }

    /**
     * 车机状态 界面切换   navi  weather  song;
     *
     * @param domain
     */
    public void sendDomainChange(String domain) {
        // Tells the engine which screen domain is now active.
        SdsMessage domainMsg = new SdsMessage();
        domainMsg.setMsgId(SdsMsgId.MSG_DOMAIN_CHANGE);
        JSONObject data = new JSONObject();
        try {
            data.put("domain", domain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        domainMsg.setData(data);
        sendMessage(MSG_SDS_INPUT, domainMsg);
    }

    /**
     * 根据传入字符串发送UI输入
     * @param cmd
     */
    public void sendUiInput(String cmd) {
        // Unlike the click senders, no input type is set, so its queue entry is empty and the
        // matching output gets no "inputType".
        SdsMessage uiMsg = new SdsMessage();
        uiMsg.setMsgId(SdsMsgId.MSG_UI_INPUT);
        JSONObject data = new JSONObject();
        try {
            data.put("result", cmd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        uiMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(uiMsg);

    }

    /**
     * 发送多路线选择
     * @param jsonArray
     */
    public String sendRouteSelect(JSONArray jsonArray,String error) {
        // Returns the given error string unchanged, after posting it with the route strategies.
        SdsMessage routeSelectMsg = new SdsMessage();
        routeSelectMsg.setMsgId(SdsMsgId.MSG_NAVI_ROUTE_SELECT);
        JSONObject data = new JSONObject();
        try {
            data.put("msg", error);
            data.put("strategy", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        routeSelectMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(routeSelectMsg);
        return error;
    }

    /**
     * 发送业务重算+业务重算后的提示语
     * @param isSucceed
     * @param msg
     */
    public void sendRecalculateResult(boolean isSucceed,String msg) {
        // A null message is sent as "" so the "strategy" key is always present; org.json would
        // drop a null value. isSucceed is sent as 1 or 0.
        SdsMessage recalculateResultMsg = new SdsMessage();
        recalculateResultMsg.setMsgId(SdsMsgId.MSG_RECALCULATE_RESULT);
        JSONObject data = new JSONObject();
        try {
            data.put("isSucceed", isSucceed?1:0);
            data.put("strategy", msg==null?"":msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        recalculateResultMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(recalculateResultMsg);
    }

    //发送FM开始
    public void sendFmStart() {
        // Carries no data, only the message id.
        SdsMessage fmStartMsg = new SdsMessage();
        fmStartMsg.setMsgId(SdsMsgId.MSG_FM_START);
        SdsBrain.getInstance().dispatchMessage(fmStartMsg);
    }

    /**
     * The description must not be null. It is cut to its first 60 characters, so a 75-character
     * text sends characters 0 to 59.
     */
    public void sendUpgradeDownload(String description) {
        SdsMessage upgradeDownloadMsg = new SdsMessage();
        upgradeDownloadMsg.setMsgId(SdsMsgId.MSG_UPGRADE_DOWNLOAD);
        JSONObject data = new JSONObject();
        try {
            data.put("description", description.length()>60?description.substring(0,60):description );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        upgradeDownloadMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(upgradeDownloadMsg);
    }

    /**
     * state is sent as 1 or 0, and "poiInfo" is added only when a PoiInfo is given.
     */
    public void sendTrafficResult(boolean state, String rec, PoiInfo poiInfo) {
        SdsMessage trafficMsg = new SdsMessage();
        trafficMsg.setMsgId(SdsMsgId.MSG_TRAFFIC_RESULT);
        JSONObject data = new JSONObject();
        try {
            data.put("state",state ? 1:0);
            data.put("tts",rec);
            if(poiInfo !=null){
                data.put("poiInfo",poiInfo.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trafficMsg.setData(data);
        SdsBrain.getInstance().dispatchMessage(trafficMsg);
    }

    /**
     * Same payload and click type as sendEnterInput, but it reports no analytics event.
     */
    public void sendEnterInputClick() {
        SdsMessage enterMsg = new SdsMessage();
        enterMsg.setMsgId(SdsMsgId.MSG_UI_INPUT);
        JSONObject data = new JSONObject();
        try {
            data.put("result", "enter");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        enterMsg.setData(data);
        enterMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        SdsBrain.getInstance().dispatchMessage(enterMsg);
    }
    /**
     * Reports the back-button event, then sends a fixed UI command text as a click input.
     */
    public void sendBackPress() {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("Prompt","BackButtonPress"));

        SdsMessage backMsg = new SdsMessage();
        backMsg.setMsgId(SdsMsgId.MSG_UI_INPUT);
        JSONObject data = new JSONObject();
        try {
            data.put("result", "返回");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        backMsg.setData(data);
        backMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        SdsBrain.getInstance().dispatchMessage(backMsg);
    }

/**
 * Null or empty text is ignored. One exact phrase opens the help view directly through
 * UIActionDispatcher with voice prompts disabled, and never reaches the engine. Any other text is
 * sent as an ASR result shaped {"result":{"rec":text}} with the click input type.
 */
public void handleHelpOrAsr(String rec) {
    if (rec == null || rec.isEmpty()) {
        return;
    }

    if ("投屏帮助".equals(rec)) {
        SdsSampleMessages.disableVoicePrompt();
        UIAction action = new UIAction();
        action.setViewType(UIAction.ViewType.VIEW_HELP);
        UIActionDispatcher.getInstance().dispatch(null, action);
    } else {
        SdsMessage asrMsg = new SdsMessage();
        asrMsg.setMsgId(SdsMsgId.MSG_ASR_RESULT);
        JSONObject recObj = new JSONObject();
        try {
            recObj.put("rec", rec);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject data = new JSONObject();
        try {
            data.put("result", recObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        asrMsg.setData(data);
        asrMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        SdsBrain.getInstance().dispatchMessage(asrMsg);
    }

}

    /**
     * The content must be a JSON object string. If parsing fails, data stays null and the message
     * is still sent, so "abc" reaches the engine as a semantic result with null data.
     */
    public void sendSemanticResult(String content){
        if(content==null || content.isEmpty()) {
            return;
        }

        SdsMessage asrMsg = new SdsMessage();
        asrMsg.setMsgId(SdsMsgId.MSG_SEMANTIC_RESULT);
        JSONObject data = null;
        try {
            data = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        asrMsg.setData(data);
        asrMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        SdsBrain.getInstance().dispatchMessage(asrMsg);
    }

    /**
     * Same parsing rules as sendSemanticResult: unparsable content is still sent, with null data,
     * under MSG_ASR_RESULT.
     */
    public void sendAsrResult(String content){
        if(content==null || content.isEmpty()) {
            return;
        }

        SdsMessage asrMsg = new SdsMessage();
        asrMsg.setMsgId(SdsMsgId.MSG_ASR_RESULT);
        JSONObject data = null;
        try {
            data = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        asrMsg.setData(data);
        asrMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        SdsBrain.getInstance().dispatchMessage(asrMsg);
    }

    /**
     * Same parsing rules as the senders above, under MSG_WAKEUP_RESULT and the click input type.
     */
    public void sendWakeupResult(String content){
        if(content==null || content.isEmpty()) {
            return;
        }

        SdsMessage asrMsg = new SdsMessage();
        asrMsg.setMsgId(SdsMsgId.MSG_WAKEUP_RESULT);
        JSONObject data = null;
        try {
            data = new JSONObject(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        asrMsg.setData(data);
        asrMsg.setInputType(UIAction.InputType.INPUT_CLICK.getName());
        SdsBrain.getInstance().dispatchMessage(asrMsg);
    }

}
