/*
 * Configuration for core type "cn.wakeup". Its setters only store fields; toJSON copies the sample
 * rate, wav-cache flag, return mode and net bin path into moduleCfg and then lets the base class
 * wrap them. Values set after one toJSON call therefore appear on the next.
 */
package com.quavador.localservice;

import com.quavador.AISampleRate;
import com.quavador.common.JSONUtil;

import org.json.JSONObject;

public class LocalWakeupConfig extends BaseLocalConfig {

    public final static String KEY_WAKE_UP_RET_MODE = "wakeupRetMode";
    public final static String KEY_USE_WAV_CACHE = "useWavCache";
    public final static String KEY_NET_BIN_PATH = "netBinPath";

    public final static int WAKE_UP_RET_MODE_1 = 1;
    public final static int WAKE_UP_RET_MODE_2 = 2;

    public final static int NOT_USE_WAV_CACHE = 0;
    public final static int USE_WAV_CACHE = 1;

    String netBinPath;
    int wakeUpRetMode;
    int useWavCache;
    AISampleRate sampleRate;
    boolean stopAudioOnWakeUp = true;

    public LocalWakeupConfig() {
        super();
        setCoreType("cn.wakeup");
        // Defaults are return mode 1, wav cache off and 16 kHz; LocalWakeupASRConfig overrides the
        // first two.
        setWakeUpRetMode(WAKE_UP_RET_MODE_1);
        setUseWavCache(NOT_USE_WAV_CACHE);
        setSampleRate(AISampleRate.SAMPLE_RATE_16K);
    }

    /**
     * 设置唤醒词模型
     * @param netBinPath
     */
    public void setNetBinPath(String netBinPath) {
        this.netBinPath = netBinPath;
    }

    /**
     * 设置回调方式，默认是不带wav音频的方式
     *
     * @param wakeUpRetMode 1,2
     */
    public void setWakeUpRetMode(int wakeUpRetMode) {
        this.wakeUpRetMode = wakeUpRetMode;
    }

    /**
     * Protected so the combining config in this package can switch the cache on; only
     * NOT_USE_WAV_CACHE and USE_WAV_CACHE are defined.
     */
    protected void setUseWavCache(int useWavCache) {
        this.useWavCache = useWavCache;
    }

    public int getWakeupRetMode() {
        return this.wakeUpRetMode;
    }

    public void setSampleRate(AISampleRate sampleRate) {
        this.sampleRate = sampleRate;
    }


    @Override
    public JSONObject toJSON() {
        // sampleRate is dereferenced here, so after setSampleRate(null) this call fails.
        JSONUtil.putQuietly(moduleCfg, KEY_SAMPLE_RATE, sampleRate.getValue());
        JSONUtil.putQuietly(moduleCfg, KEY_USE_WAV_CACHE, useWavCache);
        JSONUtil.putQuietly(moduleCfg, KEY_WAKE_UP_RET_MODE, wakeUpRetMode);
        JSONUtil.putQuietly(moduleCfg, KEY_NET_BIN_PATH, netBinPath);
        return super.toJSON();
    }
}
