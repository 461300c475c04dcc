/*
 * Keeps one local TTS engine for each bound client, keyed by a token that the binder hands out.
 * Each binder call becomes a Message on the shared AIServerHandlerThread looper, and only code
 * running on that handler reads or changes the client map, so requests run one at a time in the
 * order they arrive. A bind message creates the engine, later messages with the same token reach
 * it, and an unbind destroys it. A token with no engine makes speak, volume, stop, pause and
 * resume do nothing. When all connections have unbound, every engine is released.
 */
package com.quavador.aiserver.tts;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.aiserver.AIServerHandlerThread;
import com.quavador.aiserver.R;
import com.quavador.common.util.AILog;
import com.quavador.common.util.Constant;
import com.quavador.export.engines.AILocalTTSEngine;
import com.quavador.export.listeners.AITTSListener;

import java.util.HashMap;
import java.util.Map;

public class AITtsService extends Service {


    public static final String TAG = "AITtsService";
    public static final String SERVICE_INTERFACE = "com.quavador.aiserver.AITtsService";

    /**
     * Created together with this service; onDestroy cuts its reference back, so calls arriving
     * after that are dropped.
     */
    private final AITtsServiceBinder mBinder =new  AITtsServiceBinder(this);

    public static final String KEY_VOLUME = "volume";
    public static final String KEY_PAN = "pan";
    /**
     * Key under which the binder stores the client token in request bundles; dispatchSpeak and
     * dispatchSetupVolume read it back.
     */
    static final String KEY_TOKEN = "token";

    /**
     *  Local TTS engines keyed by client token.
     */
    private HashMap<Long, AILocalTTSEngine> mClientMap = new HashMap<Long, AILocalTTSEngine>();

    /**
     * Values of msg.what understood by mHandler. Each is sent with the object type its case casts
     * to: a Bundle for speak and volume, a ClientBindRequest for bind, and a Long token for the
     * rest.
     */
    static final int MSG_SPEAK = 1;
    static final int MSG_SHUTUP = 2;
    static final int MSG_SETUP_VOLUME = 4;
    static final int MSG_CLIENT_BIND = 5;
    static final int MSG_CLIENT_UNBIND = 6;
    static final int MSG_PAUSE = 7;
    static final int MSG_RESUME = 8;

    /**
     * Looper of the shared server handler thread, taken at construction, so all dispatch work runs
     * there and not on binder threads or the main thread.
     */
    private Looper mLooper = AIServerHandlerThread.getInstance().getLooper();

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler(mLooper) {
        @Override
        public void handleMessage(Message msg) {
            // Codes without a case are ignored; an obj of the wrong type for its code would fail
            // the cast on the handler thread.
            switch (msg.what) {
                case MSG_SPEAK:
                    dispatchSpeak((Bundle) msg.obj);
                    break;
                case MSG_SHUTUP:
                    dispatchShutup((Long) msg.obj);
                    break;
                case MSG_SETUP_VOLUME:
                    dispatchSetupVolume((Bundle) msg.obj);
                    break;
                case MSG_CLIENT_BIND:
                    dispatchClientBind((ClientBindRequest) msg.obj);
                    break;
                case MSG_CLIENT_UNBIND:
                    dispatchClientUnBind((Long) msg.obj);
                    break;
                case MSG_PAUSE:
                    dispatchPause((Long) msg.obj);
                    break;
                case MSG_RESUME:
                    dispatchResume((Long) msg.obj);
                    break;
            }
        }
    };


    /**
     * A token already in the map keeps its engine, so a repeated bind with the same token creates
     * no second engine and its listener is not used.
     */
    protected void dispatchClientBind(ClientBindRequest req) {
        AILog.d(TAG, "dispatch Client bind");
        AILocalTTSEngine mTtsEngine = mClientMap.get(req.token);
        if (mTtsEngine == null) {
            AILog.d(TAG, "token [" + req.token + "] not found in the map, create a new one.");
            mTtsEngine = createLocalTTsEngine(req);
            mClientMap.put(req.token, mTtsEngine);
        }
        notifyClientChange();
    }

