/*
 * Holds one snapshot of navigation progress on top of the route data in RouteInfo: the camera
 * ahead, the car position, the matched link, point and step, road names, remaining distance and
 * time, speed limit and service area distance. Every field is a plain value with a setter and a
 * getter, and nothing is validated or derived. The copy constructor copies only the RouteInfo
 * part, and getPathRetainDistance overrides the RouteInfo version, so code holding a RouteInfo
 * reference to this object reads the field set here.
 */
package com.dorbevan.ailbs.navi.bean;

import com.dorbevan.ailbs.bean.GeoPoint;
import com.dorbevan.ailbs.bean.RouteInfo;

/**
 * 导航详细信息
 */
public class NaviInfo extends RouteInfo {

    /**
     *  前方固定测速摄像头坐标
     */
    private GeoPoint cameraCoord;
    /**
     * 前方固定测速摄像头距离
     */
    private int cameraDistance;
    /**
     * 摄像头类型
     */
    private int cameraType;
    /**
     * 车标地理坐标
     */
    private GeoPoint carCoord;
    /**
     * 车辆所在道路的link_id
     */
    private int curLink;
    /**
     * 匹配到的point_id
     */
    private int curPoint;
    /**
     * 当前道路名称
     */
    private String curRoadName;
    /**
     * 当前段位置
     */
    private int curStep;
    /**
     * 当前段剩余距离
     */
    private int curStepRetainDistance;
    /**
     * 当前段剩余时间
     */
    private int curStepRetainTime;
    /**
     *  方向信息
     */
    private int direction;

    /**
     * Set and read as a raw int; no range is checked.
     */
    private int iconType;
    /**
     * 限速值
     */
    private int limitSpeed;
    /**
     * 导航类型
     */
    private int naviType;
    /**
     * 下一段的道路名
     */
    private String nextRoadName;
    /**
     * 到达距离
     */
    private int pathRetainDistance;
    /**
     * 到达时间
     */
    private int pathRetainTime;
    /**
     * 到达服务区距离
     */
    private int serviceAreaDistance;

    /**
     * Leaves every int at 0 and every reference at null, so an unset field reads as 0 rather than
     * as unknown.
     */
    public NaviInfo() {
    }

    /**
     * Only the state RouteInfo copies is carried over; every field declared here starts at its
     * default, so new NaviInfo(info).getCurStep() is 0 and getCarCoord() is null whatever info
     * held.
     */
    public NaviInfo(NaviInfo info) {
        super(info);
    }

    /**
     * 前方固定测速摄像头坐标
     */
    public void setCameraCoord(GeoPoint cameraCoord) {
        // Keeps the GeoPoint reference as given, so later changes to that object show through this
        // snapshot.
        this.cameraCoord = cameraCoord;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public GeoPoint getCameraCoord() {
        return cameraCoord;
    }

    /**
     * 前方固定测速摄像头距离
     */
    public void setCameraDistance(int cameraDistance) {
        this.cameraDistance = cameraDistance;
    }

    public int getCameraDistance() {
        return cameraDistance;
    }

    /**
     * 摄像头类型
     */
    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getCameraType() {
        return cameraType;
    }

    /**
     * 车标地理坐标
     */
    public void setCarCoord(GeoPoint carCoord) {
        // Stores the reference as given, like setCameraCoord.
        this.carCoord = carCoord;
    }

    /**
     * Returns the stored reference, not a copy.
     */
    public GeoPoint getCarCoord() {
        return carCoord;
    }

    /**
     * 车辆所在道路的link_id
     */
    public void setCurLink(int curLink) {
        this.curLink = curLink;
    }

    public int getCurLink() {
        return curLink;
    }

    /**
     * 匹配到的point_id
     */
    public void setCurPoint(int curPoint) {
        this.curPoint = curPoint;
    }

    public int getCurPoint() {
        return curPoint;
    }

    /**
     * 当前道路名称
     */
    public void setCurRoadName(String curRoadName) {
        // Accepts null; the getter then returns null.
        this.curRoadName = curRoadName;
    }

    public String getCurRoadName() {
        return curRoadName;
    }

    /**
     * 当前段位置
     */
    public void setCurStep(int curStep) {
        this.curStep = curStep;
    }

    public int getCurStep() {
        return curStep;
    }

    /**
     * 当前段剩余距离
     */
    public void setCurStepRetainDistance(int curStepRetainDistance) {
        this.curStepRetainDistance = curStepRetainDistance;
    }

    public int getCurStepRetainDistance() {
        return curStepRetainDistance;
    }

    /**
     * 当前段剩余时间
     */
    public void setCurStepRetainTime(int curStepRetainTime) {
        this.curStepRetainTime = curStepRetainTime;
    }

    public int getCurStepRetainTime() {
        return curStepRetainTime;
    }

    /**
     * 方向信息
     */
    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * 图标类型
     */
    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public int getIconType() {
        return iconType;
    }

    /**
     * 当前的限速值
     */
    public void setLimitSpeed(int limitSpeed) {
        this.limitSpeed = limitSpeed;
    }

    public int getLimitSpeed() {
        return limitSpeed;
    }

    /**
     * 导航类型
     */
    public void setNaviType(int naviType) {
        this.naviType = naviType;
    }

    public int getNaviType() {
        return naviType;
    }

    /**
     * 下一段的道路名
     */
    public void setNextRoadName(String nextRoadName) {
        // Accepts null, like setCurRoadName.
        this.nextRoadName = nextRoadName;
    }

    public String getNextRoadName() {
        return nextRoadName;
    }

    /**
     * 到达的距离
     */
    public void setPathRetainDistance(int pathRetainDistance) {
        this.pathRetainDistance = pathRetainDistance;
    }

    /**
     * Reads only the field declared here, so after the copy constructor this returns 0, even when
     * the source NaviInfo held 500, until setPathRetainDistance is called.
     */
    @Override
    public int getPathRetainDistance() {
        return pathRetainDistance;
    }

    /**
     * 到达的时间
     */
    public void setPathRetainTime(int pathRetainTime) {
        this.pathRetainTime = pathRetainTime;
    }

    public int getPathRetainTime() {
        return pathRetainTime;
    }

    /**
     * 到服务区的距离
     */
    public void setServiceAreaDistance(int serviceAreaDistance) {
        // Stored as given; no check that it is non-negative.
        this.serviceAreaDistance = serviceAreaDistance;
    }

    public int getServiceAreaDistance() {
        return serviceAreaDistance;
    }
}
