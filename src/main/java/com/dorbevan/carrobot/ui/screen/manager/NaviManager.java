/*
 * Routes voice-dialog navigation commands to registered screen listeners and drives route planning
 * for the launcher's navigation screens. onUIAction switches on each UIAction's view action,
 * parses destination, POI-list, push-message and strategy data out of its JSON payload, and fans
 * the result out to every registered NaviListener; listeners are also registered with the
 * NaviFacade so they receive its navigation callbacks. Shared state in the singleton links these
 * steps: the destination confirmed in one action is reused when navigation start is confirmed,
 * when a fast recalculation runs and in route error messages. The strategy chosen by startNavi is
 * saved for later fast navigation. setCurrentState tracks which screen is showing, feeds page
 * timing to CountlyTracker and, together with a background flag, decides whether isNavigating
 * reports true.
 */
package com.dorbevan.carrobot.ui.screen.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quavador.AIError;
import com.amap.api.navi.AMapNavi;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.ailbs.navi.NaviFacade;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.database.NaviDBHelper;
import com.dorbevan.carrobot.navigation.logic.HomeCompanyTrafficManager;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.ui.set.SetLimitCarView;
import com.dorbevan.util.PrefHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton obtained through getInstance; the private constructor starts in IDLE and binds the
 * shared NaviFacade, and mListeners, inherited from BaseManager, is the collection every dispatch
 * method walks.
 */
public class NaviManager extends BaseManager {

    protected static final String TAG = "NaviManager";
    /**
     * Lazily created single instance; getInstance is synchronized so concurrent first calls still
     * create only one.
     */
    private static NaviManager mNaviManager;
    /**
     * Current screen, changed only through setCurrentState or release.
     */
    private ScreenState mScreenState;
    /**
     * Destination taken from the latest confirmed or fast-navi action; reused by start
     * confirmation, fast recalculation and the route-error text, and cleared by release.
     */
    private PoiInfo mDestConfirmedPoiInfo;
    /**
     * Keys carried in an action extra under "key"; convertToStrategy maps each to a RouteStrategy.
     */
    public static final String STRATEGY_DEFAULT = "Default";
    public static final String STRATEGY_SAVEMONEY = "SaveMoney";
    public static final String STRATEGY_AVOIDCONGESTION = "AvoidCongestion";
    public static final String STRATEGY_FAST = "FastestTime";
    public static final String STRATEGY_NOEXPRESSWAYS = "NoExpressways";
    public static final String STRATEGY_SHORTDISTANCE = "ShortDistance";
    /**
     * Endpoints actually handed to route planning by startNavi, as opposed to the merely confirmed
     * destination.
     */
    private PoiInfo mFinalDestPoiInfo;
    private PoiInfo mFinalStartPoiInfo;
    /**
     * Strategy of the current route: set by startNavi, reset by release from the avoid-congestion
     * preference, and reported as the old strategy when a recalculation is requested.
     */
    private RouteStrategy mSelectedStrategy;
    /**
     * Strategy the user asked for in the last recalculation action; onFastNaviAction uses it when
     * the action is marked as a recalculation.
     */
    private RouteStrategy mUserRecalculateStrategy;
    /**
     * Matches any name containing the parking-lot word, so a destination that is itself a parking
     * lot turns off the nearby-parking query.
     */
    private final String REGEX_PARK = "(.*停车场.*)";
    /**
     * Starts true; getPoiInfo and onNaviStartConfirmedAction turn it off, release restores it.
     */
    private boolean mIsNeedQueryNearByPark = true;
    /**
     * Set by changeNavigatingToBackgroundState; keeps isNavigating true while no navigating screen
     * state is showing, and cleared whenever the state becomes IDLE or NAVIEND.
     */
    private boolean mIsNavigatInBackground;
    /**
     * Shared navigation facade; every call to it passes the map environment from MapEnv.
     */
    private NaviFacade aiNavigator;

    /**
     * Callbacks the manager fans out; implementations must also satisfy the library's navigation
     * listener, because registerListener casts every listener to it.
     */
    public interface NaviListener extends com.dorbevan.ailbs.navi.listener.NaviListener,BaseListener{
        void onNaviStartConfirmedAction(PoiInfo latestStartPOI, PoiInfo finalPOI, JSONObject extra);//导航确定开始操作

        void onFastNaviAction(PoiInfo poiInfo, RouteStrategy strategy);

        void onDestinationConfirmedAction(PoiInfo poiInfo, JSONObject extra);//目的地确定操作

        void onExitConfirmAction(UIAction action);//退出导航确认

        void onNaviNearByParkAction();//导航附近停车场

        void onShowOverallMapAction();//导航  全览

        void onExitAction(UIAction action);//退出导航

        void onShowTrafficAction(boolean visible);//显示路况

