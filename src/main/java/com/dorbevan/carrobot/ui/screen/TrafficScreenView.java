/*
 * Drives a map-based traffic screen from the state and actions of the TrafficManager singleton.
 * TrafficManager calls back into this view: onStateChanged decides which widgets, map container,
 * search animation and confirm tipbar are visible, and the onAction* methods create, reset or
 * steer a TrafficOverlay that draws on a map view handed in through setMapView. User input from
 * keys, map touches, list item clicks and the confirm tipbar is turned into SdsMessage objects and
 * passed to SdsBrain. onCreateView registers with TrafficManager and onDestroy unregisters.
 * onResume starts the call, WeChat, FM, e-dog and road-info hooks, and onPause or onStop (through
 * exit) tears them down again and releases the overlay.
 */
package com.dorbevan.carrobot.ui.screen;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.maps.AMap;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.edog.EDogEvent;
import com.dorbevan.ailbs.location.data.AILocation;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.SelectorPagerAdapter;
import com.dorbevan.carrobot.dialog.widget.CallPresenter;
import com.dorbevan.carrobot.dialog.widget.ListenerRegistry;
import com.dorbevan.carrobot.dialog.widget.WeChatPresenter;
import com.dorbevan.carrobot.map.route.TrafficOverlay;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.traffic.bean.BaseTrafficInfo.SearchType;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.NaviTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.common.CommonSelectorLinearView;
import com.dorbevan.carrobot.ui.common.CommonSelectorView;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.carrobot.ui.pushmsg.PushMsgPromptView;
import com.dorbevan.carrobot.ui.screen.manager.FmManager;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager;
import com.dorbevan.carrobot.ui.screen.manager.TrafficManager.TrafficState;
import com.dorbevan.carrobot.ui.statusbar.NaviStatusTipView;
import com.dorbevan.carrobot.ui.traffic.CommonTipbarSinglelineView;
import com.dorbevan.util.PrefHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as three listeners at once: map touches arrive in onTouch, map load completion in
 * onMapLoaded, and traffic state changes and UI actions in onStateChanged and the onAction*
 * callbacks.
 */
