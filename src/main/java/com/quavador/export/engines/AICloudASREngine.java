package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.param.CloudASRParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.util.Map;

/**
 * 云上语音识别引擎的配置参数，引擎参数封装在AIEngineConfig对象里，
 * 详细信息查看AIEngineConfig类。
 * 引擎的启动参数封装在CloudASRParams里。
 **/

public class AICloudASREngine {

    public static final String TAG = AICloudASREngine.class.getName();
    AIEngineConfig mConfig;
    SpeechEngine mEngine;
    ASRSpeechForwarder mSpeechListener;
    CloudASRParams mParams;
    /**
     * Held here until init copies it into mConfig, so setDBable only takes effect when it is
     * called before init.
     */
    String debugSecret;

    /**
     * Cloud ASR engine instantiation
     *
     * @return AICloudASREngine instance
     * @deprecated use {@link #createInstance() createInstance}
     */
    @Deprecated
    public static AICloudASREngine getInstance() {
        return new AICloudASREngine();
    }

    /**
     * Each call builds a new engine with its own config, params and forwarder. No instance is
     * shared between callers.
     */
    public static AICloudASREngine createInstance() {
        return new AICloudASREngine();

    }

    private AICloudASREngine() {
        // The context stays null until init sets it. The SpeechEngine itself is only created at
        // the end of init, after the context is in place.
        mConfig = new AIEngineConfig(null, true);
        mParams = new CloudASRParams();
        mEngine = new SpeechEngine();
        // Starts with no listener. Callbacks arriving before init or setListener are dropped by
        // the null checks in the forwarder.
        mSpeechListener = new ASRSpeechForwarder(null);
    }

    /**
     * Cloud ASR engine config params setup.
     *
     * @param listener initialization listener of SDK cloud engine
     * @param context  Context object
     * @param appKey   application Key corresponds to the key specified by the user registered on
     *                 the platform
     * @param secretKey application secret key corresponds to the secret-key specified when user
     *                 created the key
     */
    public void init(Context context, AIASRListener listener, String appKey, String secretKey) {
        // The forwarder object is the one handed to the engine below, and only its target listener
        // changes. That is why setListener can swap listeners later without recreating the engine.
        mSpeechListener.setListener(listener);
        mConfig.setContext(context);
        mConfig.setAppKey(appKey);
        mConfig.setSecretKey(secretKey);
        // Reads whatever setDBable stored earlier, which is null if it was never called.
        mConfig.setDBable(debugSecret);

        // A server set through setServer before init wins. The default list below is only applied
        // when the configured server is null or empty.
        if (TextUtils.isEmpty(mConfig.getServer())) {
            // Two comma-separated WebSocket endpoints on the same host, on ports 1028 and 80.
            String server = "ws://speech.example:1028,ws://speech.example:80";

            mConfig.setServer(server);
        }

        // This is the last step of init, so the engine is created after the context, keys, debug
        // secret and server are already in mConfig. The forwarder is its listener.
        mEngine.createEngine(mSpeechListener, mConfig);
    }

    /**
     * Start cloud engine
     */
    public void start() {
        if (mEngine != null) {
            // Passes mParams as it is filled at this moment. Parameter setters should be called
            // before start to be sure they shape this session.
            mEngine.start(mParams);
        }
    }

    public void stopRecording() {
        if (mEngine != null) {
            mEngine.stop();
        }
    }

    public void feedData(byte[] data) {
        if (mEngine != null) {
            mEngine.feed(data);
        }
    }

    public void cancel() {
        if (mEngine != null) {
            mEngine.cancel();
        }
    }

    public void destroy() {
        if (mEngine != null) {
            mEngine.release();
        }
    }

    /**
     * Retargets the existing forwarder rather than replacing it on the engine. Passing null
     * silences all callbacks until another listener is set.
     */
    public void setListener(AIASRListener l) {
        mSpeechListener.setListener(l);
    }

    public void setLuaResName(String luaResName) {
        mConfig.setLuaResName(luaResName);
    }

    public void setServer(String server) {
        mConfig.setServer(server);
    }

    public void setServerConnectTimeout(int timeout) {
        mConfig.setConnectTimeout(timeout);
    }

