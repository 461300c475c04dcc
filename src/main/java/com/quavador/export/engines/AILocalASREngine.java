/*
 * Wraps a SpeechEngine to run offline speech recognition on recorded or fed audio. Engine-wide
 * settings live in an AIEngineConfig and per-session settings in LocalASRParams. Callers set the
 * resource file names and other options, then call init to build resource paths and create the
 * engine. After that they call start, optionally feedData, then stopRecording or cancel; destroy
 * releases the engine. Engine callbacks pass through the inner AsrSpeechListener, which relays
 * them to the app's AIASRListener and keeps the mInUse flag that isBusy reports.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.AISampleRate;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.TSLog;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIASRListener;
import com.quavador.localservice.LocalASRConfig;
import com.quavador.param.LocalASRParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本地声音识别引擎实现了ASR的功能.
 * 可以调用start方法启动识别,也可以通过feedData方法传入用户事先准备好的音频数据进行识别.
 **/
public class AILocalASREngine {

    public static final String TAG = AILocalASREngine.class.getName();

    /**
     * Engine-wide configuration handed to SpeechEngine.createEngine in init. Setters such as
     * setTmpDir, setVadResource or setPauseTime write here rather than into the per-session
     * params.
     */
    AIEngineConfig mConfig;
    LocalASRConfig mLocalConfig;
    /**
     * Per-session options handed to SpeechEngine.start. Most setters in this class only write into
     * this object, so their values go to the engine with the next start call.
     */
    LocalASRParams mParams;
    SpeechEngine mEngine;

    /**
     * Resource file names under Util.getResourceDir. init reads them both to build the asset copy
     * list and to build the absolute paths, so they must be set before init; destroy clears them.
     */
    String mNetBinName;
    String mCmdNetBinName;
    String mResBinName;
    /**
     * Passed to mConfig.setDBable in init, so setDBable only has an effect when called before
     * init.
     */
    String debugSecret;
    /**
     * When true, the matching net file is left out of the asset names list, but init still sets
     * its path from the name.
     */
    boolean mNetSkipCopy;
    boolean mCmdNetSkipCopy;

    /**
     * True from start until cancel, destroy, an engine error or the last result; isBusy returns
     * it.
     */
    boolean mInUse;

    /**
     * Private, so instances come only from createInstance or getInstance. Each of those builds a
     * new engine, config and params, so there is no shared instance.
     */
    private AILocalASREngine() {
        mConfig = new AIEngineConfig(null, true);
        mConfig.setTag("localasr");

        mLocalConfig = new LocalASRConfig();
        mParams = new LocalASRParams();
        mEngine = new SpeechEngine();
    }

    /**
     * 获取本地声音识别引擎的实例
     *
     */
    @Deprecated
    public static AILocalASREngine getInstance() {
        return new AILocalASREngine();
    }

    /**
     * 获取本地声音识别引擎的实例
     *
     */
    public static AILocalASREngine createInstance() {
        return new AILocalASREngine();
    }

    /**
     * 一般不要直接调用该方法
     *
     * @param context
     * @param listener
     * @param appKey
     * @param secretKey
     */
    public void init(Context context, AIASRListener listener, String appKey,
                     String secretKey) {
        // Everything read in this method, including the file names and debugSecret, must be set
        // before init. If the net or res name is empty, getAssetsResNames logs an error and a null
        // asset list is stored in the config.
        mConfig.setContext(context);
        mConfig.setAppKey(appKey);
        mConfig.setSecretKey(secretKey);
        mConfig.setDBable(debugSecret);

        String[] resNames = getAssetsResNames(); // 设置资源文件的名字
        mConfig.setAssetsResNames(resNames);

        // The command-word net path is nested under the main net name, so a cmd name alone gives
        // no cmd path. With net "n.bin" and cmd "c.bin", both paths become the resource dir plus
        // separator plus that name.
        if (!TextUtils.isEmpty(mNetBinName)) {
            mLocalConfig.setNetBinPath(Util.getResourceDir(context)
                    + File.separator + mNetBinName);

            if (!TextUtils.isEmpty(mCmdNetBinName)) {
                mLocalConfig.setCmdNetBinPath(Util.getResourceDir(context)
                        + File.separator + mCmdNetBinName);
            }
        }
        // The res path is built from mResBinName whether or not the net names are set; for
        // example, "r.bin" becomes the resource dir plus separator plus "r.bin".
        mLocalConfig.setResBinPath(Util.getResourceDir(context)
                + File.separator + mResBinName);

        mConfig.setLocalConfig(mLocalConfig);
        // The local config is attached just above so it is in place when createEngine receives
        // mConfig. The caller's listener is wrapped so that mInUse tracking sits between engine
        // and app.
        mEngine.createEngine(new AsrSpeechListener(listener), mConfig);
    }

