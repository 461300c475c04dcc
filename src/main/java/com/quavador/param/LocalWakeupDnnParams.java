/*
 * Builds the request for local DNN wakeup. The constructor fixes the engine type, core type and
 * recording limits, and setWords and setThreshold store two arrays. toJSON turns those arrays into
 * one env string inside the request object, then lets the parent class assemble the full JSON. The
 * string is rebuilt on every toJSON call, so the arrays may change between calls.
 */
package com.quavador.param;

import com.quavador.common.JSONUtil;
import com.quavador.speech.SpeechParams;

import org.json.JSONObject;

/**
 * 本地唤醒（"native" + "cn.wakeup"）的DNN类型的请求参数类。
 * <p>
 * 唤醒词与阀值会以 "words=...;thresh=...;" 的形式写入请求的 env 字段。
 * </p>
 */
public class LocalWakeupDnnParams extends SpeechParams {
    public final static String TAG = "LocalWakeupDnnParams";

    final static String KEY_ENV = "env";
    final static String KEY_WORDS = "words";
    final static String KEY_THRESHOLD = "thresh";

    private String[] words;
    private float[] threshold;

    public LocalWakeupDnnParams() {
        super();
        setType("native");
        setCoreType("cn.wakeup");
        setVadEnable(false);
        setMaxSpeechTimeS(0);
        setNoSpeechTimeout(0);
        setTag(TAG);
    }

    /**
     * 设置唤醒阀值。
     *
     * @param threshold 阀值
     */
    public void setThreshold(float[] threshold) {
        this.threshold = threshold;
    }

    /**
     * 设置唤醒词。
     *
     * @param words 唤醒词
     */
    public void setWords(String[] words) {
        this.words = words;
    }

    /**
     * Joins each array with commas and ends each part with a semicolon. A null or empty array
     * leaves its part out, and if both are missing the result is an empty string. Example: words
     * {"a","b"} and threshold {0.5f,0.6f} give "words=a,b;thresh=0.5,0.6;".
     */
    private String toEnv() {
        StringBuilder sb = new StringBuilder();
        if (words != null && words.length > 0) {
            StringBuilder wb = new StringBuilder();
            for (int i = 0; i < words.length; i++) {

                wb.append(words[i]);
                if (i != words.length - 1) {
                    wb.append(",");
                }
            }
            sb.append(KEY_WORDS + "=" + wb.toString() + ";");
        }
        if (threshold != null && threshold.length > 0) {
            StringBuilder wb = new StringBuilder();
            for (int i = 0; i < threshold.length; i++) {
                wb.append(threshold[i] + "");
                if (i != threshold.length - 1) {
                    wb.append(",");
                }
            }
            sb.append(KEY_THRESHOLD + "=" + wb + ";");
        }
        return sb.toString();
    }

    @Override
    public JSONObject toJSON() {
        // The env entry must be in reqJson before super.toJSON nests reqJson under "request"; each
        // call overwrites the entry from the previous call.
        JSONUtil.putQuietly(reqJson, KEY_ENV, toEnv());
        return super.toJSON();
    }
}
