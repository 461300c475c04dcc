/*
 * Offers a parking lot near the destination once the car comes within 1000 m of it.
 * onDistanceChanged watches the remaining distance and, when it drops below 1000 m from above,
 * starts a nearby search around the destination. The callback sorts the results by distance to the
 * destination and keeps the nearest one only if it lies within 1000 m. It can then send a voice
 * prompt message and tell the listener. reset() drops any pending search and the destination so
 * that late results are ignored.
 */
package com.dorbevan.carrobot.navigation.logic;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.query.QueryDispatcher;
import com.dorbevan.ailbs.result.PoiInfoList;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.amap.geometry.GeoUtils;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.task.SdsMsgId;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyParkSearch {
    private PoiInfo destPoi;
    /**
     * Only stored and reported by its accessors; nothing else in this class reads it.
     */
    private boolean enabled;
    /**
     * The callback acts only while this is non-null, which is how reset() makes a late result do
     * nothing.
     */
    private Cancelable pendingRequest;
    private ParkSearchListener listener;
    private int lastDistance;
    /**
     * Decides whether a found lot is announced by voice; it is also passed to the listener, and
     * reset() sets it back to true.
     */
    private boolean speakResult = true;

    public interface ParkSearchListener {
        void onParkFound(PoiInfo poiInfo, boolean speak);
    }

    private ResultCallback searchCallback = new ResultCallback() {
        public void onSuccess(QueryOption option, QueryResult result) {
            List<PoiInfo> poiLists = ((PoiInfoList) result).getPois();
            AILog.d("NearByParkSearch", "onSuccess " + poiLists + " , requestUUID:" + pendingRequest + " ,destPoiInfo:" + destPoi);
            // Results are used only when the list is non-empty and neither a reset nor a cleared
            // destination has happened since the search started.
            if (poiLists.size() > 0 && pendingRequest != null && destPoi != null) {
                Collections.sort(poiLists, distanceComparator);
                AILog.d("NearByParkSearch", "Nearest Park Lists : " + poiLists, LogLevel.RELEASE);
                PoiInfo poiInfo = poiLists.get(0);
                // The nearest lot's distance is overwritten with the straight-line distance from
                // the destination in metres, and that value decides whether it is offered.
                poiInfo.setDistance((long) AMapUtils.calculateLineDistance(new LatLng(destPoi.getLatitude(), destPoi.getLongitude()), new LatLng(poiInfo.getLatitude(), poiInfo.getLongitude())));
                AILog.d("NearByParkSearch", "the Nearest Park PoiInfo : " + poiInfo, LogLevel.RELEASE);
                long distance = poiInfo.getDistance();
                // A distance of exactly 0 is rejected as well as anything over 1000 m; for
                // example, a lot 1200 m away is only logged.
                if (distance <= 0 || distance > 1000) {
                    AILog.d("NearByParkSearch", "the Nearest Park distance = " + distance + " ,threshold:0->1000", LogLevel.RELEASE);
                    return;
                }
                // The voice message carries the lot as a one-element pois array plus the prompt
                // text for the dialogue system.
                if (NearbyParkSearch.this.speakResult) {
                    SdsMessage sdsMessage = new SdsMessage();
                    sdsMessage.setMsgId(SdsMsgId.MSG_NAVI_NEARBY_PARK);
                    JSONObject destJsobj = new JSONObject();
                    try {
                        JSONArray poiLists_jsobj = new JSONArray();
                        poiLists_jsobj.put(poiInfo.toJson());
                        destJsobj.put("pois", poiLists_jsobj);
                        destJsobj.put("msg", "为您找到距离目的地最近的停车场，是否需要导航？");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sdsMessage.setData(destJsobj);
                    SdsBrain.getInstance().dispatchMessage(sdsMessage);
                }
                if (NearbyParkSearch.this.listener != null) {
                    NearbyParkSearch.this.listener.onParkFound(poiInfo, NearbyParkSearch.this.speakResult);
                }
            }
        }

        public void onFailure(QueryOption option, int errId, String errDesc) {
            AILog.d("NearByParkSearch", "onError errId:" + errId + " ,errDesc:" + errDesc, LogLevel.RELEASE);
        }
    };
    /**
     * Orders POIs nearest-first by distance to the current destination; with no destination, every
     * pair compares equal and the order is kept.
     */
    private final Comparator<PoiInfo> distanceComparator = new Comparator<PoiInfo>() {
        public int compare(PoiInfo lhs, PoiInfo rhs) {
            int result = 0;
            if (destPoi != null) {
                long lhsDist = GeoUtils.distanceMeters(destPoi.getLatitude(), destPoi.getLongitude(), lhs.getLatitude(), lhs.getLongitude());
                long rhsDist = GeoUtils.distanceMeters(destPoi.getLatitude(), destPoi.getLongitude(), rhs.getLatitude(), rhs.getLongitude());
                if (lhsDist < rhsDist) {
                    result = -1;
                } else if (lhsDist > rhsDist) {
                    result = 1;
                }
            }
            return result;
        }
    };

    /**
     * Triggers only on a downward crossing: for example, 1200 then 950 starts a search, while 950
     * then 800 does not, and a reading of exactly 1000 never triggers. After reset() the last
     * distance is 0, so a reading above 1000 m must come first.
     */
    public void onDistanceChanged(PoiInfo destPoiInfo, int distance, boolean speakResult) {
        if (this.lastDistance > 1000 && distance < 1000) {
            this.speakResult = speakResult;
            this.destPoi = destPoiInfo;
            startRequest(destPoiInfo);
        }
        // Recorded on every call, whether or not a search started, so the next call can detect the
        // crossing.
        this.lastDistance = distance;
    }

    /**
     * Same as onDistanceChanged with voice announcement on.
     */
    public void setDestination(PoiInfo poiInfo, int distance) {
        onDistanceChanged(poiInfo, distance, true);
    }

    public void setListener(ParkSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Also resets the last distance to 0, so the next search needs a fresh crossing from above
     * 1000 m.
     */
    public void reset() {
        this.lastDistance = 0;
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        this.speakResult = true;
        this.destPoi = null;
        AILog.d("NearByParkSearch", "reset");
    }

    /**
     * Any earlier search is cancelled first, then a nearby keyword search is run around the
     * destination and becomes the pending request.
     */
    private void startRequest(PoiInfo destPoiInfo) {
        cancelRequest();
        this.pendingRequest = QueryDispatcher.createNearbyQuery(MapEnv.buildNearbySearchOption(destPoiInfo, null, null, "停车场"), this.searchCallback, MapEnv.getSearchEngine(LauncherApplication.getAppContext()));
        AILog.d("NearByParkSearch", "startRequest nearby park , destPoiInfo = " + destPoiInfo, LogLevel.RELEASE);
    }

    private void cancelRequest() {
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            AILog.d("NearByParkSearch", "cancel request nearby park");
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
