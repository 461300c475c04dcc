/*
 * Wraps a SpeechEngine to run offline semantic understanding from a dialog resource package.
 * setResource names the package and the config file inside it. init then builds the absolute
 * config path, registers the package as an asset and creates the engine. start and reset each pass
 * the current LocalDialogParams to the engine, differing only in the reset flag, and then swap in
 * a clone for later setters. Callbacks reach the app through DialogSpeechListener, which reads the
 * stored mListener at each call.
 */
package com.quavador.export.engines;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngineConfig;
import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIDialogListener;
import com.quavador.localservice.LocalDialogConfig;
import com.quavador.param.LocalDialogParams;
import com.quavador.speech.SpeechEngine;
import com.quavador.speech.SpeechListener;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本地文本理解引擎实现了理解用户语义的功能;初始化引擎前需要通过setResource()
 * 设置dialog资源包的名字以及资源包内配置文件的相对路径.
 **/
public class AILocalDialogEngine {

    final static String TAG = AILocalDialogEngine.class.getName();
    AIEngineConfig mConfig;
    LocalDialogConfig mLocalConfig;
    LocalDialogParams mParams;
    SpeechEngine mEngine;

    /**
     * Set by setResource and read in init, so setResource must come before init; destory clears
     * both.
     */
    String mZipName;
    String mCfgRelativePath;
    String debugSecret;

    /**
     * Kept on the outer object because DialogSpeechListener reads it at callback time; only init
     * sets it.
     */
    AIDialogListener mListener;

    private AILocalDialogEngine() {
        mConfig = new AIEngineConfig(null, false);
        mConfig.setTag("localdlg");

        mLocalConfig = new LocalDialogConfig();
        mParams = new LocalDialogParams();
        mEngine = new SpeechEngine();
    }

    /**
     * 获取本地文本理解引擎的实例
     *
     */
    @Deprecated
    public static AILocalDialogEngine getInstance() {
        return new AILocalDialogEngine();
    }

    /**
     * 获取本地文本理解引擎的实例
     *
     */
    public static AILocalDialogEngine createInstance() {
        return new AILocalDialogEngine();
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

        // getCfgAbsolutePath also registers the asset names in mConfig as a side effect, so it
        // runs before the config is attached and handed to createEngine.
        mLocalConfig.setCfgPath(getCfgAbsolutePath(context));

        mConfig.setLocalConfig(mLocalConfig);

        mEngine.createEngine(new DialogSpeechListener(), mConfig);
    }

    /**
     * Returns the resource dir joined with mCfgRelativePath; for example, the relative path
     * "cfg/main.json" gives the resource dir plus separator plus "cfg/main.json".
     */
    private String getCfgAbsolutePath(Context context) {
        // 获取资源名字
        String[] resNames = getAssetsResNames();
        mConfig.setAssetsResNames(resNames);

        return Util.getResourceDir(context) + File.separator
                + mCfgRelativePath;
    }

    /**
     * 开始理解指定的文本
     *
     */
    public void start() {
        // The reset flag is cleared here because reset() sets it to true on the object that is
        // then cloned.
        mParams.setIsReset(false);
        if (mEngine != null) {
            mEngine.start(mParams);
        }
        // After the engine receives mParams, the field is replaced by the object clone() returns.
        // Setters called during this session therefore write to that object rather than the one
        // just passed to start.
        mParams = (LocalDialogParams) mParams.clone();
    }

    /**
     * 重置设备,将用户之前的对话信息清空
     */
    public void reset() {
        // Uses the same engine.start path as start, with only the reset flag set; the msg id, data
        // and user settings on mParams go along with it.
        mParams.setIsReset(true);
        if (mEngine != null) {
            mEngine.start(mParams);
        }
        mParams = (LocalDialogParams) mParams.clone();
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
    public void destory() {
        if (mEngine != null) {
            mEngine.release();
        }

        mCfgRelativePath = null;
        mZipName = null;
    }

    /**
     * 设置lua资源文件名字
     *
     * @param luaResName
     */
    public void setLuaResName(String luaResName) {
        mConfig.setLuaResName(luaResName);
    }

    /**
     * Always returns a one-element array; an empty name is logged but still placed in the array as
     * given.
     */
    private String[] getAssetsResNames() {
        if (TextUtils.isEmpty(mZipName)) {
            Log.e("QuavaDor Error", "sds zip file name not set!");
        }
        return new String[]{mZipName};
    }

    /**
     * setResource(String zipName, String relativePath)
     *
     * @param zipName 资源包名字
     * @param relativePath 相对地址
     */
    public void setResource(String zipName, String relativePath) {
        mZipName = zipName;
        mCfgRelativePath = relativePath;
    }

    /**
     * 是否是bin文件
     *
     * @param isBin
     */
    public void setIsBin(boolean isBin) {
        mLocalConfig.setIsBin(isBin);
    }

    /**
     * setMsgId()
     *
     * @param msgId
     */
    public void setMsgId(int msgId) {
        mParams.setMsgId(msgId);
    }

    /**
     * setMsgData()
     *
     * @param msgData
     */
    public void setMsgData(JSONObject msgData) {
        mParams.setData(msgData);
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
     * Relays each engine callback to mListener when it is non-null; onEvent and both recorder
     * callbacks are not relayed.
     */
    class DialogSpeechListener implements SpeechListener {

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
            if (mListener != null) {
                mListener.onResults(results);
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
