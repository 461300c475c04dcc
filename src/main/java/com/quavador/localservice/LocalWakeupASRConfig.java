/*
 * Combines a wakeup config and an ASR config into one "cn.wakeuprec" module. toJSON serialises
 * each child, takes the object under that child's core type key and nests it under the same key in
 * moduleCfg. It then adds the routing lists, cloud server, upload flag, audio length and
 * cover_wakeup value before the base class wraps everything. Both children must be set before
 * toJSON, since they are dereferenced there.
 */
package com.quavador.localservice;

import com.quavador.common.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalWakeupASRConfig extends BaseLocalConfig {

    private final static String KEY_REC_WAY = "recWay";
    private final static String KEY_SERVER = "server";
    private final static String KEY_UPLOAD_ENABLE = "uploadEnable";
    private final static String KEY_NONE = "none";
    private final static String KEY_AUDIO_LENGTH = "audioLength";
    private final static String KEY_COVER_WAKEUP = "cover_wakeup";
    private LocalWakeupConfig wakeupConfig;
    private LocalASRConfig asrConfig;
    /**
     * Serialised under cover_wakeup, and 0 unless set.
     */
    private int coverWakeup = 0;
    private String[] nativeKeys;
    private String[] cloudKeys;
    private String[] noneKeys;
    /**
     * Only this address goes into the "cloud" object built by toCloud.
     */
    private String server;
    private boolean uploadEnable;
    private int audioLength;

    public LocalWakeupASRConfig() {
        super();
        setCoreType("cn.wakeuprec");
    }

    public void setWakeupConfig(LocalWakeupConfig config){
        this.wakeupConfig = config;
        // Changes the passed object itself: it is forced to return mode 1 with the wav cache on,
        // whatever the caller set. Because only the reference is kept and it is serialised at
        // toJSON time, later changes to the caller's object also show in this output.
        this.wakeupConfig.setWakeUpRetMode(LocalWakeupConfig.WAKE_UP_RET_MODE_1);
        this.wakeupConfig.setUseWavCache(LocalWakeupConfig.USE_WAV_CACHE);
    }

    public void setLocalASRConfig(LocalASRConfig config){
        this.asrConfig = config;
    }

    public void setCoverWakeup(int coverWakeup) {
        this.coverWakeup = coverWakeup;
    }

    public void setNactiveKeys(String[] keys) {
        this.nativeKeys = keys;
    }

    public void setCloudKeys(String[] keys) {
        this.cloudKeys = keys;
    }

    public void setNoneKeys(String[] keys) {
        this.noneKeys = keys;
    }

    public void setCloudServer(String server) {
        this.server = server;
    }

    public void setUploadEnable(boolean enable) {
        this.uploadEnable = enable;
    }

    public void setAudioLength(int length) {
        this.audioLength = length;
    }

    /**
     * Builds {"native": [...], "cloud": [...], "none": [...]}, where a null or empty key array
     * yields an empty JSON array.
     */
    private JSONObject toRecWay() {
        JSONObject result = new JSONObject();
        JSONArray nativeResult = new JSONArray();

        if (nativeKeys != null && nativeKeys.length > 0) {
            for (String str : nativeKeys) {
                nativeResult.put(str);
            }
        }

        JSONUtil.putQuietly(result, "native", nativeResult);

        JSONArray cloudResult = new JSONArray();

        if (cloudKeys != null && cloudKeys.length > 0) {
            for (String str : cloudKeys) {
                cloudResult.put(str);
            }
        }

        JSONUtil.putQuietly(result, "cloud", cloudResult);

        JSONArray noneResult = new JSONArray();
        if (noneKeys != null && noneKeys.length > 0) {
            for (String str : noneKeys) {
                noneResult.put(str);
            }
        }

        JSONUtil.putQuietly(result, KEY_NONE, noneResult);

        return result;
    }

    private JSONObject toCloud() {
        JSONObject result = new JSONObject();

        JSONUtil.putQuietly(result, KEY_SERVER, server);

        return result;
    }

    @Override
    public JSONObject toJSON() {
        JSONUtil.putQuietly(moduleCfg, "cn.wakeup", wakeupConfig.toJSON().optJSONObject("cn.wakeup"));
        JSONUtil.putQuietly(moduleCfg, "cn.asr.rec", asrConfig.toJSON().optJSONObject("cn.asr.rec"));
        // Each toJSON call rewrites these keys and re-serialises both children, so setter calls
        // made after an earlier toJSON are reflected.
        JSONUtil.putQuietly(moduleCfg, KEY_COVER_WAKEUP, coverWakeup);
        JSONUtil.putQuietly(moduleCfg, KEY_REC_WAY, toRecWay());
        JSONUtil.putQuietly(moduleCfg, KEY_UPLOAD_ENABLE, uploadEnable ? 1 : 0);
        JSONUtil.putQuietly(moduleCfg, KEY_AUDIO_LENGTH, audioLength);

        JSONUtil.putQuietly(moduleCfg, "cloud", toCloud());

        return super.toJSON();
    }
}
