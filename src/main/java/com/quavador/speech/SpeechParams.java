/*
 * Collects the settings of one speech request. Engine type, VAD and volume go to a
 * common-parameter object, and sample rate, compression and audio type go to an audio-parameter
 * object. The echo wave path goes to an echo-parameter object, and user and device data go to an
 * app-parameter object. toJSON merges these with the inherited request object into one JSON. The
 * other fields, such as raw data, time limits, audio file path and the mock and feed flags, stay
 * out of that JSON and are read back only through their getters.
 */
package com.quavador.speech;

import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;
import com.quavador.param.AppParams;
import com.quavador.param.AudioParams;
import com.quavador.param.BaseRequestParams;
import com.quavador.param.CommonParams;
import com.quavador.param.EchoParams;

import org.json.JSONObject;

/**
 * 语音请求参数基类。
 * <p>
 * 由通用参数、音频参数、回声参数、应用参数及请求参数组成，通过{@link #toJSON()}生成请求JSON。
 * </p>
 */
public class SpeechParams extends BaseRequestParams implements Cloneable {

    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int MAX_SPEECH_SEC = 60;
    public static final String TAG = SpeechParams.class.getCanonicalName();

    private byte[] data;
    /**
     * Defaults are 60 seconds of speech and 5000 ms of waiting for speech to start. The local
     * wakeup subclasses set the speech limit to 0, and the DNN one also sets the timeout to 0.
     */
    private int maxSpeechTimeS = MAX_SPEECH_SEC;
    private int noSpeechTimeout = DEFAULT_TIMEOUT_MS;
    private String audioFilePath;//语音文件路径
    /**
     * Set only together with the file path; the one-argument setter resets it to false.
     */
    private boolean useRecordIdFilename = false;
    /**
     * 是否启用模拟返回功能。
     */
    private boolean useMock = false;
    private boolean useCustomFeed = false;
    private boolean isSimulateSpeed = true;
    private boolean isAttachAudioParam = true;

    private CommonParams commonParams = new CommonParams();
    private AppParams appParams = new AppParams();
    private AudioParams audioParams = new AudioParams();
    private EchoParams echoParams = new EchoParams();

    /**
     * The user ID starts as an empty string and the tag as this class's name; subclass
     * constructors replace the tag after this runs.
     */
    public SpeechParams() {
        setUserId("");
        setTag(TAG);
    }

    @Override
    public String getTag() {
        // Returns the inherited tag field, which holds the value from the last setTag call.
        return tag;
    }

    /**
     * 设置允许录音的最大时长，单位为s，默认为60s。
     *
     * @param time 最大时间
     */
    public void setMaxSpeechTimeS(int time) {
        this.maxSpeechTimeS = time;
    }

    /**
     * 获取最大录音时间。
     *
     * @return 录音时间
     */
    public int getMaxSpeechTimeS() {
        return this.maxSpeechTimeS;
    }

    /**
     * 获取等待用户开始说话的超时时间，单位毫秒。
     *
     * @return 超时时间
     */
    public int getNoSpeechTimeout() {
        return noSpeechTimeout;
    }

    /**
     * 设置等待用户开始说话的超时时间，单位为ms，默认为5000ms。
     *
     * @param noSpeechTimeout 超时时间
     */
    public void setNoSpeechTimeout(int noSpeechTimeout) {
        this.noSpeechTimeout = noSpeechTimeout;
    }

    /**
     * 设置音频类型。
     *
     * @param audioType 音频类型
     */
    public void setAudioType(String audioType) {
        audioParams.setAudioType(audioType);
    }

    /**
     * 获得音频格式类型。
     *
     * @return audioType
     */
    public String getAudioType() {
        return audioParams.getAudioType();
    }

    /**
     * 获取请求的语音文件路径，默认为null。
     *
     * @return 文件
     */
    public String getAudioFilePath() {
        return audioFilePath;
    }

    /**
     * 设置音频数据的路径。
     *
     * @param audioFilePath 传入的音频数据的路径
     */
    public void setAudioFilePath(String audioFilePath) {
        // Always clears useRecordIdFilename, so call the two-argument form to keep it.
        setAudioFilePath(audioFilePath, false);
    }

    /**
     * 设置音频数据的路径。
     *
     * @param audioFilePath    传入的音频数据的路径
     * @param useRecordIdFilename 是否使用记录Id作为音频名
     */
    public void setAudioFilePath(String audioFilePath, boolean useRecordIdFilename) {
        this.audioFilePath = audioFilePath;
        this.useRecordIdFilename = useRecordIdFilename;
    }

    /**
     * 回声信号采集是否启用。
     *
     * @return 是否启用
     */
    public boolean isEchoEnable() {
        return echoParams.isEchoEnable();
    }

    /**
     * 设置回声波形的路径。
     *
     * @param wavePath 回声波形的路径
     */
    public void setEchoWavePath(String wavePath) {
        echoParams.setWavePath(wavePath);
    }

    public boolean isUseRecordIdFilename() {
        return useRecordIdFilename;
    }

    /**
     * 设置采样率。
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        audioParams.setSampleRate(sampleRate);
    }

    /**
     * 获得采样率。
     *
     * @return 采样率
     */
    public AISampleRate getSampleRate() {
        return audioParams.getSampleRate();
    }

