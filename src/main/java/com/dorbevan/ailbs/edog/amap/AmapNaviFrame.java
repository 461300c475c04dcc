/*
 * Connects the AMapNavi singleton to a single EDogListener and filters navigation text and
 * traffic-facility updates by two flags, cameraEnabled and trafficEnabled. The flags also work as
 * a two-slot count for aimless mode. The first enable while both are off starts it, and the
 * disable that leaves both off stops it. The constructor registers this object with AMapNavi and
 * destroy removes it. The other listener callbacks are left empty.
 */
package com.dorbevan.ailbs.edog.amap;

import android.content.Context;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviStaticInfo;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.NaviStaticInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.edog.EDogEvent;
import com.dorbevan.ailbs.edog.EDogListener;

/**
 * describe: 高德组件
 */
public class AmapNaviFrame implements AMapNaviListener {

    Context context;
    EDogListener listener;

    /**
     * Together these flags decide which events pass the filters and whether aimless mode should be
     * running. Only the enable and disable methods change them.
     */
    boolean cameraEnabled = false;
    boolean trafficEnabled = false;

    public AmapNaviFrame(Context context) {
        this.context = context;
        getNavi().addAMapNaviListener(this);
    }

    /**
     * Fetches AMapNavi from its singleton on every use, with the context given at construction,
     * rather than keeping a reference.
     */
    private AMapNavi getNavi() {
        return AMapNavi.getInstance(context);
    }

    /**
     * Stops aimless mode but leaves both flags as they were.
     */
    public void destroy() {
        stopAimless();
        getNavi().removeAMapNaviListener(this);
    }

    public void enableTrafficInfo() {
        NaviSetting setting = getNavi().getNaviSetting();
        // Checked before the flag is set, so enabling while the other feed is already on, or
        // enabling twice, does not start aimless mode again.
        if (!cameraEnabled && !trafficEnabled) {
            //表示电子狗模块全部未启动 需要启动
            AMapNavi.getInstance(context).startAimlessMode(3);
        }
        setting.setTrafficInfoUpdateEnabled(true);
        trafficEnabled = true;
    }

    public void enableCameraInfo() {
        NaviSetting setting = getNavi().getNaviSetting();
        if (!cameraEnabled && !trafficEnabled) {
            //表示电子狗模块全部未启动 需要启动
            AMapNavi.getInstance(context).startAimlessMode(3);
        }
        setting.setCameraInfoUpdateEnabled(true);
        cameraEnabled = true;
    }

    public void disableCameraInfo() {
        NaviSetting setting = getNavi().getNaviSetting();
        setting.setCameraInfoUpdateEnabled(false);
        cameraEnabled = false;
        // Example: with both feeds on, disabling camera leaves traffic on, so aimless mode keeps
        // running. A later disableTrafficInfo finds both off and stops it.
        if (!cameraEnabled && !trafficEnabled) {
            stopAimless();
        }
    }

    public void disableTrafficInfo() {
        NaviSetting setting = getNavi().getNaviSetting();
        setting.setTrafficInfoUpdateEnabled(false);
        trafficEnabled = false;
        if (!cameraEnabled && !trafficEnabled) {
            stopAimless();
        }
    }

    /**
     * Sets both update switches on the shared NaviSetting back to true before stopping, and leaves
     * the flags untouched.
     */
    private void stopAimless() {
        NaviSetting setting = getNavi().getNaviSetting();
        setting.setTrafficInfoUpdateEnabled(true);
        setting.setCameraInfoUpdateEnabled(true);
        AMapNavi.getInstance(context).stopAimlessMode();
    }

