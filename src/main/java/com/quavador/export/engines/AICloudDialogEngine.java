package com.quavador.export.engines;

import android.content.Context;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.param.CloudDialogParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.util.Map;

/**
 * Object of AICloudDialogEngine, configuration parameters are encapsulated in AIEngineConfig
 * object. For more information, please refer to AIEngineConfig class.
 * Engine startup parameters encapsulated in CloudDialogParams.
 **/

public class AICloudDialogEngine {
    static final String TAG = AICloudDialogEngine.class.getName();
    AIEngineConfig mConfig;
    SpeechEngine mEngine;
    CloudDialogParams mParams;
    /**
     * Held until init copies it into mConfig, so setDBable only takes effect when it is called
     * before init.
     */
    String debugSecret;

    /**
     * Cloud-based man-machine interaction engine instantiation.
     */
    @Deprecated
    public static AICloudDialogEngine getInstance() {
        return new AICloudDialogEngine();
    }

    public static AICloudDialogEngine createInstance() {
        return new AICloudDialogEngine();
    }

    /**
     * No forwarder is kept as a field here. A new one is created in init and again on every
     * setListener call.
     */
    private AICloudDialogEngine() {
        mConfig = new AIEngineConfig(null, true);
        mParams = new CloudDialogParams();
        mEngine = new SpeechEngine();
    }

    /**
     * Config startup parameters of cloud-based man-machine interaction engine.
     *
     * @param listener interaction listener of conversation system.
     * @param context  Context object.
     * @param appKey   application Key corresponds to the key specified by the user registered
     *                 on the platform.
     * @param secret   application secret key corresponds to the secret-key specified when user
     *                 created the key.
     */
    public void init(Context context, AIDialogListener listener, String appKey, String secret) {
        mConfig.setContext(context);
        mConfig.setAppKey(appKey);
        mConfig.setSecretKey(secret);
        // Picks up the value stored by setDBable, which is null if setDBable was never called.
        mConfig.setDBable(debugSecret);
        // No default server is filled in here, unlike the ASR engine. The engine gets whatever
        // server mConfig already holds, for example from setServer.
        mEngine.createEngine(new DialogSpeechForwarder(listener), mConfig);
    }

    public void setListener(AIDialogListener l) {
        // Installs a new forwarder on the engine instead of retargeting the old one. A null
        // listener yields a forwarder that drops every callback.
        mEngine.setListener(new DialogSpeechForwarder(l));
    }

    /**
     * Start recording using MIC on device, and perform speech recognition and dialog session
     * function via cloud-based service.
     * If there is no voice input after timeout, interaction is cancelled automatically.
     * If there is no voice after speech stopped for a period of time, speech recognition ends
     * speech recognition automatically, and waits for the cloud service to perform following
     * actions: conversation, voice automatic playback, result feedback after user finished speech.
     */
    public void startWithRecording() {
        if (mEngine != null) {
            // mParams is shared by both start modes, so text left by an earlier startWithText must
            // be cleared before a recording session.
            mParams.setRefText(null);
            mParams.setUseRecorder(true);
            mEngine.start(mParams);
        }
    }

    /**
     * Start function session from cloud-based service, and process text instead of voice.
     *
     * @param refText text from user.
     */
    public void startWithText(String refText) {
        if (mEngine != null) {
            // Both fields are overwritten so that a previous startWithRecording does not leave the
            // recorder switched on for a text session.
            mParams.setRefText(refText);
            mParams.setUseRecorder(false);
            mEngine.start(mParams);
        }
    }

    /**
     * Feed data to the engine from external audio stream.
     *
     * @param data PCM data with uncompressed audio
     */
    public void feedData(byte[] data) {
        if (mEngine != null) {
            mEngine.feed(data);
        }
    }

    /**
     * Stop recording, feed data of the recording to recognition engine for processing.
     */
    public void stopRecording() {
        if (mEngine != null) {
            mEngine.stop();
        }
    }

    /**
     * Stop the engine, end the session without returning result.
     */
    public void cancel() {
        if (mEngine != null) {
            mEngine.cancel();
        }
    }

    /**
     * Release engine, close recording device and release all resources occupied by the engine.
     */
    public void destroy() {
        if (mEngine != null) {
            mEngine.release();
        }
    }

    /**
     * name of the storage file of encrypted Lua resource.
     *
     * @param filename name of file.
     */
    public void setLuaResName(final String filename) {
        mConfig.setLuaResName(filename);
    }

    /**
     * set whether to get the cloud-backend result in real time
     *
     * @param rtmode 2-- receive result from cloud regularly，0 -- receive result once，
     *               1 -- not allow cloud to send result.
     */
    public void setRTMode(int rtmode) {
        mParams.setRTMode(rtmode);
    }

    /**
     * Get ID of engine process。
     *
     * @return unique ID of the engine。
     */
    public long getEngineId() {
        // No null check here, unlike most methods. mEngine is assigned in the constructor and
        // never reassigned, so it is non-null.
        return mEngine.getEngineId();
    }

    public void setServer(String server) {
        mConfig.setServer(server);
    }

    public void setDefaultIp(String[][] ipPortList) {
        mConfig.setDefaultIp(ipPortList);
    }

    public void setServerConnectTimeout(int time) {
        mConfig.setConnectTimeout(time);
    }

    public void setHttpTransferTimeout(int time) {
        mConfig.setServerTimeout(time);
    }

