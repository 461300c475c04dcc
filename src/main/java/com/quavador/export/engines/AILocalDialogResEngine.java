/*
 * Wraps a SpeechEngine that takes a recognition result as JSON and produces a dialog result from
 * local resources. The resource package name and directory are set first. init registers the
 * package as an asset, falls back to the default resource directory when none was set, and creates
 * the engine. start passes the recognition JSON in LocalDialogResParams. The inner
 * DialogResSpeechListener collects the engine's byte chunks and delivers them as one JSON-typed
 * result when the last result arrives.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.AIConstant;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.localservice.LocalDialogResConfig;
import com.quavador.param.LocalDialogResParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * 此对话引擎 返回的是解析结果.初始化引擎时需要设置dialog资源包的名字以及资源所在的目录.
 * 初始化后调用start方法，传入识别结果json，内部解析后返回dialog 的json结果
 **/
public class AILocalDialogResEngine {

    final static String TAG = AILocalDialogResEngine.class.getName();
    AIEngineConfig mConfig;
    LocalDialogResConfig mLocalConfig;
    LocalDialogResParams mParams;
    SpeechEngine mEngine;

    /**
     * Asset name read by init. Unlike resDirPath, destroy does not clear it, so a later init
     * reuses it.
     */
    String zipResName;
    /**
     * Optional: init replaces an empty value with Util.getResourceDir. destroy resets it to null,
     * so the next init falls back again unless setResDir is called.
     */
    String resDirPath;
    String debugSecret;

    AIDialogListener mListener;

    private AILocalDialogResEngine() {
        mConfig = new AIEngineConfig(null, false);
        mConfig.setTag("dlgres");

        mLocalConfig = new LocalDialogResConfig();
        mParams = new LocalDialogResParams();
        mEngine = new SpeechEngine();
    }

    /**
     * 获取本地文本理解引擎的实例
     *
     */
    @Deprecated
    public static AILocalDialogResEngine getInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * 获取本地文本理解引擎的实例
     *
     */
    public static AILocalDialogResEngine createInstance() {
        return new AILocalDialogResEngine();
    }

    /**
     * 一般不要直接调用该方法
     *
     * @param context
     * @param listener
     * @param appKey
     * @param secretKey
     */
    public void init(Context context, AIDialogListener listener,
                     String appKey, String secretKey) {
        mListener = listener;
        mConfig.setContext(context);
        mConfig.setAppKey(appKey);
        mConfig.setSecretKey(secretKey);
        mConfig.setDBable(debugSecret);

        // 获取资源名字
        String[] resNames = getAssetsResNames();
        mConfig.setAssetsResNames(resNames);

        // TextUtils.isEmpty covers both null and "", so either one triggers the fallback to the
        // default resource directory.
        if (TextUtils.isEmpty(resDirPath)) {
            Log.w(TAG, "dialog res dir path not set, use default value.");
            resDirPath = Util.getResourceDir(context);
        }

        mLocalConfig.setDirPath(resDirPath);

        mConfig.setLocalConfig(mLocalConfig);

        mEngine.createEngine(new DialogResSpeechListener(), mConfig);
    }

    /**
     * 开始理解指定的文本
     *
     * @param recResult param
     */
    public void start(JSONObject recResult) {
        // The recognition result replaces any earlier one on mParams, which is reused across calls
        // rather than cloned.
        mParams.setRecResult(recResult);
        if (mEngine != null) {
            mEngine.start(mParams);
        }
    }

    /**
     * 取消本次理解过程
     */
    public void cancel() {
        if (mEngine != null) {
            mEngine.cancel();
        }
    }

    /**
     * 销毁本地文本理解引擎,实现对象的回收
     */
    public void destroy() {
        if (mEngine != null) {
            mEngine.release();
        }
        resDirPath = null;
    }

    public void setLuaResName(String luaResName) {
        this.mConfig.setLuaResName(luaResName);
    }

    /**
     * Always returns a one-element array; an empty name is logged but passed on as given.
     */
    private String[] getAssetsResNames() {
        if (TextUtils.isEmpty(zipResName)) {
            Log.e("QuavaDor Error", "dlg res resource file name not set!");
        }
        return new String[]{zipResName};
    }

    /**
     * 从assets拷贝的文件名字
     *
     * @param resName
     */
    public void setResName(String resName) {
        this.zipResName = resName;
    }

    /**
     * 设置res的所在路径
     *
     * @param resDir
     */
    public void setResDir(String resDir) {
        this.resDirPath = resDir;
    }

    public void setDBable(String dbable) {
        debugSecret = dbable;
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
     * 设备标识，客户自定义
     *
     * @param deviceId param
     */
    public void setDeviceId(String deviceId) {
        mParams.setDeviceId(deviceId);
    }

    public void setUseIndividualThread(boolean useit) {
        mConfig.setUseIndividualThread(useit);
    }

    /**
     * Relays engine callbacks to mListener when it is set; results are assembled here instead of
     * being passed through one by one.
     */
    class DialogResSpeechListener implements SpeechListener {
        /**
         * Accumulates the byte[] payloads of non-final results. It is created lazily and set back
         * to null after each final result, so the next session starts empty.
         */
        private ByteArrayOutputStream resultBuffer = null;

        @Override
        public void onBeginningOfSpeech() {
            if (mListener != null) {
                mListener.onBeginningOfSpeech();
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            if (mListener != null) {
                mListener.onBufferReceived(buffer);
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (mListener != null) {
                mListener.onEndOfSpeech();
            }
        }

        @Override
        public void onError(AIError error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }

        @Override
        public void onEvent(int type, Map map) {

        }

        @Override
        public void onReadyForSpeech() {
            if (mListener != null) {
                mListener.onReadyForSpeech();
            }
        }

        @Override
        public void onResults(AIResult results) {
            // With no listener set, results are neither buffered nor delivered.
            if (mListener != null) {
                if (resultBuffer == null) {
                    resultBuffer = new ByteArrayOutputStream();
                }
                // Example: chunks holding the bytes of {"a" and :1} followed by a last result give
                // the text {"a":1}. That text replaces the last result's object and is marked
                // AIConstant.AIENGINE_MESSAGE_TYPE_JSON before being sent.
                if (results.isLast()) {
                    // ByteArrayOutputStream.toString decodes with the platform default charset; a
                    // last result with nothing buffered gives an empty string.
                    String result = resultBuffer.toString();
                    results.setResultType(AIConstant.AIENGINE_MESSAGE_TYPE_JSON);
                    results.setResultObject(result);
                    mListener.onResults(results);
                    resultBuffer = null;
                } else {
                    Object object = results.getResultObject();
                    // Intermediate payloads that are not byte[] are dropped, and intermediate
                    // results are never forwarded to the listener.
                    if (object != null && object instanceof byte[]) {
                        try {
                            resultBuffer.write((byte[]) object);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (mListener != null) {
                mListener.onRmsChanged(rmsdB);
            }
        }

        @Override
        public void onInit(int status) {
            if (mListener != null) {
                mListener.onInit(status);
            }
        }

        @Override
        public void onRecorderReleased() {

        }

        @Override
        public void onRecorderStopped() {

        }
    }
}
