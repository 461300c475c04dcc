package com.dorbevan.ailbs.navi.listener;

import android.graphics.Bitmap;

import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;

/**
 * 导航监听
 */
public interface NaviListener {

    /**
     * 计算路径成功
     *
     * @param source 规控层传递
     * @param routeInfo 计算的路径详细信息
     * @param isRecalculateRoute true for a recalculation during navigation, false for the first plan
     */
    void onCalculateRouteSuccess(QueryOption source, RouteInfo routeInfo,
                                 boolean isRecalculateRoute);

    /**
     * 计算路径失败
     *
     * @param source 规控层传递
     * @param errorCode 失败错误码相应
     * @param isRecalculateRoute true for a recalculation during navigation, false for the first plan
     */
    void onCalculateRouteFailure(QueryOption source, int errorCode,
                                 boolean isRecalculateRoute);

    /**
     * 因偏航而重新计算路径
     */
    void onReCalculateRouteForYaw();

    /**
     * 因路况变更而重新计算路径
     */
    void onReCalculateRouteForTraffic();

    /**
     * 导航信息更新
     *
     * @param info 导航信息
     */
    void onNaviInfoUpdate(NaviInfo info);

    /**
     * 路况信息更新
     *
     * @param info 导航信息
     */
    void onTrafficStatusUpdate(NaviInfo info);

    /**
     * 导航错误回调
     *
     * @param errorCode 错误码
     * @param errorDetail 错误描述
     */
    void onNaviError(int errorCode, String errorDetail);

    /**
     * 导航结束
     *
     * @param useDistance 使用距离
     * @param useTime 使用时间
     * @param overSpeedCount 被超速次数
     */
    void onNaviEnd(long useDistance, int useTime, int overSpeedCount);

    /**
     * 导航播报音
     *
     * @param source speak resource
     * @param content speak content
     * @param needSpeak if speak ?
     */
    void onGetNavigationText(QuerySource source, String content, boolean needSpeak);


    /**
     * 显示路口放大图
     *
     * @param needShow if show content ?
     * @param bitmap the real content
     */
    void onShowCross(boolean needShow, Bitmap bitmap);

    /**
     * 显示车道信息
     *
     * @param needShow if show content ?
     * @param backLaneData the lanes' background codes
     * @param frontLaneData the lanes' highlighted arrow codes
     */
    void onShowLaneInfo(boolean needShow, byte[] backLaneData,
                        byte[] frontLaneData);

    /**
     * 导航开始
     * @param request 规控传递请求实例
     */
    void onNaviStart(RoutePlanRequest request);
}
