/*
 * Runs text-to-speech synthesis as a state machine on one event Looper. Public calls post messages
 * to that Looper. Its handler creates the speech engine, splits the reference text into a queue of
 * segments and starts the engine on the first segment. It then feeds synthesized audio into a
 * player's block queue, restarting the engine for each next segment until the queue empties and an
 * end block is added. Engine and player callbacks post back into the same event queue, so every
 * state transition happens on that thread. Listener notifications go through a second handler on
 * the main Looper, or on a dedicated thread under unit tests.
 */
package com.quavador.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.audio.AIPlayerListener;
import com.quavador.common.AIConstant;
import com.quavador.common.AIHandlerThread;
import com.quavador.common.Log;
import com.quavador.common.TSLog;
import com.quavador.common.Util;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;

public class SpeechSynthesizer {
    public static final String TAG = "SpeechSynthesizer";
    /**
     * Event Looper, set by createEventHandler. Cleared again on release when an individual thread
     * is used; while it is null, sendMsgToEventMsgQueue drops every message.
     */
    private Looper mLooper;
    private Context mContext;
    private AIEngineConfig mConfig;
    private Handler mEventHandler;
    private Handler mCallbackHandler;

    private SpeechEngine mEngine;
    private EngineResultListener mEngineListener;
    private IAIPlayer mPlayer;
    /**
     * Created once by the player factory and shared with the player. A block with null segment and
     * null data marks the end of all text.
     */
    private SynthesizedBlockQueue mBlockQueue;
    /**
     * Chosen on the first accepted MSG_START from the params type. Later requests reuse the same
     * factory and player even if the type changes.
     */
    private AIPlayerFactory mPlayerFactory;
    private TTSParams mParams;
    private RefTextSplitter mRefTextSpliter;
    /**
     * The head is the segment currently being synthesized; it is polled only when that segment's
     * audio has ended.
     */
    private Queue<DividedRefTextBean> mRefTextQueue;
    /**
     * Value returned by play(). MSG_COMPLETED compares against it, so completion reports carrying
     * any other id are ignored.
     */
    private long mAIPlayerSessionId;