    /**
     * Package-private, unlike its setter, so only code in this package reads the quality.
     */
    int getSpxQuality() {
        return audioParams.getSpxQuality();
    }

    public void setSpxQuality(int spxQuality) {
        audioParams.setSpxQuality(spxQuality);
    }

    /**
     * 设置音频压缩方式。
     *
     * @param compress 压缩方式
     */
    public void setCompress(String compress) {
        audioParams.setCompress(compress);
    }

    /**
     * 获取音频压缩方式。
     *
     * @return 压缩方式
     */
    public String getCompress() {
        return audioParams.getCompress();
    }

    public void setComplexity(int complexity) {
        audioParams.setComplexity(complexity);
    }

    public int getComplexity() {
        return audioParams.getComplexity();
    }

    public int getIntervalTime() {
        return audioParams.getIntervalTime();
    }

    /**
     * 设置分片回传间隔时间。
     *
     * @param intervalTime 分片回传间隔时间
     */
    public void setIntervalTime(int intervalTime) {
        audioParams.setIntervalTime(intervalTime);
    }

    /**
     * 设置请求引擎类型。
     *
     * @param type 类型
     */
    public void setType(String type) {
        commonParams.setType(type);
    }

    /**
     * 获取请求引擎类型。
     *
     * @return 类型
     */
    public String getType() {
        return commonParams.getType();
    }

    /**
     * 启用或者关闭VAD功能。
     *
     * @param vadEnable 是否启用VAD
     */
    public void setVadEnable(boolean vadEnable) {
        commonParams.setVadEnable(vadEnable);
    }

    /**
     * 获得VAD是否启用。
     *
     * @return 使用VAD
     */
    public boolean getVadEnable() {
        return commonParams.getVadEnable();
    }

    @Deprecated
    public void setVolEnable(boolean volEnable) {
        commonParams.setVolumeEnable(volEnable);
    }

    public boolean isVolEnable() {
        return commonParams.isVolumeEnable();
    }

    /**
     * 设置用户Id。
     *
     * @param userId 根据应用的实际情况填写
     */
    public void setUserId(String userId) {
        appParams.setUserId(userId);
    }

    /**
     * 设置设备Id。
     *
     * @param did 设备Id
     */
    public void setDeviceId(String did) {
        appParams.setDeviceId(did);
    }

    /**
     * 设置设备的额外信息。
     *
     * @param devInfo 格式：JSONObject
     */
    public void setDeviceInfo(JSONObject devInfo) {
        appParams.setDeviceInfo(devInfo);
    }

    /**
     * 获取用户ID。
     *
     * @return id
     */
    public String getUserId() {
        return appParams.getUserId();
    }

    public byte[] getData() {
        return data;
    }

    /**
     * 直接设置音频数据。
     *
     * @param data 音频数据
     */
    public void setData(byte[] data) {
        // The array is kept by reference, so later changes by the caller show through getData.
        this.data = data;
    }

    public void setUseMock(boolean useMock) {
        this.useMock = useMock;
    }

    /**
     * 是否启用模拟返回识别结果。
     *
     * @return useMock
     */
    public boolean isUseMock() {
        return useMock;
    }

    public void setIsSimulateSpeed(boolean isSimulateSpeed) {
        this.isSimulateSpeed = isSimulateSpeed;
    }

    /**
     * 是否模拟两次结果之间的识别速度。
     *
     * @return 是否模拟两次结果之间的识别速度
     */
    public boolean isSimulateSpeed() {
        return isSimulateSpeed;
    }

    /**
     * 是否使用自定义数据输入。
     *
     * @return 是否使用自定义数据输入
     */
    public boolean isUseCustomFeed() {
        return useCustomFeed;
    }

    public void setUseCustomFeed(boolean useCustomFeed) {
        this.useCustomFeed = useCustomFeed;
    }

    public void setIsAttachAudioParam(boolean isAttachAudioParam) {
        this.isAttachAudioParam = isAttachAudioParam;
    }

    @Override
    public JSONObject toJSON() {
        // A new outer object is built on each call, so repeated calls do not pile up entries. The
        // request object is inserted as it stands, so anything a subclass put into it beforehand
        // appears under "request".
        JSONObject reqJSon = new JSONObject();

        // The common parameters go to the top level rather than into a nested object, so a common
        // key named audio, echo, app or request would be replaced by the section put after it.
        JSONUtil.putQuietly(reqJSon, commonParams.toMap());
        // isAttachAudioParam defaults to true; when false, both the audio and echo sections are
        // left out while app and request remain.
        if (isAttachAudioParam) {
            JSONUtil.putQuietly(reqJSon, "audio", audioParams.toJSON());
            JSONUtil.putQuietly(reqJSon, "echo", echoParams.toJSON());
        }
        JSONUtil.putQuietly(reqJSon, "app", appParams.toJSON());
        JSONUtil.putQuietly(reqJSon, "request", reqJson);

        return reqJSon;
    }

    @Override
    public String toString() {
        // Goes through the overridden toJSON, so on a subclass such as the DNN wakeup params it
        // also writes the env entry into the request object.
        return toJSON().toString();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Only delegates to the parent clone; this class adds no copying of its sub-parameter
        // objects.
        return super.clone();
    }

}