public class TrafficScreenView extends BaseScreenView implements AMap.OnMapTouchListener,
        ExtendsAMapView.MapLoadListener, TrafficManager.TrafficListener {
    private static final String TAG = "TrafficScreenView";
    /**
     * Map view owned outside this class and supplied through setMapView. destroyAmapView releases
     * only the overlay, never this view, and setMapViewContainer and initMapView dereference it
     * without a check.
     */
    private ExtendsAMapView mExtendsAMapView;

    /**
     * Null means no overlay exists. initMapView creates it, and destroyAmapView releases it and
     * sets it back to null. initMapView checks for null to decide between building a new overlay
     * and only resetting the existing one.
     */
    private TrafficOverlay mTrafficOverLay;

    private ImageView mPoiSearchImageView;
    private CommonTipbarSinglelineView mTrafficGotoNaviConfirmView;

    /**
     * Frame animation taken from the search icon's background. onStateChanged starts it when that
     * icon is visible and stops it when it is not.
     */
    private AnimationDrawable mPoiSearchAnimationDrawable;

    /**
     * Lets onItemSelected send at most one real selection per list. It is cleared each time
     * onStateChanged enters SEL, and an index of -1 never sets it.
     */
    private boolean isItemAlreadySelected = false;

    /**
     * Clickable container that holds the inflated confirm tipbar. It is assigned together with
     * mTrafficGotoNaviConfirmView, so it is non-null whenever that field is.
     */
    private LinearLayout mTrafficGotoNaviConfirmViewLayout;

    /**
     * Posted 5 seconds after a FRONT search completes. mapToInitState removes it, so a reset
     * inside that window cancels the switch. Once it has run, the inner post has already queued
     * toMapState and can no longer be removed.
     */
    private Runnable mapStateRunn = new Runnable() {
        @Override
        public void run() {
            post(new Runnable() {

                @Override
                public void run() {
                    TrafficManager.getInstance().toMapState();
                }
            });

        }
    };

    /**
     * Posted 250 ms after the map reports it has loaded. exit removes it through
     * stopDelayShowMapRunnable, so a pending mapLoaded cannot change visibility after teardown.
     */
    private Runnable mDelayShowMapRunnable = new Runnable() {
        @Override
        public void run() {
            mapLoaded();
        }
    };

    public TrafficScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrafficScreenView(Context context) {
        this(context, null);
    }

    private RecorderTipView mCommRecordTipView;
    private PushMsgPromptView mPushMsgPromptView;
    private NaviStatusTipView mNaviStatusTipView;
    private CommonSelectorView mCommonSelectorView;

    private ImageView mLoadingImageView;
    private Animation mLoadingAnim;
    /**
     * Callback obtained from TrafficManager. onResume adds it to CallPresenter and exit removes
     * it, so each add has a matching remove on stop.
     */
    private ListenerRegistry.Listener mCallWidgetCallBack;

    /**
     * Paged list adapter. onActionSel replaces its items, and onActionSelectIndex reads its page
     * size and per-page item count to turn a page-local choice into a flat index.
     */
    private SelectorPagerAdapter mSelectorAdapter;

    /**
     * Inflates the layout into this view and looks up every widget field before any callback can
     * use them. It also hooks the selector's adapter and click listener, registers with
     * TrafficManager for the whole life of the view, and hides the car button until a state or
     * touch shows it.
     */
    @Override
    public void onCreateView(Context context) {
        inflate(getContext(), R.layout.screen_traffic_view, this);
        mLoadingImageView = (ImageView) findViewById(R.id.map_view_loading_image);
        mPoiSearchImageView = (ImageView) findViewById(R.id.traffic_search_imageview);
        mLoadingAnim = AnimationUtils.loadAnimation(context, R.anim.load_rotate);
        // The search icon's background must be an AnimationDrawable, or this cast throws.
        mPoiSearchAnimationDrawable = (AnimationDrawable) mPoiSearchImageView.getBackground();

        mCommRecordTipView = (RecorderTipView) findViewById(R.id.commRecordTipView);
        mCommRecordTipView.setTextTips(R.string.prompt_tip_txt);

        mPushMsgPromptView = (PushMsgPromptView) findViewById(R.id.traffic_pushmsg_msgpop_view);
        mNaviStatusTipView = (NaviStatusTipView) findViewById(R.id.global_status_tip);
        mCommonSelectorView = (CommonSelectorView) findViewById(R.id.traffic_selector_view);
        mSelectorAdapter = new SelectorPagerAdapter(context);
        mCommonSelectorView.setAdapter(mSelectorAdapter);
        mSelectorAdapter.setItemClickListener(onItemInfoClickListener);
        // setMapViewContainer dereferences mExtendsAMapView, so the map view must already be set
        // when this line runs.
        setMapViewContainer(View.VISIBLE);

        // Registered here and removed only in onDestroy. State and action callbacks can therefore
        // arrive while the screen is paused, and many handlers null-check the overlay for that
        // reason.
        TrafficManager.getInstance().registerListener(this);
        mCallWidgetCallBack = TrafficManager.getInstance().getCallWidgetCallBack();

        mButtonCar = (ImageButton) findViewById(R.id.car_button);
        mButtonCar.setOnClickListener(butCarOnClickListener);
        mButtonCar.setFocusable(false);
        mButtonCar.setVisibility(View.GONE);

        // The counter is raised before it is read, so the fresh-traffic prompt is spoken on the
        // first ten TRAFFIC entries. For example, a stored 9 becomes 10 and the prompt speaks,
        // while 10 becomes 11 and it stays silent. The format argument fills the prompt's
        // placeholder.
        if (getTrafficState() == TrafficState.TRAFFIC) {
            PrefHelper.increaseTrafficViewCount(LauncherApplication.getInstance());
            if (PrefHelper.getTrafficViewCount(LauncherApplication.getInstance()) <= 10)
                TTSManager.getInstance().speak(
                        new NaviTTSInfo(String.format(getResources().getString(R.string.traffic_fresh_prompt), "萝卜")));
        }
        AILog.d(TAG, "onCreateView");
    }

    /**
     * Stores the map view and subscribes to its load event. With null, only the field is cleared
     * and no listener is set.
     */
    public void setMapView(ExtendsAMapView amapView) {
        mExtendsAMapView = amapView;
        if (mExtendsAMapView != null) {
            mExtendsAMapView.setOnMapLoadListener(this);
        }
    }

    /**
     * Inflates the confirm tipbar from its ViewStub on first use and reuses it afterwards. The
     * null check on the field is required because after inflate the stub is no longer found by its
     * id. The countdown-finish listener is replaced on every call, and at finish it stops any
     * drawn route and returns TrafficManager to map state.
     */
    private CommonTipbarSinglelineView getTrafficGotoNaviConfirmView() {
        if (mTrafficGotoNaviConfirmView == null) {
            mTrafficGotoNaviConfirmView = (CommonTipbarSinglelineView) ((ViewStub) findViewById(R.id.traffic_goto_navi_confirm_viewstub))
                    .inflate();
            mTrafficGotoNaviConfirmViewLayout = (LinearLayout) findViewById(R.id.traffic_goto_navi_confirm_layout);
            // A click on the tipbar area sends the same cancel UI input that BACK sends in
            // SEARCH_COMPLETE.
            mTrafficGotoNaviConfirmViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SdsMessage msg = new SdsMessage();
                    msg.setMsgId(SdsMsgId.MSG_UI_INPUT);
                    try {
                        JSONObject object = new JSONObject();
                        object.put("result", "取消");
                        msg.setData(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SdsBrain.getInstance().dispatchMessage(msg);
                }
            });
        }
        mTrafficGotoNaviConfirmView.setCountDownFnishListener(new CommonTipbarSinglelineView.CountDownFinishListener() {
            @Override
            public void onCountDownFinish() {
                AILog.d(TAG, "TrafficGotoNaviConfirmView onFinish");
                if (mTrafficOverLay != null) {
                    mTrafficOverLay.stopRoute();
                }
                TrafficManager.getInstance().toMapState();
            }

        });
        AILog.d(TAG, "getTrafficGotoNaviConfirmView");
        return mTrafficGotoNaviConfirmView;
    }

    /**
     * Hides the tipbar and its container together, only when the tipbar has been inflated and is
     * not already GONE.
     */
    private void hideTrafficGotoNaviConfirmView() {
        if (mTrafficGotoNaviConfirmView != null && mTrafficGotoNaviConfirmView.getVisibility() != View.GONE) {
            mTrafficGotoNaviConfirmView.setVisibility(View.GONE);
            mTrafficGotoNaviConfirmViewLayout.setVisibility(View.GONE);
            AILog.d(TAG, "hideTrafficGotoNaviConfirmView");
        }
    }

    @Override
    public void onStart(Bundle bundle) {
        AILog.d(TAG, "onStart");
        // Pairs with the unregister call in exit, which runs from onStop.
        super.registerFMListener();
    }

    @Override
    public void onResume(Bundle bundle) {
        // Allows ENTER to trigger wake-up again after tmpRejectKeycodeEvent blocked it in
        // onKeyDown.
        super.acceptKeycodeEvent();
        AILog.d(TAG, "onResume bundle:" + bundle, LogLevel.RELEASE);

        // On a domain change into a non-IDLE traffic state the overlay is rebuilt. destroyAmapView
        // must run first: it nulls mTrafficOverLay, so initMapView creates a new overlay instead
        // of only resetting the old one.
        if (bundle != null && bundle.getBoolean("domainChange")
                && TrafficManager.getInstance().getTrafficState() != TrafficState.IDLE) {
            AILog.d(TAG, "domainChage to Traffic (TRAFFIC), current state:"
                    + TrafficManager.getInstance().getTrafficState(), LogLevel.RELEASE);

            // Each link of the chain is checked because the map or its settings can be missing
            // before the map is ready.
            if (mExtendsAMapView != null && mExtendsAMapView.getMap() != null
                    && mExtendsAMapView.getMap().getUiSettings() != null) {
                // enable user touch
                mExtendsAMapView.getMap().getUiSettings().setAllGesturesEnabled(true);
            }
            destroyAmapView();
            initMapView();
            TrafficManager.getInstance().toMapState();
        }

        // Pairs with mNaviStatusTipView.resume() in onPause, so the status tip is paused while
        // this screen is in the foreground.
        mNaviStatusTipView.pause();
        // WeChat runs only in the TRAFFIC state. onStateChanged repeats this check on each state
        // change.
        enableWechat(getTrafficState() == TrafficState.TRAFFIC);

        resumeWechat();
        // Holder and listener are added on each resume but removed only in exit, so a pause
        // without a stop leaves them registered.
        CallPresenter.getInstance().makeCallScreenVisible();
        CallPresenter.getInstance().addHolder(this);
        CallPresenter.getInstance().addListener(mCallWidgetCallBack);

        super.queryPlayingInBackgroundMusic();
        super.createEDogService(this, true);
        // Both switches are read from preferences on each resume, so a changed setting takes
        // effect the next time the screen resumes.
        if (PrefHelper.isWatchDogStateOn(getContext())) {
            AILog.d(TAG, "Start edog");
            super.startKaolaEdog();
        } else {
            super.stopKaolaEdog();
        }
        if (PrefHelper.isRoadStateOn(getContext())) {
            super.startRoadInfo();
        } else {
            super.stopRoadInfo();
        }
        // Registered here and removed in onPause. Every callback of this listener is empty.
        FmManager.getInstance().registerListener(mFMinTrafficListener);
        // Focus is needed for hardware keys to reach onKeyDown.
        requestFocus();
    }

    @Override
    public void onPause() {
        AILog.d(TAG, "onPause");
        mNaviStatusTipView.resume();
        CallPresenter.getInstance().makeCallScreenHidden();
        pauseWechat();
        FmManager.getInstance().unRegisterListener(mFMinTrafficListener);
        // Drops queued e-dog speech so it does not play after the screen leaves the foreground.
        TTSManager.getInstance().clear(TTSInfo.TTSType.EDogType);
    }

    @Override
    public Bundle onStop() {
        AILog.d(TAG, "onStop");
        exit();
        return null;
    }

    /**
     * Undoes what onResume and onStart set up. It stops the delayed map-show task before releasing
     * the overlay so that a pending mapLoaded cannot run against a torn-down screen. WeChat is
     * stopped both through pause and through enableWechat(false).
     */
    private void exit() {
        enableLoadingAnim(false);

        mPushMsgPromptView.setVisibility(View.GONE);
        mPushMsgPromptView.stopCountDown();

        WeChatPresenter.getInstance().pause();
        enableWechat(false);
        CallPresenter.getInstance().makeCallScreenHidden();
        CallPresenter.getInstance().dismissCallScreen();
        CallPresenter.getInstance().removeHolder(this);
        CallPresenter.getInstance().removeListener(mCallWidgetCallBack);

        stopDelayShowMapRunnable();
        destroyAmapView();
        super.destroyEDogService(this, true);
        super.stopKaolaEdog();
        super.stopRoadInfo();
        super.unRegisterFSMListener();
        AILog.d(TAG, "exit");
    }

    @Override
    public void onDestroy() {
        // Pairs with registerListener in onCreateView. After this, TrafficManager no longer calls
        // this view.
        TrafficManager.getInstance().unRegisterListener(this);
        AILog.d(TAG, "onDestroy");
    }

    @Override
    public void onActionInit(UIAction action) {
        AILog.d(TAG, "onActionInit", LogLevel.RELEASE);
        mCommRecordTipView.setTextTips(getContext().getString(R.string.traffic_ini_tip));
    }

    /**
     * Creates the overlay on first use. Afterwards it only resets the overlay through
     * mapToInitState.
     */
    @Override
    public void onActionTraffic(UIAction action) {
        initMapView();
        AILog.d(TAG, "onActionTraffic", LogLevel.RELEASE);
    }

    /**
     * The overlay call sits inside the log argument, so it runs only as part of this log line.
     * Removing the log line removes the action. The same holds for the next four handlers, and all
     * are no-ops when no overlay exists.
     */
    @Override
    public void onActionCarHeadup(UIAction action) {
        if (mTrafficOverLay != null) {
            AILog.d(TAG, "onActionCarHeadup, carHeadup:" + mTrafficOverLay.enableHeadUp(), LogLevel.RELEASE);
        }
    }

    @Override
    public void onActionMapNorthup(UIAction action) {
        if (mTrafficOverLay != null) {
            AILog.d(TAG, "onActionMapNorthup, carHeadup:" + mTrafficOverLay.enableNorthUp(), LogLevel.RELEASE);
        }
    }

    @Override
    public void onActionMapPlus(UIAction action) {
        if (mTrafficOverLay != null) {
            AILog.d(TAG, "onActionMap++  ,level:" + mTrafficOverLay.zoomIn(), LogLevel.RELEASE);
        }
    }

    @Override
    public void onActionMapMinus(UIAction action) {
        if (mTrafficOverLay != null) {
            AILog.d(TAG, "onActionMap--  ,level:" + mTrafficOverLay.zoomOut(), LogLevel.RELEASE);
        }
    }

    @Override
    public void onActionMapDefault(UIAction action) {
        if (mTrafficOverLay != null) {
            AILog.d(TAG, "onActionMapDefault  ,level:" + mTrafficOverLay.resetZoom(), LogLevel.RELEASE);
        }
    }

    @Override
    public void onActionPushNaviConfirm(String source, String content) {
        AILog.d(TAG, "onPushNaviConfirm", LogLevel.RELEASE);

        // Shows the push prompt. While it is visible, isPushMsgWorking routes every key to it.
        mPushMsgPromptView.showNaviMessage(source, content);
        mPushMsgPromptView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActionPushNaviIgnore(UIAction action) {
        AILog.d(TAG, "onPushNaviIgnore", LogLevel.RELEASE);
        mPushMsgPromptView.setVisibility(View.GONE);
        mPushMsgPromptView.stopCountDown();
    }

    @Override
    public void onActionExitConfirm(UIAction action) {
    }

    /**
     * What starts depends on the current state. In SEARCH_COMPLETE it starts the confirm tipbar
     * countdown, inflating the tipbar if needed. In SHOW it starts the overlay timeout. Any other
     * state is ignored.
     */
    @Override
    public void onActionCountDownStart(UIAction action) {
        TrafficState state = getTrafficState();
        AILog.d(TAG, "onCountDownStartAction, state:" + state, LogLevel.RELEASE);
        if (state == TrafficState.SEARCH_COMPLETE) {
            CommonTipbarSinglelineView view = getTrafficGotoNaviConfirmView();
            if (view != null) {
                view.startCountDown();
            }
        } else if (state == TrafficState.SHOW && mTrafficOverLay != null) {
            mTrafficOverLay.startTimeout();
        }
    }

    /**
     * Hands the page count and current page to the action, which resolves the target page, and
     * shows that page.
     */
    @Override
    public void onActionPage(UIAction action) {
        int totalCount = mCommonSelectorView.getTotalCount();
        int currentPage = mCommonSelectorView.getCurrentItem();
        int newPage = action.resolveIndex(totalCount, currentPage);
        mCommonSelectorView.showPage(newPage);
    }

    /**
     * The action combines the current page, page count and the current page's item count into one
     * flat index. That index goes through onItemSelected, so the one-selection guard applies to
     * spoken choices too.
     */
    @Override
    public void onActionSelectIndex(UIAction action) {
        int currentPage = mCommonSelectorView.getCurrentItem();
        int totalPage = mSelectorAdapter.getPageSize();
        int itemPerPage = mSelectorAdapter.getPageItemCount(currentPage);
        onItemSelected(action.resolveFlatIndex(currentPage, totalPage, itemPerPage));
    }

    /**
     * The selector is reset before the new items arrive and then shows page 0, so a new list never
     * opens on the previous list's page.
     */
    @Override
    public void onActionSel(String playTTS, List<BaseInfo> list) {
        mCommRecordTipView.setTextTips(playTTS);
        mCommonSelectorView.reset();
        mSelectorAdapter.updateItems(list);
        mCommonSelectorView.showPage(0);
    }

    /**
     * Creates or resets the overlay, shows the action output as the tip text, and closes any push
     * prompt along with its countdown.
     */
    @Override
    public void onActionDis(UIAction action) {
        AILog.d(TAG, "onActionDis", LogLevel.RELEASE);
        initMapView();
        mCommRecordTipView.setTextTips(String.valueOf(action.getOutput()));
        mPushMsgPromptView.setVisibility(View.GONE);
        mPushMsgPromptView.stopCountDown();
    }

    @Override
    public void onActionShowDestTraffic(PoiInfo endPoi) {
        AILog.d(TAG, "onActionShowDestTraffic", LogLevel.RELEASE);
    }

    /**
     * Only ensures an overlay exists. Unlike initMapView on an existing overlay, it does not reset
     * a map that is already set up.
     */
    @Override
    public void onActionTrafficSearch(PoiInfo endPoi, SearchType preSearhType) {
        AILog.d(TAG, "onActionTrafficSearch poi:" + endPoi + " , type:" + preSearhType, LogLevel.RELEASE);
        if (mTrafficOverLay == null) {
            initMapView();
        }
    }

    /**
     * Picks a branch by search type. GOTOPOINT with a non-null result draws the route and shows
     * the confirm tipbar. FRONT returns to map state after 5 s. Anything else, including GOTOPOINT
     * with a null result, moves the map to the end POI and returns to map state when the move
     * finishes. Each branch that uses the overlay expects it to have been created, for example by
     * onActionTrafficSearch.
     */
    @Override
    public void onActionTrafficSearchComplete(PoiInfo endPoi, SearchType preSearhType, Object object) {
        AILog.d(TAG, "onActionTrafficSearchComplete poi:" + endPoi + " , type:" + preSearhType, LogLevel.RELEASE);
        if (preSearhType == SearchType.GOTOPOINT && object != null) {
            // For GOTOPOINT the result object is assumed to be a RouteInfo, and a different type
            // throws here.
            RouteInfo routeInfo = (RouteInfo) object;
            mTrafficOverLay.startRoute(routeInfo);
            CommonTipbarSinglelineView view = getTrafficGotoNaviConfirmView();
            view.setContent(R.string.traffic_gotopoint_select);
            view.setVisibility(View.VISIBLE);
            mTrafficGotoNaviConfirmViewLayout.setVisibility(View.VISIBLE);
        } else if (preSearhType == SearchType.FRONT) {
            postDelayed(mapStateRunn, 5 * 1000);
        } else {
            mTrafficOverLay.moveToPoi(endPoi, new TrafficOverlay.OnMoveFinishListener() {
                @Override
                public void onMoveFinish() {
                    AILog.d(TAG, "Traffic moveToPoint timeout");
                    // Posting defers toMapState to a later message on this view's queue instead of
                    // running it inside the overlay's callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            TrafficManager.getInstance().toMapState();
                        }
                    });
                }
            });
        }

    }

    @Override
    public void onResumeAction(TrafficState preState, TrafficState currentState) {
        AILog.d(TAG, "onResumeAction, preState:" + preState + " ,currentState:" + currentState, LogLevel.RELEASE);

        if (currentState == TrafficState.TRAFFIC) {
            mapToInitState();
        }
    }

    @Override
    public void onExitAction(UIAction action) {
        if (null != action && action.getExtra() != null) {
            JSONObject nextSemanticResultJson = action.getExtra().optJSONObject("next_semantic_result");
            AILog.i(TAG, "traffic exit . nextSemanticResultJson = "
                    + ((nextSemanticResultJson != null) ? "!null" : "null"), LogLevel.RELEASE);
            if (null != nextSemanticResultJson) {
                // 如果有需要要发的语义理解结果
                SdsMessage msgEntity = new SdsMessage();
                msgEntity.setMsgId(SdsMsgId.MSG_SEMANTIC_RESULT);
                msgEntity.setData(nextSemanticResultJson);
                SdsBrain.getInstance().dispatchMessage(msgEntity);
            }
        }
    }

    @Override
    public void onStateChanged(final TrafficState state) {
        AILog.d(TAG, "onStateChanged state:" + state);

        // APP do some decision about view show or hide refer to @TrafficState
        mCommRecordTipView.setVisibility(state == TrafficState.INI || state == TrafficState.DISPLAY
                || state == TrafficState.SEL ? View.VISIBLE : View.GONE);
        mPoiSearchImageView.setVisibility(state == TrafficState.DISPLAY ? View.VISIBLE : View.GONE);

        mCommonSelectorView.setVisibility(state == TrafficState.SEL ? View.VISIBLE : View.GONE);
        if (state == TrafficState.SEL) {
            isItemAlreadySelected = false; // reset tag
        }

        if (mButtonCar != null)
            mButtonCar.setVisibility(state == TrafficState.TRAFFIC ? View.VISIBLE : View.GONE);

        if (mExtendsAMapView != null) {
            setMapViewContainer(isMapShowState(state) ? View.VISIBLE : View.GONE);

            if (mExtendsAMapView.isMapLoaded()) {
                // enableLoadingAnim has an empty body, so these calls currently change nothing.
                enableLoadingAnim(state == TrafficState.SEARCH);
            } else {
                enableLoadingAnim(state == TrafficState.TRAFFIC);
            }
        } else {
            setMapViewContainer(View.INVISIBLE);
        }
        // Leaving SEARCH_COMPLETE stops the confirm countdown, so its finish listener cannot fire
        // later.
        if (mTrafficGotoNaviConfirmView != null && state != TrafficState.SEARCH_COMPLETE) {
            mTrafficGotoNaviConfirmView.stopCountDown();
        }
        if (state != TrafficState.SHOW && mTrafficOverLay != null) {
            mTrafficOverLay.cancelTimeout();
        }

        // Entering TRAFFIC sends true to the overlay's follow mode and hides the car button.
        if (state == TrafficState.TRAFFIC && mTrafficOverLay != null) {
            doLockCenter(true);
        }

        // Relies on the search icon visibility set above, so it must stay after that line.
        if (mPoiSearchImageView.getVisibility() == View.VISIBLE) {
            if (mPoiSearchAnimationDrawable != null && !mPoiSearchAnimationDrawable.isRunning()) {
                mPoiSearchAnimationDrawable.start();
            }
        } else {
            if (mPoiSearchAnimationDrawable != null && mPoiSearchAnimationDrawable.isRunning()) {
                mPoiSearchAnimationDrawable.stop();
            }
        }

        enableWechat(state == TrafficState.TRAFFIC);

        // The tipbar stays visible in SHOW as well as in SEARCH_COMPLETE. Every other state hides
        // it.
        if (state != TrafficState.SEARCH_COMPLETE && state != TrafficState.SHOW)
            hideTrafficGotoNaviConfirmView();

        if (mTrafficOverLay != null) {
            mTrafficOverLay.setTrafficState(state);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AILog.d(TAG, "onKeyDown:" + keyCode + " , state:" + getTrafficState());

        if (CallPresenter.getInstance().isCallScreenShowing()) {
            CallPresenter.getInstance().dispatchKeyDown(keyCode, event);
            return false;
        }
        if (WeChatPresenter.getInstance().isWidgetShowing()) {
            WeChatPresenter.getInstance().onKeyDown(keyCode, event);
            return false;
        }

        if (isPushMsgWorking()) {
            mPushMsgPromptView.onKeyDown(keyCode, event);
            return false;
        }

        boolean result = super.onKeyDown(keyCode, event);
        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_DPAD_UP:
            if (getTrafficState() == TrafficState.TRAFFIC) {
                SdsSampleMessages.forceExit();
            } else if (getTrafficState() == TrafficState.SEARCH_COMPLETE) {
                SdsMessage msg = new SdsMessage();
                msg.setMsgId(SdsMsgId.MSG_UI_INPUT);
                try {
                    JSONObject object = new JSONObject();
                    object.put("result", "取消");
                    msg.setData(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                SdsBrain.getInstance().dispatchMessage(msg);
            } else if (getTrafficState() == TrafficState.SHOW) {
                // With no overlay, BACK in SHOW does nothing beyond super.
                if (mTrafficOverLay != null) {
                    mTrafficOverLay.resetToInitState();
                    TrafficManager.getInstance().toMapState();
                }
            } else {
                SdsSampleMessages.sendDefaultResult();
            }
            break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            if (getTrafficState() == TrafficState.SEL) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    mCommonSelectorView.onKeyLeft(isFromInputDevice());
                } else {
                    mCommonSelectorView.onKeyRight(isFromInputDevice());
                }
            } else if (getTrafficState() == TrafficState.SEARCH_COMPLETE) {
                if (mTrafficGotoNaviConfirmView != null) {
                    mTrafficGotoNaviConfirmView.onKeyDown(keyCode, event);
                }
            }
            break;
        case KeyEvent.KEYCODE_ENTER:
            AILog.d(TAG, "trafficState:" + getTrafficState());
            if (getTrafficState() == TrafficState.TRAFFIC || getTrafficState() == TrafficState.SEARCH_COMPLETE
                    || getTrafficState() == TrafficState.SHOW) {
                // After one accepted ENTER, tmpRejectKeycodeEvent blocks further ones until
                // acceptKeycodeEvent runs again, as onResume does. This keeps repeated presses
                // from sending several select inputs.
                if (super.isAcceptKeycodeEvent()) {
                    SdsBrain.getInstance().sendSelectInput();
                    super.tmpRejectKeycodeEvent();
                    AILog.i(TAG, "识别到了唤醒");
                } else {
                    AILog.w(TAG, "忽略唤醒事件");
                }
            } else if (getTrafficState() == TrafficState.SEL) {
                mCommonSelectorView.requestPageFocus(isFromInputDevice());
            } else {
                AILog.w(TAG, "invalid state, ignore");
            }
            break;
        }
        return result;
    }

    /**
     * A visible push prompt is what counts as active, and it then takes all keys.
     */
    private boolean isPushMsgWorking() {
        return mPushMsgPromptView != null && mPushMsgPromptView.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the state from TrafficManager on each call instead of caching it, so it always
     * reflects the latest transition.
     */
    private TrafficState getTrafficState() {
        return TrafficManager.getInstance().getTrafficState();
    }

    @SuppressWarnings("unused")
    private boolean isNavigating() {
        return TrafficManager.getInstance().isNavigating();
    }

    /**
     * First call builds the overlay on the current map view with the car icons and this view as
     * touch listener. If the map has already loaded, mapLoaded runs at once. Otherwise onMapLoaded
     * runs it 250 ms after loading. The car button is shown only when the new overlay is not
     * following the car. Later calls only reset the existing overlay.
     */
    private void initMapView() {
        if (mTrafficOverLay == null) {
            AILog.d(TAG, "initMapView", LogLevel.RELEASE);

            long timeStart = System.currentTimeMillis();

            mTrafficOverLay = new TrafficOverlay(mExtendsAMapView, getContext());
            mTrafficOverLay.setCarIcons(R.drawable.ic_traffic_car, R.drawable.ic_traffic_car_direction);
            mTrafficOverLay.setMapTouchListener(this);
            enableLoadingAnim(true);

            boolean mapLoaded = mExtendsAMapView.isMapLoaded();
            if (mapLoaded) {
                mapLoaded();
            }
            AILog.d(TAG, "initMapView mapLoaded:" + mapLoaded, LogLevel.RELEASE);

            if (mTrafficOverLay.isFollowCar()) {
                if (mButtonCar != null) {
                    mButtonCar.setVisibility(GONE);
                }
            } else {
                if (mButtonCar != null) {
                    mButtonCar.setVisibility(VISIBLE);
                }
            }

            AILog.d(TAG, "initMapView end, cost:" + (System.currentTimeMillis() - timeStart), LogLevel.RELEASE);
        } else {
            AILog.d(TAG, "resetMapView", LogLevel.RELEASE);
            mapToInitState();
        }
    }

    /**
     * Also removes the pending FRONT timer, so a reset cancels a scheduled return to map state.
     */
    private void mapToInitState() {
        if (mTrafficOverLay != null) {
            mTrafficOverLay.resetToInitState();
        }
        removeCallbacks(mapStateRunn);
    }

    // the loading animation is currently disabled
    private void enableLoadingAnim(boolean enable) {
    }

    /**
     * Detaches this view as touch listener before releasing the overlay. Setting the field to null
     * lets the next initMapView build a fresh overlay.
     */
    private void destroyAmapView() {
        if (mTrafficOverLay != null) {
            mTrafficOverLay.setMapTouchListener(null);
            mTrafficOverLay.release();
            mTrafficOverLay = null;
        }
    }

    /**
     * E-dog events, text and tips are ignored on this screen, and queued e-dog speech is cleared
     * in onPause.
     */
    @Override
    public void onEDogEvent(EDogEvent event) {
    }

    @Override
    public void onEDogText(String content) {
    }

    @Override
    public void onTip() {
    }

    @Override
    public void onGpsLocationChange(AILocation location) {
        if (mTrafficOverLay != null) {
            mTrafficOverLay.onLocationChange(location);
        }
    }

    @Override
    public void onMapLoaded() {
        AILog.d(TAG, "onMapLoaded");
        postDelayed(mDelayShowMapRunnable, 250);
    }

    private void stopDelayShowMapRunnable() {
        removeCallbacks(mDelayShowMapRunnable);
    }

    /**
     * Visibility is recomputed from the current state, because the state may have changed while
     * the map was loading.
     */
    private void mapLoaded() {
        enableLoadingAnim(false);
        setMapViewContainer(isMapShowState(getTrafficState()) ? View.VISIBLE : View.GONE);
        if (mTrafficOverLay != null) {
            mTrafficOverLay.onMapLoaded();
        }
    }

    /**
     * The four states in which the map container is shown. All other states hide it.
     */
    private boolean isMapShowState(TrafficState state) {
        return state == TrafficState.TRAFFIC || state == TrafficState.SEARCH || state == TrafficState.SEARCH_COMPLETE
                || state == TrafficState.SHOW;
    }

    /**
     * The status tip is shown only together with the map. Any non-VISIBLE value hides it as GONE;
     * for example, INVISIBLE makes the map INVISIBLE and the status tip GONE.
     */
    private void setMapViewContainer(int visibility) {
        mExtendsAMapView.setVisibility(visibility);
        mNaviStatusTipView.setVisibility(visibility == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    private void registerTipbarWechatListener() {
        AILog.d(TAG, "registerTipbarWechatListener ", LogLevel.RELEASE);
        WeChatPresenter.getInstance().addHolder(this);
    }

    private void unregisterTipbarWechatListener() {
        AILog.d(TAG, "unregisterTipbarWechatListener ", LogLevel.RELEASE);
        WeChatPresenter.getInstance().removeHolder(this);
    }

    private void pauseWechat() {
        AILog.d(TAG, "pauseWechat, state: " + getTrafficState(), LogLevel.RELEASE);
        WeChatPresenter.getInstance().pause();
    }

    private void resumeWechat() {
        AILog.d(TAG, "pauseWechat, state: " + getTrafficState(), LogLevel.RELEASE);
        WeChatPresenter.getInstance().resume();
    }

    /**
     * Enabling always registers this view as a WeChat holder but starts WeChat only when no call
     * is active and the widget is not already visible. Disabling unregisters and stops WeChat
     * unconditionally.
     */
    private void enableWechat(boolean enable) {
        boolean callWorking = CallPresenter.getInstance().isCalling();
        boolean wechatWorking = WeChatPresenter.getInstance().isVisible();

        AILog.d(TAG, "enableWechat: " + enable + " , state: " + getTrafficState() + " ,CallIsWorking: " + callWorking
                + " ,WechatIsWorking:" + wechatWorking, LogLevel.RELEASE);
        if (enable) {
            registerTipbarWechatListener();
            if (!callWorking && !wechatWorking) {
                WeChatPresenter.getInstance().start();
            } else {
                AILog.d(TAG, "ignore enable wechat.", LogLevel.RELEASE);
            }
        } else {
            unregisterTipbarWechatListener();
            WeChatPresenter.getInstance().stop();
        }
    }

    @Override
    public void onRecorderRms(float value) {
        mCommRecordTipView.setVolumeLevel(value);
    }

    @Override
    public void onRecorderStart() {
        mCommRecordTipView.startRecording(true);
    }

    @Override
    public void onRecorderStop() {
        if (WeChatPresenter.getInstance().isVisible()) {
            WeChatPresenter.getInstance().notifyRecorderStop();
        } else {
            if (getTrafficState() == TrafficState.SEARCH_COMPLETE && mTrafficGotoNaviConfirmView != null) {
                mTrafficGotoNaviConfirmView.resumeCountDown();
            }

            mCommRecordTipView.stopRecording();
        }
    }

    @Override
    public void onRecorderDetectVoice() {
        if (WeChatPresenter.getInstance().isVisible()) {
            WeChatPresenter.getInstance().notifyRecorderDetectVoice();
        } else {
            if (getTrafficState() == TrafficState.SEARCH_COMPLETE && mTrafficGotoNaviConfirmView != null) {
                mTrafficGotoNaviConfirmView.pauseCountDown();
            }
        }
    }

    @Override
    public void onRecorderError(int errorCode) {
        mCommRecordTipView.onRecorderError(errorCode);
    }

    @Override
    public void onRecorderResult(String result) {
        mCommRecordTipView.onRecorderResult(result);
    }

    @Override
    public void onTTSContent(String content) {
        mCommRecordTipView.onTtsContent(content);
    }

    @Override
    protected void updateMusicInfo(String title, String artist, String album) {
        mNaviStatusTipView.updateSpeedInfo(title, artist, album);
    }

    @Override
    protected void updateMusicProcess(float process) {
        mNaviStatusTipView.updateSpeedValue(process);
    }

    private ImageButton mButtonCar;
    /**
     * Only clicks from an ImageButton act. They send false to the overlay's follow mode and hide
     * the button.
     */
    OnClickListener butCarOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (arg0 instanceof ImageButton) {
                doLockCenter(false);
            }
        }
    };

    /**
     * Uses both the overlay and the car button without checks, so both must exist when this is
     * called. The button is hidden whether lock is true or false.
     */
    private void doLockCenter(boolean lock) {
        mTrafficOverLay.setFollowMode(lock);
        mButtonCar.setVisibility(View.GONE);
    }

    @Override
    public void onTouch(MotionEvent event) {
        mTrafficOverLay.disableFollow();
        if (getTrafficState() == TrafficState.TRAFFIC) {
            mButtonCar.setVisibility(VISIBLE);
        } else if (getTrafficState() == TrafficState.SHOW && mTrafficOverLay != null) {
            mTrafficOverLay.startTimeout();
        }
    }

    /**
     * Forwards the adapter position of a clicked item to onItemSelected.
     */
    CommonSelectorLinearView.ItemClickListener onItemInfoClickListener = new CommonSelectorLinearView.ItemClickListener() {

        @Override
        public void onItemInfoClick(BaseInfo info, int position) {
            onItemSelected(position);
        }

    };

    /**
     * Sends MSG_ITEM_SEL with the index as JSON. For example, the first call with 2 sets the guard
     * and sends {"index":2}, and a second call is ignored until SEL is entered again. A call with
     * -1 is sent without setting the guard, so it can repeat.
     */
    private void onItemSelected(int position) {
        AILog.e(TAG, "onItemSelected index:" + position + ",isItemAlreadySelected:" + isItemAlreadySelected);
        if (!isItemAlreadySelected) {
            if (position != -1) {
                isItemAlreadySelected = true;
            }

            SdsMessage msg = new SdsMessage();
            msg.setMsgId(SdsMsgId.MSG_ITEM_SEL);
            JSONObject object = new JSONObject();
            try {
                object.put("index", position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            msg.setData(object);
            SdsBrain.getInstance().dispatchMessage(msg);
        }

    }

    /**
     * Registered in onResume and removed in onPause. Each callback is empty, so FM events do
     * nothing on this screen.
     */
    private FmManager.FmListener mFMinTrafficListener = new FmManager.FmListener() {

        @Override
        public void onTTSContent(String content) {

        }

        @Override
        public void onSetFav() {

        }

        @Override
        public void onRecorderStop() {

        }

        @Override
        public void onRecorderStart() {

        }

        @Override
        public void onRecorderRms(float value) {

        }

        @Override
        public void onRecorderResult(String result) {

        }

        @Override
        public void onRecorderError(int errorCode) {

        }

        @Override
        public void onRecorderDetectVoice() {

        }

        @Override
        public void onRefreshFMTX() {

        }

        @Override
        public void onFmCreate() {

        }

        @Override
        public void onExitAction(UIAction action) {

        }

        @Override
        public void onCntDownGuide() {

        }

        @Override
        public void onCloseGuide() {

        }

        @Override
        public void onActionMoveTitle(String title) {

        }

        @Override
        public void onActionChangeChannel() {

        }

    };
}