    public void setVersion(String version) {
        mParams.setVersion(version);
    }

    public void setDefaultIp(String[][] ipPortList) {
        mConfig.setDefaultIp(ipPortList);
    }

    public void setHttpTransferTimeout(int timeout) {
        mConfig.setServerTimeout(timeout);
    }

    public void setDBable(String secretkey) {
        // Only stored here. mConfig receives it at the next init.
        debugSecret = secretkey;
    }

    public void setNBest(int n) {
        mParams.setNBest(n);
    }

    /**
     * Set whether to use TxtPost service from backend.
     *
     * @param b true - use TxtPost from backend service;
     *          false - not use TxtPost service from backend;
     */
    public void setUseTxtPost(boolean b) {
        mParams.setUseTxtPost(b);
    }

    /**
     * Has no effect.
     */
    public void setSaveAudioPath(String path) {
    }

    public void setEchoWavePath(String path) {
        mParams.setEchoWavePath(path);
    }

    public void setAttachAudioUrl(boolean b) {
        mParams.setAttachUrl(b);
    }

    public void setUserKey(String userKey) {
        mParams.setUserKey(userKey);
    }

    public void setUserId(String userId) {
        mParams.setUserId(userId);
    }

    public void setDeviceId(String deviceId) {
        mParams.setDeviceId(deviceId);

    }

    /**
     * set whether to get the cloud-backend result in real time
     *
     * @param rtMode 2-- receive result from cloud regularly ，0 -- receive result from cloud
     *               once， 1 -- not allow cloud to send result.
     */
    public void setRTMode(int rtMode) {
        mParams.setRTMode(rtMode);
    }

    /**
     * Set whether to return the result of emotion recognition from cloud-based service.
     *
     * @param useEmotion true - return result of emotion recognition；false - do not return result
     *                   of emotion recognition
     */
    public void setUseEmotion(boolean useEmotion) {
        mParams.setUseEmotion(useEmotion);
    }

    /**
     * Set whether to return the result of gender recognition from cloud-based service.
     *
     * @param useSex true - return result of gender recognition； false - do not return result of
     *               gender recognition
     */
    public void setUseSex(boolean useSex) {
        mParams.setUseSex(useSex);
    }

    /**
     * Set whether to return confidence value of Chinese characters from cloud
     * -based service.
     *
     * @param useCnConf true - return confidence value of Chinese characters； false - do not
     *                  return confidence value of Chinese characters
     */
    public void setUseCnConf(boolean useCnConf) {
        mParams.setUseCnConf(useCnConf);
    }

    /**
     * Set Vad switch, applied to both the engine config and the start params.
     *
     * @param enable   true - enable VAD; false - disable VAD
     */
    public void setVadEnable(boolean enable) {
        mConfig.setVadEnable(enable);
        mParams.setVadEnable(enable);
    }

    @Deprecated
    public void setVolEnable(boolean enable) {
        mParams.setVolEnable(enable);
    }

    /**
     * Set time parameter of timeout when the user hasn't input any sound.
     *
     * @param timeout time in s
     */

    public void setNoSpeechTimeOut(int timeout) {
        mParams.setNoSpeechTimeout(timeout);
    }

    /**
     * Set the maximum time parameter for speech input.
     *
     * @param timeout time in s
     */
    public void setMaxSpeechTimeS(int timeout) {
        mParams.setMaxSpeechTimeS(timeout);
    }

    /**
     * Set the sampling rate parameter of the audio.
     *
     * @param sampleRate sampling rate
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // The rate goes into both the VAD config and the start params so the two agree. The dialog
        // engine sets only the params.
        mConfig.getVadConfig().setSampleRate(sampleRate);
        mParams.setSampleRate(sampleRate);
    }

    public void setCustom(String custom) {
        mParams.setCustom(custom);
    }

    /**
     * Engine resource parameters
     *
     * @param filepath file path of resource, absolute path
     */
    public void setRes(String filepath) {
        mParams.setRes(filepath);
    }

    /**
     * SDK will use audio resource if this interface to set to true
     *
     * @param b true - use test resource; false - use microphone recording
     */
    public void setUseMock(boolean b) {
        mParams.setUseMock(b);
    }