        void onMapControlAction(UIAction.ViewAction action);//地图方向与缩放

        void onPushNaviConfirm(String name,String src);//PUSHNAVI消息处理

        void onPushNaviIgnore(UIAction action);//PUSHNAVI忽略消息处理

        void onResumeAction(UIAction action);//导航  继续

        void onNaviResumeAction();//导航继续

        void onNaviRecalculateAction(RouteStrategy oldStrategy, RouteStrategy newStrategy);//导航  重新计算

        void onNaviModeChange(SettingManager.SettingListener.NaviMode mode);//导航模式切换

        void onActionIni(UIAction action);//初始调用

        void onActionSetCommSite(UIAction action);//初始化导航地址

        void onActionDis(UIAction action);

        void onActionSel(String question, List<BaseInfo> pois);//选择语音导航信息

        void onSelectIndexAction(UIAction action);

        void onPageAction(UIAction action);//导航  分页栏

        void onHistoryPageAction(UIAction action);//历史分页

        void onDestinationConfirmedFinishedAction();

        void onCountDownStartAction(UIAction action);

        void onSelectStrategyAction(RouteStrategy strategy, String key);//选择策略

        void onActionHistroySel(int index);//历史记录选择

        void onTipNaviAction();//显示警告

        void onTipNaviDlgAction();//显示警告对话框

    }
    //支持的状态
    public enum ScreenState {
        IDLE,//默认未进入语音导航模块
        INIT,//导航主界面
        ASKCOMMSITE,//是否要设置家和单位的地址
        DISPLAY,
        SELECT,//导航选择
        MAPLOADING,//地图加载中
        MARK,//地图显示
        SELECT_STATEGY,//选择路径计划策略
        SELECT_STATEGY_COUNTDOWN,//选择路径计划策略倒计时
        FASTNAVI,//立即导航
        CALCULATED,//路径计算
        NAVIGATING,//地图导航中
        NAVIGATING_SEARCHPARK,//地图导航中寻找停车场
        RECALCULATEROUTE,//重新计算路径
        NAVIEND,//导航结束
        NAVIEXIT_CONFIRM,//确认退出导航
        SEARCHING,//查询中
        SEARCHING_RESULE;//查询结果

        /**
         * Enum constants are single shared instances, so these fields are global per state: a
         * value set when switching to a state stays on that constant for every reader until reset
         * clears it.
         */
        public PoiInfo poiInfo;// 切换页面时需要携带的兴趣点信息
        public Object extraData;// 切换页面时需要携带的额外信息
        public boolean fasterStart;// 触发下一个页面时，是否进行快速跳转，不进行预处理

        public PoiInfo getPoiInfo() {
            return poiInfo;
        }

        public void setPoiInfo(PoiInfo poiInfo) {
            this.poiInfo = poiInfo;
        }

        public void setExtraData(Object extraData) {
            this.extraData = extraData;
        }

        public void setFasterStart(boolean fasterStart) {
            this.fasterStart = fasterStart;
        }

        /**
         * Returns the three carried fields to their defaults; without it a reused constant keeps
         * the values from its last use.
         */
        public void reset() {
            this.fasterStart = false;
            this.extraData = null;
            this.poiInfo = null;
        }
    }

    public static synchronized NaviManager getInstance() {
        if (mNaviManager == null) {
            mNaviManager = new NaviManager();
        }
        return mNaviManager;
    }

    private NaviManager() {
        mScreenState = ScreenState.IDLE;
        aiNavigator = NaviFacade.getInstance();
    }

    @Override
    public void registerListener(BaseListener listener) {
        // The base class keeps the listener for UI dispatch and the facade gets the same object
        // for navigation events in the current map environment; a listener that does not implement
        // the library's NaviListener fails the cast with ClassCastException.
        super.registerListener(listener);
        aiNavigator.addListener(MapEnv.getEnv(LauncherApplication.getInstance()),(com.dorbevan.ailbs.navi.listener.NaviListener) listener);
    }

    @Override
    public void unRegisterListener(BaseListener listener) {
        // Removes the listener from both places registerListener added it to, so it stops
        // receiving UI actions and facade callbacks alike.
        super.unRegisterListener(listener);
        aiNavigator.removeListener(MapEnv.getEnv(LauncherApplication.getInstance()),(com.dorbevan.ailbs.navi.listener.NaviListener)listener);
    }

    public PoiInfo getDestPoiInfo() {
        return mFinalDestPoiInfo;
    }

    public PoiInfo getStartPoiInfo() {
        return mFinalStartPoiInfo;
    }

