/*
 * Runs a speech engine front end as a message-driven state machine on Android. Public calls
 * (createEngine, start, stop, cancel, release, feed, setNetworkState) and the callbacks from the
 * recorder, VAD, wakeup processors and native engine all post EngineMsg messages to one inner
 * Handler. That handler moves mState through IDLE, NEWED, RUNNING and STOPPED on its own looper,
 * so engine and recorder calls happen one at a time and in order. Results and events reach the
 * SpeechListener through a second Handler on the main looper. createEngine must run first; the
 * posting methods only log an error while mHandler is null. The native callback run uses
 * recordIdQueryTypeMap to route each message to VAD, error or wakeup processing, or to turn it
 * into an AIResult.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIBaseEngine;
import com.quavador.AIBrain;
import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIErrorProcessor;
import com.quavador.AIResult;
import com.quavador.AIWakeupAsrProcessor;
import com.quavador.AIWakeupDnnProcessor;
import com.quavador.AIWakeupProcessor;
import com.quavador.IBaseEngine;
import com.quavador.audio.AIAudioRecorderProxy;
import com.quavador.audio.AIRecordListener;
import com.quavador.audio.IAudioRecorder;
import com.quavador.audio.MockAudioRecorder;
import com.quavador.common.AIConstant;
import com.quavador.common.AIHandlerThread;
import com.quavador.common.AITimer;
import com.quavador.common.JSONResultParser;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.param.BaseRequestParams;
import com.quavador.vad.AIVadProcessor;
import com.quavador.vad.VadListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.TimerTask;

/**
 * Implements the native callback, the wakeup, recorder and VAD listener interfaces and
 * IBaseEngine, so every event source calls back into this object and is turned into a queued
 * EngineMsg.
 */
