/*
 * Builds JSON payloads for the setTraffic and setDog switches and posts a settings sync request
 * away from the UI thread. buildSettingsJson reads both switches from PrefHelper at call time, and
 * sendSettingsSync attaches that snapshot to the request. The per-switch methods build a
 * functionCode 3001 object for one switch and then call sendSettingsSync.
 */
package com.dorbevan.carrobot.edog;

import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.server.request.SettSyncRequest;
import com.dorbevan.carrobot.server.response.SettSyncResponse;
import com.dorbevan.util.PrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置同步管理器
 *
 */
public class SettingSyncManager {

    private SettingSyncManager() {
    }

    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile SettingSyncManager instance;

    /**
     * 单例方法
     *
     * @return 设置同步管理器
     */
    public static SettingSyncManager getInstance() {
        if (instance == null) {
            synchronized (SettingSyncManager.class) {
                if (instance == null) {
                    instance = new SettingSyncManager();
                }
            }
        }

        return instance;
    }

    /**
     * 构造设置JSON
     *
     * @return Json
     */
    public JSONObject buildSettingsJson() {
        JSONObject object = new JSONObject();

        try {
            // Full snapshot: e.g. with road state on and watch-dog state off the result is
            // {"functionCode":8007,"data":{"setTraffic":"on","setDog":"off"}}.
            object.put("functionCode", 8007);
            JSONObject data = new JSONObject();
            if (PrefHelper.isRoadStateOn(LauncherApplication.getAppContext())) {
                data.put("setTraffic", "on");
            } else {
                data.put("setTraffic", "off");
            }

            if (PrefHelper.isWatchDogStateOn(LauncherApplication.getAppContext())) {
                data.put("setDog", "on");
            } else {
                data.put("setDog", "off");
            }
            object.put("data", data);
        } catch (JSONException e) {
            // A JSONException is only printed, so the caller may get an object that is missing
            // some fields.
            e.printStackTrace();
        }
        return object;
    }

    private JSONObject buildBaseJson(){
        JSONObject object = new JSONObject();
        try {
            object.put("functionCode", 3001);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * 城市交通开关
     * @param on  开？
     */
    public void syncTrafficSetting(boolean on) {
        // E.g. on=true builds {"functionCode":3001,"data":{"setTraffic":"on"}} before handing it
        // to sendSettingsSync.
        JSONObject object = buildBaseJson();

        JSONObject data = new JSONObject();
        try {
            if (on) {
                data.put("setTraffic", "on");
            } else {
                data.put("setTraffic", "off");
            }

            object.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendSettingsSync(object);
    }

    /**
     * 电子狗开关
     * @param on  开？
     */
    public void syncDogSetting(boolean on) {
        JSONObject object = buildBaseJson();

        JSONObject data = new JSONObject();
        try {
            if (on) {
                data.put("setDog", "on");
            } else {
                data.put("setDog", "off");
            }

            object.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendSettingsSync(object);
    }

    /**
     * 发送设置同步请求
     *
     * @param object 参数
     */
    public void sendSettingsSync(JSONObject object) {
        SettSyncRequest request = new SettSyncRequest();
        // The request's settings come from buildSettingsJson, so they reflect the preferences at
        // the moment of sending.
        request.setSettings(buildSettingsJson());

        // sendInNoneUIThread performs the request away from the UI thread, and onSuccess also
        // reports whether the callback arrived on the main thread.
        HttpTrigger.sendInNoneUIThread(request, new ResponseHandler() {
            @Override
            public void onSuccess(Object obj, boolean triggeredInMainThread) {
                // The response object must be a SettSyncResponse; any other type throws
                // ClassCastException here.
                SettSyncResponse response = (SettSyncResponse) obj;
                handleSyncResponse(response, triggeredInMainThread);
            }

            @Override
            public void onFailure(int errCode) {

            }

            public void handleSyncResponse(SettSyncResponse response, boolean triggeredInMainThread) {
                // 服务器是否返回成功
                if (response.getServiceStatus() == 2000) {

                }
            }

        });
    }

}
