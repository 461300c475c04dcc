/*
 * Runs a native engine with uploading on and cloud off, and forwards JSON logs to it. The single
 * instance is built on the first getInstance call. The temp-directory, upload and setDBable
 * setters only change the config, so they must be called before init, which serialises the config
 * into the engine. After init, postJSON sends data through native option 5 and setNetWorkState
 * passes a network label to the engine. Before init, both only log or return.
 */
package com.quavador.speech;

import android.content.Context;
import android.text.TextUtils;

import com.quavador.AIEngine;
import com.quavador.AIEngineConfig;
import com.quavador.common.Log;
import com.quavador.common.Util;

import java.io.File;

import org.json.JSONObject;

/**
 * 录音回传模块，可以将结果等信息上传到指定的服务器。
 */
public class AIUploadEngine {
    public final static String TAG = AIUploadEngine.class.getSimpleName();
    private static AIUploadEngine mInstance;
    private AIEngine mEngine;
    private AIEngineConfig mConfig;

    private AIUploadEngine(Context context) {
        mConfig = new AIEngineConfig(context, false);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static AIUploadEngine getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AIUploadEngine(context);
        }
        return mInstance;
    }

    /**
     * 后台上传数据。
     *
     * @param cloudLog JSONObject格式的数据
     */
    public void postJSON(JSONObject cloudLog) {
        // A null log, or an engine that has not started, is dropped with a warning. A -1 return
        // from the option call is only logged, so callers get no error.
        if (mEngine != null && cloudLog != null) {
            Log.d(TAG, "post:" + cloudLog.toString());
            byte[] opt5 = cloudLog.toString().getBytes();
            int ret = AIEngine.aiengine_opt(mEngine.getEngineId(), 5, opt5,
                    opt5.length);
            if (ret == -1) {
                Log.w(TAG, "upload result failed");
            }
        } else {
            Log.w(TAG, "post log failed!");
        }
    }

    /**
     * 设置临时文件的存放位置。
     *
     * @param tmpdir 临时文件的存放位置。
     */
    public void setTmpDir(String tmpdir) {
        mConfig.setTmpDir(tmpdir);
    }

    /**
     * 设置临时文件目录的最大大小。
     *
     * @param maxSize 最大大小
     */
    public void setTmpDirMaxSize(int maxSize) {
        mConfig.setTmpDirMaxSize(maxSize);
    }

    /**
     * 设置回传服务器地址。
     *
     * @param uploadServer 上传服务器地址
     */
    public void setUploadServer(String uploadServer) {
        mConfig.setUploadServer(uploadServer);
    }

    /**
     * 设置上传间隔。
     *
     * @param uploadInterval 间隔时间
     */
    public void setUploadInterval(int uploadInterval) {
        mConfig.setUploadInterval(uploadInterval);
    }

    /**
     * 设置上传队列大小。
     *
     * @param uploadQueueSize 上传队列最大大小
     */
    public void setUploadQueueSize(int uploadQueueSize) {
        mConfig.setUploadQueueSize(uploadQueueSize);
    }

    /**
     * 设置是否允许用户录音数据上传后台。
     *
     * @param uploadDnnEnable true 上传，false 不上传
     */
    public void setUploadDnnEnable(boolean uploadDnnEnable) {
        mConfig.setUploadDnnEnable(uploadDnnEnable);
    }

    /**
     * 设置网络状态，仅在引擎初始化后生效。
     *
     * @param netWorkState 取值如："NULL"，"WIFI"。
     */
    public void setNetWorkState(String netWorkState) {
        // Calls before init, or with a null or empty label, are ignored.
        if (mEngine != null) {
            if (!TextUtils.isEmpty(netWorkState)) {
                mEngine.setInfo(2, netWorkState.getBytes());
            }
        }
    }

    /**
     * 启动引擎。
     */
    public void init() {
        mConfig.setCloudEnable(false);
        mEngine = new AIEngine();
        Util.copyResource(mConfig.getContext(),
                mConfig.getLuaResName4AIEngine());
        mConfig.setLuaPath(Util.getResourceDir(mConfig.getContext())
                + File.separator + mConfig.getLuaResName4AIEngine());
        mConfig.setUploadEnable(true);
        Log.d(TAG, mConfig.toString());
        mEngine.init(mConfig.toString(), mConfig.getContext());
        // The initial state depends on whether Wi-Fi is connected at init time; later network
        // changes reach the engine only if a caller calls setNetWorkState again.
        if (Util.isWifiConnected(mConfig.getContext())) {
            setNetWorkState("WIFI");
        } else {
            setNetWorkState("NULL");
        }
    }

    /**
     * 设置DBable配置。
     *
     * @param database DBable配置。
     */
    public void setDBable(String database) {
        mConfig.setDBable(database);
    }

    /**
     * 销毁引擎
     */
    public void destroy() {
        // Releases the native engine if init ran; the config and the singleton remain.
        if (mEngine != null) {
            mEngine.destroy();
        }
    }
}
