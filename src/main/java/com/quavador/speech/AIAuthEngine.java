/*
 * Wraps a native engine that only checks and performs activation. The single instance is created
 * on the first getInstance call. init sets the keys and the serial-number path, starts the engine
 * and stores the activation key as JSON, and it must run before isAuthed or doAuth, which
 * otherwise report failure. Both of those send that JSON through a native option call on a fixed
 * 1024-byte buffer that the engine writes its JSON reply into. A reply with a "success" key counts
 * as authorized.
 */
package com.quavador.speech;

import android.content.Context;
import android.os.Environment;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.common.Log;
import com.quavador.common.Util;
import com.quavador.export.listeners.AIAuthListener;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 授权引擎，主要用于引擎授权。
 */
public class AIAuthEngine {
    public final static String TAG = "AIAuthEngine";

    private static AIAuthEngine mInstance;
    private AIEngineConfig mConfig;
    private AIEngine mEngine;
    private JSONObject mInputJson;
    private AIAuthListener mAIAuthListener;

    private AIAuthEngine(Context context) {
        mConfig = new AIEngineConfig(context, false);
    }

    /**
     * The context is used only when the instance is first built; later calls return the same
     * object and ignore their argument.
     */
    public static AIAuthEngine getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AIAuthEngine(context);
        }
        return mInstance;
    }

    /**
     * 判断是否已经授权。
     *
     * @return 如果授权，则返回true；否则，返回false。
     */
    public boolean isAuthed() {
        boolean isAuthed = false;
        if (mEngine != null) {
            // The same buffer carries the request in and the engine's reply out; the bytes after
            // the copied request start as zero.
            byte[] buffer = new byte[1024];
            byte[] tmp = mInputJson.toString().getBytes();
            System.arraycopy(tmp, 0, buffer, 0, tmp.length);
            Log.d(TAG, "Input: activationKey set");
            int ret = AIEngine.aiengine_opt(mEngine.getEngineId(), 10,
                    buffer, buffer.length);
            // A return of -1 means the engine rejected the option, and the method returns false
            // without reading the buffer.
            if (ret == -1) {
                Log.w(TAG, "opt: 10 not support!");
            } else {
                String result = new String(buffer);
                Log.d(TAG, result);
                JSONObject jsObject;
                try {
                    jsObject = new JSONObject(result);
                    // Only the presence of the key is checked, not its value; a reply that does
                    // not parse as JSON also yields false.
                    if (jsObject.has("success")) {
                        isAuthed = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.w(TAG, "Pls init engine first!");
        }
        return isAuthed;
    }

    /**
     * 设置授权监听器。
     *
     * @param authListener 授权监听器。
     */
    public void setOnAuthListener(AIAuthListener authListener) {
        mAIAuthListener = authListener;
    }

    /**
     * 执行授权。
     *
     * @return true 表示已授权，false 表示未授权。
     */
    public boolean doAuth() {
        // Each path through this method calls the listener once, when one is set. A reply with
        // "success" calls onAuthSuccess. Otherwise onAuthFailed receives the unsupported-option
        // message, the whole reply text, a fixed failure text when the reply is not JSON, or the
        // init message.
        boolean isSuccess = false;
        String error = "";
        if (mEngine != null) {
            byte[] buffer = new byte[1024];
            byte[] tmp = mInputJson.toString().getBytes();
            System.arraycopy(tmp, 0, buffer, 0, tmp.length);
            int ret = AIEngine.aiengine_opt(mEngine.getEngineId(), 11,
                    buffer, buffer.length);
            if (ret == -1) {
                Log.w(TAG, "opt: 11 not support!");
                if (mAIAuthListener != null) {
                    mAIAuthListener.onAuthFailed("opt: 11 not support!");
                }
            } else {
                String result = new String(buffer);
                Log.d(TAG, result);
                JSONObject jsObject;
                try {
                    jsObject = new JSONObject(result);
                    if (jsObject.has("success")) {
                        isSuccess = true;
                    } else {
                        error = jsObject.toString();
                        Log.e(TAG, error);
                    }
                } catch (JSONException e) {
                    error = "授权失败";
                    e.printStackTrace();
                }
                if (isSuccess) {
                    if (mAIAuthListener != null) {
                        mAIAuthListener.onAuthSuccess();
                    }
                } else {
                    if (mAIAuthListener != null) {
                        mAIAuthListener.onAuthFailed(error);
                    }
                }
            }
        } else {
            Log.w(TAG, "Please init engine first!");
            if (mAIAuthListener != null) {
                mAIAuthListener.onAuthFailed("Please init engine first!");
            }
        }
        return isSuccess;
    }

    /**
     * 初始化，需要设置AppKey和SecretKey，用于授权。
     *
     * @param appKey        AppKey
     * @param secretKey     SecretKey
     * @param activationKey 执行授权时，需要设置key
     */
    public void init(String appKey, String secretKey, String activationKey) {

        mConfig.setAppKey(appKey);
        mConfig.setSecretKey(secretKey);
        mConfig.setCloudEnable(false);

        String resDir = Util.getResourceDir(mConfig.getContext());
        // The serial-number setting may name two files separated by a comma: one in the app
        // resource directory and, when external storage is mounted, one in the storage root. If
        // the canonical path cannot be read, only the first file is used.
        String sn = resDir + File.separator + ".serialNum";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                sn = sn
                        + ","
                        + Environment.getExternalStorageDirectory()
                        .getCanonicalPath()
                        + File.separator + ".serialNum";
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        mConfig.setSerialNum(sn);

        mEngine = new AIEngine();
        // The Lua resource is copied before the engine starts, and the Lua path points at the same
        // name in the resource directory.
        Util.copyResource(mConfig.getContext(),
                mConfig.getLuaResName4AIEngine());
        mConfig.setLuaPath(Util.getResourceDir(mConfig.getContext())
                + File.separator + mConfig.getLuaResName4AIEngine());
        Log.d(TAG, mConfig.toString());
        // The engine receives the config as a string here, so setters such as setDBable only take
        // effect when called before init.
        mEngine.init(mConfig.toString(), mConfig.getContext());

        mInputJson = new JSONObject();
        try {
            mInputJson.put("activationKey", activationKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置DBable配置。
     *
     * @param bDBable DBable配置。
     */
    public void setDBable(String bDBable) {
        mConfig.setDBable(bDBable);
    }

    /**
     * 销毁引擎。
     */
    public void destroy() {

        // Only the native engine is released; the singleton and its fields remain.
        if (mEngine != null) {
            mEngine.destroy();
        }
    }
}