    /**
     * Wraps the new AIASRListener the same way init does, so busy-state tracking continues after
     * the swap.
     */
    public void setListener(AIASRListener listener) {
        mEngine.setListener(new AsrSpeechListener(listener));
    }

    /**
     * 启动识别
     */
    public void start() {
        // The busy flag is raised before the engine starts; if the session then fails, onError
        // clears it.
        mInUse = true;

        // The interval depends on the RT mode stored in mParams: it becomes 100 after
        // setRTMode(AIConstant.RT_MODE_OFF) and 200 for any other mode, and it is written again on
        // every start.
        if (mParams.getRTMode() == AIConstant.RT_MODE_OFF) {
            mParams.setIntervalTime(100);
        } else {
            mParams.setIntervalTime(200);
        }

        if (mEngine != null) {
            TSLog.addTs("AILocalASREngine start()");
            // The same mParams object is passed on every start, so options set for one session
            // stay in effect for later ones until changed.
            mEngine.start(mParams);
        }
    }

    /**
     * 传入事先准备好的识别语音数据
     *
     * @param data
     */
    public void feedData(byte[] data) {
        if (mEngine != null) {
            // Each chunk is passed to the engine unchanged; nothing is buffered or checked here.
            mEngine.feed(data);
        }
    }

    /**
     * 停止录音,识别过程需要等引擎给出识别结果才结束
     */
    public void stopRecording() {
        if (mEngine != null) {
            // Unlike cancel, this leaves mInUse set; it is cleared only when the last result or an
            // error arrives.
            mEngine.stop();
        }
    }

    /**
     * 取消本次识别
     */
    public void cancel() {
        // Clears the busy flag at once, without waiting for any engine callback.
        mInUse = false;
        if (mEngine != null) {
            mEngine.cancel();
        }
    }

    public void destroy() {
        mInUse = false;
        if (mEngine != null) {
            mEngine.release();
        }

        // Names and skip flags are reset, so reusing this object needs the resource setters and
        // init called again. Other options already written to mConfig and mParams are kept.
        mNetBinName = null;
        mCmdNetBinName = null;
        mResBinName = null;
        mNetSkipCopy = false;
        mCmdNetSkipCopy = false;
    }

    /**
     * Relays each engine callback to the app listener when one is set, and updates mInUse from
     * errors and final results; onEvent and onRecorderReleased are not relayed.
     */
    private class AsrSpeechListener implements SpeechListener {

        AIASRListener listener;

