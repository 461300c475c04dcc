/*
 * Looks up the latest unfinished navigation destination saved in preferences and reports it
 * synchronously as a resume-POI result feedback message, then completes. The payload uses the same
 * {"pois": [...]} shape as PoiQueryTask and holds zero or one entry. cancel only removes this task
 * from AIServerConnector.
 */
package com.dorbevan.carrobot.sds.task;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.util.PrefHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 恢复导航
 */
public class ResumePoiQueryTask extends SdsTask {
    public ResumePoiQueryTask(String name, String state, JSONObject data) {
        super(name, state, data);
        setType(14);
    }

    @Override
    public void cancel() {

        AIServerConnector.getInstance().removeTask(this);
    }

    @Override
    public void onEvent(Object event) {

    }

    @Override
    public void execute() {
        PoiInfo poiInfo = PrefHelper.getLatestNoFinishNaviInfo(LauncherApplication.getInstance());
        AILog.d("SdsNaviResumePoiQuery", "getLatestNoFinishNaviInfo: " + poiInfo);
        JSONArray jsonArray = new JSONArray();
        // With no saved destination, or if toJson throws, the array stays empty and receivers get
        // "pois": [] rather than an error.
        if (poiInfo != null) {
            try {
                jsonArray.put(poiInfo.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SdsMessage feedbackMsg = new SdsMessage();
        feedbackMsg.setMsgId(SdsMsgId.MSG_RESUME_POI_RESULT);
        JSONObject resultObj = new JSONObject();
        try {
            AILog.d("SdsNaviResumePoiQuery", "pois: " + jsonArray.toString());
            resultObj.put("pois", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        feedbackMsg.setData(resultObj);
        // Feedback is sent before notifyComplete, so it reaches listeners ahead of the completion
        // signal.
        notifyFeedback(feedbackMsg);
        super.notifyComplete();
    }
}