public class SpeechEngine implements AIBaseEngine.aiengine_callback,
        AIWakeupAsrProcessor.WakeupAsrProcessorListener,
        AIWakeupProcessor.WakeupProcessorListener,
        IBaseEngine,
        AIRecordListener,
        VadListener {
    private static final String TAG = SpeechEngine.class.getSimpleName();
    private Context mContext;
    private AIVadProcessor mVadProcessor;
    private AIErrorProcessor mErrorProcessor;
    private AIWakeupProcessor mWakeupProcessor;
    private AIWakeupAsrProcessor mWakeupAsrProcessor;
    private AIWakeupDnnProcessor mWakeupDnnProcessor;
    private IAudioRecorder mAIRecorder;
    /**
     * Holds the id returned by the last startRecorder. Recorder events carrying another id are
     * dropped as expired. feed posts id 0, so fed data is processed only while this field holds 0.
     */
    private long mRecordSessionId;
    private SpeechListener mOutListener;
    /**
     * Set by createInnerHandler and cleared on release only when the engine uses its own thread.
     * sendMsgToInnerMsgQueue drops every message while it is null.
     */
    private Looper mLooper;
    private Handler mHandler;
    /**
     * Holds START messages that arrived in STOPPED for queries that use no recorder.
     * handlePendingQuery replays them after a result or an error. It is only touched on the inner
     * handler thread.
     */
    private Queue<Message> mPendingMessages = new LinkedList<Message>();
    /**
     * Maps each record id returned by the engine's start to the tag of the params that started it,
     * and run routes native messages by it. The map's synchronized wrapper locks on itself, so a
     * get in run from another thread waits while startAIEngine holds the same lock around start
     * and put.
     */
    private Map<String, String> recordIdQueryTypeMap =
            Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Collects binary chunks per record id until a zero-size chunk ends the stream. It is a plain
     * HashMap and is used only inside run.
     */
    private Map<String, AIResult> binResultMap = new HashMap<String, AIResult>();
    /**
     * Message levels used by removeMessagesByLevel. Cancel, error and last results purge every
     * queued LOW event, while HIGH commands stay queued; no EngineMsg constant here uses
     * LEVEL_MIDDLE.
     */
    public static final int LEVEL_HIGH = 1;
    public static final int LEVEL_MIDDLE = 0;
    public static final int LEVEL_LOW = -1;
    private AIBaseEngine mEngine;
    /**
     * Read and written only inside the inner handler. It starts IDLE, becomes NEWED after a
     * successful MSG_NEW, RUNNING or STOPPED during a query, and NEWED again when a query ends.
     */
    private EngineState mState = EngineState.STATE_IDLE;
    private Handler mCallbackHandler;
    /**
     * The pending no-speech timeout. It is replaced on each recorder start and canceled on speech
     * start, recorder stop, cancel and release.
     */
    private NoSpeechTimeoutTask mNoSpeechTimeoutTask = null;
    /**
     * Set only by MSG_START in NEWED and null before the first start. MSG_STOP, the result
     * handlers, isWakeup and run dereference it, so they expect a start to have been handled.
     */
    private SpeechParams mParam;
    private AIEngineConfig mConfig;

    public SpeechEngine() {

    }


    @Override
    public void createEngine(SpeechListener listener, AIEngineConfig config) {
        this.mOutListener = listener;
        this.mConfig = config;
        mContext = config.getContext();
        if (mContext == null) {
            Log.e("QuavaDor Error", "context equaling null is not allowed !!!!");
        }
        mVadProcessor = new AIVadProcessor(this);
        mErrorProcessor = new AIErrorProcessor();
        mWakeupProcessor = new AIWakeupProcessor(this);
        mWakeupDnnProcessor = new AIWakeupDnnProcessor(this);
        mWakeupAsrProcessor = new AIWakeupAsrProcessor(this);
        // Must come before the MSG_NEW post: createInnerHandler sets mLooper, and
        // sendMsgToInnerMsgQueue drops messages while it is null.
        mHandler = createInnerHandler();
        mCallbackHandler = createCallbackHandler();
        sendMsgToInnerMsgQueue(EngineMsg.MSG_NEW, null);
    }

    /**
     * mOutListener is read when each callback message is delivered, so callbacks already queued go
     * to the new listener.
     */
    public void setListener(SpeechListener listener) {
        this.mOutListener = listener;
    }

    @Override
    @Deprecated
    public void start(BaseRequestParams params) {
    }

    /**
     * Posts the result of params.clone() instead of params itself. If cloning throws, nothing is
     * posted and only the stack trace is printed.
     */
    public void start(SpeechParams params) {
        if (mHandler != null) {
            try {
                sendMsgToInnerMsgQueue(EngineMsg.MSG_START, params.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "must init engine before call start!");
        }
    }

    /**
     * Only posts MSG_STOP. The state change happens on the inner thread and depends on the current
     * mode; see the MSG_STOP case.
     */
    @Override
    public void stop() {
        if (mHandler != null) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_STOP, null);
        } else {
            Log.e(TAG, "must init engine before call stop!");
        }
    }

    @Override
    public void cancel() {
        if (mHandler != null) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_CANCEL, null);
        } else {
            Log.e(TAG, "must init engine before call cancel!");
        }
    }

    @Override
    public void release() {
        if (mHandler != null) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_RELEASE, null);
        } else {
            Log.e(TAG, "must init engine before call release!");
        }
    }

    /**
     * Posts session id 0 with the buffer, so the data is processed only in RUNNING while
     * mRecordSessionId is 0. The array is posted as is, unlike onBufferReceived, which copies, so
     * changes made to it before the handler runs reach the engine.
     */
    public void feed(byte[] buffer) {
        if (mHandler != null) {
            Object[] eventParam = new Object[2];
            eventParam[0] = 0l;
            eventParam[1] = buffer;
            sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_RECEIVE_DATA, eventParam);
        } else {
            Log.e(TAG, "must init engine before call feed!");
        }
    }

    @Override
    public String getInfo(int paramId) {
        return mEngine.getInfo(paramId);
    }

    /**
     * Handled in every state except IDLE. A null or empty state string is ignored.
     */
    public void setNetworkState(String state) {
        if (mHandler != null) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_SET_NETWORK, state);
        } else {
            Log.e(TAG, "must init engine before call opt!");
        }
    }

    public long getEngineId() {
        return mEngine.getEngineId();
    }

    /**
     * True for every message except per-buffer data and volume changes, which would otherwise
     * flood the debug log with state lines.
     */
    private boolean isFliterMsg(EngineMsg msg) {
        return msg != EngineMsg.MSG_RECORDER_RECEIVE_DATA
                && msg != EngineMsg.MSG_VOLUME_CHANGED;
    }

    /**
     * Either starts a dedicated HandlerThread, which release quits, or shares the looper of the
     * AIHandlerThread singleton. In the shared case release leaves mLooper set, so later posts are
     * still handled.
     */
    private Handler createInnerHandler() {
        if (mConfig.isUseIndividualThread()) {
            HandlerThread mHandlerThread = new HandlerThread(mConfig.getTag() + " msg handle th");
            mHandlerThread.start();
            mLooper = mHandlerThread.getLooper();
        } else {
            mLooper = AIHandlerThread.getInstance().getLooper();
        }
        return new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every message posted to this handler uses an EngineMsg value, so the lookup
                // finds a constant. A foreign what would give null, and the switch would throw.
                EngineMsg msgType = EngineMsg.getMsgByValue(msg.what);
                if (isFliterMsg(msgType)) {
                    Log.d(TAG, ">>>>>>Event: " + msgType.name());
                    Log.d(TAG, "[Current]:" + mState.name());
                }

                switch (msgType) {
                    // Release order: stop the recorder if a query is running, release the
                    // recorder, cancel the timer, then destroy the engine. Quitting the individual
                    // looper ends its thread, and with mLooper null all later posts are dropped.
                    case MSG_RELEASE:
                        if (mState == EngineState.STATE_IDLE && mEngine == null) {
                            trackInvalidState(msgType);
                            break;
                        }
                        if (mState == EngineState.STATE_RUNNING) {
                            stopRecorderIfIsRecording();
                        }
                        releaseRecorder();
                        cancelNoSpeechTimer();
                        destroyAIEngine(mEngine);
                        mEngine = null;
                        mState = EngineState.STATE_IDLE;
                        if (mConfig.isUseIndividualThread()) {
                            getLooper().quit();
                            mLooper = null;
                        }
                        break;
                    // Allowed from NEWED as well, and returns to NEWED without rebuilding the
                    // engine. Clearing the map makes later native callbacks for the canceled ids
                    // fall into run's unknown-id branch, which forwards only errors. The recorder
                    // is stopped but kept for the next start.
                    case MSG_CANCEL:
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED ||
                                mState == EngineState.STATE_NEWED) {
                            cancelAIEngine(mEngine);
                            cancelNoSpeechTimer();
                            recordIdQueryTypeMap.clear();
                            stopRecorderIfIsRecording();
                            removeMessagesByLevel(LEVEL_LOW);
                            mState = EngineState.STATE_NEWED;
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // Three paths: custom feed starts the engine now in RUNNING; recorder mode
                    // starts the recorder and leaves the engine start to MSG_RECORDER_START; a
                    // query without a recorder is started and stopped at once and waits in STOPPED
                    // for its results.
                    case MSG_START:
                        SpeechParams params = (SpeechParams) msg.obj;
                        if (mState == EngineState.STATE_NEWED) {
                            mParam = params;
                            if (mParam.isUseRecorder()) {
                                mState = EngineState.STATE_RUNNING;
                                if (mParam.isUseCustomFeed()) {
                                    startAIEngine(mParam, mEngine);
                                } else {
                                    if (mAIRecorder == null) {
                                        mAIRecorder = createRecorder();
                                    }
                                    startRecorder();
                                }
                            } else {
                                startAIEngine(mParam, mEngine);
                                stopAIEngine(mEngine);
                                mState = EngineState.STATE_STOPPED;
                            }
                        } else if (mState == EngineState.STATE_STOPPED && !params.isUseRecorder()) {
                            Message pendingMsg = Message.obtain();
                            pendingMsg.what = msg.what;
                            pendingMsg.obj = msg.obj;
                            mPendingMessages.add(pendingMsg);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // In RUNNING or STOPPED the query is torn down and replayed starts are
                    // released. In NEWED or IDLE nothing is reset. In every state the error is
                    // still forwarded to the listener. Purging LOW messages also drops other
                    // queued errors.
                    case MSG_ERROR:
                        if (mState != EngineState.STATE_IDLE) {
                            if (mState == EngineState.STATE_RUNNING
                                    || mState == EngineState.STATE_STOPPED) {
                                cancelAIEngine(mEngine);
                                recordIdQueryTypeMap.clear();
                                stopRecorderIfIsRecording();
                                // The recorder is released and dropped here, so the next START
                                // creates a new one through createRecorder.
                                releaseRecorder();
                                mAIRecorder = null;
                                removeMessagesByLevel(LEVEL_LOW);
                                mState = EngineState.STATE_NEWED;
                                handlePendingQuery();
                            } else {
                                trackInvalidState(msgType);
                            }
                        }
                        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_ERROR, msg.obj);
                        break;
                    // With the built-in recorder only the recorder is stopped, and the move to
                    // STOPPED waits for its MSG_RECORDER_STOPPED. Custom feed has no recorder
                    // event, so the engine is stopped here.
                    case MSG_STOP:
                        if (mState == EngineState.STATE_RUNNING) {
                            stopRecorderIfIsRecording();
                            if (mParam.isUseCustomFeed()) {
                                mState = EngineState.STATE_STOPPED;
                                stopAIEngine(mEngine);
                            }
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // The "localdlg" tag selects AIBrain, and every other tag selects AIEngine. On
                    // failure the state stays IDLE, so later commands are logged as invalid.
                    // onInit receives createRet either way: 0 on success, -1 on failure.
                    case MSG_NEW:
                        if (mState == EngineState.STATE_IDLE) {
                            if ("localdlg".equals(mConfig.getTag())) {
                                mEngine = new AIBrain();
                            } else {
                                mEngine = new AIEngine();
                            }
                            int createRet = initEngine(mConfig, mEngine);
                            if (createRet == 0) {
                                mState = EngineState.STATE_NEWED;
                            }
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_INIT, createRet);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // The result is posted to the callback queue before LOW messages are purged.
                    // The purge only touches the inner queue, so this result is still delivered.
                    case MSG_WAKEUP_REC_RESULT:
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg.obj;
                            // The engine is stopped and the state reset to NEWED only on the last
                            // result.
                            if (result.isLast()) {
                                stopAIEngine(mEngine);
                            }
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RESULTS, result);
                            if (result.isLast()) {
                                stopRecorderIfIsRecording();
                                removeMessagesByLevel(LEVEL_LOW);
                                mState = EngineState.STATE_NEWED;
                            }
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // Speech start from any of the three sources cancels the no-speech timer, so
                    // its timeout error cannot fire once speech has been heard.
                    case MSG_WAKEUP_VAD_START:
                    case MSG_WAKEUP_REC_VAD_START:
                    case MSG_VAD_START:
                        if (mState == EngineState.STATE_RUNNING) {
                            cancelNoSpeechTimer();
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_BEGINNING_OF_SPEECH, null);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // With auto stop the engine and recorder are stopped and the query waits in
                    // STOPPED for its final result. The recorder's later MSG_RECORDER_STOPPED then
                    // finds STOPPED and is only logged, though onRecorderStopped is still sent.
                    // Without auto stop the query stays RUNNING.
                    case MSG_VAD_END:
                        if (mState == EngineState.STATE_RUNNING) {
                            if (mParam.isAutoStopRecorder()) {
                                stopAIEngine(mEngine);
                                stopRecorderIfIsRecording();
                                mState = EngineState.STATE_STOPPED;
                            }
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_END_OF_SPEECH, null);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // Wakeup speech end only notifies the listener; the Boolean posted by
                    // onWakeupAsrVadEnd is not read here.
                    case MSG_WAKEUP_REC_VAD_END:
                    case MSG_WAKEUP_VAD_END:
                        if (mState == EngineState.STATE_RUNNING) {
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_END_OF_SPEECH, null);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    case MSG_VOLUME_CHANGED:
                        if (mState == EngineState.STATE_RUNNING) {
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RMS_CHANGED, msg.obj);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // Results are forwarded in RUNNING and STOPPED. A last result stops the engine
                    // only if it is still RUNNING, since STOPPED already stopped it, then resets
                    // to NEWED. For example, a non-last result in STOPPED replays a pending START,
                    // which finds STOPPED and is queued again; after the last result the replayed
                    // START finds NEWED and runs.
                    case MSG_AIENGINE_RESULT:
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg.obj;
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RESULTS, result);
                            if (result.isLast()) {
                                if (mState == EngineState.STATE_RUNNING) {
                                    stopAIEngine(mEngine);
                                }
                                stopRecorderIfIsRecording();
                                removeMessagesByLevel(LEVEL_LOW);
                                mState = EngineState.STATE_NEWED;
                            }
                            handlePendingQuery();
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    case MSG_WAKEUP_RESULT:
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            AIResult result = (AIResult) msg.obj;
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RESULTS, result);
                            // plain wakeup ends on auto stop, wakeup with asr ends on its last result
                            boolean autoStopWakeup = (TextUtils.equals(mParam.getTag(), "LocalWakeupParams")
                                    || TextUtils.equals(mParam.getTag(), "LocalWakeupDnnParams"))
                                    && mParam.isAutoStopRecorder();
                            boolean lastWakeupAsr = TextUtils.equals(mParam.getTag(), "LocalWakeupLocalASRParams")
                                    && result.isLast();
                            // For example, LocalWakeupParams with auto stop ends the query on the
                            // first wakeup. Without auto stop it stays RUNNING and keeps reporting
                            // wakeups.
                            if (autoStopWakeup || lastWakeupAsr) {
                                stopRecorderIfIsRecording();
                                stopAIEngine(mEngine);
                                removeMessagesByLevel(LEVEL_LOW);
                                mState = EngineState.STATE_NEWED;
                            }
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // onRecorderStopped is sent for any current session whatever the state. Only
                    // non-wakeup RUNNING queries move to STOPPED here. isWakeup does not match the
                    // LocalWakeupDnnParams tag, so such queries do move.
                    case MSG_RECORDER_STOPPED:
                        if (mRecordSessionId != (Long) msg.obj) {
                            Log.w(TAG, "AudioRecord callback event: MSG_RECORD_STOPPED" +
                                    " invalid because session is expired.");
                            break;
                        }
                        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RECORED_STOPPED, null);
                        cancelNoSpeechTimer();
                        if (mState == EngineState.STATE_RUNNING && !isWakeup()) {
                            mState = EngineState.STATE_STOPPED;
                            stopAIEngine(mEngine);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // Audio is fed to the engine first and then echoed to the listener through
                    // onBufferReceived.
                    case MSG_RECORDER_RECEIVE_DATA:
                        Object[] obj = (Object[]) msg.obj;
                        long sessionId = (Long) obj[0];
                        byte[] data = (byte[]) obj[1];
                        if (mRecordSessionId != sessionId) {
                            Log.w(TAG, "AudioRecord callback event: MSG_RECORD_RECEIVE_DATA" +
                                    " invalid because session is expired.");
                            break;
                        }
                        if (mState == EngineState.STATE_RUNNING) {
                            performAIEngine(mEngine, data);
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_BUFFER_RECEIVED, data);
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // The engine is started only when the recorder confirms the current session,
                    // so its query begins with the recorder's audio. STOPPED is accepted because a
                    // stop can be handled before this event arrives. The no-speech timer runs only
                    // when VAD is enabled.
                    case MSG_RECORDER_START:
                        if (mRecordSessionId != (Long) msg.obj) {
                            Log.w(TAG, "AudioRecord callback event: MSG_RECORD_START" +
                                    " invalid because session is expired.");
                            break;
                        }
                        if (mState == EngineState.STATE_RUNNING ||
                                mState == EngineState.STATE_STOPPED) {
                            startAIEngine(mParam, mEngine);
                            if (mParam.getVadEnable()) {
                                startNoSpeechTimer();
                            }
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                    // The network state is passed to the engine as bytes in the platform default
                    // charset.
                    case MSG_SET_NETWORK:
                        if (mState != EngineState.STATE_IDLE) {
                            String info = (String) msg.obj;
                            if (mEngine != null && !TextUtils.isEmpty(info)) {
                                mEngine.setInfo(2, info.getBytes());
                            }
                        } else {
                            trackInvalidState(msgType);
                        }
                        break;
                }
                if (isFliterMsg(msgType)) {
                    Log.d(TAG, "[Next]:\t" + mState.name());
                }
            }
        };

    }

    /**
     * Reverses the FIFO through a stack so that front-of-queue posting keeps the order. For
     * example, with pending [A, B], B is pushed last and popped first, then A goes to the very
     * front, so A runs before B and both run before anything already queued. STARTs that find
     * STOPPED again are re-queued by their handler.
     */
    protected void handlePendingQuery() {
        Stack<Message> stack = new Stack<Message>();
        while (!mPendingMessages.isEmpty()) {
            stack.push(mPendingMessages.remove());
        }
        while (!stack.isEmpty()) {
            mHandler.sendMessageAtFrontOfQueue(stack.pop());
        }
    }

    /**
     * Removes queued messages by what alone, whatever their obj, so data and recorder events from
     * any session are dropped. hasMessages only decides whether the removal is logged.
     */
    private void removeMessagesByLevel(int level) {
        for (EngineMsg msg : EngineMsg.values()) {
            if (msg.getLevel() == level) {
                boolean hasMessage = mHandler.hasMessages(msg.getValue());
                if (hasMessage) {
                    mHandler.removeMessages(msg.getValue());
                    Log.d(TAG, "clear message: " + msg.name());
                }
            }
        }
    }

    /**
     * Listener callbacks run on the app's main looper. Under unit testing they run on a new
     * HandlerThread instead.
     */
    private Handler createCallbackHandler() {
        boolean androidTest = Util.isUnitTesting();
        Looper looper = mContext.getMainLooper();
        if (androidTest) {
            HandlerThread handlerThread = new HandlerThread("handlerThread-SpeechEngine");
            handlerThread.start();
            looper = handlerThread.getLooper();
        }
        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallbackMsg msgType = CallbackMsg.getMsgByValue(msg.what);
                // The casts match what was posted: MSG_INIT carries the Integer createRet, and
                // MSG_RMS_CHANGED carries the Float boxed from onRmsChanged.
                switch (msgType) {
                    case MSG_INIT:
                        mOutListener.onInit((Integer) msg.obj);
                        break;
                    case MSG_RECORED_RELEASED:
                        mOutListener.onRecorderReleased();
                        break;
                    case MSG_RECORED_STOPPED:
                        mOutListener.onRecorderStopped();
                        break;
                    case MSG_BEGINNING_OF_SPEECH:
                        mOutListener.onBeginningOfSpeech();
                        break;
                    case MSG_BUFFER_RECEIVED:
                        byte[] buffer = (byte[]) msg.obj;
                        mOutListener.onBufferReceived(buffer);
                        break;
                    case MSG_END_OF_SPEECH:
                        mOutListener.onEndOfSpeech();
                        break;
                    case MSG_ERROR:
                        mOutListener.onError((AIError) msg.obj);
                        break;
                    case MSG_RMS_CHANGED:
                        mOutListener.onRmsChanged((Float) msg.obj);
                        break;
                    case MSG_READY_FOR_SPEECH:
                        mOutListener.onReadyForSpeech();
                        break;
                    case MSG_RESULTS:
                        mOutListener.onResults((AIResult) msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Null-safe and only stops an active recorder. The recorder object is kept so the next start
     * can reuse it.
     */
    private void stopRecorderIfIsRecording() {
        if (mAIRecorder != null) {
            if (mAIRecorder.isRecording()) {
                Log.d(TAG, "detect recording , stop recorder!");
                mAIRecorder.stopRecorder();
            }
        }
    }

    /**
     * Used only by MSG_RECORDER_STOPPED to keep wakeup queries RUNNING after the recorder stops.
     */
    private boolean isWakeup() {
        return TextUtils.equals(mParam.getTag(), "LocalWakeupParams")
                || TextUtils.equals(mParam.getTag(), "LocalWakeupLocalASRParams");
    }

    /**
     * Messages are dropped silently while mLooper is null, that is, before createEngine and after
     * release with an individual thread.
     */
    private void sendMsgToInnerMsgQueue(EngineMsg what, Object obj) {
        if (mLooper != null) {
            Message.obtain(mHandler, what.getValue(), obj).sendToTarget();
        }
    }

    /**
     * No guard here: mCallbackHandler must already have been created by createEngine.
     */
    private void sendMsgToCallbackMsgQueue(CallbackMsg what, Object obj) {
        Message.obtain(mCallbackHandler, what.getValue(), obj).sendToTarget();
    }


    /**
     * value is the Message.what used on the inner handler, and 8 is unused. level decides whether
     * removeMessagesByLevel purges the message. The one-argument constructor leaves level at 0,
     * which equals LEVEL_MIDDLE.
     */
    public enum EngineMsg {
        MSG_NEW(1, LEVEL_HIGH),
        MSG_START(2, LEVEL_HIGH),
        MSG_CANCEL(3, LEVEL_HIGH),
        MSG_STOP(4, LEVEL_HIGH),
        MSG_RELEASE(5, LEVEL_HIGH),
        MSG_RECORDER_STOPPED(6, LEVEL_LOW),
        MSG_RECORDER_RELEASED(7, LEVEL_LOW),
        MSG_VAD_START(9, LEVEL_LOW),
        MSG_VAD_END(10, LEVEL_LOW),
        MSG_VOLUME_CHANGED(11, LEVEL_LOW),
        MSG_ERROR(12, LEVEL_LOW),
        MSG_AIENGINE_RESULT(13, LEVEL_LOW),
        MSG_RECORDER_START(14, LEVEL_LOW),
        MSG_RECORDER_RECEIVE_DATA(15, LEVEL_LOW),
        MSG_WAKEUP_RESULT(16, LEVEL_LOW),
        MSG_WAKEUP_VAD_START(17, LEVEL_LOW),
        MSG_WAKEUP_VAD_END(18, LEVEL_LOW),
        MSG_WAKEUP_REC_VAD_START(19, LEVEL_LOW),
        MSG_WAKEUP_REC_VAD_END(20, LEVEL_LOW),
        MSG_WAKEUP_REC_RESULT(21, LEVEL_LOW),
        MSG_SET_NETWORK(22, LEVEL_HIGH);

        private int value;
        private int level;

        EngineMsg(int value) {
            this.value = value;
        }

        EngineMsg(int value, int level) {
            this.value = value;
            this.level = level;
        }

        public int getValue() {
            return value;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Linear search over the constants; returns null when no value matches.
         */
        public static EngineMsg getMsgByValue(int value) {
            for (EngineMsg msg : EngineMsg.values()) {
                if (value == msg.getValue()) {
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * what values for the callback handler. They overlap numerically with EngineMsg, which does no
     * harm because each set goes to its own Handler queue.
     */
    public enum CallbackMsg {
        MSG_INIT(1),
        MSG_BEGINNING_OF_SPEECH(2),
        MSG_END_OF_SPEECH(3),
        MSG_BUFFER_RECEIVED(4),
        MSG_RECORED_RELEASED(5),
        MSG_ERROR(6),
        MSG_READY_FOR_SPEECH(7),
        MSG_RESULTS(8),
        MSG_RMS_CHANGED(9),
        MSG_RECORED_STOPPED(10);

        private int value;

        CallbackMsg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallbackMsg getMsgByValue(int value) {
            for (CallbackMsg msg : CallbackMsg.values()) {
                if (value == msg.getValue()) {
                    return msg;
                }
            }
            return null;
        }
    }

    public enum EngineState {
        STATE_IDLE(0),
        STATE_NEWED(1),
        STATE_RUNNING(2),
        STATE_STOPPED(3),
        STATE_ERROR(4);

        private int value;

        EngineState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Copies the asset resources, each with its MD5 checksum if the map has one, then copies the
     * Lua resource for the engine type and sets its path in the config, then prepares the VAD
     * binary, then initializes. engine.init returning 0 means failure, so createRet becomes -1,
     * and any other value gives 0. A null config returns -1.
     */
    private int initEngine(AIEngineConfig config, AIBaseEngine engine) {
        int createRet = -1;
        if (config != null) {
            String[] assetsRes = config.getAssetsResNames();
            Map<String, String> resMap = config.getAssetsResMd5sum();
            if (assetsRes != null && assetsRes.length > 0) {
                for (String res : assetsRes) {
                    String md5sum = null;
                    if (resMap != null) {
                        md5sum = resMap.get(res);
                    }
                    Util.copyResource(mContext, res, md5sum);
                }
            }
            if (engine instanceof AIBrain) {
                Log.w(TAG, "init AIBrain use " + config.getLuaResName());
                Util.copyResource(mContext, config.getLuaResName());
                config.setLuaPath(Util.getResourceDir(mContext)
                        + File.separator + config.getLuaResName());
            } else if (engine instanceof AIEngine) {
                Log.w(TAG, "init AIEngine use " + config.getLuaResName4AIEngine());
                Util.copyResource(mContext, config.getLuaResName4AIEngine());
                config.setLuaPath(Util.getResourceDir(mContext)
                        + File.separator + config.getLuaResName4AIEngine());
            }
            // On VAD preparation failure the error goes through the inner queue while the caller
            // posts MSG_INIT -1 directly. So the listener gets onInit(-1) before onError, and the
            // error finds IDLE and only forwards.
            if (config.getVadEnable()) {
                if (config.getVadConfig().prepareUpdateVadBin(mContext) == -1) {
                    sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                            new AIError(70912,
                                    "VAD资源准备失败，请检查是否存放在assets目录下"));
                    return createRet;
                }
            }
            handleRegister(config, engine);
            String cfg = null;
            if (config != null) {
                cfg = config.toString();
            }
            Log.d(TAG, "config" + cfg);
            long ret = engine.init(cfg, mContext);
            Log.d(TAG, "AIEngine create return " + ret + ".");
            createRet = (ret == 0) ? -1 : 0;
        }
        return createRet;
    }

    private boolean handleRegister(AIEngineConfig config, AIBaseEngine engine) {
        return true;
    }

    /**
     * A mock recorder built from the params, or the real proxy built from sample rate, interval
     * and maximum speech time. In both cases this object receives the recorder callbacks.
     */
    private IAudioRecorder createRecorder() {
        if (mParam.isUseMock()) {
            return MockAudioRecorder.create(mParam);
        } else {
            return AIAudioRecorderProxy.create(mParam.getSampleRate(),
                    mParam.getIntervalTime(),
                    mParam.getMaxSpeechTimeS(),
                    this);
        }
    }

    /**
     * A mock recorder is rebuilt on every start, while a real one is reused. The returned session
     * id becomes the only one whose recorder events are accepted. If mAIRecorder is null nothing
     * starts and the state stays RUNNING.
     */
    private void startRecorder() {
        if (mAIRecorder != null) {
            if (mAIRecorder instanceof MockAudioRecorder) {
                this.mAIRecorder = createRecorder();
            }
            mRecordSessionId = mAIRecorder.startRecorder(this);
            Log.w(TAG, "startRecorder sessionId:" + mRecordSessionId);
        }
    }

    private void releaseRecorder() {
        if (mAIRecorder != null) {
            mAIRecorder.releaseRecorder();
        }
    }

    /**
     * Changes params in place: an empty user id is filled with the device id, and non-native
     * recorder queries get a speex quality from the network. If start returns no record id, an
     * error is queued behind the current message; otherwise the id is mapped to the params tag.
     */
    private void startAIEngine(SpeechParams params, AIBaseEngine aiengine) {
        boolean isNative = params.getType().equals("native");
        if (params.getUserId().equals("")) {
            params.setUserId(Util.getDid(mContext));
        }
        if (!isNative && params.isUseRecorder()) {
            params.setSpxQuality(Util.getNetworkQuality(mContext));
        }
        String strparams = params.toString();
        Log.d(TAG, "SpeechParams:\t" + strparams);
        synchronized (recordIdQueryTypeMap) {
            String recordId = aiengine.start(strparams, this);
            Log.d(TAG, "recordId:" + recordId);
            if (recordId == null) {
                sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                        new AIError(70902,
                                "无法启动引擎!"));
            } else {
                recordIdQueryTypeMap.put(recordId, params.getTag());
            }
        }
    }

    /**
     * With echo enabled the four-argument feed is used with no second buffer; otherwise the plain
     * feed is used.
     */
    private void performAIEngine(AIBaseEngine aiengine, byte[] buffer) {
        if (aiengine != null) {
            if (mParam.isEchoEnable()) {
                aiengine.feed(buffer, null, buffer.length, 1);
            } else {
                aiengine.feed(buffer);
            }
        }
    }

    private void stopAIEngine(AIBaseEngine aiengine) {
        if (aiengine != null) {
            aiengine.stop();
        }
    }

    private void cancelAIEngine(AIBaseEngine aiengine) {
        if (aiengine != null) {
            aiengine.cancel();
        }
    }

    private void destroyAIEngine(AIBaseEngine aiengine) {
        if (aiengine != null) {
            aiengine.destroy();
        }
    }

    /**
     * Called by the native engine. The record id is trimmed, which strips surrounding characters
     * up to space, including NULs. Only the first size bytes are copied. For unknown ids only JSON
     * errors are forwarded and -1 is returned. For known ids, JSON goes in turn to VAD (recorder
     * queries only), to error checks, then to the wakeup processor that matches the tag or into an
     * AIResult.
     */
    @Override
    public int run(byte[] id, int type, byte[] aiMessage, int size) {
        String recordId = new String(id).trim();
        byte[] engineMessage = new byte[size];
        System.arraycopy(aiMessage, 0, engineMessage, 0, size);
        String queryType = recordIdQueryTypeMap.get(recordId);
        if (TextUtils.isEmpty(queryType)) {
            if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                String message = Util.newUTF8String(engineMessage);
                if (mErrorProcessor.processErrorCallbak(message)) {
                    sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                            new AIError(Util.newUTF8String(engineMessage), recordId));
                    return -1;
                }
            }
            return -1;
        } else {
            if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                String message = Util.newUTF8String(engineMessage);
                if (mParam.isUseRecorder() && mVadProcessor.processVadCallback(message)) {
                    return -1;
                } else if (mErrorProcessor.processErrorCallbak(message)) {
                    sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                            new AIError(Util.newUTF8String(engineMessage), recordId));
                    return -1;
                } else {
                    Log.w(TAG, "callback:" + new String(engineMessage).trim());
                    if (TextUtils.equals(queryType, "LocalWakeupParams")) {
                        mWakeupProcessor.processWakeupCallback(message);
                    } else if (TextUtils.equals(queryType, "LocalWakeupLocalASRParams")) {
                        mWakeupAsrProcessor.processWakeupAsrCallback(message);
                    } else if (TextUtils.equals(queryType, "LocalWakeupDnnParams")) {
                        mWakeupDnnProcessor.processWakeupCallback(message);
                    } else {
                        AIResult result = AIResult
                                .bundleResults(type, recordId, engineMessage);
                        // The result is marked last only when the parsed eof equals 1, and that
                        // drives the end of the query in MSG_AIENGINE_RESULT.
                        int eof = new JSONResultParser(result.getResultObject().toString())
                                .getEof();
                        result.setLast(eof == 1);
                        sendMsgToInnerMsgQueue(EngineMsg.MSG_AIENGINE_RESULT, result);
                    }
                }
            } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
                // The first chunk creates and posts the result. Later chunks are appended, and the
                // result is posted again each time the data size reaches a multiple of 16, for
                // example at 16 and at 32.
                AIResult result = binResultMap.get(recordId);
                if (null == result) {
                    result = AIResult.bundleResults(type, queryType, engineMessage);
                    binResultMap.put(recordId, result);
                    sendMsgToInnerMsgQueue(EngineMsg.MSG_AIENGINE_RESULT, result);
                } else {
                    AIResult.bundleResults(result, type, queryType, engineMessage);
                    if ((result.getData().size() % 16) == 0) {
                        sendMsgToInnerMsgQueue(EngineMsg.MSG_AIENGINE_RESULT, result);
                    }
                }
                // A zero-size chunk ends the stream. The entry is removed, undelivered MSG_RESULTS
                // on the callback handler are dropped, and the complete result is posted once
                // more, marked last only then: an earlier post still queued that sees the mark
                // ends the query itself, and its MSG_RESULTS must not be dropped.
                boolean last = (size == 0);
                if (last) {
                    binResultMap.remove(recordId);
                    removeResultsMsg();
                    result.setLast(true);
                    sendMsgToInnerMsgQueue(EngineMsg.MSG_AIENGINE_RESULT, result);
                }
            }
        }
        return 0;
    }

    /**
     * MSG_READY_FOR_SPEECH goes straight to the callback queue and bypasses the session check, so
     * onReadyForSpeech fires even for an expired session.
     */
    @Override
    public void onRecordStarted(long sessionId) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_START, sessionId);
        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_READY_FOR_SPEECH, null);
    }

    @Override
    public void onBufferReceived(long sessionId, byte[] buffer, int size) {
        byte[] newOne = new byte[size];
        System.arraycopy(buffer, 0, newOne, 0, size);
        Object[] eventParam = new Object[2];
        eventParam[0] = sessionId;
        eventParam[1] = newOne;
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_RECEIVE_DATA, eventParam);

    }

    @Override
    public void onRecordStopped(long sessionId) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_STOPPED, sessionId);
    }

    /**
     * The inner switch has no case for MSG_RECORDER_RELEASED, so that message is only logged
     * there, while the listener gets onRecorderReleased.
     */
    @Override
    public void onRecordReleased() {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_RELEASED, null);
        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RECORED_RELEASED, null);
    }

    @Override
    public void onException(AIError error) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR, error);
    }

    private void trackInvalidState(EngineMsg msg) {
        Log.w(TAG, "Invalid State：" + mState.name() + " when MSG: " + msg.name());
    }

    /**
     * Runs on the timer's thread and only posts an error. In RUNNING or STOPPED that error resets
     * the query to NEWED.
     */
    class NoSpeechTimeoutTask extends TimerTask {
        @Override
        public void run() {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                    new AIError(70904,
                            "没有检测到语音"));
            Log.w(TAG, "no speech timeout!");
        }
    }

    /**
     * Cancels any previous task before replacing it. A timeout of 0 or less schedules nothing. An
     * IllegalStateException from scheduling is printed and leaves no timer.
     */
    private void startNoSpeechTimer() {
        if (mNoSpeechTimeoutTask != null) {
            mNoSpeechTimeoutTask.cancel();
        }
        mNoSpeechTimeoutTask = new NoSpeechTimeoutTask();
        try {
            if (mParam.getNoSpeechTimeout() > 0) {
                Log.w(TAG, "no Speech timeout:" + mParam.getNoSpeechTimeout());
                AITimer.getInstance().schedule(mNoSpeechTimeoutTask, mParam.getNoSpeechTimeout());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The task stays referenced after cancel; canceling a task that has already run or been
     * canceled again has no effect.
     */
    private void cancelNoSpeechTimer() {
        if (mNoSpeechTimeoutTask != null) {
            mNoSpeechTimeoutTask.cancel();
        }
    }

    @Override
    public void onVadStart() {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_VAD_START, null);
    }

    @Override
    public void onVadEnd() {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_VAD_END, null);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_VOLUME_CHANGED, rmsdB);
    }

    @Override
    public void onWakeupAsrRecResult(AIResult result) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_REC_RESULT, result);
    }

    @Override
    public void onWakeupAsrVadStart() {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_REC_VAD_START, null);
    }

    /**
     * type above 4 posts true, type 4 posts false, and a lower type posts nothing.
     */
    @Override
    public void onWakeupAsrVadEnd(int type) {
        if (type > 4) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_REC_VAD_END, true);
        } else if (type == 4) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_REC_VAD_END, false);
        }
    }

    @Override
    public void onWakeupVadStart() {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_VAD_START, null);
    }

    /**
     * type is not used; every wakeup VAD end posts the same message.
     */
    @Override
    public void onWakeupVadEnd(int type) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_VAD_END, null);
    }

    @Override
    public void onWakeup(AIResult result) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_WAKEUP_RESULT, result);
    }

    /**
     * Drops every undelivered onResults on the callback queue. run calls it when a binary stream
     * ends, so only the final complete result reaches the listener.
     */
    public void removeResultsMsg() {
        if (mCallbackHandler != null)
            mCallbackHandler.removeMessages(CallbackMsg.MSG_RESULTS.getValue());
    }
}