    /**
     * Each dispatcher of this form walks mListeners, skips null entries and casts each to
     * NaviListener before calling the matching callback.
     */
    private void onActionIni(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onActionIni(action);
            }
        }
    }

    private void onActionSetCommSite(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onActionSetCommSite(action);
            }
        }
    }

    private void onActionDis(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onActionDis(action);
            }
        }
    }

    private void onActionSel(UIAction action) {
        // The spoken prompt from the action output goes out together with the candidate POIs
        // parsed from the action's data rows.
        List<BaseInfo> poiInfos = parserPOISel(action);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onActionSel(String.valueOf(action.getOutput()), poiInfos);
            }
        }
    }

    /**
     * The index is parsed again for each listener by action.parseIndex.
     */
    private void onActionHistorySel(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onActionHistroySel(action.parseIndex());
            }
        }
    }

    /**
     * Builds one PoiInfo per row of the action's data array, reading name, coordinates, address
     * and distance with org.json opt getters, so a missing field gives an empty string, NaN or 0
     * rather than an error. A row that is not an object throws JSONException, which is caught;
     * rows already converted are kept and the rest dropped, so the list can be short or empty.
     */
    public static List<BaseInfo> parserPOISel(UIAction action) {
        JSONArray jsonarray = action.getDbData();
        List<BaseInfo> poiInfos = new ArrayList<>();
        try {
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonObject = jsonarray.getJSONObject(i);
                PoiInfo poiInfo = new PoiInfo();
                poiInfo.setName(jsonObject.optString("name"));
                poiInfo.setLatitude(jsonObject.optDouble("latitude"));
                poiInfo.setLongitude(jsonObject.optDouble("longitude"));
                poiInfo.setAddress(jsonObject.optString("address"));
                poiInfo.setDistance(jsonObject.optLong("distance"));
                poiInfos.add(poiInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AILog.d(TAG, "poiInfos:" + poiInfos);
        return poiInfos;
    }

    private void onSelectIndexAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onSelectIndexAction(action);
            }
        }
    }

    private void onPageAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onPageAction(action);
            }
        }
    }

    private void onHistoryPageAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onHistoryPageAction(action);
            }
        }
    }

    /**
     * The destination is parsed and stored before dispatch, so listeners and later actions see the
     * same PoiInfo.
     */
    private void onDestinationConfirmedAction(final JSONArray uiDbData, final JSONObject extra) {
        PoiInfo poiInfo = getPoiInfo(uiDbData, extra);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onDestinationConfirmedAction(poiInfo, extra);
            }
        }
    }

    /**
     * Builds the confirmed destination from the first data row, stores it in mDestConfirmedPoiInfo
     * and decides the nearby-parking flag. If reading row 0 throws JSONException, the field is not
     * touched and its previous value is returned.
     */
    private PoiInfo getPoiInfo(final JSONArray uiDbData, JSONObject extra) {
        try {
            JSONObject jo = uiDbData.getJSONObject(0);
            double latitude = jo.optDouble("latitude");
            double longitude = jo.optDouble("longitude");
            String name = jo.optString("name");
            String address = jo.optString("address");
            long distance = jo.optLong("distance");
            // Cleared here so the home/company branch starts without the previous destination and
            // the fallback below can tell whether that branch produced one.
            mDestConfirmedPoiInfo = null;
            if (name != null) {
                // A name containing the parking-lot word sets the flag false; any other name,
                // including an empty one, sets it true.
                mIsNeedQueryNearByPark = name.matches(REGEX_PARK) ? false : true;
            } else {
                mIsNeedQueryNearByPark = true;
            }
            if(HomeCompanyTrafficManager.getInstance().handleGoToCommSite(extra)){//判断handleAction是否由“去公司/回家”触发
                mDestConfirmedPoiInfo = HomeCompanyTrafficManager.getInstance().resolveCommSite(mDestConfirmedPoiInfo, extra);//解析“去公司/回家”
                // Home/company trips never query nearby parking, whatever the spoken name.
                mIsNeedQueryNearByPark = false;
                AILog.d(TAG,"isCommSite: " + mDestConfirmedPoiInfo + " ,sds:["+name+" ,address:"+address+"]",LogLevel.RELEASE);
            }
            AILog.d(TAG,"name:"+name+" ,extraDataJson:"+extra+" ,IsNeedQueryNearByPark:"+mIsNeedQueryNearByPark,LogLevel.RELEASE);
            // Used when the home/company branch did not run or resolved to null: the destination
            // is built from the spoken row's own fields.
            if (mDestConfirmedPoiInfo == null) {
                mDestConfirmedPoiInfo = new PoiInfo();
                mDestConfirmedPoiInfo.setName(name);
                mDestConfirmedPoiInfo.setLatitude(latitude);
                mDestConfirmedPoiInfo.setLongitude(longitude);
                mDestConfirmedPoiInfo.setAddress(address);
                mDestConfirmedPoiInfo.setDistance(distance);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mDestConfirmedPoiInfo;
    }

    private void onDestinationConfirmedFinishedAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onDestinationConfirmedFinishedAction();
            }
        }
    }

    /**
     * If the extra is a set-home/company command, the destination confirmed earlier is saved as
     * that site before listeners are told to start.
     */
    private void onNaviStartConfirmedAction(final UIAction action) {
        boolean isReplaceCommSite = false;
        if(action != null && isReplaceCommSite(action.getExtra())){
            isReplaceCommSite = true;
        }
        if(isReplaceCommSite){
            HomeCompanyTrafficManager.getInstance().setCommSite(mDestConfirmedPoiInfo,action.getExtra());
            mIsNeedQueryNearByPark = false;
            AILog.d(TAG,"onNaviStartConfirmedAction setNaviCommonSite: "+mDestConfirmedPoiInfo+" ,action: "+action+" ,IsNeedQueryNearByPark:"+mIsNeedQueryNearByPark,LogLevel.RELEASE);
        }
        // The start point is the current location at the moment of confirmation, not the one
        // recorded by startNavi.
        PoiInfo latestStartPOI = getLatestStartPOI();
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onNaviStartConfirmedAction(latestStartPOI, mDestConfirmedPoiInfo, action.getExtra());
            }
        }
    }

    /**
     * These three checks only delegate to HomeCompanyTrafficManager with the action's extra.
     */
    public boolean isReplaceCommSite(JSONObject extra){
        return HomeCompanyTrafficManager.getInstance().isCommSiteCommand(extra);
    }

    public boolean isReplaceHomeCommSite(JSONObject extra){
        return HomeCompanyTrafficManager.getInstance().isSetHome(extra);
    }

    public boolean isReplaceCompanyCommSite(JSONObject extra){
        return HomeCompanyTrafficManager.getInstance().isSetCompany(extra);
    }

    private void onNaviNearByParkAction() {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onNaviNearByParkAction();
            }
        }
    }

    private void onShowOverallMapAction() {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onShowOverallMapAction();
            }
        }
    }

    private void onShowTrafficAction(boolean visible) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onShowTrafficAction(visible);
            }
        }
    }

    private void onMapControlAction(UIAction.ViewAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onMapControlAction(action);
            }
        }
    }

    private void onCountDownStartAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onCountDownStartAction(action);
            }
        }
    }

    /**
     * key is null when the action has no extra and the empty string when the extra lacks "key";
     * listeners get both it and the mapped strategy.
     */
    private void onSelectStrategyAction(UIAction action) {
        String key = null;
        if (null != action.getExtra()) {
            key = action.getExtra().optString("key");
        }
        RouteStrategy strategy = convertToStrategy(action);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onSelectStrategyAction(strategy, key);
            }
        }
    }

    /**
     * Maps the extra's "key" to a strategy. Several keys share a result: AvoidCongestion and
     * FastestTime both give AvoidCongestionAndFast, NoExpressways and SaveMoney both give
     * AvoidCongestionAndNoExpressways. A missing extra, missing key or unknown key falls through
     * to AvoidCongestionAndFast.
     */
    private RouteStrategy convertToStrategy(UIAction action) {
        String key = null;
        if (null != action.getExtra()) {
            key = action.getExtra().optString("key");
        }
        if (STRATEGY_AVOIDCONGESTION.equals(key)) {
            return RouteStrategy.AvoidCongestionAndFast;
        } else if (STRATEGY_DEFAULT.equals(key)) {
            return RouteStrategy.DrivingDefault;
        } else if (STRATEGY_FAST.equals(key)) {
            return RouteStrategy.AvoidCongestionAndFast;
        } else if (STRATEGY_NOEXPRESSWAYS.equals(key)) {
            return RouteStrategy.AvoidCongestionAndNoExpressways;
        } else if (STRATEGY_SHORTDISTANCE.equals(key)) {
            return RouteStrategy.DrivingShortDistance;
        } else if (STRATEGY_SAVEMONEY.equals(key)) {
            return RouteStrategy.AvoidCongestionAndNoExpressways;
        }
        return RouteStrategy.AvoidCongestionAndFast;
    }

    private void onExitConfirmAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onExitConfirmAction(action);
            }
        }
    }

    private void onResumeAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onResumeAction(action);
            }
        }
    }

    private void onTipNaviAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onTipNaviAction();
            }
        }
    }

    private void onTipNaviDlgAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onTipNaviDlgAction();
            }
        }
    }

    /**
     * Stores the requested strategy so a later fast-navi action marked recalculate can reuse it,
     * and reports it next to the current route's strategy.
     */
    private void onNaviRecalculateAction(UIAction action) {
        mUserRecalculateStrategy = convertToStrategy(action);
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onNaviRecalculateAction(mSelectedStrategy, mUserRecalculateStrategy);
            }
        }
    }

    /**
     * Picks destination and strategy from one of two sources. When the extra has a "recalculate"
     * entry, the stored confirmed destination and the last recalculation strategy are reused;
     * otherwise the destination is parsed from the data rows and the strategy is read from the
     * saved preference ordinal. Example: startNavi with DrivingShortDistance saves its ordinal, so
     * the next plain fast-navi action resolves values()[ordinal] back to DrivingShortDistance.
     */
    private void onFastNaviAction(UIAction action) {
        PoiInfo poiInfo = null;
        RouteStrategy strategy = RouteStrategy.AvoidCongestionAndFast;
        String recalculate = null;
        JSONObject extra = action.getExtra();
        if (extra != null) {
            // The null fallback means only an absent key leaves recalculate null; any present
            // value, even an empty one, takes the recalculation path.
            recalculate = extra.optString("recalculate", null);
            if (recalculate != null) {
                poiInfo = mDestConfirmedPoiInfo;
                strategy = mUserRecalculateStrategy;
            }
        }
        if (recalculate == null) {
            JSONArray uiDbData = action.getDbData();
            poiInfo = this.getPoiInfo(uiDbData, extra);
            strategy = RouteStrategy.values()[PrefHelper.getRouteStrategy(LauncherApplication.getAppContext())];
        }
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onFastNaviAction(poiInfo, strategy);
            }
        }
    }

    /**
     * Returns the first data row as the push payload, or null when the data array is null or
     * empty; the cast assumes that row is a JSON object.
     */
    public static JSONObject parsePushMsg(UIAction action) {
        JSONArray jsonArray = action.getDbData();
        if (null != jsonArray && jsonArray.length() > 0) {
            return (JSONObject) jsonArray.opt(0);
        }
        return null;
    }

    /**
     * Sends the row's "name" as the address and "src" as the push message id; nothing is
     * dispatched when there is no row.
     */
    private void onPushNaviConfirm(UIAction action) {
        JSONObject jsonObject = parsePushMsg(action);
        if (null != jsonObject) {
            String address = jsonObject.optString("name");
            String pushMsgID = jsonObject.optString("src");
            for (BaseListener listener : mListeners) {
                if (listener != null) {
                    ((NaviListener)listener).onPushNaviConfirm(address, pushMsgID);
                }
            }
        }
    }

    private void onPushNaviIgnore(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onPushNaviIgnore(action);
            }
        }
    }

    private void onNaviMode(SettingManager.SettingListener.NaviMode naviMode) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onNaviModeChange(naviMode);
            }
        }
    }

    private void onNaviResumeAction() {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onNaviResumeAction();
            }
        }
    }

    /**
     * After listeners are notified, the manager itself jumps to the main page only when no
     * listener is registered and the base-class exit check agrees, so an exit still leaves the
     * navigation screen when no screen is listening.
     */
    private void onExitAction(UIAction action) {
        for (BaseListener listener : mListeners) {
            if (listener != null) {
                ((NaviListener)listener).onExitAction(action);
            }
        }
        if (mListeners.size() == 0 && goToMainPageWhenExit(action)) {
            getJumper().onMainAction(new UIAction());
        }
    }

    /**
     * Dispatches one voice-dialog action by its view action. Most branches leave handled true;
     * exit, the two tip pages and the error page set it false, and those actions are then removed
     * from the base class's cache. View actions not listed fall through with handled true and no
     * dispatch.
     */
    @Override
    public boolean onUIAction(UIAction action) {
        super.onUIAction(action);
        boolean handled = true;
        switch (action.getViewAction()) {
            case VIEW_ACTION_INI:
                onActionIni(action);
                break;
            case VIEW_ACTION_NAVI_SETCOMMSITE://初始化导航地址
                onActionSetCommSite(action);
                break;
            case VIEW_ACTION_DIS:
                onActionDis(action);
                break;
            case VIEW_ACTION_EXIT:
                onExitAction(action);
                handled = false;
                break;
            case VIEW_ACTION_SEL:
                onActionSel(action);
                break;
            case VIEW_ACTION_HISTORY_SEL_INDEX:
                onActionHistorySel(action);
                break;
            case VIEW_ACTION_SEL_INDEX:
                onSelectIndexAction(action);
                break;
            case VIEW_ACTION_PAGE:
                onPageAction(action);
                break;
            case VIEW_ACTION_HISTROY_PAGE:
                onHistoryPageAction(action);
                break;
            case VIEW_ACTION_DESTINATION_CONFIRMED:
                onDestinationConfirmedAction(action.getDbData(), action.getExtra());
                break;
            case VIEW_ACTION_DESTINATION_CONFIRM_COMPLETE:
                onDestinationConfirmedFinishedAction(action);
                break;
            case VIEW_ACTION_NAVI_START_CONFIRM:
                onNaviStartConfirmedAction(action);
                break;
            case VIEW_ACTION_COUNTDOWN:
                onCountDownStartAction(action);
                break;
            case VIEW_ACTION_STRATEGY_SELECT:
                onSelectStrategyAction(action);
                break;
            case VIEW_ACTION_NAVI_NEARBY_PARK:
                onNaviNearByParkAction();
                break;
            case VIEW_ACTION_NAVI_SHOW_OVERALL_MAP:
                onShowOverallMapAction();
                break;
            case VIEW_ACTION_NAVI_EXIT_CONFIRM:
                onExitConfirmAction(action);
                break;
            case VIEW_ACTION_TIPS_NAVIPAGE:
                onTipNaviAction(action);
                // Tips go both to navigation listeners and to the jumper's prompt handling.
                getJumper().onPromptAction(action);
                handled = false;
                break;
            case VIEW_ACTION_TIPS_NAVIDLGPAGE:
                onTipNaviDlgAction(action);
                getJumper().onPromptAction(action);
                handled = false;
                break;
            case VIEW_ACTION_ERROR_NAVIPAGE:
                getJumper().onErrorTipAction(action);
                handled = false;
                break;
            case VIEW_ACTION_RESUME:
                onResumeAction(action);
                break;
            case VIEW_ACTION_OPENROAD:
                onShowTrafficAction(true);
                break;
            case VIEW_ACTION_CLOSEROAD:
                onShowTrafficAction(false);
                break;
            // All five map-view actions share one callback carrying the view action itself.
            case VIEW_ACTION_TRAFFIC_HEADUP:
            case VIEW_ACTION_TRAFFIC_NORTHUP:
            case VIEW_ACTION_TRAFFIC_MAP_PLUS:
            case VIEW_ACTION_TRAFFIC_MAP_MINUS:
            case VIEW_ACTION_TRAFFIC_MAP_DEFAULT:
                onMapControlAction(action.getViewAction());
                break;
            case VIEW_ACTION_NAVIING_RECALCULATE:
                onNaviRecalculateAction(action);
                break;
            case VIEW_ACTION_FASTNAVI:
                onFastNaviAction(action);
                break;
            case VIEW_ACTION_PUSH_NAVI_CONFIRM:
                onPushNaviConfirm(action);
                break;
            case VIEW_ACTION_PUSH_NAVI_IGNORE:
                onPushNaviIgnore(action);
                break;
            case VIEW_ACTION_NAVIMODE_MAP:
                onNaviMode(SettingManager.SettingListener.NaviMode.MAP);
                break;
            case VIEW_ACTION_NAVIMODE_EASY:
                onNaviMode(SettingManager.SettingListener.NaviMode.EASY);
                break;
            case VIEW_ACTION_NAVI_RESUME:
                onNaviResumeAction();
                break;
        }
        if (!handled) {
            super.removeCachedUIAction(action);
        }
        return handled;
    }

    /**
     * Returns the manager to its starting state for a new session: listeners, confirmed and final
     * destinations and the parking flag are reset, the strategy is re-derived from the
     * avoid-congestion preference and the screen goes back to IDLE. The start point, recalculation
     * strategy and background flag keep their values.
     */
    public synchronized void release() {
        mListeners.clear();
        mDestConfirmedPoiInfo = null;
        mFinalDestPoiInfo = null;
        mIsNeedQueryNearByPark = true;
        resetStrategy();
        mScreenState = ScreenState.IDLE;
        AILog.d(TAG, "release");
    }

    /**
     * Reports a route-planning problem to the dialog brain with errorId itself as the error code,
     * logging it as a warning.
     */
    public void sdsInputNaviCalculateRouteWarningTip(int errorId) {
        String errDesc = getErrDescByErrId(errorId);
        AIError error = new AIError(errorId, errDesc);
        SdsBrain.getInstance().handleError(error);
        AILog.w(TAG,"WARNING: (若是路径规划错误不退出导航）路径计算失败，原因："+errorId+" ,描述：( "+errDesc+" )");
    }

    /**
     * Same as the warning variant except that the AIError always carries code 35, with the
     * description still derived from errorId, and the log is at error level.
     */
    public void sdsInputNaviCalculateRouteError(int errorId) {
        String errDesc = getErrDescByErrId(errorId);
        AIError error = new AIError(35, getErrDescByErrId(errorId));
        SdsBrain.getInstance().handleError(error);
        AILog.e(TAG,"ERROR: 路径计算失败，原因："+errorId+" ,描述：( "+errDesc+" )");
    }

    /**
     * Maps route error codes to spoken text; codes not listed keep the generic text with the id
     * appended. Example: 3, 6, 10, 11 or 12 yield the no-route message naming the confirmed
     * destination, or an empty name when none is confirmed; 99 yields the generic text ending in
     * 99.
     */
    private String getErrDescByErrId(int errorId) {
        String errDesc = "出错了"+",错误id："+errorId;
        switch (errorId) {
            case 2:
                errDesc = "您的网络堵车了，请稍后再试";
                break;
            case 3:
            case 6:
            case 10:
            case 11:
            case 12:
                errDesc = String.format("对不起，没找到去%s的路线，换个目的地吧", mDestConfirmedPoiInfo != null?mDestConfirmedPoiInfo.getName():"");//规划线路有错误
                break;
            case 4:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                errDesc = "对不起，高德地图服务暂时出了点小问题，请稍后再试吧";
                break;
            case 30:
                errDesc = "您已偏离路线，已为您重新规划路线";
                break;
            case 32:
                errDesc = "计算路径请求失败";
                break;
            case 33:
                errDesc = "开始导航启动失败";
                break;
            case 34:
                errDesc = "定位失败";
                break;
            case 36:
                errDesc = "重新规划路线失败";
                break;
        }
        return errDesc;
    }

    /**
     * Once the avoid-congestion strategy has ever been used, as recorded by startNavi, it becomes
     * the default after release; before that the plain driving default is used.
     */
    private void resetStrategy() {
        if (PrefHelper.hasUsedAvoidCongestionStrategy(LauncherApplication.getAppContext())) {
            mSelectedStrategy = RouteStrategy.AvoidCongestionAndFast;
        } else {
            mSelectedStrategy = RouteStrategy.DrivingDefault;
        }
    }

    /**
     * Plans the route from the current location to finalPOI and returns the facade's Cancelable.
     * Endpoints and strategy are stored first and the strategy's ordinal is saved for later fast
     * navigation; then the request is built, extended with recent location points and, when plate
     * restriction is on, the plate number, and submitted.
     */
    public Cancelable startNavi(final Activity activity, PoiInfo finalPOI, RouteStrategy strategy, boolean isSetCommonSite) {
        PoiInfo finalStartPOI = getLatestStartPOI();
        // City usage is counted only for trips with a known start; setting a home or company site
        // skips it.
        if (finalStartPOI != null && !isSetCommonSite) {
            String cityName = finalStartPOI.getCityName();
            AILog.d(TAG, "cityName= " + cityName);
            NaviDBHelper.getInstance(LauncherApplication.getInstance()).updateCityUsage(cityName);
        }
        mFinalStartPoiInfo = finalStartPOI;
        mFinalDestPoiInfo = finalPOI;
        mSelectedStrategy = strategy;
        // The first use of AvoidCongestionAndFast is recorded once, and resetStrategy later reads
        // that record.
        if (mSelectedStrategy == RouteStrategy.AvoidCongestionAndFast) {
            if(!PrefHelper.hasUsedAvoidCongestionStrategy(LauncherApplication.getInstance())){
                PrefHelper.markAvoidCongestionStrategyUsed(LauncherApplication.getInstance());
            }
        }
        PrefHelper.setRouteStrategy(LauncherApplication.getInstance(), mSelectedStrategy.ordinal());

        // setSimulatorNavi receives the "mock_navi" developer preference, which defaults to false.
        RoutePlanRequest routeSearchOption = new RoutePlanRequest().setStart(mFinalStartPoiInfo).setEnd(mFinalDestPoiInfo)
                .setStrategy(mSelectedStrategy).setSimulatorNavi(isSimulatorNavi()).setActivity(activity);

        // 添加定位记录中的经纬度作为路径点
        List<AILocation> locations = LocationManager2.getInstance().getRecentLocations();
        // Each recent location becomes an unnamed route point, in the order LocationManager2
        // returns them.
        for (AILocation location : locations) {
            PoiInfo trackPoi = new PoiInfo(location.getLatitude(), location.getLongitude(), "");
            routeSearchOption.addPoi(trackPoi);
        }

        // The plate goes into the request, and the static navigating flag on SetLimitCarView is
        // raised, only when restriction is on and a number is saved; an empty number leaves both
        // unchanged.
        if (PrefHelper.isLimitStateOn(LauncherApplication.getAppContext())) {
            String number = PrefHelper.getLimitNumber(LauncherApplication.getAppContext());
            if (!TextUtils.isEmpty(number)) {
                routeSearchOption.setCarNumber(number);
                SetLimitCarView.isNavigating = true;
            }
            AILog.d(TAG, "routeSearchOption:" + routeSearchOption);
        }

        return aiNavigator.planRoute(MapEnv.getEnv(LauncherApplication.getInstance()), routeSearchOption);
    }


    /**
     * Stops navigation in the facade for the current map environment; screen state and stored
     * destinations are not changed here.
     */
    public void stopNavi() {
        aiNavigator.stopNavi(MapEnv.getEnv(LauncherApplication.getInstance()));
    }

    /**
     * Delegates to LocationManager2's current POI; when it is null, startNavi skips the city-usage
     * update.
     */
    public PoiInfo getLatestStartPOI() {
        return LocationManager2.getInstance().getCurrentPoi();
    }

    public ScreenState getCurrentState() {
        return mScreenState;
    }

    /**
     * Entering IDLE or NAVIEND also clears the background-navigation flag, so isNavigating falls
     * back to false; page timing is then recorded from the previous and new state.
     */
    public void setCurrentState(ScreenState state) {
        ScreenState origin = mScreenState;
        mScreenState = state;
        if (isIDLEState()) {
            changeNavigatingToBackgroundState(false);
        }
        dataCollection(origin, mScreenState);

    }

    /**
     * Records page timing only on a real change. Entering INIT, SELECT or SELECT_STATEGY_COUNTDOWN
     * starts that page. Leaving INIT always ends its page, but the POI and route pages end only on
     * the transitions SELECT to SELECT_STATEGY and SELECT_STATEGY_COUNTDOWN to CALCULATED.
     * Example: SELECT to INIT starts the destination page without ending the POI page.
     */
    private void dataCollection(ScreenState origin, ScreenState curr) {
        if (origin != curr) {
            Context applicationContext = LauncherApplication.getAppContext();
            if (curr == ScreenState.INIT) {
                CountlyTracker.pageStart(applicationContext, "请说目的地");
            } else if (curr == ScreenState.SELECT) {
                CountlyTracker.pageStart(applicationContext, "poi选择");
            } else if(curr == ScreenState.SELECT_STATEGY_COUNTDOWN){
                CountlyTracker.pageStart(applicationContext, "路径选择");
            }
            if (origin == ScreenState.INIT) {
                CountlyTracker.pageEnd(applicationContext, "请说目的地");
            } else if (origin == ScreenState.SELECT
                    && curr == ScreenState.SELECT_STATEGY) {
                CountlyTracker.pageEnd(applicationContext, "poi选择");
            } else if (origin == ScreenState.SELECT_STATEGY_COUNTDOWN
                    && curr == ScreenState.CALCULATED) {
                CountlyTracker.pageEnd(applicationContext, "路径选择");
            }
        }
    }

    /**
     * True while a navigating screen state is shown or navigation continues in the background.
     */
    public boolean isNavigating() {
        return isNavigatingState() || mIsNavigatInBackground;
    }

    /**
     * Parking search, recalculation and exit confirmation all count, so showing those screens does
     * not end the navigating status.
     */
    private boolean isNavigatingState() {
        return getCurrentState() == ScreenState.NAVIGATING ||
               getCurrentState() == ScreenState.NAVIGATING_SEARCHPARK ||
               getCurrentState() == ScreenState.RECALCULATEROUTE ||
               getCurrentState() == ScreenState.NAVIEXIT_CONFIRM;
    }

    /**
     * Logs only actual changes; repeated calls with the same value do nothing.
     */
    public void changeNavigatingToBackgroundState(boolean isNavigatingInBackground) {
        if (mIsNavigatInBackground != isNavigatingInBackground) {
            mIsNavigatInBackground = isNavigatingInBackground;
            AILog.d(TAG,"changeNavigatingToBackgroundState: "+mIsNavigatInBackground,LogLevel.RELEASE);
        }
    }

    public boolean getIsNavigatingInBackground(){
         return mIsNavigatInBackground;
    }

    /**
     * NAVIEND counts as idle as well as IDLE.
     */
    public boolean isIDLEState() {
        return mScreenState == ScreenState.IDLE || mScreenState == ScreenState.NAVIEND;
    }

    public boolean isNaviEndState(){
        return mScreenState == ScreenState.NAVIEND;
    }

    @Override
    public void destroy() {
        // Release runs first so state and listeners are cleared before the AMap navigation
        // instance is destroyed and the base class tears down.
        release();
        AMapNavi.getInstance(LauncherApplication.getAppContext()).destroy();
        super.destroy();
    }

    /**
     * Reads the mock_navi flag from default shared preferences; when it is true, startNavi asks
     * for simulated navigation.
     */
    private boolean isSimulatorNavi() {
        SharedPreferences devOptions = PreferenceManager
                .getDefaultSharedPreferences(LauncherApplication
                        .getInstance());
        return devOptions.getBoolean("mock_navi", false);
    }

    /**
     * False when the confirmed destination is itself a parking lot or a home/company trip; true
     * otherwise and after release.
     */
    public boolean IsNeedQueryNearByPark() {
        return mIsNeedQueryNearByPark;
    }
}