    public SpeechSynthesizer(SynthesizerListener listener, AIEngineConfig params) {
        mContext = params.getContext();
        mConfig = params;
        mListener = listener;
        mRefTextSpliter = new RefTextSplitter();
        // Both handlers must exist before MSG_NEW is posted, because createEventHandler is what
        // sets mLooper and messages are dropped while it is null.
        mCallbackHandler = createCallbackHandler();
        mEventHandler = createEventHandler();
        //make sure create engine and transfer state first.
        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_NEW, null);
    }

    public void speak(TTSParams params) {
        try {
            // If cloning throws, only a stack trace is printed and no start request is posted.
            sendMsgToEventMsgQueue(SynthesizeMsg.MSG_START, params.clone());
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_PAUSE, null);
    }

    public void resume() {
        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_RESUME, null);
    }

    public void stop() {
        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_STOP, null);
    }

    public void release() {
        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_RELEASE, null);
    }

    public void setupVolume(float left, float right) {
        // Left and right are packed as a two-element array, read back as obj[0] and obj[1] by the
        // MSG_SETUP_VOLUME case.
        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_SETUP_VOLUME, new float[]{left, right});
    }


    private void sendMsgToEventMsgQueue(SynthesizeMsg msg, Object obj) {
        // No Looper means no target handler, so the message is silently discarded rather than
        // queued.
        if (mLooper != null) {
            Message.obtain(mEventHandler, msg.getValue(), obj).sendToTarget();
        }
    }

    private void sendMsgToCallbackMsgQueue(CallbackMsg msg, Object obj) {
        Message.obtain(mCallbackHandler, msg.getValue(), obj).sendToTarget();
    }


    public enum SynthesizeState {
        STATE_IDLE(0),
        STATE_INITIALIZED(1),
        STATE_STARTED(2),
        STATE_STOPPED(3),
        STATE_PAUSED(4);

        private int value;

        SynthesizeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private SynthesizeState mState = SynthesizeState.STATE_IDLE;

    /**
     * Called only from the event handler, so mState is read and written on one thread.
     */
    private void transferState(SynthesizeState state) {
        Log.d(TAG, "transfer:" + mState + " to:" + state);
        mState = state;
    }

    private void trackInvalidState(SynthesizeMsg msg) {
        Log.w(TAG, "Invalid State：" + mState.name() + " when MSG: " + msg.name());
    }

    /**
     * True for control messages. The two audio-feed messages return false, which keeps the
     * per-message state logging out of the frequent data path.
     */
    private boolean isFliterMsg(SynthesizeMsg msg) {
        return msg != SynthesizeMsg.MSG_FEED_DATA_BY_STREAM
                && msg != SynthesizeMsg.MSG_FEED_DATA_BY_CHUNK;
    }

    private Handler createEventHandler() {
        // With an individual thread or under unit tests a private HandlerThread is started;
        // otherwise the shared AIHandlerThread Looper is used. MSG_RELEASE quits the Looper only
        // when isUseIndividualThread is set, so the shared Looper is left running.
        if (mConfig.isUseIndividualThread() || Util.isUnitTesting()) {
            HandlerThread handlerThread = new HandlerThread(mConfig.getTag() + " msg handle th");
            handlerThread.start();
            mLooper = handlerThread.getLooper();
        } else {
            mLooper = AIHandlerThread.getInstance().getLooper();
        }
        return new Handler(mLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                SynthesizeMsg currentMsg = SynthesizeMsg.getMsgByValue(msg.what);
                if (isFliterMsg(currentMsg)) {
                    Log.d(TAG, ">>>>>>Event: " + currentMsg.name());
                    Log.d(TAG, "[Current]:" + mState.name());
                }
                switch (currentMsg) {
                    case MSG_NEW:
                        // The engine and its listener are built at most once; a repeated MSG_NEW
                        // outside IDLE is only logged.
                        if (mState == SynthesizeState.STATE_IDLE) {
                            if (mEngine == null) {
                                mEngine = new SpeechEngine();
                                mEngineListener = new EngineResultListener();
                                mEngine.createEngine(mEngineListener, mConfig);
                            }
                            transferState(SynthesizeState.STATE_INITIALIZED);
                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_START:
                        // INITIALIZED is also the state reached after completion or error, so a
                        // new speak is accepted then; STARTED and PAUSED reject it until stop.
                        if (mState == SynthesizeState.STATE_INITIALIZED || mState == SynthesizeState.STATE_STOPPED) {
                            mParams = (TTSParams) msg.obj;
                            TSLog.addTs("MSG start in SpeechSynthesizer");
                            mRefTextQueue = mRefTextSpliter.split(mParams.getRefText(), mParams.getType());
                            // With no segments, MSG_ERROR 72203 is posted and the state stays
                            // unchanged. That handler then stops any player, cancels the engine
                            // and reports the error to the listener.
                            if (mRefTextQueue.isEmpty()) {
                                sendMsgToEventMsgQueue(SynthesizeMsg.MSG_ERROR, new AIError(72203, "无效的合成文本"));
                                break;
                            }
                            TSLog.addTs("before create Player");
                            // Player and block queue are created and initialised only on the first
                            // start; later starts only update the save path and stream type.
                            if (mPlayerFactory == null) {
                                if ("cloud".equals(mParams.getType())) {
                                    mPlayerFactory = new AIMediaPlayerFactory();
                                } else if ("native".equals(mParams.getType())) {
                                    mPlayerFactory = new AIAudioTrackFactory();
                                }
                                mPlayer = mPlayerFactory.createAIPlayer();
                                if (mBlockQueue == null) {
                                    mBlockQueue = mPlayerFactory.createSynthesizedBlockQueue();
                                }
                                mPlayer.setDataQueue(mBlockQueue);
                                mPlayer.setPlayerListener(new PlayerListener());
                                mPlayer.init(mContext, mParams.getStreamType(), mParams.getSampleRate().getValue());
                            }
                            mPlayer.setAudioFileSavePath(mParams.getAudioFilePath());
                            mPlayer.setStreamType(mParams.getStreamType());
                            // The session id is saved before synthesis begins, so the matching
                            // completion can be recognised in MSG_COMPLETED.
                            mAIPlayerSessionId = mPlayer.play();
                            // Drops chunks the engine listener buffered for an earlier request, so
                            // a new whole-segment array never contains stale audio.
                            mEngineListener.audioChunks.clear();

                            // Peek, not poll: the head stays as the current segment until its end
                            // marker arrives. Its text replaces the params text, so the engine
                            // synthesizes one segment per start.
                            DividedRefTextBean curRefBean = mRefTextQueue.peek();
                            TSLog.addTs("after create player");
                            if (curRefBean != null && !TextUtils.isEmpty(curRefBean.getRefText())) {
                                mParams.setRefText(curRefBean.getRefText());
                                mEngine.start(mParams);
                            }
                            transferState(SynthesizeState.STATE_STARTED);
                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_STOP:
                        // Stop cancels the engine and removes its pending results and queued
                        // stream feeds, so no stale audio is added after stopping. Queued chunk
                        // feeds are rejected later by their state check.
                        if (mState == SynthesizeState.STATE_STARTED || mState == SynthesizeState.STATE_PAUSED) {
                            if (mPlayer != null) {
                                mPlayer.stop();
                            }

                            if (mEngine != null) {
                                mEngine.cancel();
                                mEngine.removeResultsMsg();
                                removeMessages(SynthesizeMsg.MSG_FEED_DATA_BY_STREAM.getValue());
                            }
                            transferState(SynthesizeState.STATE_STOPPED);
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_STOPPED, null);
                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_RESUME:
                        // Pause and resume touch only the player. Feed messages are still accepted
                        // in PAUSED, so synthesis keeps filling the block queue while playback
                        // waits.
                        if (mState == SynthesizeState.STATE_PAUSED) {
                            if (mPlayer != null) {
                                mPlayer.resume();
                            }
                            transferState(SynthesizeState.STATE_STARTED);
                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_PAUSE:
                        if (mState == SynthesizeState.STATE_STARTED) {
                            if (mPlayer != null) {
                                mPlayer.pause();
                            }
                            transferState(SynthesizeState.STATE_PAUSED);
                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_RELEASE:
                        // Allowed from any non-idle state; after it, a new MSG_NEW would be needed
                        // before starting again.
                        if (mState != SynthesizeState.STATE_IDLE) {
                            if (mPlayer != null) {
                                mPlayer.release();
                            }
                            if (mEngine != null) {
                                mEngine.release();
                            }
                            if (mConfig.isUseIndividualThread()) {
                                getLooper().quit();
                                // With mLooper null, every later public call becomes a no-op.
                                mLooper = null;
                            }
                            transferState(SynthesizeState.STATE_IDLE);
                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_SETUP_VOLUME:
                        // Volume changes are ignored while idle and otherwise passed straight to
                        // the player.
                        if (mState == SynthesizeState.STATE_IDLE) {
                            break;
                        } else {
                            if (mPlayer != null) {
                                float[] obj = (float[]) msg.obj;
                                mPlayer.setupVolume(obj[0], obj[1]);
                            }
                        }
                        break;
                    case MSG_ERROR:
                        // Errors from the engine, the player or an empty split all land here. The
                        // state returns to INITIALIZED rather than STOPPED, so the next speak is
                        // accepted.
                        if (mState != SynthesizeState.STATE_IDLE) {
                            if (mPlayer != null) {
                                mPlayer.stop();
                            }
                            mEngine.cancel();
                            transferState(SynthesizeState.STATE_INITIALIZED);
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_ERROR, msg.obj);
                        }
                        break;
                    case MSG_FEED_DATA_BY_STREAM:
                        // Removes other pending stream messages before draining. This pass takes
                        // the number of entries in the result's data list at the moment it starts.
                        mEventHandler.removeMessages(SynthesizeMsg.MSG_FEED_DATA_BY_STREAM.getValue());
                        if (mState == SynthesizeState.STATE_STARTED || mState == SynthesizeState.STATE_PAUSED) {
                            AIResult result = (AIResult) msg.obj;
                            ArrayList<byte[]> audioData = result.getData();
                            int len = audioData.size();
                            byte[] data = null;
                            DividedRefTextBean curRefBean = mRefTextQueue.peek();
                            if (curRefBean != null) {
                                for (int i = 0; i < len; i++) {
                                    // Each removal locks the list object itself, excluding any
                                    // other code that synchronizes on the same list while an entry
                                    // is taken.
                                    synchronized (audioData) {
                                        data = audioData.remove(0);
                                    }
                                    //Handle end flag
                                    if (data == null || data.length == 0) {
                                        if (len > 1) {
                                            mPlayer.notifyDataIsReady(false);
                                        }

                                        curRefBean = mRefTextQueue.poll();
                                        DividedRefTextBean nextRefBean = mRefTextQueue.peek();
                                        String nextRefText = nextRefBean != null ? nextRefBean.getRefText() : "";
                                        // With no further non-empty segment, the end block is
                                        // queued and the player is told data is complete.
                                        // Otherwise the engine restarts on the next segment's
                                        // text, reusing mParams.
                                        if (nextRefBean == null || TextUtils.isEmpty(nextRefText)) {
                                            mBlockQueue.addBlock(new SynthesizedBytesBlock(null, null));
                                            Log.w(TAG, " 8 ... handleMessage ... call  ...  notifyDataIsReady ... null");
                                            mPlayer.notifyDataIsReady(true);
                                        } else {//Connect to next request
                                            mParams.setRefText(nextRefText);
                                            mEngine.start(mParams);
                                        }
                                    } else {
                                        SynthesizedBytesBlock block = new SynthesizedBytesBlock(curRefBean, data);
                                        mBlockQueue.addBlock(block);
                                        // Notifies the player once per batch, after the last
                                        // entry, instead of once per block.
                                        if (i == len - 1) {
                                            mPlayer.notifyDataIsReady(false);
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    case MSG_FEED_DATA_BY_CHUNK:
                        if (mState == SynthesizeState.STATE_STARTED || mState == SynthesizeState.STATE_PAUSED) {
                            Log.w(TAG, " MSG: MSG_FEED_DATA_BY_CHUNK");
                            String refText;
                            // In chunk mode, one message carries a whole segment's audio, so the
                            // head segment is polled at once. An empty array adds no block but
                            // still advances to the next segment or the end block.
                            DividedRefTextBean curRefBean = mRefTextQueue.poll();
                            if (curRefBean != null && ((byte[]) msg.obj).length != 0) {
                                SynthesizedBytesBlock block = new SynthesizedBytesBlock(curRefBean, (byte[]) msg.obj);
                                mBlockQueue.addBlock(block);
                                mPlayer.notifyDataIsReady(false);
                            }

                            DividedRefTextBean nextRefBean = mRefTextQueue.peek();
                            refText = nextRefBean != null ? nextRefBean.getRefText() : "";
                            if (nextRefBean == null || TextUtils.isEmpty(refText)) {
                                Log.w(TAG, " MSG: MSG_FEED_DATA_BY_CHUNK ... null");
                                mBlockQueue.addBlock(new SynthesizedBytesBlock(null, null));
                                mPlayer.notifyDataIsReady(true);
                            } else {//Connect to next request
                                mParams.setRefText(refText);
                                mEngine.start(mParams);
                            }

                        } else {
                            trackInvalidState(currentMsg);
                        }
                        break;
                    case MSG_COMPLETED:
                        // The player's long session id arrives boxed as a Long from
                        // PlayerListener.onCompletion.
                        long seesionId = (Long) msg.obj;
                        // Only the current play session reports completion and returns the state
                        // to INITIALIZED.
                        if (seesionId == mAIPlayerSessionId) {
                            Log.d(TAG, "MSG_COMPLETED seesionId:" + seesionId + "  mAIPlayerSessionId : " + mAIPlayerSessionId);
                            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_COMPLETED, null);
                            transferState(SynthesizeState.STATE_INITIALIZED);
                        } else {
                            Log.d(TAG, "player session expired");
                        }
                        break;
                }
                if (isFliterMsg(currentMsg)) {
                    Log.d(TAG, "[Next]:\t" + mState.name());
                }
            }
        };
    }

    private SynthesizerListener mListener;

    /**
     * Engine Msg
     */
    public enum SynthesizeMsg {
        MSG_NEW(1),
        MSG_START(2),
        MSG_STOP(3),
        MSG_PAUSE(4),
        MSG_RESUME(5),
        MSG_RELEASE(6),
        MSG_ERROR(7),
        MSG_FEED_DATA_BY_CHUNK(8),
        MSG_FEED_DATA_BY_STREAM(9),
        MSG_COMPLETED(10),
        MSG_SETUP_VOLUME(11);

        private int value;

        SynthesizeMsg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Linear search over the constants; an unknown value returns null.
         */
        public static SynthesizeMsg getMsgByValue(int value) {
            for (SynthesizeMsg s : values()) {
                if (value == s.value) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Listener Msg
     */
    public enum CallbackMsg {
        MSG_INIT(0),
        MSG_SPEAK_READY(1),
        MSG_COMPLETED(2),
        MSG_ERROR(3),
        MSG_BUFFER_PROGRESS(4),
        MSG_SPEAK_PROGRESS(5),
        MSG_STOPPED(6);

        private int value;

        CallbackMsg(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static CallbackMsg getMsgByValue(int value) {
            for (CallbackMsg s : values()) {
                if (value == s.value) {
                    return s;
                }
            }
            return null;
        }
    }

    private Handler createCallbackHandler() {
        // Listener callbacks run on the main Looper. Under unit tests a separate HandlerThread is
        // used instead.
        Looper looper = mContext.getMainLooper();
        if (Util.isUnitTesting()) {
            HandlerThread ht = new HandlerThread("handlerThread-SpeechEngine");
            ht.start();
            looper = ht.getLooper();
        }

        return new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CallbackMsg event = CallbackMsg.getMsgByValue(msg.what);
                switch (event) {
                    case MSG_INIT:
                        Integer status = (Integer) msg.obj;
                        mListener.onInit(status);
                        break;
                    case MSG_SPEAK_READY:
                        mListener.onSpeakReady();
                        break;
                    case MSG_COMPLETED:
                        mListener.onCompleted();
                        break;
                    case MSG_ERROR:
                        AIError error = (AIError) msg.obj;
                        mListener.onError(error);
                        break;
                    case MSG_BUFFER_PROGRESS:
                        Object[] obj = (Object[]) msg.obj;
                        int beginPos = (int) obj[0];
                        int endPos = (int) obj[1];
                        int totalBytes = (int) obj[2];
                        String info = (String) obj[3];
                        mListener.onBufferProgress(beginPos, endPos, totalBytes, info);
                        break;
                    case MSG_SPEAK_PROGRESS:
                        // The array layout comes from PlayerListener.onProgress: bufferId, length
                        // and isplaying are passed on as currentTime, totalTime and
                        // isRefTextTTSFinished.
                        Object[] results = (Object[]) msg.obj;
                        int currentTime = (int) results[0];
                        int totalTime = (int) results[1];
                        boolean isRefTextTTSFinished = (boolean) results[2];
                        mListener.onSpeakProgress(currentTime, totalTime, isRefTextTTSFinished);
                        break;
                    case MSG_STOPPED:
                        mListener.onStopped();
                        break;
                }
            }
        };
    }


    /**
     * Completion and errors are routed through the event queue so state changes stay on the event
     * thread. Readiness and progress go straight to the callback queue. Pause, stop and resume
     * notifications are ignored.
     */
    class PlayerListener implements AIPlayerListener {

        @Override
        public void onReady() {
            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_SPEAK_READY, null);
        }


        @Override
        public void onPaused() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onCompletion(long sessionId) {
            // Carries the session id so MSG_COMPLETED can discard reports from earlier play
            // sessions.
            sendMsgToEventMsgQueue(SynthesizeMsg.MSG_COMPLETED, sessionId);
        }

        @Override
        public void onError(AIError error) {
            // Player errors go through the same MSG_ERROR path as engine errors.
            sendMsgToEventMsgQueue(SynthesizeMsg.MSG_ERROR, error);
        }

        @Override
        public void onProgress(int bufferId, int length, boolean isplaying) {
            Object[] objs = {bufferId, length, isplaying};
            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_SPEAK_PROGRESS, objs);
        }
    }

    /**
     * Listener for engine
     */
    class EngineResultListener implements SpeechListener {
        /**
         * Collects binary chunks of the current segment when not streaming. It is cleared after
         * the last chunk is merged and at every accepted MSG_START.
         */
        ArrayList<byte[]> audioChunks = new ArrayList<byte[]>();

        @Override
        public void onInit(int status) {
            // The engine's init status is passed to the listener's onInit on the callback thread.
            sendMsgToCallbackMsgQueue(CallbackMsg.MSG_INIT, status);
        }

        @Override
        public void onError(AIError error) {
            sendMsgToEventMsgQueue(SynthesizeMsg.MSG_ERROR, error);
        }

        @Override
        public void onResults(AIResult result) {
            // Only binary results are handled; any other result type is ignored.
            if (result.getResultType() == AIConstant.AIENGINE_MESSAGE_TYPE_BIN) {

                // Native synthesis with isRealBack set forwards each result for immediate
                // streaming. Every other case buffers chunks until the result marked last.
                if (TextUtils.equals(mParams.getType(), "native")
                        && mParams.isRealBack()) {
                    sendMsgToEventMsgQueue(SynthesizeMsg.MSG_FEED_DATA_BY_STREAM, result);
                } else {
                    byte[] data = (byte[]) result.getResultObject();
                    audioChunks.add(data);
                    if (result.isLast()) {
                        // Two passes: sum the lengths, then copy each chunk at the running offset.
                        // For chunks of 3 and 5 bytes this gives an 8-byte array, with the second
                        // chunk starting at offset 3.
                        int len = 0;
                        for (byte[] chunk : audioChunks) {
                            len += chunk.length;
                        }
                        byte[] resultAudio = new byte[len];
                        len = 0;
                        for (byte[] chunk : audioChunks) {
                            System.arraycopy(chunk, 0, resultAudio, len, chunk.length);
                            len += chunk.length;
                        }
                        audioChunks.clear();
                        sendMsgToEventMsgQueue(SynthesizeMsg.MSG_FEED_DATA_BY_CHUNK, resultAudio);
                    }
                }
            }
        }

        /**
         * The remaining SpeechListener callbacks have empty bodies. Synthesis here uses only init,
         * error and results.
         */
        @Override
        public void onReadyForSpeech() {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onRecorderReleased() {
        }

        @Override
        public void onEvent(int eventType, Map params) {
        }

        @Override
        public void onRecorderStopped() {
        }
    }
}
