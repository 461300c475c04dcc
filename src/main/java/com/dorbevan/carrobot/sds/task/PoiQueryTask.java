/*
 * Searches for points of interest near the device's current position and returns them as a POI
 * result feedback message. execute reads the "poi", "type" and "modifier" fields and builds a
 * query option around the current location. It dispatches the query asynchronously and keeps the
 * Cancelable handle in poiQuery until the callback clears it or cancel runs. On success the
 * callback passes the list to onEvent, which normalises names, computes distances and sends the
 * feedback. Both success and failure are also reported to CountlyTracker together with the query
 * options.
 */
package com.dorbevan.carrobot.sds.task;

import com.quavador.AIError;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.query.QueryDispatcher;
import com.dorbevan.ailbs.result.PoiInfoList;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.sds.SdsMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiQueryTask extends SdsTask {

    /**
     * Non-null only while a query is in flight; both callback methods and cancel reset it to null.
     */
    private Cancelable poiQuery;
    private ResultCallback queryCallback = new ResultCallback() {
        @Override
        public void onSuccess(QueryOption options, QueryResult result) {
            // Cleared first so a later cancel does not try to cancel a query that has already
            // finished.
            poiQuery = null;

            // The cast assumes the search provider returns a PoiInfoList for a POI query.
            PoiInfoList results = (PoiInfoList) result;
            List<PoiInfo> pois = results.getPois();
            // onEvent is called directly with this list and casts it to ArrayList, so the list
            // must be an ArrayList.
            onEvent(pois);

            if (options != null) {
                try {
                    JSONObject json = new JSONObject(options.toString());
                    // The POI list is stored as its toString text inside the options JSON, so the
                    // tracked payload is a single string under "result".
                    json.put("poi", pois.toString());

                    Map<String, String> segmentation = new HashMap<>();
                    segmentation.put("result", json.toString());
                    CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent("Navi", "poiQuery"), segmentation);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(QueryOption options, int errId, String errDesc) {
            poiQuery = null;
            // The provider's errId is kept, but the user sees a fixed prompt; errDesc only goes to
            // the log and the tracking event.
            AIError error = new AIError(errId, "没找到，请重说");
            notifyError(error);
            AILog.d("SdsPoiQueryTask", "poi query errId: " + errId + " ,errDesc: " + errDesc, LogLevel.RELEASE);
            if (options != null) {
                try {
                    JSONObject json = new JSONObject(options.toString());
                    json.put("error", errId + "," + errDesc);
                    Map<String, String> segmentation = new HashMap<>();
                    segmentation.put("error", json.toString());
                    CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent("Navi", "poiQuery"), segmentation);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    /**
     * @param name     任务名
     * @param state    状态（on、off）
     * @param data     数据
     */
    public PoiQueryTask(String name, String state, JSONObject data) {
        super(name, state, data);
    }

    @Override
    public void execute() {
        JSONObject data = getData();
        // modifier defaults to null rather than "", so the option builder receives null when the
        // field is absent; poi and type default to "".
        String modifier = data.optString("modifier", null);
        String name = data.optString("poi", "");
        String type = data.optString("type", "");
        PoiInfo currentPoi = LocationManager2.getInstance().getCurrentPoi();
        // Without a current location no query is built; completion is signalled first and the
        // error is reported after it.
        if (currentPoi == null) {
            super.notifyComplete();

            notifyError(new AIError(34, "定位失败"));
            return;
        }
        QueryOption option = MapEnv.buildPoiQueryOption(currentPoi, name, modifier, type);
        // Results arrive later on queryCallback, so the notifyComplete below marks only that the
        // query was dispatched, not that results are ready.
        poiQuery = QueryDispatcher.createQuery(option, queryCallback, MapEnv.getSearchProvider(LauncherApplication.getContext()));
        super.notifyComplete();
    }

    @Override
    public void cancel() {
        // The null check makes cancel a no-op after the callback has run or when execute returned
        // early for a missing location.
        if (poiQuery != null) {
            poiQuery.cancel();
            poiQuery = null;
        }
    }

    @Override
    public void onEvent(Object event) {
        ArrayList<PoiInfo> pois = (ArrayList<PoiInfo>) event;
        JSONArray jsonArray = new JSONArray();

        for (PoiInfo item : pois) {
            String originName = item.getProcessedName();
            // Dots and spaces are stripped only from names that contain a dot: "A. B" becomes
            // "AB", while "A B" keeps its space.
            if (originName.contains(".")) {
                originName = originName.replace(".", "");
                originName = originName.replaceAll(" ", "");
            }
            item.setName(originName);
            // Distance from each POI to the current position is truncated to int; the location is
            // read again for every item rather than reusing the one captured in execute.
            item.setDistance((int) item.getPoint().distanceTo(new GeoPoint(LocationManager2.getInstance()
                    .getCurrentPoi().getLongitude(), LocationManager2.getInstance().getCurrentPoi().getLatitude())));
            AILog.d("SdsPoiQueryTask", item.toString());
            try {
                // An item whose toJson throws is left out of the array, and the remaining items
                // are still sent.
                jsonArray.put(item.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SdsMessage feedbackMsg = new SdsMessage();
        feedbackMsg.setMsgId(SdsMsgId.MSG_POI_RESULT);
        JSONObject resultObj = new JSONObject();
        try {
            AILog.d("AIQuery", "pois: " + jsonArray.toString());
            resultObj.put("pois", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        feedbackMsg.setData(resultObj);
        // Feedback is sent even when the provider returned no POIs, in which case "pois" is an
        // empty array.
        super.notifyFeedback(feedbackMsg);
    }

}
