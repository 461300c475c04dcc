/*
 * Shows the candidate driving routes for one trip as a tab list, draws the current route on the
 * map, speaks the selected route by TTS, and starts navigation by itself when a ten-second
 * countdown runs out. setRouteData loads the list and calls playFirstRoute. That method announces
 * route 0, sends the route titles to SdsBrain and pauses mixed listening until the speech or a
 * timed delay ends; listening then resumes and the countdown starts. Switching routes by index or
 * by strategy goes through switchToRoute, which wraps the index, redraws the map and speaks either
 * the full route text or just the route title. Asking for a strategy that no route has starts a
 * fresh no-expressway search, and the fields animFinished, ttsFinished, sdsSent and ttsPlayInfo
 * are shared between these steps and the asynchronous TTS, animation and search callbacks.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.route.RouteSearchEntry;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.result.RouteResult;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.asr.AIServerConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.map.route.BaseRouteOverlay.RouteListener;
import com.dorbevan.carrobot.model.MapRouteInfo;
import com.dorbevan.carrobot.navigation.route.RouteUtils;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.task.MockMixAsrTask;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.NaviTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.set.SetLimitCarView;
import com.dorbevan.util.CountDownHelper;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.widget.tabview.TabContainerView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * 导航路线详情View，包含多条路线
 * 
 */
public class NavigationPathDetailView extends LinearLayout {

    // 显示路线
    private List<MapRouteInfo> routeList = new LinkedList<MapRouteInfo>();
    // 当前选择的路线
    private int currentIndex = 0;
    /**
     * Adapter behind the tab container; refreshStrategyAdapter gives it routeList, and it supplies
     * the route titles used in spoken prompts.
     */
    private RouteDetailAdapter strategyAdapter;
    private TabContainerView tabContainer;
    /**
     * Drives the ten-second auto-start; its listener updates the countdown label each second and
     * sends the start-navigation input when it ends.
     */
    private CountDownHelper countDownTimer;
    /**
     * Null until setRouteData runs; every map call checks it, so the view works before a map is
     * attached.
     */
    private ExtendsAMapView mapView;

    /**
     * Route endpoints for the no-expressway search; startPoi may be replaced by NaviManager's
     * latest start POI when that search begins.
     */
    private PoiInfo startPoi;
    private PoiInfo endPoi;
    /**
     * Keyed by route index. Each value holds two routes: the route that stood at that index before
     * a no-expressway search and the route the search returned, so selectStrategy can put either
     * one back.
     */
    private SparseArray<List<MapRouteInfo>> alternativeRoutes = new SparseArray<List<MapRouteInfo>>();
    /**
     * Set when the route-drawing animation ends; together with ttsFinished it gates
     * checkCountDownStart after a search result is shown.
     */
    private boolean animFinished = false;
    private boolean ttsFinished = false;
    /**
     * True once the route titles were sent to SdsBrain with sendRouteSelect. switchToRoute takes
     * its normal path only when this is set, and playFirstRoute resets it.
     */
    private boolean sdsSent = false;

    /**
     * Prompt currently being spoken, kept so stopTts can detach its listener; each completion
     * callback sets it back to null.
     */
    private NaviTTSInfo ttsPlayInfo;
    private RecorderTipView tipView;

    public NavigationPathDetailView(Context context) {
        this(context, null);
    }

