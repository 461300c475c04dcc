/*
 * Runs a local speech engine and, optionally, a cloud engine side by side for each utterance, and
 * reports one merged result to a SpeechListener. Public calls and callbacks from the recorder, the
 * VAD processor and the native engines are all turned into EngineMsg posts on one inner Handler,
 * so every state transition and engine call happens on that handler's looper. Listener
 * notifications go out as CallbackMsg posts to a second handler on the main looper. Results arrive
 * through run(), are matched to an engine by record id, and are merged by confidence and domain
 * rules, with a timer bounding the wait for the cloud. The expected call order is createEngine,
 * start, feed or recorder audio, stop, and release last.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIBaseEngine;
import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIErrorProcessor;
import com.quavador.AIResult;
import com.quavador.IBaseEngine;
import com.quavador.IMergeRule;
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
import com.quavador.common.WavFileWriter;
import com.quavador.param.BaseRequestParams;
import com.quavador.vad.AIVadProcessor;
import com.quavador.vad.VadListener;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * One object is the native engine callback (run), the recorder listener and the VAD listener, so
 * results, audio and speech-boundary events all reach the same state machine as inner messages.
 */
public class QuavaDorEngine implements AIBaseEngine.aiengine_callback,
        IBaseEngine, AIRecordListener, VadListener {
    /**
     * LEVEL_HIGH tags control messages from the public API. LEVEL_LOW tags recorder, VAD, result
     * and error messages, which removeMessagesByLevel(LEVEL_LOW) drops when a session ends.
     */
    private static final String TAG = QuavaDorEngine.class.getSimpleName();
    public static final int LEVEL_HIGH = 1;
    public static final int LEVEL_MIDDLE = 0;
    public static final int LEVEL_LOW = -1;

    /**
     * Stays null when mUseCloud was false while MSG_NEW ran. Every engine helper below returns
     * early on a null engine, so the cloud branches can run without it.
     */
    private AIEngine mCloudEngine = null;
    private AIEngineConfig mCloudConfig = null;
    private SpeechParams mCloudParam = null;

    private AIEngine mLocalEngine = null;
    private AIEngineConfig mLocalConfig = null;
    private SpeechParams mLocalParam = null;

    /**
     * Built lazily at the first recorder-mode start and then reused for every later session until
     * release.
     */
    private IAudioRecorder mAIRecorder = null;
    private AIVadProcessor mVadProcessor = null;
    private AIErrorProcessor mErrorProcessor = null;
    private WavFileWriter mWavWriter;

    private SpeechListener mOutListener = null;
    private Context mContext = null;

    /**
     * mHandler runs on mLooper and owns all engine state. mCallbackHandler only calls out to
     * mOutListener.
     */
    private Handler mHandler = null;
    private Handler mCallbackHandler = null;

    /**
     * Token of the current recorder session. Recorder events carrying any other id are dropped as
     * stale. feed() tags its data with 0, so fed audio is accepted only while this is still 0, as
     * it is until startRecord assigns a recorder session id.
     */
    private long mRecordSessionId; // session id of the current audio record

    private IMergeRule mMergeRule = null;

    /**
     * Read by MSG_NEW to decide whether a cloud engine is built, and on every later message to
     * decide whether the cloud is fed, stopped or waited for.
     */
    private boolean mUseCloud = true;
    /**
     * Cleared at each MSG_START. Set by a network, 400 or 500 error or by the cloud wait timeout.
     * Once set, the cloud is no longer fed or waited for.
     */
    private boolean mIsCloudFailed = false;
    private boolean mIsRelyOnLocalConf = false;
    private boolean mIsPreferCloud = false;

    /**
     * Results of the current utterance, each kept with a parser built once, so domain and
     * confidence lookups do not re-parse. resetResults clears all four.
     */
    private AIResult mCloudResult = null;
    private AIResult mLocalResult = null;
    private JSONResultParser mCloudParser = null;
    private JSONResultParser mLocalParser = null;

    /**
     * mAth is the local confidence at or above which a local result can win outright. mLth is the
     * lower bar used only when the two domains map to each other. Both are compared with >=.
     */
    private float mAth = 0.60f;
    private float mLth = 0.40f;
    /**
     * Delay handed to AITimer when the cloud's final result is awaited after audio ends.
     */
    private long mWaitCloudTimeout = 1000;
    /**
     * Maps engine id to the record id returned by engine.start. run() discards callbacks whose id
     * is not a value here, and cancel or error clears the map so late callbacks from the old
     * session are ignored.
     */
    private Map<Long, String> engineRecordIdMap =
            Collections.synchronizedMap(new HashMap<Long, String>());
    private EngineState mState = EngineState.STATE_IDLE;
    private Looper mLooper;
    /**
     * mLocalBetterDomains lists local domains whose results may be trusted. mCloudNotGoodAtDomains
     * blocks the cloud-prefer early exit. mCloudLocalDomainMap maps each cloud domain name to its
     * local counterpart.
     */
    private String[] mLocalBetterDomains = new String[0];
    private String[] mCloudNotGoodAtDomains = new String[0];
    private Map<String, String> mCloudLocalDomainMap = new HashMap<String, String>();

    /**
     * Kept so each timer can be cancelled, and replaced by a new task on every restart.
     */
    private NoSpeechTimeoutTask mNoSpeechTimeoutTask = null;
    private WaitCloudAsrTimeoutTask mWaitCloudASRTimerTask = null;

    /**
     * Native callback, reached on an engine thread rather than the handler thread. It filters and
     * classifies the message, then hands it to the inner queue. A return of -1 means the message
     * was dropped or consumed here.
     */
    @Override
    public int run(byte id[], int type, final byte[] data, int datalen) {
        // String.trim also strips NUL and other control characters below space, so padded id
        // buffers compare equal to the stored record id.
        String qid = new String(id).trim();
        // Copying exactly datalen bytes gives the queued message its own array of the right
        // length.
        byte newdata[] = new byte[datalen];
        System.arraycopy(data, 0, newdata, 0, datalen);
        // The lock pairs with startAIEngine, which holds it across engine.start and the put. An id
        // registered there is therefore visible here.
        synchronized (engineRecordIdMap) {
            // An id that is not in the map belongs to a cancelled, failed or earlier session.
            if (!engineRecordIdMap.containsValue(qid)) {
                Log.w(TAG, "recordid not found in recordId-queryType map, unknown type!");
                if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
                    String originalResult = Util.newUTF8String(newdata);
                    Log.w(TAG, "discard callback result :" + originalResult + "!");
                }
                return -1;
            }
        }
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            if (mLocalParam.isUseRecorder()) {
                // 使用录音机时忽略云端引擎的vad begin、vad end回调
                if (TextUtils.equals(qid,
                        engineRecordIdMap.get(mCloudEngine.getEngineId()))
                        && mVadProcessor.isVadCallback(new String(newdata))) {
                    return -1;
                }
                // When the processor takes the text as a VAD event it returns true, and the event
                // yields no result.
                if (mVadProcessor.processVadCallback(new String(newdata))) {
                    return -1;
                }
            }

            // The error becomes an AIError tagged with the record id. MSG_ERROR then decides
            // whether only the cloud is dropped or the whole session is reset.
            if (mErrorProcessor.processErrorCallbak(new String(newdata))) {
                AIError error = new AIError(Util.newUTF8String(newdata), qid);
                sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR, error);
                return -1;
            }
        }

        AIResult result = AIResult.bundleResults(type, qid,
                newdata);
        if (type == AIConstant.AIENGINE_MESSAGE_TYPE_JSON) {
            Log.d(TAG, "callback:" + new String(newdata).trim());
            // A JSON message is final when its eof field equals 1. A binary stream ends with a
            // zero-length chunk. Any other message type is rejected after bundling.
            result.setLast(new JSONResultParser(result.getResultObject().toString())
                    .getEof() == 1);
        } else if (type == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {
            result.setLast(datalen == 0);
        } else {
            return -1;
        }

        // The local id is tested first. The cloud comparison is guarded because mCloudEngine is
        // null when cloud was off at creation.
        if (TextUtils.equals(qid, engineRecordIdMap.get(mLocalEngine.getEngineId()))) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_LOCAL_RESULT, result);
        } else if (mCloudEngine != null && TextUtils.equals(qid, engineRecordIdMap.get(mCloudEngine.getEngineId()))) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_CLOUD_RESULT, result);
        }

        Log.i(TAG, result.getResultObject().toString());
        return 0;
    }

    @Override
    @Deprecated
    public void createEngine(SpeechListener listener, AIEngineConfig config) {
    }

    /**
     * 创建引擎
     *
     * @param listener    回调
     * @param localConfig 本地
     * @param cloudConfig 云端
     */
    public void createEngine(SpeechListener listener, AIEngineConfig localConfig,
                             AIEngineConfig cloudConfig) {
        // Stores the configs and builds the processors and both handlers. The native init itself
        // runs later, on the inner thread, through MSG_NEW, and its return code reaches the
        // listener via onInit.
        mOutListener = listener;
        mLocalConfig = localConfig;
        mCloudConfig = cloudConfig;
        mContext = mLocalConfig.getContext();
        if (mContext == null) {
            Log.e("QuavaDor Error", "context equaling null is not allowed !!!!");
        }

        mVadProcessor = new AIVadProcessor(this);
        mErrorProcessor = new AIErrorProcessor();

        // The inner handler must exist first, because sendMsgToInnerMsgQueue only posts once
        // mLooper is set. Without it, the MSG_NEW below would be dropped.
        mHandler = createInnerHandler();
        mCallbackHandler = createCallbackHandler();

        sendMsgToInnerMsgQueue(EngineMsg.MSG_NEW, null);
    }

    /**
     * The callback handler reads the field at dispatch time, so callbacks already queued but not
     * yet delivered go to the new listener.
     */
    public void setListener(SpeechListener listener) {
        mOutListener = listener;
    }

    @Override
    @Deprecated
    public void start(BaseRequestParams config) {
    }

    /**
     * 开始方法，对应地调用本地引擎和云端引擎
     *
     * @param localParams 本地能力参数
     * @param cloudParams 云端能力参数
     */
    public void start(SpeechParams localParams, SpeechParams cloudParams) {
        // The params are stored on the caller's thread and read later by the inner thread at
        // MSG_START and MSG_RECORD_START. A second start before those run replaces them for both.
        mLocalParam = localParams;
        mCloudParam = cloudParams;
        sendMsgToInnerMsgQueue(EngineMsg.MSG_START, null);
    }

    /**
     * 喂给外部数据的方法
     *
     * @param data :外部音频数据
     */
    public void feed(byte[] data) {
        // The array is queued as is, without a copy, and read later on the handler thread. It is
        // fed to the engines only while the state is RUNNING and mRecordSessionId is 0.
        if ((mHandler != null)) {
            Object objs[] = new Object[2];
            objs[0] = 0L;  // 0 means externally fed data
            objs[1] = data;
            sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORD_RECEIVE_DATA, objs);
        } else {
            Log.e(TAG, "must init engine before call feed!");
        }
    }

    /**
     * 停止方法，对应告知引擎音频数据传送结束
     */
    @Override
    public void stop() {
        // In custom-feed mode the MSG_STOP handler stops the engines itself. In recorder mode it
        // only stops the recorder, and the engines stop when MSG_RECORDER_STOPPED follows.
        sendMsgToInnerMsgQueue(EngineMsg.MSG_STOP, null);
    }

    /**
     * 取消识别，引擎立即停止识别并不会返回结果
     */
    @Override
    public void cancel() {
        // The engines are cancelled and the session is dropped without any onResults or onError.
        // The engine returns to NEWED and can be started again.
        sendMsgToInnerMsgQueue(EngineMsg.MSG_CANCEL, null);
    }

    /**
     * 使用完识别引擎后，调用该方法释放引擎资源
     */
    @Override
    public void release() {
        // When createEngine chose an individual thread, its looper is quit. Afterwards
        // sendMsgToInnerMsgQueue posts nothing.
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RELEASE, null);
    }

    /**
     * 获取本地引擎的信息
     *
     * @param key 信息键
     */
    @Override
    public String getInfo(int key) {
        // Calls the local engine directly on the caller's thread. mLocalEngine is assigned only
        // when MSG_NEW runs and is nulled by release, so it is valid only between onInit and
        // release.
        return mLocalEngine.getInfo(key);
    }

    /**
     * Forwarded on the inner thread to the local engine's setInfo as the string's bytes. Null or
     * empty strings are ignored there.
     */
    public void setNetworkState(String networkOptInfo) {
        if ((mHandler != null)) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_SET_NETWORK, networkOptInfo);
        } else {
            Log.e(TAG, "must init engine before call opt!");
        }
    }

    /**
     * Takes effect on the inner thread. It changes feeding, stopping and waiting for later
     * messages but does not create or destroy the cloud engine built at MSG_NEW.
     */
    public void setUseCloud(boolean isEnable) {
        if ((mHandler != null)) {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_SET_CLOUD_ENABLE, isEnable);
        } else {
            Log.e(TAG, "must init engine before call set cloud enable!");
        }
    }

    /**
     * True for messages worth logging. High-rate audio and volume events are left out of the
     * per-event state trace.
     */
    private boolean isFliterMsg(EngineMsg msg) {
        return msg != EngineMsg.MSG_RECORD_RECEIVE_DATA &&
                msg != EngineMsg.MSG_VOLUME_CHANGED;
    }

    /**
     * With an individual thread the looper belongs to this engine and is quit on release.
     * Otherwise the shared AIHandlerThread looper is used and left running.
     */
    private Handler createInnerHandler() {
        if (mLocalConfig.isUseIndividualThread()) {
            HandlerThread handlerThread = new HandlerThread(
                    mLocalConfig.getTag() + " msg handle th");
            handlerThread.start();
            mLooper = handlerThread.getLooper();
        } else {
            mLooper = AIHandlerThread.getInstance().getLooper();
        }

        // Every case checks mState first. A message in the wrong state is only logged by
        // trackInvalidState and changes nothing.
        return new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                EngineMsg e = EngineMsg.getMsgByValue(msg.what);
                if (isFliterMsg(e)) {
                    Log.d(TAG, "***Event: " + e.name());
                    Log.d(TAG, "Current:" + mState.name());
                }
                switch (e) {
                    // Allowed only from IDLE. The engine arrays are ordered cloud then local, and
                    // the cloud slot may be null. State moves to NEWED only when ret is 0, but
                    // onInit receives ret either way.
                    case MSG_NEW: {
                        if (mState == EngineState.STATE_IDLE) {
                            if (mUseCloud) {
                                mCloudEngine = new AIEngine();
                            }
                            mLocalEngine = new AIEngine();
                            int ret = initEngine(new AIEngineConfig[]{mCloudConfig,
                                            mLocalConfig},
                                    new AIEngine[]{mCloudEngine, mLocalEngine});
                            if (ret == 0) {
                                mState = EngineState.STATE_NEWED;
                            }
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_INIT, ret);
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    // In custom-feed mode both engines start at once. In recorder mode they start
                    // only when the recorder reports MSG_RECORD_START, so engine sessions begin
                    // with the first captured audio.
                    case MSG_START: {
                        if (mState == EngineState.STATE_NEWED) {
                            mState = EngineState.STATE_RUNNING;
                            mIsCloudFailed = false;
                            if (mLocalParam.isUseCustomFeed()) {
                                // Clears results left over from the previous utterance before new
                                // callbacks can arrive.
                                resetResults();
                                startAIEngine(mLocalParam, mLocalEngine);
                                if (mUseCloud) {
                                    startAIEngine(mCloudParam, mCloudEngine);
                                }
                            } else {
                                if (mAIRecorder == null) {
                                    mAIRecorder = createRecorder();
                                }
                                startRecord();
                                createWavFile();
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    // Cancels both engines and both timers and closes the WAV file. Clearing the
                    // id map makes run() drop late callbacks, and purging LOW messages stops
                    // queued audio and results from reaching the next session. No listener
                    // callback is sent.
                    case MSG_CANCEL: {
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED
                                || mState == EngineState.STATE_NEWED) {
                            if (mUseCloud) {
                                cancelAIEngine(mCloudEngine);
                            }
                            cancelAIEngine(mLocalEngine);
                            cancelWaitCloudASRTimer();
                            cancelNoSpeechTimer();
                            closeWavFile();
                            engineRecordIdMap.clear();
                            stopRecorderIfIsRecording();
                            removeMessagesByLevel(LEVEL_LOW);
                            mState = EngineState.STATE_NEWED;
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    // In IDLE the error is dropped silently. This is how initEngine's own VAD
                    // error is discarded after a failed init, which leaves the state IDLE. In
                    // NEWED it is only logged as invalid.
                    case MSG_ERROR: {
                        AIError error = (AIError) msg.obj;
                        Log.w(TAG, error.toString());
                        boolean isStateError = mState == EngineState.STATE_IDLE;
                        if (isStateError) {
                            break;
                        }

                        boolean isRunning = (mState == EngineState.STATE_RUNNING)
                                | (mState == EngineState.STATE_STOPPED);

                        if (!isRunning) {
                            trackInvalidState(e);
                            break;
                        }

                        // Network errors and error ids 500 or 400 count as cloud failure. The
                        // cloud engine is cancelled and the session goes on local-only through
                        // MSG_CLOUD_FAILED(false), which stops the wait timer and merges if a
                        // local result is already held.
                        if (error.isNetWorkError()
                                || error.getErrId() == 500 || error.getErrId() == 400) {
                            mIsCloudFailed = true;
                            cancelAIEngine(mCloudEngine);
                            sendMsgToInnerMsgQueue(EngineMsg.MSG_CLOUD_FAILED, false);
                            break;
                        }
                        // Any other error ends the session: the listener gets onError, both
                        // engines are cancelled, stale callbacks are cut off, the recorder is
                        // stopped, LOW messages are purged and the state returns to NEWED.
                        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_ERROR, msg.obj);
                        cancelAIEngine(mCloudEngine);
                        cancelAIEngine(mLocalEngine);
                        engineRecordIdMap.clear();
                        stopRecorderIfIsRecording();
                        removeMessagesByLevel(LEVEL_LOW);
                        mState = EngineState.STATE_NEWED;
                        break;
                    }
                    // Only RUNNING accepts a stop. In recorder mode the state stays RUNNING until
                    // the recorder's stop event arrives, and that event stops the engines and arms
                    // the cloud wait.
                    case MSG_STOP: {
                        if (mState == EngineState.STATE_RUNNING) {
                            stopRecorderIfIsRecording();
                            if (mLocalParam.isUseCustomFeed()) {
                                mState = EngineState.STATE_STOPPED;
                                stopAIEngine(mLocalEngine);
                                if (mUseCloud && !mIsCloudFailed) {
                                    stopAIEngine(mCloudEngine);
                                    startWaitCloudASRTimer();
                                }
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    // Accepted in any state except IDLE with no local engine, so a second release
                    // is only logged. The engines are destroyed and nulled and the state returns
                    // to IDLE.
                    case MSG_RELEASE: {
                        if (mState != EngineState.STATE_IDLE || mLocalEngine != null) {
                            if (mState == EngineState.STATE_RUNNING) {
                                stopRecorderIfIsRecording();
                            }
                            releaseRecorder();
                            cancelNoSpeechTimer();
                            destroyAIEngine(mCloudEngine);
                            destroyAIEngine(mLocalEngine);
                            mCloudEngine = null;
                            mLocalEngine = null;
                            mState = EngineState.STATE_IDLE;

                            if (mLocalConfig.isUseIndividualThread()) {
                                // getLooper here is the Handler's own looper, the same one as
                                // mLooper. Nulling mLooper afterwards turns later posts into
                                // no-ops.
                                getLooper().quit();
                                mLooper = null;
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }

                    case MSG_SET_NETWORK: {
                        if (mState != EngineState.STATE_IDLE) {
                            String str = (String) msg.obj;
                            if (mLocalEngine != null && !TextUtils.isEmpty(str)) {
                                // Skipped when no local engine exists or the string is empty.
                                mLocalEngine.setInfo(
                                        2,
                                        str.getBytes());
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }

                    case MSG_SET_CLOUD_ENABLE: {
                        if (mState != EngineState.STATE_IDLE) {
                            // The Boolean boxed by setUseCloud is unboxed here, on the handler
                            // thread, so the flag is only ever changed between messages.
                            mUseCloud = (boolean) msg.obj;
                            Log.i(TAG, "cloud enable:" + mUseCloud);
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }

                    // The id comparison unboxes the Long posted by onRecordStarted. A start from
                    // an older recorder session is ignored.
                    case MSG_RECORD_START: {
                        if (mRecordSessionId != (Long) msg.obj) {
                            Log.w(TAG, "AudioRecord callback event: "
                                    + "MSG_RECORD_START"
                                    + " invalid because session is expired.");
                            break;
                        }

                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            // Results are reset and engines started here, not at MSG_START, in
                            // recorder mode. The no-speech timer is armed only when VAD is
                            // enabled, because only VAD start cancels it.
                            resetResults();
                            startAIEngine(mLocalParam, mLocalEngine);
                            if (mUseCloud) {
                                startAIEngine(mCloudParam, mCloudEngine);
                            }
                            if (mLocalParam.getVadEnable()) {
                                startNoSpeechTimer();
                            }
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_READY_FOR_SPEECH, null);
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_RECORD_RECEIVE_DATA: {
                        Object objs[] = (Object[]) msg.obj;
                        long sessionId = (Long) objs[0];
                        // A stale session returns rather than breaks, which also skips the
                        // trailing state log. That log is filtered out for this message anyway.
                        if (mRecordSessionId != sessionId) {
                            Log.w(TAG, "AudioRecord callback event: "
                                    + "MSG_RECORD_RECEIVE_DATA"
                                    + " invalid because session is expired.");
                            return;
                        }

                        byte[] data = (byte[]) objs[1];
                        // The cloud is fed first, then the local engine. Then the listener gets
                        // the buffer and the audio is appended to the WAV file. Audio arriving
                        // after STOPPED is discarded.
                        if (mState == EngineState.STATE_RUNNING) {
                            if (!mIsCloudFailed && mUseCloud) {
                                performAIEngine(mCloudEngine, data);
                            }
                            performAIEngine(mLocalEngine, data);
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_BUFFER_RECEIVED, data);
                            writeWavFile(data);
                        } else {
                            trackInvalidState(e);
                        }

                        break;
                    }
                    case MSG_RECORDER_STOPPED: {
                        if (mRecordSessionId != (Long) msg.obj) {
                            Log.w(TAG, "AudioRecord callback event: "
                                    + "MSG_RECORD_STOPPED"
                                    + " invalid because session is expired.");
                            break;
                        }

                        // The listener hears onRecorderStopped even when the state check below
                        // fails.
                        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RECORED_STOPPED, null);
                        // Marks the end of audio for both engines. The cloud wait timer then
                        // limits how long a held local result waits for the cloud's final answer.
                        if (mState == EngineState.STATE_RUNNING) {
                            mState = EngineState.STATE_STOPPED;
                            if (!mIsCloudFailed && mUseCloud) {
                                stopAIEngine(mCloudEngine);
                            }
                            stopAIEngine(mLocalEngine);

                            if (mUseCloud && !mIsCloudFailed) {
                                startWaitCloudASRTimer();
                            }
                            closeWavFile();
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_RECORDER_RELEASED: {
                        // Cancels the no-speech timer in every state, since no further audio can
                        // arrive.
                        cancelNoSpeechTimer();
                        break;
                    }
                    case MSG_VAD_START: {
                        if (mState == EngineState.STATE_RUNNING) {
                            // Speech was detected, so the no-speech timeout must not fire.
                            cancelNoSpeechTimer();
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_BEGINNING_OF_SPEECH, null);
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_VAD_END: {
                        if (mState == EngineState.STATE_RUNNING) {
                            // With auto-stop on, stopping the recorder leads to
                            // MSG_RECORDER_STOPPED, which stops the engines. In custom-feed mode
                            // there is no recorder event, so the engines are stopped here, as
                            // MSG_STOP does.
                            if (mLocalParam.isAutoStopRecorder()) {
                                stopRecorderIfIsRecording();
                            }
                            if (mLocalParam.isUseCustomFeed()) {
                                mState = EngineState.STATE_STOPPED;
                                stopAIEngine(mLocalEngine);
                                if (mUseCloud && !mIsCloudFailed) {
                                    stopAIEngine(mCloudEngine);
                                    startWaitCloudASRTimer();
                                }
                            }
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_END_OF_SPEECH, null);
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_VOLUME_CHANGED: {
                        if (mState == EngineState.STATE_RUNNING) {
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RMS_CHANGED, msg.obj);
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    // Every local result is stored. The merge waits only while the cloud is still
                    // expected and has not answered. For example, with mAth 0.60 and rely-on-local
                    // on, a local conf of 0.72 in a listed local-better domain cancels the cloud
                    // and merges at once.
                    case MSG_LOCAL_RESULT: {
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            AIResult localResult = (AIResult) msg.obj;
                            setLocalResult(localResult);
                            if (mUseCloud && !mIsCloudFailed && mCloudResult == null) {
                                if (mIsRelyOnLocalConf
                                        && getLocalConf() >= mAth
                                        && isLoaclBetterDomain()) {
                                    cancelWaitCloudASRTimer();
                                    cancelAIEngine(mCloudEngine);
                                    sendMsgToInnerMsgQueue(EngineMsg.MSG_MERGE_RESULT, null);
                                    Log.i(TAG, "local prefer out.");
                                } else {
                                    Log.d(TAG, "waiting for cloud result.");
                                }
                            } else {
                                // The cloud is off, failed or already answered, so the local
                                // result completes the pair.
                                sendMsgToInnerMsgQueue(EngineMsg.MSG_MERGE_RESULT, null);
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_CLOUD_RESULT: {
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            AIResult cloudResult = (AIResult) msg.obj;
                            // Non-final cloud results go straight to the listener as partial
                            // results. Only a final one is stored and stops the wait timer.
                            if (cloudResult.isLast()) {
                                cancelWaitCloudASRTimer();
                                setCloudResult(cloudResult);

                                if (mLocalResult != null) {
                                    sendMsgToInnerMsgQueue(EngineMsg.MSG_MERGE_RESULT, null);
                                } else {
                                    // No local result yet. With prefer-cloud on and the cloud
                                    // domain not listed as weak, the local engine is cancelled and
                                    // the cloud result is merged alone. Otherwise the local
                                    // result's arrival will trigger the merge.
                                    if (mIsPreferCloud && isCloudBetterDomain()) {
                                        cancelAIEngine(mLocalEngine);
                                        sendMsgToInnerMsgQueue(EngineMsg.MSG_MERGE_RESULT, null);
                                        Log.i(TAG, "cloud prefer out.");
                                    } else {
                                        Log.d(TAG, "waiting for local result.");
                                    }
                                    break;
                                }
                            } else {
                                sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RESULTS, cloudResult);
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_MERGE_RESULT: {
                        if (mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            // mergeResult reads the stored results, so resetResults has to come
                            // after it. The state returns to NEWED even when the merged result is
                            // not final and nothing is delivered.
                            AIResult result = mergeResult();
                            resetResults();

                            if (result.isLast()) {
                                sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RESULTS, result);
                                stopRecorderIfIsRecording(); // TODO: 时序上确保什么时候停录音
                                // Purging LOW messages also removes any second queued
                                // MSG_MERGE_RESULT, along with late audio events.
                                removeMessagesByLevel(LEVEL_LOW);
                            }
                            mState = EngineState.STATE_NEWED;
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    case MSG_CLOUD_FAILED: {
                        if (mState == EngineState.STATE_NEWED ||
                                mState == EngineState.STATE_RUNNING
                                || mState == EngineState.STATE_STOPPED) {
                            // A timeout means the timer already fired, so the still-running cloud
                            // engine is cancelled. An error-triggered failure already cancelled
                            // the cloud, so only the timer is stopped.
                            boolean isFromTimeout = (boolean) msg.obj;
                            if (isFromTimeout) {
                                Log.d("", "before cancel");
                                cancelAIEngine(mCloudEngine);
                                Log.d("", "after cancel");

                            } else {
                                cancelWaitCloudASRTimer();
                            }

                            // Without a local result yet, MSG_LOCAL_RESULT later sees the cloud as
                            // failed and merges by itself. In NEWED the session has ended and the
                            // results were reset, so only the flag is set.
                            mIsCloudFailed = true;
                            if (mLocalResult != null) {
                                sendMsgToInnerMsgQueue(EngineMsg.MSG_MERGE_RESULT, null);
                            }
                        } else {
                            trackInvalidState(e);
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (isFliterMsg(e)) {
                    Log.d(TAG, "Next:\t" + mState.name());
                }
            }
        };
    }

    /**
     * Scans every EngineMsg and removes the pending messages of one level from the inner queue
     * only. Listener callbacks already posted are still delivered.
     */
    private void removeMessagesByLevel(int level) {
        EngineMsg[] msgs = EngineMsg.values();
        for (EngineMsg msg : msgs) {
            if (msg.getLevel() == level && mHandler.hasMessages(msg.value)) {
                mHandler.removeMessages(msg.value);
                Log.d(TAG, "clear message: " + msg.name());
            }
        }
    }

    /**
     * 针对全局mState变量
     *
     * @param msg 事件消息
     */
    private void trackInvalidState(EngineMsg msg) {
        // Logs the ignored message. The state is not changed.
        Log.d(TAG, "Invalid State：" + mState.name() + " when MSG: " + msg.name());
    }

    /**
     * value becomes Message.what on the inner handler and level drives the purge in
     * removeMessagesByLevel. The one-argument constructor leaves level at 0.
     */
    public enum EngineMsg {
        MSG_NEW(1, LEVEL_HIGH), MSG_START(2, LEVEL_HIGH), MSG_CANCEL(3, LEVEL_HIGH), MSG_STOP(4, LEVEL_HIGH),
        MSG_RELEASE(5, LEVEL_HIGH), MSG_RECORDER_STOPPED(6, LEVEL_LOW), MSG_RECORDER_RELEASED(7, LEVEL_LOW),
        MSG_VAD_START(9, LEVEL_LOW), MSG_VAD_END(10, LEVEL_LOW),
        MSG_VOLUME_CHANGED(11, LEVEL_LOW), MSG_ERROR(12, LEVEL_LOW),
        MSG_LOCAL_RESULT(13, LEVEL_LOW), MSG_RECORD_START(14, LEVEL_LOW),
        MSG_RECORD_RECEIVE_DATA(15, LEVEL_LOW), MSG_CLOUD_FAILED(16, LEVEL_LOW),
        MSG_CLOUD_RESULT(17, LEVEL_LOW), MSG_MERGE_RESULT(18, LEVEL_LOW),
        MSG_SET_NETWORK(22, LEVEL_HIGH), MSG_SET_CLOUD_ENABLE(23, LEVEL_HIGH);

        private int value;
        private int level;

        EngineMsg(int value, int level) {
            this.value = value;
            this.level = level;
        }

        EngineMsg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public int getLevel() {
            return level;
        }

        /**
         * Linear search over all constants. Returns null for an unknown value.
         */
        public static EngineMsg getMsgByValue(int value) {
            EngineMsg[] values = EngineMsg.values();
            for (EngineMsg msg : values) {
                if (value == msg.value) {
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * Numbered separately from EngineMsg because these values go only to the callback handler.
     */
    public enum CallbackMsg {
        MSG_INIT(1), MSG_BEGINNING_OF_SPEECH(2), MSG_END_OF_SPEECH(3),
        MSG_BUFFER_RECEIVED(4), MSG_RECORED_RELEASED(5), MSG_ERROR(6),
        MSG_READY_FOR_SPEECH(7), MSG_RESULTS(8), MSG_RMS_CHANGED(9),
        MSG_RECORED_STOPPED(10);

        private int value;

        CallbackMsg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallbackMsg getMsgByValue(int value) {
            CallbackMsg[] values = CallbackMsg.values();
            for (CallbackMsg msg : values) {
                if (value == msg.value) {
                    return msg;
                }
            }
            return null;
        }
    }

    /**
     * Transitions in the inner handler: IDLE to NEWED on a successful init, NEWED to RUNNING on
     * start, RUNNING to STOPPED when audio ends, back to NEWED on merge, cancel or error, and IDLE
     * on release.
     */
    public enum EngineState {
        STATE_IDLE(0), STATE_NEWED(1), STATE_RUNNING(2), STATE_STOPPED(3), STATE_ERROR(4);

        private int value;

        EngineState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * Posts nothing before createEngine or after an individual-thread release. With the shared
     * looper mLooper stays set, and later messages reach the handler in IDLE, where they are
     * logged as invalid.
     */
    private void sendMsgToInnerMsgQueue(EngineMsg engineMsg, Object obj) {
        if (mLooper != null) {
            Message.obtain(mHandler, engineMsg.getValue(), obj).sendToTarget();
        }
    }

    /**
     * Stopping only a running recorder keeps repeated stops from cancel, error, VAD end and merge
     * harmless.
     */
    private void stopRecorderIfIsRecording() {
        if (mAIRecorder != null && mAIRecorder.isRecording()) {
            Log.d(TAG, "detect recording , stop recorder!");
            mAIRecorder.stopRecorder();
        }
    }

    /**
     * Unlike the inner post, there is no looper guard. createEngine must have built the callback
     * handler first.
     */
    private void sendMsgToCallbackMsgQueue(CallbackMsg engineMsg, Object obj) {
        Message.obtain(mCallbackHandler, engineMsg.getValue(), obj).sendToTarget();
    }

    /**
     * Callbacks normally run on the application's main looper. Under unit tests a private
     * HandlerThread is used instead, so they run without the main looper.
     */
    private Handler createCallbackHandler() {
        boolean isUnitTest = Util.isUnitTesting();
        Looper looper = mContext.getMainLooper();
        if (isUnitTest) {
            HandlerThread handlerThread = new HandlerThread("handlerThread-SpeechEngine");
            handlerThread.start();
            looper = handlerThread.getLooper();
        }

        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallbackMsg e = CallbackMsg.getMsgByValue(msg.what);
                // Each case casts msg.obj to the type the inner handler posted: the int init code,
                // the byte[] buffer, the AIError, the AIResult and the Float rms.
                switch (e) {
                    case MSG_INIT: {
                        mOutListener.onInit((int) msg.obj);
                        break;
                    }
                    case MSG_BEGINNING_OF_SPEECH: {
                        mOutListener.onBeginningOfSpeech();
                        break;
                    }
                    case MSG_BUFFER_RECEIVED: {
                        byte[] buf = (byte[]) msg.obj;
                        mOutListener.onBufferReceived(buf);
                        break;
                    }
                    case MSG_END_OF_SPEECH: {
                        mOutListener.onEndOfSpeech();
                        break;
                    }
                    case MSG_RECORED_STOPPED: {
                        mOutListener.onRecorderStopped();
                        break;
                    }
                    case MSG_RECORED_RELEASED: {
                        mOutListener.onRecorderReleased();
                        break;
                    }
                    case MSG_ERROR: {
                        AIError error = (AIError) msg.obj;
                        mOutListener.onError(error);
                        break;
                    }
                    case MSG_READY_FOR_SPEECH: {
                        mOutListener.onReadyForSpeech();
                        break;
                    }
                    case MSG_RESULTS: {
                        AIResult result = (AIResult) msg.obj;
                        mOutListener.onResults(result);
                        break;
                    }
                    case MSG_RMS_CHANGED: {
                        float rms = (float) msg.obj;
                        mOutListener.onRmsChanged(rms);
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onRecordStarted(long sessionId) {
        // Boxed so the handler can compare it with mRecordSessionId.
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORD_START, new Long(sessionId));
    }

    @Override
    public void onBufferReceived(long sessionId, byte[] data, int length) {
        // The recorder's buffer is copied to exactly length bytes, so the queued message owns its
        // data. The recorder session id is kept for the stale check.
        byte newdata[] = new byte[length];
        System.arraycopy(data, 0, newdata, 0, length);
        Object objs[] = new Object[2];
        objs[0] = sessionId;
        objs[1] = newdata;
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORD_RECEIVE_DATA, objs);
    }

    @Override
    public void onRecordStopped(long sessionId) {
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_STOPPED, new Long(sessionId));
    }

    @Override
    public void onRecordReleased() {
        // Wakes any thread waiting on mHandler's monitor before the release events are queued.
        synchronized (mHandler) {
            mHandler.notifyAll();
        }
        sendMsgToInnerMsgQueue(EngineMsg.MSG_RECORDER_RELEASED, null);
        sendMsgToCallbackMsgQueue(CallbackMsg.MSG_RECORED_RELEASED, null);
    }

    @Override
    public void onException(AIError error) {
        // Recorder failures follow the same MSG_ERROR path as engine errors.
        sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR, error);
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

    /**
     * The configs and engines are parallel arrays. A length mismatch or empty arrays count as
     * success (0). Pairs with a null config or engine are skipped. resultCode is overwritten on
     * each pass, so it reflects only the last engine initialised: with a cloud init returning 0
     * and a local init returning nonzero, the method returns 0.
     */
    private int initEngine(AIEngineConfig[] configs, AIEngine[] aiEngines) {
        boolean isHasConfig = configs.length == aiEngines.length;
        isHasConfig = isHasConfig && configs.length > 0;
        if (!isHasConfig) {
            return 0;
        }

        long result;
        int resultCode = 0;
        for (int i = 0, length = configs.length; i < length; i++) {
            AIEngineConfig config = configs[i];
            AIEngine engine = aiEngines[i];
            handleRegister(config, engine);

            if (config != null && engine != null) {
                String[] resources = config.getAssetsResNames();
                if (resources != null && resources.length > 0) {
                    for (String res : resources) {
                        Util.copyResource(mContext, res);
                    }
                }

                // The Lua resource is copied into the resource directory, and the config is
                // pointed at that copy before the config string is built for init.
                Util.copyResource(mContext, config.getLuaResName4AIEngine());
                config.setLuaPath(Util.getResourceDir(mContext) + File.separator +
                        config.getLuaResName4AIEngine());

                if (config.getVadEnable()) {
                    int ret = config.getVadConfig().prepareUpdateVadBin(
                            mContext);
                    // A VAD resource failure posts MSG_ERROR directly and returns -1. Since the
                    // state is still IDLE, that error is dropped and the listener only sees
                    // onInit(-1).
                    if (ret == -1) {
                        AIError error = new AIError(
                                70912,
                                "VAD资源准备失败，请检查是否存放在assets目录下");
                        Message.obtain(mHandler, EngineMsg.MSG_ERROR.getValue(),
                                error).sendToTarget();
                        return -1;
                    }
                }

                Log.i(TAG, "config" + (config == null ? null : config.toString()));
                result = engine.init(config == null ? null : config.toString(),
                        mContext);
                Log.d(TAG, "AIEngine create return " + result + ".");
                // init returning 0 means failure and maps to -1; any other handle maps to 0.
                resultCode = result == 0 ? -1 : 0;
            }
        }

        return resultCode;
    }

    private boolean handleRegister(AIEngineConfig config, AIEngine engine) {
        return true;
    }

    private IAudioRecorder createRecorder() {
        // Uses a mock recorder when the params ask for one. Otherwise it builds the proxy with the
        // sample rate, interval and maximum speech time, and registers this as the listener.
        return mLocalParam.isUseMock() ?
                MockAudioRecorder.create(mLocalParam)
                : AIAudioRecorderProxy.create(mLocalParam.getSampleRate(),
                mLocalParam.getIntervalTime(),
                mLocalParam.getMaxSpeechTimeS(), this);
    }

    /**
     * 录音启动
     */
    private void startRecord() {
        if (mAIRecorder != null) {
            // The returned session id becomes the token that the recorder callbacks must match.
            mRecordSessionId = mAIRecorder.startRecorder(this);
            Log.w(TAG, "startRecord sessionId:" + mRecordSessionId);
        }
    }

    /**
     * 录音机释放
     */
    private void releaseRecorder() {
        if (mAIRecorder != null) {
            mAIRecorder.releaseRecorder();
        }
    }

    private void createWavFile() {
        // Skipped when no audio path is set. The writer is given the recorder as well as the file.
        if (!TextUtils.isEmpty(mLocalParam.getAudioFilePath())) {
            mWavWriter = WavFileWriter.createWavFileWriter(new File(mLocalParam.getAudioFilePath())
                    , mAIRecorder);
        }
    }

    private void writeWavFile(byte[] data) {
        if (mWavWriter != null && !TextUtils.isEmpty(mLocalParam.getAudioFilePath())) {
            mWavWriter.writeWavData(data);
        }
    }

    private void closeWavFile() {
        // Nulling the writer after closing makes later writes in the same session no-ops.
        if (mWavWriter != null && !TextUtils.isEmpty(mLocalParam.getAudioFilePath())) {
            mWavWriter.closeWav();
            mWavWriter = null;
        }
    }

    /**
     * 设置引擎相关参数，开始识别
     *
     * @param requestParams 引擎配置参数
     * @param engine        引擎
     */
    private void startAIEngine(SpeechParams requestParams, AIEngine engine) {
        // Returns quietly for a null engine or null params, which is how a cloud engine that was
        // never created is skipped.
        if ((requestParams == null || engine == null)) {
            return;
        }
        boolean isNative = requestParams.getType().equals("native");
        String uid = requestParams.getUserId();
        // An empty user id is replaced in the params object itself with the device id, so the
        // change lasts into later starts.
        if (uid.equals("")) {
            requestParams.setUserId(Util.getDid(mContext));
        }

        // 使用本地录音机需上传网络质量
        if (!isNative && requestParams.isUseRecorder()) {
            int spxQuality = Util.getNetworkQuality(mContext);
            requestParams.setSpxQuality(spxQuality);
        }
        String params = requestParams.toString();
        Log.d(TAG, "SpeechParams:\t" + params);
        // Holding the map lock across start and put makes a concurrent run() on another thread
        // wait until the new record id is registered. Otherwise its early callbacks would be
        // discarded as unknown.
        synchronized (engineRecordIdMap) {
            String recordID = engine.start(params, this);
            // A null record id leaves the map without this engine and raises MSG_ERROR with code
            // 70902.
            if (recordID == null) {
                sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                        new AIError(70902, "无法启动引擎!"));
            } else {
                engineRecordIdMap.put(engine.getEngineId(),
                        recordID);
            }
        }
    }

    private void performAIEngine(AIEngine engine, byte[] data) {
        if (engine == null) {
            return;
        }

        // The echo flag from the local params chooses the four-argument feed for both engines.
        if (mLocalParam.isEchoEnable()) {
            engine.feed(data, null, data.length, 1);
        } else {
            engine.feed(data);
        }
    }

    private void stopAIEngine(AIEngine engine) {
        if (engine != null) {
            engine.stop();
        }
    }

    private void cancelAIEngine(AIEngine engine) {
        if (engine != null) {
            engine.cancel();
        }
    }

    private void destroyAIEngine(AIEngine engine) {
        if (engine != null) {
            engine.destroy();
        }
    }

    /**
     * Called at MSG_START in custom-feed mode, at MSG_RECORD_START and after every merge, so each
     * utterance starts with no held results.
     */
    private void resetResults() {
        mLocalResult = null;
        mLocalParser = null;
        mCloudResult = null;
        mCloudParser = null;
    }

    private void setLocalResult(AIResult localResult) {
        mLocalResult = localResult;
        // Parsing once here lets the domain and confidence lookups reuse the parser.
        mLocalParser = new JSONResultParser(mLocalResult.getResultObject().toString());
    }

    private void setCloudResult(AIResult cloudResult) {
        mCloudResult = cloudResult;
        mCloudParser = new JSONResultParser(mCloudResult.getResultObject().toString());
    }

    /**
     * A custom IMergeRule replaces the built-in logic entirely. Example with mAth 0.60, mLth 0.40,
     * local domain d in the local-better list and the cloud domain mapped to d: local conf 0.50
     * fails the first test but passes mLth, so local wins; at 0.30 the cloud wins; an unmapped
     * cloud domain also gives cloud.
     */
    private AIResult mergeResult() {
        if (mMergeRule != null) {
            return mMergeRule.mergeResult(mLocalResult, mCloudResult);
        }
        AIResult result;
        if (mCloudResult != null && mLocalResult != null) {
            if (getLocalConf() >= mAth && isLoaclBetterDomain()) {
                result = mLocalResult;
            } else if (isCloudDomainEqualsLocalDomain(getCloudDomain(), getLocalDomain())) {
                if (isLoaclBetterDomain() && getLocalConf() >= mLth) {
                    Log.i(TAG, "cloud.domain=local.domain,local is strong "
                            + "& conf >= lth, return local.");
                    result = mLocalResult;
                } else {
                    Log.i(TAG, "cloud.domain=local.domain,local is weak, return cloud.");
                    result = mCloudResult;
                }
            } else {
                Log.i(TAG, "cloud.domain!=local.domain, return cloud.");
                result = mCloudResult;
            }
        } else {
            // With only one result the present one is returned; with neither, null.
            result = mCloudResult != null ? mCloudResult : mLocalResult;
        }
        return result;
    }

    /**
     * Runs on the timer thread and only posts, so the error is handled on the handler thread.
     */
    class NoSpeechTimeoutTask extends TimerTask {
        @Override
        public void run() {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_ERROR,
                    new AIError(70904, "没有检测到语音"));
            Log.w(TAG, "no speech timeout!");
        }
    }

    /**
     * A TimerTask cannot be scheduled again once cancelled, so a new one is made each time. A
     * timeout of zero or less leaves it unarmed. An IllegalStateException from schedule is printed
     * and the timer is simply not armed.
     */
    private void startNoSpeechTimer() {
        if (mNoSpeechTimeoutTask != null) {
            mNoSpeechTimeoutTask.cancel();
        }
        mNoSpeechTimeoutTask = new NoSpeechTimeoutTask();
        try {
            if (mLocalParam.getNoSpeechTimeout() > 0) {
                AITimer.getInstance().schedule(mNoSpeechTimeoutTask,
                        mLocalParam.getNoSpeechTimeout());
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling only prevents a pending run. The field keeps the old task until the next start
     * replaces it.
     */
    private void cancelNoSpeechTimer() {
        if (mNoSpeechTimeoutTask != null) {
            mNoSpeechTimeoutTask.cancel();
        }
    }

    /**
     * Its firing reports the cloud as failed with isFromTimeout true, so the handler cancels the
     * cloud engine.
     */
    class WaitCloudAsrTimeoutTask extends TimerTask {

        @Override
        public void run() {
            sendMsgToInnerMsgQueue(EngineMsg.MSG_CLOUD_FAILED, true);
            Log.w(TAG, "wait cloud result timeout!");
        }

    }

    /**
     * Unlike the no-speech timer, this one is always scheduled, using the current
     * mWaitCloudTimeout.
     */
    private void startWaitCloudASRTimer() {
        if (mWaitCloudASRTimerTask != null) {
            mWaitCloudASRTimerTask.cancel();
        }

        mWaitCloudASRTimerTask = new WaitCloudAsrTimeoutTask();
        try {
            AITimer.getInstance().schedule(mWaitCloudASRTimerTask, mWaitCloudTimeout);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void cancelWaitCloudASRTimer() {
        if (mWaitCloudASRTimerTask != null) {
            mWaitCloudASRTimerTask.cancel();
        }
    }

    /**
     * Affects only wait timers started after the call.
     */
    public void setWaitCloudTimout(long timeout) {
        mWaitCloudTimeout = timeout;
    }

    public void setAthThreshold(float ath) {
        mAth = ath;
    }

    public void setLthThreshold(float lth) {
        mLth = lth;
    }

    /**
     * When set, this replaces the built-in confidence and domain choice in mergeResult.
     */
    public void setMergeRule(IMergeRule mergeRule) {
        mMergeRule = mergeRule;
    }

    public void setIsRelyOnLocalConf(boolean isRelyOnLocalConf) {
        mIsRelyOnLocalConf = isRelyOnLocalConf;
    }

    public void setIsPreferCloud(boolean isPreferCloud) {
        mIsPreferCloud = isPreferCloud;
    }

    /**
     * Exact string match of the local domain against the list. An empty list always gives false,
     * so local confidence alone never wins.
     */
    private boolean isLoaclBetterDomain() {
        boolean result = false;
        String[] domains = mLocalBetterDomains;
        for (String d : domains) {
            if (TextUtils.equals(getLocalDomain(), d)) {
                result = true;
            }
        }
        return result;
    }

    public void setLocalBetterDomains(String[] domains) {
        mLocalBetterDomains = domains;
    }

    public void setCloudNotGoodAtDomains(String[] domains) {
        mCloudNotGoodAtDomains = domains;
    }

    /**
     * True unless the cloud domain appears in the not-good-at list. An empty list always allows
     * the cloud-prefer exit.
     */
    private boolean isCloudBetterDomain() {
        boolean result = true;
        for (String domain : mCloudNotGoodAtDomains) {
            if (TextUtils.equals(getCloudDomain(), domain)) {
                result = false;
            }
        }
        return result;
    }

    private boolean isCloudDomainEqualsLocalDomain(String cloudDomain, String localDomain) {
        // The cloud name is translated through the map first. An unmapped cloud domain yields
        // null, which matches only when the local domain is also null.
        return TextUtils.equals(mCloudLocalDomainMap.get(cloudDomain), localDomain);
    }

    public void putCloudLocalDomainMap(String cloudDomain, String localDomain) {
        mCloudLocalDomainMap.put(cloudDomain, localDomain);
    }

    /**
     * Reads sem.domain from the local result. It is null without a parser or sem object, and
     * org.json's optString gives an empty string when the key is missing.
     */
    private String getLocalDomain() {
        String result = null;
        if (mLocalParser != null) {
            JSONObject sem = mLocalParser.getSem();
            if (sem != null) {
                result = sem.optString("domain");
            }
        }
        Log.d(TAG, "Local domain=" + result);
        return result;
    }

    /**
     * Reads semantics.request.domain from the cloud result, with the same null and empty-string
     * rules as the local lookup.
     */
    private String getCloudDomain() {
        String result = null;
        if (mCloudParser != null) {
            JSONObject semantics = mCloudParser.getSemantics();
            if (semantics != null) {
                JSONObject request = semantics.optJSONObject("request");
                if (request != null) {
                    result = request.optString("domain");
                }
            }
        }
        Log.d(TAG, "Cloud domain=" + result);
        return result;
    }

    /**
     * Returns 0 without a parsed local result, so any positive threshold test fails.
     */
    private float getLocalConf() {
        return mLocalParser != null ? (float) mLocalParser.getConf() : 0;
    }
}
