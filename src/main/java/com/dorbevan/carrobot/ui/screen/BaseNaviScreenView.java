/*
 * Provides a default navigation screen that records its lifecycle stage and accepts every
 * NaviManager.NaviListener callback with an empty body. Each lifecycle method only sets
 * mPageState, so subclasses can check which stage the page is in. A subclass that overrides a
 * lifecycle method must call super to keep mPageState current. Until onCreateView runs, mPageState
 * is null.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;

import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.SettingManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Not abstract, so it can be used as is; every navigation, route, recorder and UI action callback
 * is a no-op until a subclass overrides it.
 */
public class BaseNaviScreenView extends BaseScreenView implements NaviManager.NaviListener {
    private static final String TAG = "BaseNaviScreenView";

    public BaseNaviScreenView(Context context) {
        this(context, null);
    }

    public BaseNaviScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each lifecycle override stores its own stage and nothing else; none of them check the
     * previous stage, so an out-of-order call simply overwrites it.
     */
    @Override
    public void onCreateView(Context context) {
        mPageState = State.CREATE;
    }

    @Override
    public void onStart(Bundle args) {
        mPageState = State.START;
    }

    @Override
    public void onResume(Bundle args) {
        mPageState = State.RESUME;
    }

    @Override
    public void onPause() {
        mPageState = State.PAUSE;
    }

    /**
     * Returns null, so this base saves nothing for a later start.
     */
    @Override
    public Bundle onStop() {
        mPageState = State.STOP;
        return null;
    }

    @Override
    public void onDestroy() {
        mPageState = State.DESTORY;
    }

    /**
     * Empty from here on: the listener methods take no action by default, and a subclass overrides
     * only the events it reacts to.
     */
    @Override
    public void onExitAction(UIAction action) {
    }

    @Override
    public void onTipNaviDlgAction() {
    }

    @Override
    public void onTipNaviAction() {
    }

    @Override
    public void onRecorderStart() {

    }

    @Override
    public void onRecorderStop() {

    }

    @Override
    public void onRecorderDetectVoice() {

    }

    @Override
    public void onRecorderError(int errorCode) {

    }

    @Override
    public void onRecorderResult(String message) {

    }

    @Override
    public void onRecorderRms(float average) {

    }

    @Override
    public void onTTSContent(String content) {
    }

    @Override
    public void onExitConfirmAction(UIAction action) {
    }

    @Override
    public void onDestinationConfirmedAction(PoiInfo mResult, JSONObject mNameInfo) {
    }

    @Override
    public void onDestinationConfirmedFinishedAction() {
    }

    @Override
    public void onNaviStartConfirmedAction(PoiInfo mStartInfo, PoiInfo mEndInfo, JSONObject mNameInfo) {
    }

    @Override
    public void onNaviNearByParkAction() {
    }

    @Override
    public void onShowOverallMapAction() {
    }

    @Override
    public void onShowTrafficAction(boolean isShow) {
    }

    @Override
    public void onMapControlAction(UIAction.ViewAction action) {
    }

    @Override
    public void onSelectStrategyAction(RouteStrategy strategy, String routeType) {
    }

    @Override
    public void onCountDownStartAction(UIAction action) {
    }

    @Override
    public void onPageAction(UIAction action) {
    }

    @Override
    public void onSelectIndexAction(UIAction action) {
    }

    @Override
    public void onNaviStart(RoutePlanRequest request) {
    }

    @Override
    public void onNaviEnd(long distance, int totalTime, int totalLight) {
    }

    @Override
    public void onCalculateRouteSuccess(QueryOption queryOption, RouteInfo routeInfo, boolean hasWarning) {
    }

    @Override
    public void onCalculateRouteFailure(QueryOption queryOption, int errorCode, boolean hasWarning) {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
    }

    public void onNaviPause() {

    }

    @Override
    public void onNaviError(int errorCode, String errorInfo) {

    }

    @Override
    public void onActionSel(String commandType, List<BaseInfo> results) {
    }

    @Override
    public void onActionDis(UIAction action) {
    }

    @Override
    public void onActionIni(UIAction action) {
    }

    @Override
    public void onActionSetCommSite(UIAction action) {
    }

    @Override
    public void onResumeAction(UIAction action) {
    }

    @Override
    public void onNaviResumeAction() {
    }

    public void onNaviResume() {

    }

    @Override
    public void onReCalculateRouteForYaw() {

    }

    @Override
    public void onReCalculateRouteForTraffic() {

    }

    @Override
    public void onTrafficStatusUpdate(NaviInfo naviInfo) {

    }

    @Override
    public void onGetNavigationText(QuerySource source, String text, boolean isStart) {

    }

    @Override
    public void onActionHistroySel(int index) {
    }

    @Override
    public void onHistoryPageAction(UIAction action) {
    }

    @Override
    public void onNaviRecalculateAction(RouteStrategy oldStrategy, RouteStrategy newStrategy) {
    }

    @Override
    public void onShowCross(boolean isShow, Bitmap bitmap) {

    }

    @Override
    public void onShowLaneInfo(boolean isShow, byte[] laneData, byte[] frontLaneData) {

    }

    @Override
    public void onFastNaviAction(PoiInfo poiInfo, RouteStrategy routeStrategy) {

    }

    @Override
    public void onPushNaviConfirm(String data,String message) {

    }

    @Override
    public void onPushNaviIgnore(UIAction action) {

    }

    @Override
    public void onNaviModeChange(SettingManager.SettingListener.NaviMode naviMode) {

    }

    /**
     * Constants follow lifecycle order, from creation to destruction, and are used as they are
     * named.
     */
    protected enum State {
        CREATE, START, RESUME, PAUSE, STOP, DESTORY
    }

    /**
     * Written only by the lifecycle methods above; null until onCreateView.
     */
    protected State mPageState;
}