        public AsrSpeechListener(AIASRListener listener) {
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
            // The flag is cleared before the app listener runs, so a call to isBusy from inside
            // onError already returns false.
            mInUse = false;
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onEvent(int type, Map map) {
        }

        @Override
        public void onReadyForSpeech() {
            if (listener != null) {
                listener.onReadyForSpeech();
            }
        }

        @Override
        public void onResults(AIResult results) {
            // Only the result marked last ends the session; intermediate results leave isBusy
            // true. The flag is cleared before forwarding, as in onError.
            if (results.last) {
                mInUse = false;
            }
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

        @Override
        public void onInit(int status) {
            if (listener != null) {
                listener.onInit(status);
            }
        }

        @Override
        public void onRecorderReleased() {
        }

        @Override
        public void onRecorderStopped() {
            if (listener != null) {
                listener.onRecorderReleased();
            }
        }
    }

    /**
     * 设置lua资源文件名字
     */
    public void setLuaResName(String luaResName) {
        mConfig.setLuaResName(luaResName);
    }

    /**
     * Builds the list of file names to take from assets, in the order net, command net, res,
     * leaving out a net file whose skip flag is set. It logs and returns null when the net or res
     * name is empty. Example: names "n", "c" and "r" with no skips give {n, c, r}; with
     * netSkipCopy true they give {c, r}; with both skip flags true they give {r}; with no cmd name
     * and no skips they give {n, r}.
     */
    private String[] getAssetsResNames() {
        if ((TextUtils.isEmpty(mNetBinName) || TextUtils.isEmpty(mResBinName))) {
            Log.e("QuavaDor Error", "asr res/net bin file name not set!");
            return null;
        }
        if ((!mNetSkipCopy && !TextUtils.isEmpty(mNetBinName))
                || (!mCmdNetSkipCopy && !TextUtils.isEmpty(mCmdNetBinName))) {
            if (!mNetSkipCopy && !TextUtils.isEmpty(mNetBinName)) {
                if (!mCmdNetSkipCopy && !TextUtils.isEmpty(mCmdNetBinName)) {
                    return new String[]{
                            mNetBinName, mCmdNetBinName, mResBinName
                    };
                }
                return new String[]{
                        mNetBinName, mResBinName
                };
            }
            return new String[]{
                    mCmdNetBinName, mResBinName
            };
        }
        return new String[]{
                mResBinName
        };
    }

    /**
     * param 语法网络文件名字，sdk提供查询
     *
     * @param netBinName
     */
    public void setNetBin(String netBinName) {
        // The one-argument form keeps the net file in the asset copy list.
        setNetBin(netBinName, false);
    }

    /**
     * param 语法网络文件名字，sdk提供查询
     *
     * @param netBinName
     * @param netSkipCopy param
     */
    public void setNetBin(String netBinName, boolean netSkipCopy) {
        mNetBinName = netBinName;
        mNetSkipCopy = netSkipCopy;
    }

    /**
     * param 命令词的语法网络文件名字，sdk提供查询
     *
     * @param cmdNetBinName
     */
    public void setCmdNetBin(String cmdNetBinName) {
        // The one-argument form keeps the command net file in the asset copy list.
        setCmdNetBin(cmdNetBinName, false);
    }

    /**
     * param 命令词的语法网络文件名字，sdk提供查询
     *
     * @param cmdNetBinName
     * @param cmdNetSkipCopy param
     */
    public void setCmdNetBin(String cmdNetBinName, boolean cmdNetSkipCopy) {
        mCmdNetBinName = cmdNetBinName;
        mCmdNetSkipCopy = cmdNetSkipCopy;
    }

    /**
     * param 资源文件名字，sdk提供查询
     *
     * @param resBinName
     */
    public void setResBin(String resBinName) {
        mResBinName = resBinName;
    }

    /**
     * param 采样率选择
     *
     * @param sampleRate
     */
    public void setSampleRate(AISampleRate sampleRate) {
        // The rate goes both to the VAD settings in mConfig and to the session params, keeping the
        // two in step.
        mConfig.getVadConfig().setSampleRate(sampleRate);
        mParams.setSampleRate(sampleRate);
    }

    public void setDBable(String dbable) {
        debugSecret = dbable;
    }

    /**
     * 保存采集语音的路径,当前不起作用
     *
     * @param audioPath
     */
    public void setSaveAudioPath(String audioPath) {
    }

    /**
     * 用户标识,用来在后台区分不同的用户和设备等
     *
     * @param uid
     */
    public void setUserId(String uid) {
        mParams.setUserId(uid);
    }

    /**
     * 设置是否启用VAD检测功能
     *
     * @param enable 启用:true，不启用:false
     */
    public void setVadEnable(boolean enable) {
        // Like setSampleRate, this writes both the engine config and the session params.
        mConfig.setVadEnable(enable);
        mParams.setVadEnable(enable);
    }

    /**
     * access setEchoWavePath("/sdcard/test.pcm")
     *
     * @param echoWavePath
     */
    public void setEchoWavePath(String echoWavePath) {
        mParams.setEchoWavePath(echoWavePath);
    }

    /**
     * 设置音量图标是否有效
     *
     * @param volEnable
     */
    @Deprecated
    public void setVolEnable(boolean volEnable) {
        mParams.setVolEnable(volEnable);
    }

    /**
     * 设置静音超时
     *
     * @param timeoutMs
     */
    public void setNoSpeechTimeOut(int timeoutMs) {
        mParams.setNoSpeechTimeout(timeoutMs);
    }

    /**
     * 设置最长录音时间,单位秒
     *
     * @param timeoutS
     */
    public void setMaxSpeechTimeS(int timeoutS) {
        mParams.setMaxSpeechTimeS(timeoutS);
    }

    /**
     * 设置是否强制用命令词网络进行识别
     *
     * @param flag true 强制用命令词网络
     */
    public void setUseXbnfRec(boolean flag) {
        mParams.setUseXbnfRec(flag);
    }

    /**
     * 设置解码策略;为0时结果间隔为100,否则为200
     *
     * @param mode
     */
    public void setRTMode(int mode) {
        mParams.setRTMode(mode);
    }

    /**
     * 控制是否返回置信度confidence，true为返回，false为不返回；离线识别的识别结果是否携带置信度信息
     *
     * @param useconf true 返回置信度
     */
    public void setUseConf(boolean useconf) {
        mParams.setUseConf(useconf);
    }

    /**
     * 控制是否返回拼音信息，true为返回，false为不返回；识别出汉字的拼音
     *
     * @param usePinyin true 返回拼音
     */
    public void setUsePinyin(boolean usePinyin) {
        mParams.setUsePinYin(usePinyin);
    }

    /**
     * 确认语音命中阈值
     *
     * @param score
     */
    public void setConfirmScore(float score) {
        mParams.setConfirmScore(score);
    }

    /**
     * 取消语音命中阈值
     *
     * @param score
     */
    public void setCancelScore(float score) {
        mParams.setCancelScore(score);
    }

    /**
     * 语音识别引擎会把识别的含有的处理的词语返回给app，由slotName传入
     *
     * @param slotNames String[]
     */
    public void setSlotName(String[] slotNames) {
        mParams.setSlotName(slotNames);
    }

    /**
     * 语音识别引擎会对传进来的词进行处理，获取到的内容由slotContent传入
     *
     * @param slotContents String[]
     */
    public void setSlotContent(String[] slotContents) {
        mParams.setSlotContent(slotContents);
    }

    /**
     * 设置资源
     *
     * @param resName
     */
    public void setResName(String resName) {
        mParams.setResName(resName);
    }

    /**
     * 设置是否关闭log上传
     *
     * @param disableComm param
     */
    public void setDisableComm(boolean disableComm) {
        mParams.setDisableComm(disableComm);
    }

    /**
     * 设置当前的网络连接状态
     *
     * @param netWorkState param
     */
    public void setNetWorkState(String netWorkState) {
        if (mEngine != null) {
            // Sent straight to the engine instead of being stored in mParams or mConfig, so it
            // does not wait for start or init.
            mEngine.setNetworkState(netWorkState);
        }
    }

    /**
     * VAD检测资源文件的名字
     *
     * @param vadResource vadResource
     */
    public void setVadResource(String vadResource) {
        mConfig.setVadResource(vadResource);
    }

    /**
     * Vad内部断句时长，语音停顿达到该时长，vad判定该句话结束了
     *
     * @param pauseTime param
     */
    public void setPauseTime(int pauseTime) {
        mConfig.setPauseTime(pauseTime);
    }

    /**
     * 设置nBest参数
     *
     * @param nBest param
     */
    public void setNBest(int nBest) {
        mParams.setNBest(nBest);
    }

    /**
     * 设置hyps值
     *
     * @param hyps param
     */
    public void setHyps(int hyps) {
        mParams.setHyps(hyps);
    }

    /**
     * 设置beam宽值
     *
     * @param beam param
     */
    public void setBeam(int beam) {
        mParams.setBeam(beam);
    }

    /**
     * 设置cache文件路径
     *
     * @param tmpDir
     */
    public void setTmpDir(String tmpDir) {
        mConfig.setTmpDir(tmpDir);
    }

    /**
     * 设置cache 可用空间的大小
     *
     * @param tmpDirMaxSize param
     */
    public void setTmpDirMaxSize(int tmpDirMaxSize) {
        mConfig.setTmpDirMaxSize(tmpDirMaxSize);
    }

    /**
     * 控制是否有上传日志功能
     *
     * @param enable
     */
    public void setUploadEnable(boolean enable) {
        mConfig.setUploadEnable(enable);
    }

    /**
     * 设置上传日志的服务器地址
     *
     * @param server String
     */
    public void setUploadServer(String server) {
        mConfig.setUploadServer(server);
    }

    /**
     * 上传日志的间隔时间
     *
     * @param interval int
     */
    public void setUploadInterval(int interval) {
        mConfig.setUploadInterval(interval);
    }

    /**
     * 设置mock模式
     */
    public void setUseMock(boolean useMock) {
        mParams.setUseMock(useMock);
    }

    /**
     * 设置喂入的音频数据
     */
    public void setData(byte[] data) {
        mParams.setData(data);
    }

    /**
     * 设置录音模式是否是模拟(喂数据)
     */
    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        mParams.setIsSimulateSpeed(isSimulateSpeed);
    }

