/*
 * Holds voice activity detection settings and turns them into the engine's JSON through toJSON.
 * Setters only store values. prepareUpdateVadBin copies the resource file into the app's resource
 * directory and records its full path. That path is the only way the "res" key reaches the JSON,
 * so prepareUpdateVadBin must run before toJSON whenever a resource is wanted.
 */
package com.quavador.vad;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * <p>
 * 语音活动检测配置
 * </p>
 *
 */
public class AIVadConfig {

    public static final String VAD_BIN = "vad.bin";
    /**
     * Sent as "enable" in every toJSON result, whatever its value.
     */
    private int vadEnable = 1; //default open vad
    // 语音前端切换时是否启用低灵敏度配置
    private int seekFrame = 0;
    /**
     * Starts at 2, but setStrip can only store 1 or 0, so 2 is sent only if setStrip is never
     * called; "strip" is always written.
     */
    private int strip = 2;

    // vad resource name
    private String vadResource = VAD_BIN;
    /**
     * Stays empty until prepareUpdateVadBin runs; while empty, toJSON leaves out "res".
     */
    private String vadPath = "";
    // sample rate
    private AISampleRate sampleRate;

    private int pauseTime;

    private int rightSilence;

    private static final String KEY_VAD_ENABLE = "enable";
    private static final String KEY_SPEECH_LOW_SEEK = "speechLowSeek";
    private static final String KEY_STRIP = "strip";
    private static final String KEY_VAD_RESOURCE = "res";
    private static final String KEY_SAMPLE_RATE = "sampleRate";
    private static final String KEY_PAUSE_TIME = "pauseTime";
    private static final String KEY_RIGHT_SILENCE = "rightSilence";

    /**
     * Stores both values through the setters without checks; a null sample rate only drops
     * "sampleRate" from the JSON.
     */
    AIVadConfig(String vadResource, AISampleRate sampleRate) {
        setVadResource(vadResource);
        setSampleRate(sampleRate);
    }

    /**
     * Falls back to VAD_BIN on a null or empty name, then returns Util.copyResource's code
     * unchanged. vadPath is set even when that code reports a failed copy.
     */
    public synchronized int prepareUpdateVadBin(Context context) {
        int ret;
        if (TextUtils.isEmpty(vadResource)) {
            vadResource = VAD_BIN;
        }
        ret = Util.copyResource(context, vadResource);
        // With the default name, this is the resource directory followed by the separator and
        // "vad.bin".
        vadPath = Util.getResourceDir(context) + File.separator + vadResource;
        return ret;
    }

    public AIVadConfig() {
        this(VAD_BIN, AISampleRate.SAMPLE_RATE_16K);
    }

    /**
     * 设置vad 资源
     *
     * @param vadResource 资源名字
     */
    public void setVadResource(String vadResource) {
        // Does not touch vadPath; call prepareUpdateVadBin again after changing the name, or
        // toJSON keeps sending the old path.
        this.vadResource = vadResource;
    }

    public String getVadResource() {
        return this.vadResource;
    }

    /**
     * 设置采样率
     *
     * @param sampleRate 采样率
     */
    public void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * vad模块开关
     */
    public int getVadEnable() {
        return vadEnable;
    }

    /**
     * vad模块开关
     */
    public void setVadEnable(int vadEnable) {
        this.vadEnable = vadEnable;
    }

    /**
     * 语音前端切换时是否启用低灵敏度配置，低信噪比时使用
     *
     * @param seekFrame 默认为0
     */
    public void setSpeechLowSeek(int seekFrame) {
        this.seekFrame = seekFrame;
    }

    /**
     * 过滤偏离度
     */
    public void setStrip(boolean strip) {
        this.strip = strip ? 1 : 0;
    }

    /**
     * 获取允许停顿的时长
     */
    public int getPauseTime() {
        return this.pauseTime;
    }

    /**
     * 允许停顿时长，单位毫秒
     */
    public void setPauseTime(int pauseTime) {
        this.pauseTime = pauseTime;
    }

    /**
     * 获取右静音跨度
     */
    public int getRightSilence() {
        return this.rightSilence;
    }

    /**
     * 右静音跨度
     */
    public void setRightSilence(int rightSilence) {
        this.rightSilence = rightSilence;
    }

    /**
     * vad 转JSON配置参数
     */
    public JSONObject toJSON() {
        // Zero or negative seekFrame, pauseTime and rightSilence are left out. For example,
        // pauseTime 300 with rightSilence 0 adds only "pauseTime": 300.
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(vadPath)) {
            JSONUtil.putQuietly(json, KEY_VAD_RESOURCE, vadPath);
        }
        if (sampleRate != null) {
            JSONUtil.putQuietly(json, KEY_SAMPLE_RATE, sampleRate.getValue());
        }
        if (seekFrame > 0) {
            JSONUtil.putQuietly(json, KEY_SPEECH_LOW_SEEK, seekFrame);
        }
        if (pauseTime > 0) {
            JSONUtil.putQuietly(json, KEY_PAUSE_TIME, pauseTime);
        }
        if (rightSilence > 0) {
            JSONUtil.putQuietly(json, KEY_RIGHT_SILENCE, rightSilence);
        }
        JSONUtil.putQuietly(json, KEY_STRIP, strip);
        JSONUtil.putQuietly(json, KEY_VAD_ENABLE, vadEnable);
        return json;
    }
}