    /**
     * Null detaches the consumer. Text and facility events are then dropped, although facility
     * arrays are still logged.
     */
    public void setListener(EDogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInitNaviFailure() {

    }

    @Override
    public void onInitNaviSuccess() {

    }

    @Override
    public void onStartNavi(int type) {

    }

    @Override
    public void onTrafficStatusUpdate() {

    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {

    }

    @Override
    public void onGetNavigationText(int type, String s) {
        AILog.d("EDogAmapFrame", "type=" + type + ",text=" + s + ",camera=" + cameraEnabled + ",traffic=" + trafficEnabled, LogLevel.RELEASE);
        if (listener != null) {
            // 类型8作为提示处理
            if (8 == type) {
                // Type 8 reaches onTip only while camera info is on; otherwise it is dropped.
                if (cameraEnabled) {
                    listener.onTip();
                }
            } else {
                // For other types, text that mentions traffic state (clear, congested, slow) is
                // dropped unless traffic info is on. Text that mentions cameras is dropped unless
                // camera info is on, and everything else passes. Example: with traffic off and
                // camera on, a congestion message is dropped and a camera message is forwarded. s
                // is read here, so it must be non-null for these types.
                if (trafficEnabled ||
                        (!(s.indexOf("畅通") >= 0 || s.indexOf("拥堵") >= 0 || s.indexOf("行驶缓慢") >= 0))) {
                    if (cameraEnabled || (!(s.indexOf("摄像") >= 0 || s.indexOf("照相") >= 0))) {
                        listener.onEDogText(s);
                    }
                }
            }
        }
    }

    @Override
    public void onEndEmulatorNavi() {

    }

    @Override
    public void onArriveDestination() {

    }

    @Override
    public void onArriveDestination(NaviStaticInfo naviStaticInfo) {

    }

    @Override
    public void onArriveDestination(AMapNaviStaticInfo aMapNaviStaticInfo) {

    }

    @Override
    public void onCalculateRouteSuccess() {

    }

    @Override
    public void onCalculateRouteFailure(int i) {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTrafficJam() {

    }

    @Override
    public void onArrivedWayPoint(int i) {

    }

    @Override
    public void onGpsOpenStatus(boolean enable) {

    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {

    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {

    }

    @Override
    public void showCross(AMapNaviCross aMapNaviCross) {

    }

    @Override
    public void hideCross() {

    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] aMapLaneInfos, byte[] bytes, byte[] bytes1) {

    }

    @Override
    public void hideLaneInfo() {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo aMapNaviTrafficFacilityInfo) {

    }

    @Override
    public void notifyParallelRoad(int i) {

    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] aMapNaviTrafficFacilityInfos) {
        // Only the camera flag gates this path; the traffic flag is not consulted.
        if (cameraEnabled && aMapNaviTrafficFacilityInfos != null && aMapNaviTrafficFacilityInfos.length > 0) {
            for (AMapNaviTrafficFacilityInfo fi :
                    aMapNaviTrafficFacilityInfos) {
                // Only the first entry whose broadcast type qualifies is sent, and then the method
                // returns. Each non-qualifying entry met before it logs the whole array, so k
                // misses log it k times.
                if (isEdogEvent(fi.getBroadcastType()) && listener != null) {
                    EDogEvent event = new EDogEvent();
                    event.type = fi.getBroadcastType();
                    event.distance = fi.getDistance();
                    event.coorY = fi.getCoorY();
                    event.coorX = fi.getCoorX();
                    event.speedLimit = fi.getLimitSpeed();
                    listener.onEDogEvent(event);
                    return;
                }
                AILog.d("EDogAmapFrame", "=====================", LogLevel.RELEASE);
                for (AMapNaviTrafficFacilityInfo l:
                     aMapNaviTrafficFacilityInfos) {
                    AILog.d("EDogAmapFrame", "type="+l.getBroadcastType(), LogLevel.RELEASE);
                    AILog.d("EDogAmapFrame", "dist="+l.getDistance(), LogLevel.RELEASE);
                    AILog.d("EDogAmapFrame", "limit="+l.getLimitSpeed(), LogLevel.RELEASE);
                    AILog.d("EDogAmapFrame", "x="+l.getCoorX()+",y="+l.getCoorY(), LogLevel.RELEASE);
                }
                AILog.d("EDogAmapFrame", "=====================", LogLevel.RELEASE);
            }
        }
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {

    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {

    }

    @Override
    public void onCalculateMultipleRoutesSuccess(int[] ints) {

    }

    /**
     * Any type outside these five returns false and is only logged by the caller.
     */
    private boolean isEdogEvent(int type) {
        // 作为电子狗事件上报的播报类型
        switch (type) {
            case 4:
            case 5:
            case 11:
            case 28:
            case 29:
                return true;
        }
        return false;
    }
}