    /**
     * 设置是否使用forceout模式
     *
     * @param isForceOut
     */
    public void setUseForceout(boolean isForceOut) {
        mParams.setUseForceout(isForceOut);
    }

    /**
     * 是否为每个实例开启独立的线程去处理事件
     */
    public void setUseIndividualThread(boolean use) {
        mConfig.setUseIndividualThread(use);
    }

    /**
     * 设置是否使用自定义的语音源,如果设置为true,通过feed接口传音频数据
     *
     * @param useCustomFeed
     */
    public void setUseCustomFeed(boolean useCustomFeed) {
        mParams.setUseCustomFeed(useCustomFeed);
    }

    /**
     * 设置grammar ID的值
     *
     * @param gramId String
     */
    public void setGrammarId(String gramId) {
        mParams.setGrammarId(gramId);
    }

    /**
     * 设置context ID的值
     *
     * @param ctxId String
     */
    public void setContextId(String ctxId) {
        mParams.setContextId(ctxId);
    }

    /**
     * 设置deviceInfo的值
     *
     * @param deviceInfo
     */
    public void setDeviceInfo(JSONObject deviceInfo) {
        mParams.setDeviceInfo(deviceInfo);
    }

    /**
     * 设备标识，客户自定义
     *
     * @param deviceId param
     */
    public void setDeviceId(String deviceId) {
        mParams.setDeviceId(deviceId);
    }

    public boolean isBusy() {
        // Reads the flag maintained by start, cancel, destroy and AsrSpeechListener.
        return mInUse;
    }
}