    /**
     * Returns the number of registered engines; from two upward it also logs each token with its
     * engine's model name.
     */
    private int getCurrentClientNumber() {
        int size = mClientMap.size();
        if (size >= 2) {
            AILog.w(TAG,"Too many clients were binded. May be some of these leak to client. Here is the list:");
            for (Map.Entry<Long, AILocalTTSEngine> entry : mClientMap.entrySet()) {
                long tk = entry.getKey();
                AILocalTTSEngine master = entry.getValue();
                if (master != null) {
                    AILog.w(TAG, "Token:" + tk + ", Res:" + master.getModelName());
                }
            }
        }
        return size;
    }

    /**
     *  @return TTSEngine
     */
    private AILocalTTSEngine createLocalTTsEngine(ClientBindRequest req) {
        // resIndex picks an entry of the tts_res_list string array; an index outside that array
        // throws on the handler thread before the engine is stored.
        AILocalTTSEngine localTTSEngine = AILocalTTSEngine.createInstance();
        localTTSEngine.setResource(getResources().getStringArray(R.array.tts_res_list)[req.resIndex]);
        if (Constant.DEBUG_ENABLE) {
            localTTSEngine.setDBable("i am a partner of quavador");
        }
        localTTSEngine.setUserId(Build.SERIAL);
        localTTSEngine.setDictDbName("aitts_sent_dict.db");
        // Engine callbacks pass through a ListenerForwarder, so they reach the remote listener
        // sent with the bind request.
        localTTSEngine.init(AITtsService.this, new ListenerForwarder(req.listener), "YOUR_APP_KEY", "YOUR_SECRET_KEY");
        localTTSEngine.setRightMargin(5);
        localTTSEngine.setLeftMargin(5);
        return localTTSEngine;
    }


    /**
     * Destroys the engine before dropping it from the map; an unknown token changes nothing, but
     * the client count is still logged.
     */
    protected void dispatchClientUnBind(Long token) {
        AILog.d(TAG, "dispatch Client unbind");
        AILocalTTSEngine ttsEngine = mClientMap.get(token);
        if (ttsEngine != null) {
            AILog.d(TAG, "Tts engine destroy due to unbind,token: [" + token + "]  " + ttsEngine.getModelName());
            ttsEngine.destory();
            mClientMap.remove(token);
        }
        notifyClientChange();
    }

    private void dispatchSpeak(Bundle params) {
        // The binder put the token in; a bundle without it reads as 0, which finds an engine only
        // if 0 is a key.
        long token = params.getLong(KEY_TOKEN);
        AILocalTTSEngine ttsEngine = mClientMap.get(token);
        if (ttsEngine != null) {
            String text2Speak = params.getString("refText", "");
            // Empty or missing text is not skipped: a warning is logged and a fixed fallback
            // sentence is spoken instead.
            if (TextUtils.isEmpty(text2Speak)) {
                AILog.w(TAG, "Empty ref text request.Is this what you want?");
                text2Speak = "对应的本次合成请求文本为空，请检查原因";
            }
            // Defaults apply to keys the client left out: rate 0.85 and the music stream. A rate
            // of zero or below keeps the engine's previous rate, while the stream type is set on
            // every request.
            float speed = params.getFloat("speechRate", 0.85f);
            int stream =   params.getInt("streamType", AudioManager.STREAM_MUSIC);
            float qmode = params.getInt("queueMode", TextToSpeech.QUEUE_FLUSH);
            // A missing utteranceId stays null and is passed as is to speak.
            String uttID = params.getString("utteranceId");
            if (speed > 0){
                ttsEngine.setSpeechRate(speed);
            }
            ttsEngine.setStreamType(stream);

            AILog.d(TAG, "dispatchSpeak. param:" + params.toString());
            ttsEngine.speak(text2Speak, uttID);
        }
    }

    /**
     * Stops the current speech only; the engine stays registered for later requests.
     */
    private void dispatchShutup(long token) {
        AILocalTTSEngine ttsEngine = mClientMap.get(token);
        if (ttsEngine != null) {
            AILog.d(TAG, "dispatchShutup. Client token:" + token);
            ttsEngine.stop();
        }
    }