    public void setDBable(String values) {
        debugSecret = values;
    }

    /**
     * Has no effect.
     */
    public void setSaveAudioPath(String path) {
    }

    /**
     * Set the resource file , a string in JSON format.
     *
     * @param res resource file
     */
    public void setRes(String res) {
        mParams.setRes(res);
    }

    public void setVersion(String version) {
        mParams.setVersion(version);
    }

    public void setUserId(String userId) {
        mParams.setUserId(userId);
    }

    public void setDeviceId(String deviceId) {
        mParams.setDeviceId(deviceId);
    }

    /**
     * Set location information.
     */
    public void setLocation(String city, String district, float battitude, float altitude) {
        mParams.setLocation(city, district, battitude, altitude);
    }

    /**
     * Set number NBest.
     */
    public void setNbest(int nbest) {
        mParams.setNbest(nbest);
    }

    public void setDomain(String domain) {
        mParams.setDomain(domain);
    }

    public void setDlgDomain(String domain) {
        mParams.setDlgDomain(domain);
    }

    public void setLbsCity(String city) {
        mParams.setLbsCity(city);
    }

    public void setVadEnable(boolean vadEnable) {
        // The VAD flag goes into both the config and the start params, so engine creation and each
        // start see the same setting.
        mConfig.setVadEnable(vadEnable);
        mParams.setVadEnable(vadEnable);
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
     * Set pause、wake up time parameter under VAD model
     *
     * @param pauseTime timeout in ms
     */
    public void setPauseTime(int pauseTime) {
        mConfig.setPauseTime(pauseTime);
    }

    @Deprecated
    public void setVolEnable(boolean volEnable) {
        mParams.setVolEnable(volEnable);
    }

    /**
     * Set timeout parameter without any voice input.
     *
     * @param timeout time in s
     */

    public void setNoSpeechTimeOut(int timeout) {
        mParams.setNoSpeechTimeout(timeout);
    }

    /**
     * Set the maximum voice input time parameter.
     *
     * @param timeout time in s
     */
    public void setMaxSpeechTimeS(int timeout) {
        mParams.setMaxSpeechTimeS(timeout);
    }

    /**
     * Set audio sampling rate parameter.
     *
     * @param sampleRate Sampling rate.
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // Only the start params receive the rate. The VAD config in mConfig keeps its own value,
        // unlike in the ASR engine.
        mParams.setSampleRate(sampleRate);
    }

    /**
     * Set echo services parameters
     */
    public void setEchoWavePath(String path) {
        mParams.setEchoWavePath(path);
    }

    /**
     * Get audio data type
     */
    public String getAudioType() {
        return mParams.getAudioType();
    }

    /**
     * SDK will use audio resource if this parameter set to true.
     */
    public void setUseMock(boolean useMock) {
        mParams.setUseMock(useMock);
    }

    /**
     * Set test audio data。
     *
     * @param data Test audio data。
     */
    public void setData(byte[] data) {
        mParams.setData(data);
    }

    /**
     * Set Audio processing , the delay time is in accordance with the time length of audio data.
     *
     * @param isSimulateSpeed true-process with done on demand；false-process according to delaytime
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        mParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    /**
     * Specify cache directory for audio, and the SDK should have read/write permission.
     *
     * @param tmpDir Cache directory
     */
    public void setTmpDir(String tmpDir) {
        mConfig.setTmpDir(tmpDir);
    }

    public void setTmpDirMaxSize(int size) {
        mConfig.setTmpDirMaxSize(size);
    }

    /**
     * Set switch for automatically upload ASR recordings.
     *
     * @param v true-enable upload；false-disable upload。
     */
    public void setUploadEnable(boolean v) {
        mConfig.setUploadEnable(v);
    }

    /**
     * Set parameters for uploading ASR recordings.
     *
     * @param url upload URL in  "ip:port" format.
     */
    public void setUploadServer(String url) {
        mConfig.setUploadServer(url);
    }

    /**
     * Set the time interval for uploading long recordings.
     *
     * @param seconds Time interval in seconds.
     */
    public void setUploadInterval(int seconds) {
        mConfig.setUploadInterval(seconds);
    }

    /**
     * Set network state.
     *
     * @param status Parameter used in APK which called SDK.
     */
    public void setNetWorkState(String status) {
        // The guard matches the other engine calls. mEngine is never null after construction, so
        // the call always goes through.
        if (mEngine != null) {
            mEngine.setNetworkState(status);
        }
    }

    /**
     * Set custom feeding switch.
     *
     * @param enable true-custom data feeding；false-SDK feeding.
     */
    public void setUseCustomFeed(boolean enable) {
        mParams.setUseCustomFeed(enable);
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
     * Object as a listener and forward the callback results to the final listener.
     */
    private class DialogSpeechForwarder implements SpeechListener {
        /**
         * Fixed at construction with no setter. Changing listeners means building a new forwarder,
         * as setListener does.
         */
        AIDialogListener listener;

        public DialogSpeechForwarder(AIDialogListener l) {
            listener = l;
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
         * Engine events are not passed on to AIDialogListener.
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
         * The client's onRecorderReleased fires here, when the recorder stops. The engine's own
         * release callback below is dropped, so the client gets one such call per stop.
         */
        @Override
        public void onRecorderStopped() {
            if (listener != null) {
                listener.onRecorderReleased(); // recorder stop is reported as a release
            }
        }

        @Override
        public void onRecorderReleased() {

        }
    }
}
