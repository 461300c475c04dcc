/*
 * Configures a cloud speech-recognition request on top of SpeechParams. The constructor sets the
 * core type, resource, cloud type and VAD through inherited setters. Setters record options in
 * fields. toJSON then writes three attach flags and an env string into the inherited reqJson
 * before delegating to super.toJSON. toEnv turns the options into one semicolon-separated string
 * of key=value pairs.
 */
package com.quavador.param;

import android.text.TextUtils;

import com.quavador.common.AIConstant;
import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

public class CloudASRParams extends SpeechParams {
    public static final String TAG = "CloudASRParams";
    private static final String KEY_ENV = "env";
    private static final String KEY_NBEST = "nbest";
    private static final String KEY_USE_TXT_POST = "use_txtpost";
    private static final String KEY_USE_EMOTION = "use_emotion";
    private static final String KEY_USE_SEX = "use_sex";
    private static final String KEY_REC_WRD_SEP = "rec_wrd_sep";
    private static final String KEY_USE_CN_CONF = "use_cn_conf";
    private static final String KEY_USE_FRAME_SPLIT = "use_frame_split";
    private static final String KEY_USE_VAD_RESTART = "use_vad_restart";
    private static final String KEY_CUSTOM = "custom";
    private int useRTMode = 0;
    private int nbest = 1;
    private boolean attachRecordId = true; // 是否在结果的recordId字段中添加回录音id.
    private boolean attachAppId = true;
    private boolean attachUrl = false;
    private boolean useTxtPost = false;
    private boolean useEmotion = false;
    private boolean useSex = false;
    private boolean useCnConf = false;
    /**
     * Holds the word-separator value written verbatim after rec_wrd_sep=, quote characters
     * included.
     */
    private String sepWrd = "\"\"";
    private String userKey = "";
    private String custom = "";

    public CloudASRParams() {
        super();
        // 默认vad开启
        this.setVadEnable(true);
        this.setCoreType("cn.asr.rec");
        this.setType("cloud");
        this.setAttachUrl(false);
        // Starting with RT mode off means toEnv adds no frame-split or VAD-restart keys until
        // setRTMode is called.
        this.setRTMode(AIConstant.RT_MODE_OFF);
        this.setRes("comm");
        this.setTag(CloudASRParams.TAG);
    }

    public void setAttachUrl(boolean attachUrl) {
        this.attachUrl = attachUrl;
    }

    public boolean isAttachUrl() {
        return attachUrl;
    }

    public boolean isAttachAppId() {
        return attachAppId;
    }

    public void setAttachAppId(boolean attachAppId) {
        this.attachAppId = attachAppId;
    }

    public boolean isAttachRecordId() {
        return attachRecordId;
    }

    public void setAttachRecordId(boolean attachRecordId) {
        this.attachRecordId = attachRecordId;
    }

    public void setNBest(int nBest) {
        this.nbest = nBest;
    }

    /**
     * Only the exact phrase "divied by space" switches the separator to a quoted single space. Any
     * other argument, including null, leaves the current value unchanged, so this setter cannot
     * switch the separator back.
     */
    public void setUseRecWrdSep(String useRecWrdSep) {
        if (TextUtils.equals(useRecWrdSep, "divied by space")) {
            this.sepWrd = "\" \"";
        }
    }

    public void setUseTxtPost(boolean useTxtPost) {
        this.useTxtPost = useTxtPost;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }


    public void setRTMode(int mode) {
        useRTMode = mode;
    }

    public int getRTMode() {
        return useRTMode;
    }


    public String getUserKey() {
        return this.userKey;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getCustom() {
        return this.custom;
    }

    public void setUseEmotion(boolean useEmotion) {
        this.useEmotion = useEmotion;
    }

    public boolean getUseEmotion() {
        return this.useEmotion;
    }

    public void setUseSex(boolean useSex) {
        this.useSex = useSex;
    }

    public void setUseCnConf(boolean useCnConf) {
        this.useCnConf = useCnConf;
    }

    public boolean getUseSex() {
        return this.useSex;
    }


    @Override
    public void setVersion(String version) {
        super.setVersion(version);
    }


    /**
     * Boolean options are always written, as 1 or 0. userid, userkey and custom are written in
     * double quotes only when non-empty.
     */
    private String toEnv() {
        StringBuilder env = new StringBuilder();
        // nbest is written only when it is from 2 up to MAX_NBEST_VALUE, so the default 1 is left
        // out, and nbest=3 adds "nbest=3;".
        if (1 < nbest && nbest <= AIConstant.MAX_NBEST_VALUE) {
            env.append(KEY_NBEST + "=" + nbest + ";");
        }
        env.append(KEY_USE_TXT_POST + "=" + (useTxtPost ? 1 : 0) + ";");
        env.append(KEY_USE_EMOTION + "=" + (useEmotion ? 1 : 0) + ";");
        env.append(KEY_USE_SEX + "=" + (useSex ? 1 : 0) + ";");
        env.append(KEY_REC_WRD_SEP + "=" + sepWrd + ";");
        env.append(KEY_USE_CN_CONF + "=" + (useCnConf ? 1 : 0) + ";");

        if (!TextUtils.isEmpty(getUserId())) {
            env.append("userid=\"" + getUserId() + "\";");
        }

        if (!TextUtils.isEmpty(userKey)) {
            env.append("userkey=\"" + userKey + "\";");
        }
        if (!TextUtils.isEmpty(custom)) {
            env.append(KEY_CUSTOM + "=\"" + custom + "\";");
        }
        // Frame mode sets frame split on and VAD restart off, while VAD mode sets both on. Any
        // other non-off value adds nothing.
        if (useRTMode != AIConstant.RT_MODE_OFF) {
            if (useRTMode == AIConstant.RT_MODE_FRAME) {
                env.append(KEY_USE_FRAME_SPLIT + "= 1;");
                env.append(KEY_USE_VAD_RESTART + "= 0;");
            } else if (useRTMode == AIConstant.RT_MODE_VAD) {
                env.append(KEY_USE_FRAME_SPLIT + "= 1;");
                env.append(KEY_USE_VAD_RESTART + "= 1;");
            }
        }

        return env.toString();
    }

    @Override
    public JSONObject toJSON() {
        // These keys go into reqJson before super.toJSON is called, so they are already in place
        // when the superclass builds its result. Each boolean is sent as 1 or 0.
        JSONUtil.putQuietly(reqJson, "attachAudioUrl", attachUrl ? 1 : 0);
        JSONUtil.putQuietly(reqJson, "attachApplicationId", attachAppId ? 1 : 0);
        JSONUtil.putQuietly(reqJson, "attachRecordId", attachRecordId ? 1 : 0);
        JSONUtil.putQuietly(reqJson, KEY_ENV, toEnv());
        return super.toJSON();
    }

}