    private void dispatchSetupVolume(Bundle params) {
        long token = params.getLong(KEY_TOKEN);
        AILocalTTSEngine ttsEngine = mClientMap.get(params.getLong(KEY_TOKEN));
        if (ttsEngine != null) {
            AILog.d(TAG, "dispatchSetupVolume. Client token:" + token);
            // Volume and pan default to 0 when missing from the bundle; the binder always sets
            // both.
            ttsEngine.setupVolume(params.getFloat(KEY_VOLUME), params.getFloat(KEY_PAN));
        }
    }

    private void dispatchResume(long token) {
        AILocalTTSEngine ttsEngine = mClientMap.get(token);
        if (ttsEngine != null) {
            AILog.d(TAG, "dispatchResume. Client token:" + token);
            ttsEngine.resume();
        }
    }

    /**
     * Pause and resume only forward to the engine; no playback state is tracked here.
     */
    private void dispatchPause(long token) {
        AILocalTTSEngine ttsEngine = mClientMap.get(token);
        if (ttsEngine != null) {
            AILog.d(TAG, "dispatchPause. Client token:" + token);
            ttsEngine.pause();
        }
    }


    @Override
    public void onCreate() {
        AILog.d(TAG, "onCreate() Pid:" + android.os.Process.myPid());
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        AILog.d(TAG, "onBind, intent=" + intent);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AILog.d(TAG, "onUnbind.");
        // On the handler thread, which alone uses the client map, after the messages before it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                releaseResource();
            }
        });
        // Service.onUnbind returns false, so onRebind is not requested when clients bind again.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        AILog.d(TAG, "onDestroy()");
        // After this, every binder method finds no service and returns at once, so nothing more is
        // queued to this service.
        mBinder.clearReference();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Destroys every engine, then empties the map in one step after the loop, because removing
     * entries while iterating the entry set would throw.
     */
    private void releaseResource() {
        AILog.d(TAG, "Force release all resource in Server side.");
        for (Map.Entry<Long, AILocalTTSEngine> entry : mClientMap.entrySet()) {
            AILocalTTSEngine master = entry.getValue();
            if (master != null) {
                AILog.d(TAG, "Tts engine destroy due to release all : " + master.getModelName());
                master.destory();
            }
        }
        mClientMap.clear();
    }


    /**
     * Callable from any thread, including binder threads. The message comes from the pool and is
     * queued to mHandler, which handles it after everything sent before it.
     */
    public void sendMsgToMsgQueue(int msgid, Object t) {
        Message.obtain(mHandler, msgid, t).sendToTarget();
    }

    private void notifyClientChange() {
        AILog.i(TAG, "[Current Clients]: " + getCurrentClientNumber());
    }
    private static final int FOREGROUND_ID = 1024;

    /**
     *  Bind request posted to the handler thread.
     */
    class ClientBindRequest {
        /**
         * Inner, non-static class, so the binder builds it through a service instance with
         * service.new.
         */
        public final long   token;
        public final int    resIndex;
        public final IAITtsServiceListener listener;
        public ClientBindRequest(long token, int resIndex, IAITtsServiceListener listener){
            this.token = token;
            this. resIndex = resIndex;
            this.listener = listener;
        }
    }

    /**
     *  Forwards engine callbacks to the remote client listener.
     */
    class ListenerForwarder implements AITTSListener {

        private IAITtsServiceListener listener;

        public ListenerForwarder(IAITtsServiceListener lsn){
            listener = lsn;
        }

        @Override
        public void onError(String utteranceId, AIError error) {
            try {
                // A RemoteException, for example when the client process has died, is printed and
                // swallowed so that the engine callback does not fail.
                listener.onError(utteranceId, error);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * The init status is not forwarded to the client.
         */
        @Override
        public void onInit(int status) {
        }

        @Override
        public void onReady(String utteranceId) {
            try {
                listener.onReady(utteranceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompletion(String utteranceId) {
            try {
                // Completion reaches the client as onUtteranceCompleted.
                listener.onUtteranceCompleted(utteranceId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        /**
         * Playback progress is not forwarded.
         */
        @Override
        public void onProgress(int currentTime, int totalTime, boolean isRefTextTTSFinished) {
        }
    }
}