    public NavigationPathDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.navigation_path_detail_view, this);
        countDownTimer = new CountDownHelper();
        countDownTimer.setListener(new CountDownHelper.CountDownListener() {

            @Override
            public void onSecondsChanged(final int seconds) {
                if (strategyAdapter != null) {
                    // post moves the label update onto the view's UI thread, whichever thread
                    // delivers the tick.
                    NavigationPathDetailView.this.post(new Runnable() {

                        @Override
                        public void run() {
                            strategyAdapter.setCountdownText(getResources().getString(
                                    R.string.navigation_path_countdown_format, seconds));
                        }
                    });
                }
            }

            @Override
            public void onFinished(String key) {
                // When the countdown runs out, the view starts navigation by sending the same UI
                // input a user would give, and reports that input to analytics.
                SdsBrain.getInstance().sendUiInput("开始导航");
                CountlyTracker.reportUiInput(true, PageConstants.PageIndicator.navi,
                        "开始导航", null);
                if (strategyAdapter != null) {
                    NavigationPathDetailView.this.post(new Runnable() {

                        @Override
                        public void run() {
                            // Shows 0 so the label ends on the final value after the last tick.
                            strategyAdapter.setCountdownText(getResources().getString(
                                    R.string.navigation_path_countdown_format, 0));
                        }
                    });
                }

            }
        });

        tipView = (RecorderTipView) findViewById(R.id.commRecordTipView);

        tabContainer = (TabContainerView) findViewById(R.id.strategyTabContainerView);
        strategyAdapter = new RouteDetailAdapter(getContext());
        tabContainer.setAdapter(strategyAdapter);
        tipView.setTtsVisible(false);
        // The list is still empty here, so getRouteAt returns null and this call only selects tab
        // 0 without counting a spoken selection.
        setSelection(0);
    }

    /**
     * 设置导航路线数据<br>
     * 
     * @param mapView
     * @param naviRouteInfoList
     */
    public void setRouteData(ExtendsAMapView mapView, List<MapRouteInfo> naviRouteInfoList) {
        // A null list is ignored; the previous routes, index and map stay as they were.
        if (naviRouteInfoList == null) {
            return;
        }
        routeList.clear();
        routeList.addAll(naviRouteInfoList);
        this.mapView = mapView;
        // reset current index 0
        currentIndex = 0;
        // Alternatives are tied to indexes of the old list, so they are dropped together with it.
        alternativeRoutes.clear();
        // The adapter is refreshed before setSelection so the tab container already has the new
        // tabs to select.
        refreshStrategyAdapter();
        setSelection(0);
        // Expects at least one route: playFirstRoute reads element 0, and LinkedList.get(0) on an
        // empty list throws IndexOutOfBoundsException.
        playFirstRoute(routeList);
    }

    private void refreshStrategyAdapter() {
        strategyAdapter.setData(routeList);
    }

    public BaseAdapter getSelectRouteStrategyAdapter() {
        return strategyAdapter;
    }

    public void startCountDown() {
        // 10秒
        countDownTimer.startCountDown(10 * 1000);
    }

    public void stopCountDown() {
        countDownTimer.cancelCountDown();
    }

    public void pauseCountDown() {
        countDownTimer.pauseCountDown();
    }

    public void resumeCountDown() {
        countDownTimer.resumeCountDown();
    }

    public boolean isCountDownRunning() {
        return countDownTimer.isRunning();
    }

    /**
     * 获取选中的路线下标索引
     * 
     * @return
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getTotalStrategy() {
        return routeList.size();
    }

    /**
     * 根据索引获取路线信息<br>
     * 
     * @param index
     * @return RouteInfo
     */
    public MapRouteInfo getRouteAt(int index) {
        // Out-of-range indexes, including any index on an empty list, give null rather than an
        // exception.
        if (index < 0 || index > routeList.size() - 1) {
            return null;
        }
        return routeList.get(index);
    }

    public RouteStrategy getCurrentStrategy() {
        RouteInfo info = getRouteAt(currentIndex);
        // Falls back to DrivingDefault when there is no route at the current index.
        return info != null ? info.getStrategy() : RouteStrategy.DrivingDefault;
    }

    public MapRouteInfo getCurrentNaviPath() {
        return getRouteAt(currentIndex);
    }

    public RouteStrategy getNextStrategy() {
        int index = currentIndex;
        // No wrap here: on the last route the next strategy is the current one. For example, with
        // 3 routes and currentIndex 2 this returns route 2's strategy.
        if (index < routeList.size() - 1) {
            return getRouteAt(index + 1).getStrategy();
        }
        return getCurrentStrategy();
    }

    public MapRouteInfo getNextNaviPath() {
        int index = currentIndex;
        return index < routeList.size() - 1 ? getRouteAt(index + 1) : getCurrentNaviPath();
    }

    private void setSelection(int index) {
        // Each selection raises the route's speak count; switchToRoute reads a count of 1 as the
        // first time that route is shown and speaks its full text.
        MapRouteInfo info = getRouteAt(index);
        if (info != null) {
            info.addSpeakRouteTimes();
        }
        tabContainer.setSelection(index);
    }

    private boolean selectRouteIndex(int destIndex, boolean changed) {
        boolean strategyChanged = false;
        // The body runs at most once because of the break. It is skipped only when the target
        // equals the current index and changed is false, so a forced change re-selects the same
        // index.
        while (!(currentIndex == destIndex && !changed)) {
            int count = routeList.size();
            // With a single route and changed false, nothing is selected and false is returned.
            if (count > 1 || changed) {
                // Out-of-range targets wrap around: with 3 routes, -1 from previousRoute at index
                // 0 selects 2, and 3 from nextRoute at index 2 selects 0.
                if (destIndex < 0) {
                    currentIndex = (count - 1);
                } else if (destIndex > (count - 1)) {
                    currentIndex = (0);
                } else {
                    currentIndex = (destIndex);
                }
                setSelection(currentIndex);

                AILog.d("NavigationPathDetailView", "setSelection : " + currentIndex + "");
                strategyChanged = true;
            }
            break;
        }
        return strategyChanged;
    }

    /**
     * Linear search by strategy identity; returns the first match or -1.
     */
    private int indexOfStrategy(RouteStrategy strategy) {
        for (int i = 0; i < routeList.size(); i++) {
            if (routeList.get(i).getStrategy() == strategy) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects a route by strategy, or route 0 when reserve1 is "FastestTime". If no route in the
     * list has the strategy, alternativeRoutes is searched and a matching stored route replaces
     * the one at its key. If that also fails, only AvoidCongestionAndNoExpressways starts a new
     * search; other strategies change nothing. The FastestTime case reads element 0, so it expects
     * a non-empty list.
     */
    public void selectStrategy(RouteStrategy strategy, String reserve1) {
        int selectedIndex = -1;
        boolean switched = false;
        // 最快到达
        if ("FastestTime".equals(reserve1)) {
            // 如果第一条线路为不走高速，则设置选择以重新检索不走高速为准
            RouteInfo firstRouteInfo = routeList.get(0);
            // Example: if route 0 was replaced by a no-expressway search, alternativeRoutes holds
            // {0: [old route, new route]}. The old route has another strategy, so it is put back
            // at index 0.
            if (firstRouteInfo.getStrategy() == RouteStrategy.AvoidCongestionAndNoExpressways) {
                int size = alternativeRoutes.size();
                for (int i = 0; i < size; i++) {
                    List<MapRouteInfo> destRouteList = alternativeRoutes.valueAt(i);
                    if (destRouteList != null) {
                        for (MapRouteInfo destRouteInfo : destRouteList) {
                            if (destRouteInfo != null
                                    && destRouteInfo.getStrategy() != firstRouteInfo.getStrategy()) {
                                int selectedRouteIndex = alternativeRoutes.keyAt(i);
                                routeList.set(selectedRouteIndex, destRouteInfo);
                                refreshStrategyAdapter();
                                switched = true;
                                // This break leaves only the inner loop, so the outer loop goes on
                                // and each key in alternativeRoutes can get its own swap.
                                break;
                            }
                        }
                    }
                }
            }
            selectedIndex = 0;
        } else {
            selectedIndex = indexOfStrategy(strategy);
            if (selectedIndex == -1) {
                int size = alternativeRoutes.size();
                for (int i = 0; i < size; i++) {
                    List<MapRouteInfo> destRouteList = alternativeRoutes.valueAt(i);
                    if (destRouteList != null) {
                        for (MapRouteInfo destRouteInfo : destRouteList) {
                            // selectedIndex ends as the last key whose stored routes held the
                            // requested strategy.
                            if (destRouteInfo != null && strategy == destRouteInfo.getStrategy()) {
                                int selectedRouteIndex = alternativeRoutes.keyAt(i);
                                selectedIndex = selectedRouteIndex;
                                routeList.set(selectedRouteIndex, destRouteInfo);
                                refreshStrategyAdapter();
                                switched = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // switched is passed as changed so switchToRoute re-selects and re-announces the index
        // even when it equals the current one, since the route there was just replaced.
        if (selectedIndex != -1) {
            switchToRoute(selectedIndex, switched);
        } else {
            // Refreshes the start point from NaviManager when it has one, so the search starts
            // from the latest known start.
            final PoiInfo poiInfo = NaviManager.getInstance().getLatestStartPOI();
            if (poiInfo != null) {
                startPoi = poiInfo;
            }
            if (strategy == RouteStrategy.AvoidCongestionAndNoExpressways) {
                // The countdown is stopped so navigation does not start while the search runs; the
                // result or failure callback starts it again.
                stopCountDown();
                // The current route is handed to the listener, which replaces that same route in
                // the list with the search result.
                MapRouteInfo currentInfo = getCurrentNaviPath();
                AILog.d("NavigationPathDetailView", "current route: " + currentInfo);
                RouteRequest option = new RouteRequest();
                option.setStart(startPoi);
                option.setEnd(endPoi);
                option.setStrategies(new RouteStrategy[] {
                    RouteStrategy.AvoidCongestionAndNoExpressways
                });
                // When the plate-restriction setting is on and a plate number is stored, the
                // number is passed to the search and SetLimitCarView.isNavigating is set.
                if (PrefHelper.isLimitStateOn(LauncherApplication.getAppContext())) {
                    String carNumber = PrefHelper.getLimitNumber(LauncherApplication.getAppContext());
                    if (!TextUtils.isEmpty(carNumber)) {
                        option.setCarNumber(carNumber);
                        SetLimitCarView.isNavigating = true;
                    }
                }
                AILog.d("NavigationPathDetailView", "routeSearchOption:" + option);
                RouteSearchEntry.searchNaviRoute(option, new RouteSearchListener(currentInfo),
                        MapEnv.getSearchProvider(LauncherApplication.getInstance()));
            }
        }
    }

    /**
     * 设置起点，终点
     *
     * @param startPoi
     * @param endPoi
     */
    public void setStartEndPoi(PoiInfo startPoi, PoiInfo endPoi) {
        this.startPoi = startPoi;
        this.endPoi = endPoi;
    }

    @Override
    public void setVisibility(int visibility) {
        // Cleanup runs only on a change to GONE; INVISIBLE leaves the countdown, the overlay and
        // the speech running.
        if (getVisibility() != visibility) {
            if (View.GONE == visibility) {
                stopCountDown();
                if (mapView != null) {
                    mapView.removeRouteTrafficOverlay();
                }
                stopTts();
            }
        }
        super.setVisibility(visibility);
    }

    private void stopTts() {
        if (ttsPlayInfo != null) {
            // Clearing the listener first detaches this view's completion steps, which resume
            // listening and start the countdown, from the prompt before the navi queue is cleared.
            ttsPlayInfo.setListener(null);
            TTSManager.getInstance().clear(TTSInfo.TTSType.NaviType);
            AILog.d("NavigationPathDetailView", "set mPlayingCommonTTSInfo TTSListener null");
        }
    }

    private void stopNaviPathAnim() {
        // Redraws the current route through updateRouteOverlay; used when the intro is cut short.
        MapRouteInfo[] infos = { null };
        infos[0] = getRouteAt(getCurrentIndex());
        if (mapView != null && infos[0] != null) {
            mapView.updateRouteOverlay(infos[0]);
            AILog.d("NavigationPathDetailView", "stopCurrentNaviPathAnim");
        }
    }

    private void checkCountDownStart() {
        AILog.d("NavigationPathDetailView", "checkEnableCountDownStart animFinished:" + animFinished + " , ttsFinished:" + ttsFinished);
        // Both the TTS and the route animation must have ended, so whichever finishes second
        // starts the countdown and listening.
        if (animFinished && ttsFinished) {
            startCountDown();
            resumeMixListening();
        }
    }

    private void playFirstRoute(final List<MapRouteInfo> routeInfoList) {
        // Resets the gates for a fresh announcement.
        animFinished = false;
        ttsFinished = false;
        sdsSent = false;

        MapRouteInfo routeInfo = routeInfoList.get(0);
        final String firstStrategyText = buildFirstRouteText(R.string.navigation_strategy_first_format, routeInfo, 0);

        // Listening is paused while the route is announced and is resumed by the completion
        // callback or the delayed task.
        pauseMixListening();
        // With several routes, the titles go to SdsBrain first with an empty prompt, and the
        // spoken text adds the select-route tip. Only TTS completion starts the countdown and
        // draws the other routes; the animation callback just records that it ended.
        if (routeInfoList.size() > 1) {
            {
                sendSdsNavigation(routeInfoList);
                final String ttsText = appendSelectTip(firstStrategyText);
                // The estimated speech duration is also the duration passed to showRoute, which
                // ties the drawing to the prompt length.
                int speakDuration = TTSManager.getInstance().estimateDuration(ttsText);
                ttsPlayInfo = new NaviTTSInfo(null, ttsText, new TTSInfo.Listener() {

                    @Override
                    public void onError() {
                        AILog.d("NavigationPathDetailView", "onError " + ttsText);
                        // A TTS error is treated as completion so the countdown and listening
                        // still start.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        AILog.d("NavigationPathDetailView", "onComplete " + ttsText);
                        ttsFinished = true;
                        showAlternativeRoutes(routeInfoList);
                        resumeMixListening();
                        startCountDown();
                        ttsPlayInfo = null;
                    }
                });
                TTSManager.getInstance().speak(ttsPlayInfo);
                showRoute(speakDuration, new RouteListener() {

                    @Override
                    public void onFinished() {
                        AILog.d("NavigationPathDetailView", "animFinished ");
                        animFinished = true;
                    }
                });
            }
        } else {
            // With one route there is nothing to choose, so the text gets the toll tip instead and
            // is sent to SdsBrain with the titles. The countdown then starts after the estimated
            // duration through a delayed task rather than a TTS callback.
            final String ttsText = appendTollTip(firstStrategyText, routeInfo);
            int speakDuration = TTSManager.getInstance().estimateDuration(ttsText);
            showRoute(speakDuration, null);

            {
                JSONArray strategyList = RouteUtils.getInstance().toJsonArray(buildStrategyTitles(routeInfoList));
                SdsBrain.getInstance().sendRouteSelect(strategyList, ttsText);
                sdsSent = true;
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Skips the restart if the view was hidden before the delay ran out.
                        if (getVisibility() == View.GONE) {
                            return;
                        }
                        resumeMixListening();
                        startCountDown();
                    }
                }, speakDuration);
            }
        }
    }

    private void sendSdsNavigation(final List<MapRouteInfo> routeInfoList) {
        AILog.d("NavigationPathDetailView", "animFinished:" + animFinished + " , ttsFinished:" + ttsFinished + " , sdsSended:" + sdsSent);
        // Sends the titles once per announcement; later calls do nothing until playFirstRoute
        // clears sdsSent.
        if (!sdsSent) {
            {
                JSONArray strategyList = RouteUtils.getInstance().toJsonArray(buildStrategyTitles(routeInfoList));
                SdsBrain.getInstance().sendRouteSelect(strategyList, "");
                sdsSent = true;
            }
        }
    }

    private void showAlternativeRoutes(List<MapRouteInfo> routeInfoList) {
        // show alternative routes
        int length = getSelectRouteStrategyAdapter().getCount();
        for (int i = 1; i < length; ++i) {
            MapRouteInfo routeInfo = getRouteAt(i);
            if (mapView != null) {
                mapView.showRoute(routeInfo, -1, false, false, true, true, null);
            }
        }
    }

    private List<String> buildStrategyTitles(final List<MapRouteInfo> routeInfoList) {
        List<String> strategyList = new ArrayList<String>();
        if (routeInfoList != null) {
            for (MapRouteInfo routeInfo : routeInfoList) {
                strategyList.add(routeInfo.getStragegyTitle());
            }
        }
        return strategyList;
    }

    /**
     * Draws the current route. timeSpan is the estimated speech time when called from
     * playFirstRoute and the search result, and -1 when called from playStrategySwitch.
     */
    private void showRoute(int timeSpan, RouteListener routeListener) {
        MapRouteInfo currentNaviInfo = getCurrentNaviPath();
        if (mapView != null) {
            mapView.showRoute(currentNaviInfo,
                              timeSpan,
                              true,
                              true,
                              true,
                              true,
                              routeListener);
        }
    }

    public void navigateToRoute(int index) {
        switchToRoute(index, false);
    }

    /**
     * changed forces a re-selection of the same index after selectStrategy swapped the route at
     * that index.
     */
    public void switchToRoute(int index, boolean changed) {
        if (sdsSent) {
            boolean switched = selectRouteIndex(index, changed);
            int currentIndex = getCurrentIndex();
            MapRouteInfo routeInfo = getRouteAt(currentIndex);

            // A speak count of exactly 1 means this selection is the route's first, so the full
            // text with time, distance, roads and toll is spoken. For example, the first switch to
            // route 1 raises its count to 1 and speaks the full text; returning to it later raises
            // it to 2 and speaks only the title.
            if (routeInfo != null && routeInfo.getSpeakTimes() == 1) {
                if (switched) {
                    String text = buildFirstRouteText(R.string.navigation_strategy_first_format,
                                                      routeInfo, currentIndex);
                    String tts = appendTollTip(text, routeInfo);
                    playStrategySwitch(tts);
                } else {
                    // No switch happened, for example with a single route or when the target
                    // equals the current index, so only listening is resumed.
                    resumeMixListening();
                }
            } else {
                if (switched) {
                    String tts = strategyAdapter.getRouteTitle(currentIndex);
                    playStrategySwitch(tts);
                } else {
                    resumeMixListening();
                }
            }
        } else {
            // Without sdsSent the intro is cut short: speech and animation stop, both gates are
            // marked done, the titles are sent and the other routes are drawn. The request then
            // goes to SdsBrain as a previous, next or page-number input instead of a direct
            // selection.
            AILog.d("NavigationPathDetailView", "interrupt first route");
            stopTts();

            stopNaviPathAnim();

            ttsFinished = true;
            animFinished = true;
            sendSdsNavigation(routeList);
            showAlternativeRoutes(routeList);

            int currentIndex = getCurrentIndex();
            AILog.d("NavigationPathDetailView", "currentIndex: " + currentIndex + " ,destIndex: " + index);
            if (currentIndex > index) {
                SdsBrain.getInstance().sendUiInput("上一页");
            } else if (currentIndex < index) {
                SdsBrain.getInstance().sendUiInput("下一页");
            } else {
                // Pages are numbered from 1, so index 0 is sent as page 1.
                SdsBrain.getInstance().sendUiInput("第" + (index + 1) + "页");
            }
        }
    }

    private void playStrategySwitch(final String text) {
        AILog.d("NavigationPathDetailView", "switchStrategyPlay");

        // Any prompt in progress is silenced and the countdown is stopped, so the countdown
        // restarts with the full ten seconds after the new prompt.
        stopTts();
        stopCountDown();
        pauseMixListening();
        showRoute(-1, null);

        ttsPlayInfo = new NaviTTSInfo(null, text, new TTSInfo.Listener() {

            @Override
            public void onError() {
                AILog.d("NavigationPathDetailView", "onError");
                onComplete();
            }

            @Override
            public void onComplete() {
                AILog.d("NavigationPathDetailView", "onComplete ");
                AILog.d("NavigationPathDetailView", "strategySelect startCountDown");
                startCountDown();
                resumeMixListening();
                ttsPlayInfo = null;
            }
        });
        TTSManager.getInstance().speak(ttsPlayInfo);
    }

    /**
     * 构建路线语音播报内容，含过路费<br>
     * 
     * @param resId
     *            播报格式
     * @param info
     *            路线信息
     * @param index
     *            表示第几个方案
     * @return 播报内容
     */
    private String buildFirstRouteText(int resId, RouteInfo info, int index) {
        // The "途经" prefix is added only when road names were found; routes without them leave that
        // format slot empty.
        String viaText = RouteUtils.getInstance().topRoadNames(info, 3);
        if (!TextUtils.isEmpty(viaText)) {
            viaText = "途经" + viaText;
        }
        // The caption comes from the adapter by index, so the index must match the route's
        // position in the list.
        String caption = strategyAdapter.getRouteTitle(index);
        String textContent = getResources().getString(
                resId,
                caption,
                UnitConversionUtil.formatSecondToCnStr(info.getAllTime()),
                UnitConversionUtil.formatMeterToCnStr(info.getAllLength()),
                viaText);
        int toll = info.getTollCost();
        // Example: a toll of 15 appends "过路费15元" after the formatted text; a toll of 0 adds
        // nothing.
        if (toll > 0) {
            textContent += "过路费" + toll + "元";
        }
        return textContent;
    }

    /**
     * 构建路线语音播报内容<br>
     * 
     * @param resId
     *            播报格式
     * @param info
     *            路线信息
     * @param index
     *            表示第几个方案
     * @return 播报内容
     */
    private String buildRouteText(int resId, RouteInfo info, int index) {
        // Same text as buildFirstRouteText without the toll part; the search callback uses it for
        // the replacement route.
        String viaText = RouteUtils.getInstance().topRoadNames(info, 3);
        if (!TextUtils.isEmpty(viaText)) {
            viaText = "途经" + viaText;
        }
        String caption = strategyAdapter.getRouteTitle(index);
        return getResources().getString(
                resId,
                caption,
                UnitConversionUtil.formatSecondToCnStr(info.getAllTime()),
                UnitConversionUtil.formatMeterToCnStr(info.getAllLength()),
                viaText);
    }

    private String appendTollTip(String textContent, RouteInfo info) {
        // 不走高速提示
        if (info != null && info.getTollCost() > 0) {
            int tipCount = PrefHelper.getNoExpresswayTipsCount(getContext());
            if (tipCount <= 10) {
                textContent += getResources().getString(R.string.navigation_no_expressways_tips);
                PrefHelper.increaseNoExpresswayTipsCount(getContext());
            }
        }
        return textContent;
    }

    private String appendSelectTip(String textContent) {
        textContent += getResources().getString(R.string.navigation_select_route_tips);
        return textContent;
    }

    /**
     * Handles the result of the no-expressway search for the route that was current when the
     * search started.
     */
    private class RouteSearchListener implements ResultCallback {

        private MapRouteInfo selectedRoute;

        public RouteSearchListener(MapRouteInfo info) {
            this.selectedRoute = info;
        }

        @Override
        public void onSuccess(QueryOption option, QueryResult result) {
            RouteResult routeResult = (RouteResult) result;
            List<RouteInfo> destRoutes = routeResult.getRoutes();
            AILog.d("NavigationPathDetailView", "NoExpresswaysRouteListenerImpl onComplete: selectedRouteInfo: " + selectedRoute + ", destRouteInfo: " + destRoutes);
            // If that route is no longer in the list, for example after setRouteData loaded new
            // routes, the result is dropped.
            int index = routeList.indexOf(selectedRoute);
            if (index < 0) {
                return;
            }
            // Only the first returned route is used, so the result is expected to hold at least
            // one.
            RouteInfo destRouteInfo = destRoutes.get(0);
            final MapRouteInfo newInfo = new MapRouteInfo(destRouteInfo);
            routeList.set(index, newInfo);
            refreshStrategyAdapter();
            setSelection(index);
            final String ttsText = buildRouteText(R.string.navigation_strategy_first_format,
                                          destRouteInfo,
                                          index);
            // Both gates are reset so checkCountDownStart restarts the countdown only after this
            // prompt and the new route's animation have both ended.
            ttsFinished = false;
            animFinished = false;
            int speakDuration = TTSManager.getInstance().estimateDuration(ttsText);
            ttsPlayInfo = new NaviTTSInfo(null, ttsText, new TTSInfo.Listener() {

                @Override
                public void onError() {
                    AILog.d("NavigationPathDetailView", "onError " + ttsText);
                    onComplete();
                }

                @Override
                public void onComplete() {
                    AILog.d("NavigationPathDetailView", "onComplete " + ttsText);
                    ttsFinished = true;
                    checkCountDownStart();
                    ttsPlayInfo = null;
                }
            });
            TTSManager.getInstance().speak(ttsPlayInfo);
            List<MapRouteInfo> destRouteList = new ArrayList<MapRouteInfo>();
            destRouteList.add(selectedRoute);
            destRouteList.add(newInfo);
            // Stores the pair under the index so selectStrategy can switch back to the earlier
            // route or to this one.
            alternativeRoutes.put(index, destRouteList);
            showRoute(speakDuration, new RouteListener() {

                @Override
                public void onFinished() {
                    AILog.d("NavigationPathDetailView", "animFinished ");
                    animFinished = true;
                    checkCountDownStart();
                }
            });
            AILog.d("NavigationPathDetailView", "dest route: " + destRouteInfo);
        }

        @Override
        public void onFailure(QueryOption option,
                int errCode,
                String errMsg) {
            AILog.d("NavigationPathDetailView", "NoExpresswaysRouteListenerImpl errCode:" + errCode + ", errMsg:" + errMsg);
            // On failure both gates are marked done, so the countdown stopped before the search
            // starts again.
            ttsFinished = true;
            animFinished = true;
            checkCountDownStart();
        }
    }

    private void pauseMixListening() {
        AILog.d("NavigationPathDetailView", "pauseMixListener", LogLevel.RELEASE);
        // Pausing cancels mixed listening in AIServerConnector; resuming submits a new
        // MockMixAsrTask tagged "navi".
        AIServerConnector.getInstance().cancelMixListening();
    }

    private void resumeMixListening() {
        AILog.d("NavigationPathDetailView", "resumeMixListener", LogLevel.RELEASE);
        new MockMixAsrTask("navi").submit();
    }

    public void previousRoute() {
        // An index of -1, or one past the end in nextRoute, wraps around in selectRouteIndex.
        navigateToRoute(getCurrentIndex() - 1);
    }

    public void nextRoute() {
        navigateToRoute(getCurrentIndex() + 1);
    }

    public void stopNavi() {
        // Stops the navi speech before starting navigation through SdsSampleMessages.
        TTSManager.getInstance().stop(TTSInfo.TTSType.NaviType);
        SdsSampleMessages.startNavigation();
    }

    public void showTipView() {
        // These tip methods pass recording state to tipView and do nothing when it is absent.
        if (tipView != null) {
            tipView.startRecording(true);
        }
    }

    public void setTipProgress(float vol) {
        if (tipView != null) {
            tipView.setVolumeLevel(vol);
        }
    }

    public void hideTipView() {
        if (tipView != null) {
            tipView.stopRecording();
        }
    }

    public void setTipText(String tipText) {
        if (tipView != null) {
            tipView.onRecorderResult(tipText);
        }
    }

    public void setTipCountdown(int countdownStep) {
        if (tipView != null) {
            tipView.onRecorderError(countdownStep);
        }
    }

    public void setTipTitle(String tipInfo) {
        if (tipView != null) {
            tipView.onTtsContent(tipInfo);
        }
    }
}