    /**
     * 设置用于测试的音频数据
     *
     * @param bs 音频数据
     */
    public void setData(byte[] bs) {
        mParams.setData(bs);
    }

    /**
     * Set Audio processing , the delay time is in accordance with the time length of audio data
     *
     * @param isSimulate true - process with done on demand ： false - process with delaytime
     */
    public void setIsSimulateSpeed(boolean isSimulate) {
        mParams.setIsSimulateSpeed(isSimulate);
    }

    /**
     * Set whether to display the word segmentation results.
     *
     * @param sep null- not separate,
     *            " " - insert space insdie every two words，
     *            "/" - insert symblol "/" insdie every two words
     */
    public void setUseRecWrdSep(String sep) {
        mParams.setUseRecWrdSep(sep);
    }

    /**
     * Set cache directory of local VAD model
     *
     * @param model Model name
     */
    public void setVadResource(String model) {
        mConfig.setVadResource(model);
    }

    /**
     * Set pause、wake up time parameters under VAD model.
     *
     * @param pauseTime pause time time in ms
     */
    public void setPauseTime(int pauseTime) {
        mConfig.setPauseTime(pauseTime);
    }

    /**
     * Set whether custom data feed is available.
     *
     * @param useCustomFeed true - custom data feed; false - SDK processes data feed
     */
    public void setUseCustomFeed(boolean useCustomFeed) {
        mParams.setUseCustomFeed(useCustomFeed);
    }

    /**
     * Set whether to use an individual thread to process audio.
     *
     * @param separate true - use an individual thread; false - use a thread shared with other engines
     */
    public void setUseIndividualThread(boolean separate) {
        mConfig.setUseIndividualThread(separate);
    }

    /**
     * Set Net Work State
     */
    public void setNetWorkState(String networkState) {
        // Goes straight to the engine rather than into config or params, so it is not held back
        // until init or start.
        mEngine.setNetworkState(networkState);
    }

    /**
     * Get running status parameters of the engine.
     *
     * @param key reserved field
     * @return parameter of running status
     */
    public String getInfo(int key) {
        return mEngine.getInfo(key);
    }

    /**
     * Switch of uploading recordings.
     *
     * @param value true - enable uploading recordings; false - disable uploading recordings.
     */
    public void setUploadEnable(boolean value) {
        mConfig.setUploadEnable(value);
    }

    /**
     * Specify cache directory for audio, and the SDK should have the WRITE permission.
     *
     * @param tmpDir Cache directory
     */
    public void setTmpDir(String tmpDir) {
        mConfig.setTmpDir(tmpDir);
    }

    /**
     * 设置长音频上传间隔 假设设置1秒，引擎每隔1秒上传一次数据到服务端
     *
     * @param interval 时间间隔(second为单位)
     */
    public void setUploadInterval(int interval) {
        mConfig.setUploadInterval(interval);
    }

    /**
     * Adapter between the engine's SpeechListener callbacks and the public AIASRListener. Every
     * callback is a no-op while the listener is null.
     */
    private class ASRSpeechForwarder implements SpeechListener {
        AIASRListener listener;

        public ASRSpeechForwarder(AIASRListener listener) {
            this.listener = listener;
        }

        public void setListener(AIASRListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBeginningOfSpeech() {
            if (listener != null) {
                listener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            if (listener != null) {
                listener.onBufferReceived(buffer);
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (listener != null) {
                listener.onEndOfSpeech();
            }
        }

        @Override
        public void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        /**
         * Engine events are not forwarded to AIASRListener.
         */
        @Override
        public void onEvent(int type, Map params) {

        }

        @Override
        public void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public void onReadyForSpeech() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public void onResults(AIResult results) {
            if (listener != null) {
                listener.onResults(results);
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (listener != null) {
                listener.onRmsChanged(rmsdB);
            }
        }

        /**
         * A recorder stop is reported to the client as onRecorderReleased. The engine's own
         * release callback below is dropped, so the client sees one such call per stop.
         */
        @Override
        public void onRecorderStopped() {
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }

        @Override
        public void onRecorderReleased() {

        }
    }
}
