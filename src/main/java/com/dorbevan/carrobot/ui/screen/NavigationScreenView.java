/*
 * Runs the navigation screen as a state machine whose current ScreenState is held by NaviManager.
 * Voice actions, key presses, and map and navigation callbacks move it between states, and
 * onStateChanged turns each state into view visibility, cast muting, the return button and the
 * call and message widgets. A confirmed destination is marked and searched for routes; the
 * strategy list appears only after both the search and the destination confirmation have finished,
 * and directNavi then starts built-in or external navigation. While navigating, guidance text is
 * filtered before TTS, navigation info reaches the info view that is shown, nearby parking is
 * searched, and a 20-second timer restarts a stalled reroute.
 */
package com.dorbevan.carrobot.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.aibase.view.ToastUtils;
import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QueryResult;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.base.callback.ResultCallback;
import com.dorbevan.ailbs.bean.BaseInfo;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.bean.RouteInfo;
import com.dorbevan.ailbs.navi.bean.NaviInfo;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;
import com.dorbevan.ailbs.route.RouteSearchEntry;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.ailbs.route.result.RouteResult;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.SelectorPagerAdapter;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;
import com.dorbevan.carrobot.database.NaviDBHelper;
import com.dorbevan.carrobot.dialog.widget.CallPresenter;
import com.dorbevan.carrobot.dialog.widget.ListenerRegistry;
import com.dorbevan.carrobot.dialog.widget.WeChatPresenter;
import com.dorbevan.carrobot.event.KeyDownEvent;
import com.dorbevan.carrobot.model.MapRouteInfo;
import com.dorbevan.carrobot.navigation.logic.NearbyParkSearch;
import com.dorbevan.carrobot.navigation.logic.RouteRecalculator;
import com.dorbevan.carrobot.navigation.route.RouteUtils;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.sds.SdsMessage;
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.sds.task.SdsMsgId;
import com.dorbevan.carrobot.sds.uiaction.UIAction;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.CommTTSInfo;
import com.dorbevan.carrobot.tts.bean.NaviTTSInfo;
import com.dorbevan.carrobot.tts.bean.TTSInfo;
import com.dorbevan.carrobot.ui.common.CommonSelectorLinearView;
import com.dorbevan.carrobot.ui.common.CommonSelectorView;
import com.dorbevan.carrobot.ui.micphone.RecorderTipView;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.carrobot.ui.navigation.NavigationExitConfirmView;
import com.dorbevan.carrobot.ui.navigation.NavigationInitView;
import com.dorbevan.carrobot.ui.navigation.NavigationPathDetailView;
import com.dorbevan.carrobot.ui.navigation.NavigationRealtimeInfoEasyModeView;
import com.dorbevan.carrobot.ui.navigation.NavigationRealtimeInfoMapModeView;
import com.dorbevan.carrobot.ui.navigation.NavigationReportView;
import com.dorbevan.carrobot.ui.navigation.SpeedTextUtil;
import com.dorbevan.carrobot.ui.pushmsg.PushMsgPromptView;
import com.dorbevan.carrobot.ui.screen.manager.FmManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager;
import com.dorbevan.carrobot.ui.screen.manager.NaviManager.ScreenState;
import com.dorbevan.carrobot.ui.set.SetLimitCarView;
import com.dorbevan.carrobot.ui.statusbar.NaviStatusTipView;
import com.dorbevan.commons.db.entity.NaviHistory;
import com.dorbevan.commons.db.helper.NaviHistoryHelper;
import com.dorbevan.jetcast.CastManager;
import com.dorbevan.jetcast.views.NavigationRealtimeInfoEasyModeView4JC;
import com.dorbevan.util.MapLauncher;
import com.dorbevan.util.PrefHelper;
import com.dorbevan.util.ResourceManager;
import com.dorbevan.util.SizedDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the navi_mapmode preference and for the map's load event. onCreateView registers the
 * preference listener and setMapView registers the load listener; onDestroy removes the preference
 * listener.
 */
public class NavigationScreenView extends BaseNaviScreenView implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		ExtendsAMapView.MapLoadListener {

	private static final String TAG = "NavigationScreenView";
	
	/**
	 * When false, a destination change during foreground navigation only moves the running
	 * navigation to the background state and does not quit it; nothing in this class sets it to
	 * true.
	 */
	private static boolean NAVIING_TO_OTHER_POI_FORCE_QUIT_CURRENT_NAVI = false;

	private RelativeLayout rlNaviFrame;
	private ImageButton mButtonReturn;
	private NavigationInitView mNavigationInitView;
	private ImageView mSearchImageView;
	private ImageView mLoadingImageView;
	private NavigationRealtimeInfoMapModeView mRealtimeMapModeInfoView;
	private NavigationRealtimeInfoEasyModeView mRealtimeEasyModeInfoView;
	private NavigationRealtimeInfoEasyModeView4JC mRealtimeEasyModeInfoView4jc;

	private boolean mChanged = false;
	private NavigationPathDetailView mPathDetailView;
	private NavigationReportView mNavigationReportView;
	private NavigationExitConfirmView mNavigationExitConfirmView;
	private NaviSearchScreenView mNaviSearchScreenView;

	/**
	 * Set by onDestinationConfirmedFinishedAction and cleared when a new destination is confirmed.
	 * updatePathStrategyDataList opens the strategy list only when this flag and the route-plan
	 * flag are both true, so whichever event arrives second opens it.
	 */
	private AtomicBoolean mAtomicBooleanDestConfirmedFinished = new AtomicBoolean(
			false);
	/**
	 * Set when CalculateRouteListener receives routes in MARK state; cleared for every new
	 * destination and every new route search.
	 */
	private AtomicBoolean mAtomicBooleanRoutePlanFinished = new AtomicBoolean(
			false);
	private CommonSelectorView mCommonSelectorView;
	private SelectorPagerAdapter mSelectorAdapter;
	private boolean mIsNaviMapMode = false;
	/**
	 * Handle of the route search started by calculateRoutes, kept so cancelAllNaviTask can cancel
	 * it when the screen resets.
	 */
	private Cancelable mCalculateRouteTask = null;
	/**
	 * Handle returned by NaviManager.startNavi in directNavi; both route-calculation callbacks set
	 * it back to null when a result arrives.
	 */
	private Cancelable mCalculateNaviTask = null;
	// 路径规划最终使用的躲避策略
	private RouteStrategy mRoutePlanFinalStrategy = null;

	private CalculateRouteListener calculateRouteListenerImpl = null;
	private NearByParkSearchListener mNearByParkSearchListener = null;
	private NearbyParkSearch mNearByParkSearch;

	/**
	 * Receives every NaviInfo update and runs user-requested strategy recalculation; onResume
	 * checks it so the message widget is not restored while a recalculation is under way.
	 */
	private RouteRecalculator mRecalculateSearch;

	/**
	 * True until the first non-empty guidance text of a trip is spoken. onNaviStart re-arms it,
	 * except when the start follows a parking detour or a reroute, so intro prompts play once per
	 * trip.
	 */
	private AtomicBoolean mAtomicBooleanNaviFirstText = new AtomicBoolean(true);
	/**
	 * Holds the type flag of the previous guidance callback. onGetNavigationText reads the old
	 * value before it stores the new one, so a callback flagged important lets the next text
	 * through even when the page is paused or navigation runs in the background.
	 */
	private AtomicBoolean mNextNaviTTSImportant = new AtomicBoolean(false);

	private RecorderTipView mCommRecordTipView;
	private NaviStatusTipView mNaviStatusTipView;

	private Animation mLoadAnimation;
	private AnimationDrawable mPoiSearchAnimationDrawable;
	/**
	 * Matches guidance texts that contain the words for left turn, right turn, current speed or
	 * camera. Such texts are always dropped while a call is off hook, the page is paused or
	 * navigation runs in the background.
	 */
	private final String REGEX_ROAD_TURN = "(.*左转.*)|(.*右转.*)|(.*当前时速.*)|(.*摄像.*)";
	private PushMsgPromptView mPushMsgPromptView;
	/**
	 * Mirrors the latest KeyDownEvent.isDown value from the EventBus; onGetNavigationText treats
	 * true like a paused page when it filters guidance speech.
	 */
	private boolean isCallOffhooked = false;
	private Activity activity;

	/**
	 * Added to CallPresenter while calls are enabled. When the call widget appears, it pulls the
	 * screen back to NAVIGATING from the exit-confirm state or from background navigation, and
	 * that state change also re-enables the message widget.
	 */
	private ListenerRegistry.Listener mCallWidgetCallBack = new ListenerRegistry.Listener() {
		@Override
		public void onHide() {
		}

		@Override
		public void onShow() {
			AILog.d(TAG, "detect enter call, state:" + getCurrentState()
					+ " , isNaviInBackground:" + isNavigatingInBackground(),
					LogLevel.RELEASE);
			if (getCurrentState() == ScreenState.NAVIEXIT_CONFIRM) {
				onStateChanged(ScreenState.NAVIGATING);
			} else if (isNavigatingInBackground()) {
				onStateChanged(ScreenState.NAVIGATING);
			}
		}
	};

	protected NaviManager.ScreenState getCurrentState() {
		return NaviManager.getInstance().getCurrentState();
	}

	/**
	 * Only non-view helpers are built here. Every view field stays null until onCreateView
	 * inflates the layout, and the map view arrives separately through setMapView.
	 */
	public NavigationScreenView(Activity activity, AttributeSet attrs) {
		super(activity, attrs);
		this.activity = activity;
		calculateRouteListenerImpl = new CalculateRouteListener();
		mNearByParkSearch = new NearbyParkSearch();
		mNearByParkSearchListener = new NearByParkSearchListener();
		mNearByParkSearch.setListener(mNearByParkSearchListener);
		mRecalculateSearch = new RouteRecalculator();
	}

	public NavigationScreenView(Activity activity) {
		this(activity, null);
	}

	/**
	 * Inflates the layout, binds the views and wires the listeners. It must run before any action
	 * or state change, because onStateChanged and the key and recorder handlers use these views
	 * without null checks.
	 */
	@Override
	public void onCreateView(Context context) {
		super.onCreateView(context);
		long ts = System.currentTimeMillis();
		AILog.d(TAG, "onCreateView start");
		View.inflate(context, R.layout.screen_navigation_view, this);
		rlNaviFrame = (RelativeLayout) findViewById(R.id.rl_navi_frame);

		mButtonReturn = (ImageButton) findViewById(R.id.return_button);
		mButtonReturn.setOnClickListener(butReturnOnClickListener);
		mButtonReturn.setFocusable(false);
		AILog.d(TAG, "onCreateView start1, cost:"
				+ (System.currentTimeMillis() - ts));
		mCommRecordTipView = (RecorderTipView) findViewById(R.id.commRecordTipView);
		mCommRecordTipView.setTextTips(R.string.prompt_tip_txt);
		mCommRecordTipView
				.setEditBackground(R.drawable.ic_nav_input);
		mCommRecordTipView.setOnClickListener(itemOnClickListener);

		mNavigationInitView = (NavigationInitView) findViewById(R.id.navigation_init_view);
		mSearchImageView = (ImageView) findViewById(R.id.navigation_search_imageview);
		mLoadingImageView = (ImageView) findViewById(R.id.navigation_loading_imageview);

		mPathDetailView = (NavigationPathDetailView) findViewById(R.id.navigation_path_detail_view);

		mRealtimeMapModeInfoView = (NavigationRealtimeInfoMapModeView) findViewById(R.id.navigation_realtime_mapmode_info_view);
		mRealtimeEasyModeInfoView = (NavigationRealtimeInfoEasyModeView) findViewById(R.id.navigation_realtime_easymode_info_view);
		mRealtimeEasyModeInfoView4jc = (NavigationRealtimeInfoEasyModeView4JC) findViewById(R.id.jc_navigation_realtime_easymode_info_view);

		mNavigationReportView = (NavigationReportView) findViewById(R.id.navigation_report_view);
		mNavigationExitConfirmView = (NavigationExitConfirmView) findViewById(R.id.navigation_exit_confirm_view);

		mPushMsgPromptView = (PushMsgPromptView) findViewById(R.id.navi_pushmsg_msgpop_view);

		mCommonSelectorView = (CommonSelectorView) findViewById(R.id.navigation_selector_view);
		mLoadAnimation = AnimationUtils.loadAnimation(context,
				R.anim.load_rotate);
		// The search image's background in the layout must be an AnimationDrawable or this cast
		// fails; onStateChanged starts and stops the animation as the image shows and hides.
		mPoiSearchAnimationDrawable = (AnimationDrawable) mSearchImageView
				.getBackground();

		// 目的地候选选择列表
		mSelectorAdapter = new SelectorPagerAdapter(context);
		mCommonSelectorView.setAdapter(mSelectorAdapter);
		mSelectorAdapter.setItemClickListener(onItemInfoClickListener);
		// 页码切换列表页，查询条目是否获取焦点
		mCommonSelectorView.getSelectViewPager().addOnPageChangeListener(
				onPageChangeListener);

		mNaviSearchScreenView = (NaviSearchScreenView) findViewById(R.id.navigation_search_view);
		mNaviSearchScreenView.setVisibility(View.INVISIBLE);

		//全局提示栏
		mNaviStatusTipView = (NaviStatusTipView) findViewById(R.id.global_status_tip);
		// The speed frames start hidden; updateMusicInfo and updateMusicProcess later feed the
		// same tip views with track data.
		mNaviStatusTipView.hideSpeedFrame();
		mRealtimeEasyModeInfoView4jc.getGlobalNaviStatusTipView4JC().hideTrafficSpeedFrame();
		
		mRealtimeMapModeInfoView.setGlobalNaviStatusTipView(mNaviStatusTipView);
		mRealtimeEasyModeInfoView.setGlobalNaviStatusTipView(mNaviStatusTipView);

		// Read once here; after this, onSharedPreferenceChanged keeps mIsNaviMapMode in step with
		// the navi_mapmode key.
		mIsNaviMapMode = PrefHelper.isNaviMapMode(context);

		// Paired with the unregister calls in onDestroy.
		PrefHelper.getSettingPreferences(context).registerOnSharedPreferenceChangeListener(
				NavigationScreenView.this);
		NaviManager.getInstance().registerListener(NavigationScreenView.this);

		AILog.d(
				TAG,
				"onCreateView end, cost:"
						+ (System.currentTimeMillis() - ts));
		// Subscribes onEventMainThread to KeyDownEvent; onDestroy unregisters it.
		EventBus.getDefault().register(this);
	}

	/**
	 * EventBus calls this on the main thread. The isDown value stored here is what
	 * onGetNavigationText later reads as the off-hook state.
	 */
	public void onEventMainThread(KeyDownEvent event) {
		if (event != null) {
			isCallOffhooked = event.isDown();
		}
		AILog.d(TAG, "onEventMainThread event:" + event.toString(),
				LogLevel.RELEASE);
	}

	/**
	 * Resets the map and cancels every navigation task, which also stops any running navigation;
	 * it does nothing before setMapView has supplied a map.
	 */
	private void mapToInitState() {
		if (mExtendsAMapView != null) {
			AILog.d(TAG, "resetMapView",
					LogLevel.RELEASE);
			reset();
		}
	}

	/**
	 * Supplied by setMapView, not by the layout. onDestinationConfirmedAction, setMapVisibleState
	 * and changeNaviMode use it without a null check, so setMapView must be called before the
	 * screen changes state.
	 */
	private ExtendsAMapView mExtendsAMapView;

	/**
	 * Disables all map gestures when the map and its UI settings exist, and registers this view so
	 * onMapLoaded fires. A null map is stored as it is and skips both steps.
	 */
	public void setMapView(ExtendsAMapView aMap) {
		mExtendsAMapView = aMap;
		if (mExtendsAMapView != null && mExtendsAMapView.getMap() != null
				&& mExtendsAMapView.getMap().getUiSettings() != null) {
			mExtendsAMapView.getMap().getUiSettings()
					.setAllGesturesEnabled(false);
		}
		if (mExtendsAMapView != null) {
			mExtendsAMapView.setOnMapLoadListener(this);
		}
	}

	/**
	 * Clears the map first, then cancels the tasks; cancelAllNaviTask ends with
	 * NaviManager.stopNavi.
	 */
	private void reset() {
		clearMapView();
		cancelAllNaviTask();
	}

	private void clearMapView() {
		if (mExtendsAMapView != null) {
			AILog.d(TAG, "resetMapView",LogLevel.RELEASE);
			mExtendsAMapView.resetMap();
		}
	}

	/**
	 * 取消所有导航请求
	 */
	private void cancelAllNaviTask() {
		// cancelMapUpdate is skipped once the map is no longer alive. The reroute timer is
		// cancelled too, so it cannot restart navigation after the reset.
		if (mExtendsAMapView != null && mExtendsAMapView.isMapAlive()) {
			mExtendsAMapView.cancelMapUpdate();
		}
		if (mRecalculateSearch != null) {
			mRecalculateSearch.cancel();
		}
		if (mCalculateRouteTask != null) {
			mCalculateRouteTask.cancel();
		}
		cancelManualReCalculateRouteForYawTimer();
		
		NaviManager.getInstance().stopNavi();
	}

	@Override
	public void onStart(Bundle bundle) {
		super.onStart(bundle);
		AILog.d(TAG, "onStart", LogLevel.RELEASE);
	}

	/**
	 * Restores keycode acceptance, which tmpRejectKeycodeEvent clears after a wake-up Enter. It
	 * also re-attaches the listeners, including the FM listener, and re-applies cast muting and
	 * widget state for the state the screen was left in.
	 */
	@Override
	public void onResume(Bundle bundle) {
		super.onResume(bundle);

		super.acceptKeycodeEvent();
		super.registerFMListener();
		AILog.d(TAG, "onResume bundle:" + bundle, LogLevel.RELEASE);

		// 如果是域切换相关的onResume，且domainChange = true，则切回导航界面
		if (bundle != null && bundle.getBoolean("domainChange")) {
			// Only a navigation running in the background is brought forward; a foreground
			// navigation already shows NAVIGATING.
			if (isNavigating() && isNavigatingInBackground()) {
				AILog.d(TAG,
						"domainChage to Navi (NAVIGATING), current state:"
								+ getCurrentState(), LogLevel.RELEASE);
				onStateChanged(NaviManager.ScreenState.NAVIGATING);
			}
		}
		// While RouteRecalculator is busy, the message widget is left as it is; otherwise it is
		// enabled only in NAVIGATING and then resumed.
		if (mRecalculateSearch.isRecalculating()) {
			AILog.w(TAG, "Recalculate Search-ing", LogLevel.RELEASE);
		} else {
			// 导航界面，恢复微信弹窗
			enableWechat(getCurrentState() == ScreenState.NAVIGATING);
			resumeWechat();
		}

		// Call handling follows whether NaviManager reports navigation, not the screen state.
		enableCall(isNavigating());
		
		super.queryPlayingInBackgroundMusic();
		
		FmManager.getInstance().registerListener(mFMinNaviListener);
		// Uses the same muting table as onStateChanged. Only MAPLOADING, MARK, SELECT_STATEGY and
		// SELECT_STATEGY_COUNTDOWN mute the cast output; every other state unmutes it.
		if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM
				|| getCurrentState() == ScreenState.NAVIGATING_SEARCHPARK) {
			CastManager.getInstance(null).setMuted(false);
		} else if (getCurrentState() == ScreenState.FASTNAVI) {
			CastManager.getInstance(null).setMuted(false);
		} else if (getCurrentState() == ScreenState.MAPLOADING
					|| getCurrentState() == ScreenState.MARK
					|| getCurrentState() == ScreenState.SELECT_STATEGY
					|| getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN) {
				CastManager.getInstance(null).setMuted(true);
		} else if (getCurrentState() == ScreenState.NAVIGATING) {
			CastManager.getInstance(null).setMuted(false);
		} else {
			CastManager.getInstance(null).setMuted(false);
		}
		// While this screen is in front during navigation, the global status tips are paused;
		// onPause resumes them when the screen leaves.
		if(isNavigating()){
			mNaviStatusTipView.pause();
			mRealtimeEasyModeInfoView4jc.getGlobalNaviStatusTipView4JC().pause();
		}
	}

	/**
	 * Mirrors onResume. The message widget and call screen are paused or hidden rather than
	 * stopped, and the FM listener is removed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		AILog.d(TAG, "onPause", LogLevel.RELEASE);
		pauseWechat();
		pauseCall();
		FmManager.getInstance().unRegisterListener(mFMinNaviListener);

		if(isNavigating()){
			mNaviStatusTipView.resume();
			mRealtimeEasyModeInfoView4jc.getGlobalNaviStatusTipView4JC().resume();
		}
	}

	/**
	 * Leaving the screen always ends navigation through exit(); the selector is reset before that.
	 */
	@Override
	public Bundle onStop() {
		super.onStop();
		AILog.d(TAG, "onStop, isNavigating: " + isNavigating(), LogLevel.RELEASE);
		mCommonSelectorView.reset();
		exit();
		return null;
	}

	/**
	 * Shared teardown for onStop and onExitAction. Delayed runnables are removed first, so neither
	 * a pending map reveal nor the end report fires after exit. Pending navigation TTS is cleared,
	 * widgets are disabled before their holders are unregistered, and the state goes to IDLE
	 * before reset clears the map.
	 */
	private void exit() {
		// The exit event is reported only when the user had reached the exit-confirm state.
		if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
			CountlyTracker.reportEvent(EventNameMapper
					.buildEvent("Navi", "naviExit"));
		}
		stopDelayShowMapRunnable();
		stopNaviEndRunnable();
		TTSManager.getInstance().clear(TTSInfo.TTSType.NaviType);
		super.unRegisterFSMListener();
		enableWechat(false);
		enableCall(false);
		unregisterTipbarCallListener();
		unregisterTipbarWechatListener();
		NaviManager.getInstance().stopNavi();
		onStateChanged(NaviManager.ScreenState.IDLE);
		reset();
		AILog.d(TAG, "exit", LogLevel.RELEASE);
	}

	/**
	 * Dismisses an exit dialog that is still open so it does not outlive the view. It then drops
	 * the NaviManager, preference and EventBus registrations made in onCreateView and releases
	 * NaviManager.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AILog.d(TAG, "onDestroy", LogLevel.RELEASE);
		
		if(mExitNaviDialog != null && mExitNaviDialog.isShowing()) {
			mExitNaviDialog.dismiss();
		}
		
		NaviManager.getInstance().unRegisterListener(NavigationScreenView.this);
		NaviManager.getInstance().release();
		PrefHelper.getSettingPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(
				NavigationScreenView.this);
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Adds this view as a CallPresenter holder together with the widget callback.
	 * unregisterTipbarCallListener removes both, and enableCall decides when each one runs.
	 */
	private void registerTipbarCallListener() {
		AILog.d(TAG, "registerTipbarCallListener ", LogLevel.RELEASE);
		CallPresenter.getInstance().addHolder(this);
		CallPresenter.getInstance().addListener(mCallWidgetCallBack);
	}

	private void unregisterTipbarCallListener() {
		AILog.d(TAG, "unregisterTipbarCallListener ", LogLevel.RELEASE);

		CallPresenter.getInstance().removeHolder(this);
		CallPresenter.getInstance().removeListener(mCallWidgetCallBack);
	}

	private void registerTipbarWechatListener() {
		AILog.d(TAG, "registerTipbarWechatListener ", LogLevel.RELEASE);

		WeChatPresenter.getInstance().addHolder(this);
	}

	private void unregisterTipbarWechatListener() {
		AILog.d(TAG, "unregisterTipbarWechatListener ", LogLevel.RELEASE);
		WeChatPresenter.getInstance().removeHolder(this);
	}

	/**
	 * 导航过程中或者onPause接受微信
	 */
	private void enableWechat(boolean enable) {
		// With enable true, registers this view as a holder and starts the widget, unless a call
		// is in progress or the widget is already visible. With false, order matters: a paused
		// page only pauses the widget, NAVIEND with a visible widget is left alone until the
		// widget exits, and any other case unregisters and stops it. Example: enableWechat(false)
		// in NAVIEND while the widget is hidden takes the last branch and stops it.
		boolean isPause = mPageState == State.PAUSE;
		boolean isCallScreenShowing = CallPresenter.getInstance().isCalling();
		boolean isWechatWidgetShowing = WeChatPresenter.getInstance().isVisible();
		AILog.d(TAG, "enableWechat: " + enable + " , state: "
				+ getCurrentState() + " ,CallIsWorking: "
				+ isCallScreenShowing
				+ " ,WechatIsWorking:" + isWechatWidgetShowing + " ,onPause:"
				+ isPause, LogLevel.RELEASE);

		if (enable) {
			registerTipbarWechatListener();
			if (!isCallScreenShowing && !isWechatWidgetShowing) {
				WeChatPresenter.getInstance().start();
			} else {
				AILog.d(TAG, "ignore enable wechat.", LogLevel.RELEASE);
			}
		} else if (isPause) {
			WeChatPresenter.getInstance().pause();
		} else if (getCurrentState() == ScreenState.NAVIEND && isWechatWidgetShowing) {
			AILog.w(TAG, "donothing-waiting-exit-wechat");
		} else {
			unregisterTipbarWechatListener();
			WeChatPresenter.getInstance().stop();
		}
	}

	/**
	 * 正在导航过程中或者onPause接受通话
	 */
	private void enableCall(boolean enable) {
		// With enable true, registers and shows the call screen. With false, everything is kept
		// while a call is active; otherwise the listener is unregistered and the screen dismissed.
		// onStateChanged and onResume pass isNavigating(), so the call screen follows the
		// navigation status, except that an active call keeps it.
		AILog.d(TAG, "enableCall: " + enable + " , state: "
				+ getCurrentState(), LogLevel.RELEASE);
		if (enable) {
			registerTipbarCallListener();
			CallPresenter.getInstance().makeCallScreenVisible();
		} else if (CallPresenter.getInstance().isCalling()) {
			AILog.w(TAG, "donothing-waiting-exit-call");
		} else {
			unregisterTipbarCallListener();
			CallPresenter.getInstance().dismissCallScreen();
		}
	}

	/**
	 * Hides the call screen but keeps it registered; enableCall shows it again on the next resume
	 * during navigation.
	 */
	private void pauseCall() {
		AILog.d(TAG, "pauseCall, state: "
				+ getCurrentState(), LogLevel.RELEASE);
		CallPresenter.getInstance().makeCallScreenHidden();
	}

	private void pauseWechat() {
		AILog.d(TAG, "pauseWechat, state: "
				+ getCurrentState(), LogLevel.RELEASE);
		WeChatPresenter.getInstance().pause();
	}

	private void resumeWechat() {
		AILog.d(TAG, "resumeWechat, state: "
				+ getCurrentState(), LogLevel.RELEASE);
		WeChatPresenter.getInstance().resume();
	}

	/**
	 * 获取正在播放的音乐信息
	 */
	@Override
	protected void updateMusicInfo(String title, String artist,
			String album) {
		mNaviStatusTipView.updateSpeedInfo(title, artist, album);
		mRealtimeEasyModeInfoView4jc.getGlobalNaviStatusTipView4JC().onLegacyEvent(title, artist, album);
	}

	/**
	 * 正在播放的音乐文件进度
	 */
	@Override
	protected void updateMusicProcess(float proc) {
		mNaviStatusTipView.updateSpeedValue(proc);
		mRealtimeEasyModeInfoView4jc.getGlobalNaviStatusTipView4JC().onLegacyDistance(proc);
	}

	/**
	 * Key priority: an open call screen, then a visible message widget, then the push prompt take
	 * every key. Only when none of these applies does the screen handle the key itself, and only
	 * then is the superclass result returned, so the first three paths always return false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		AILog.d(TAG, "onKeyDown:" + keyCode + " , state:" + getCurrentState());
		if (CallPresenter.getInstance().isCallScreenShowing()) {
			CallPresenter.getInstance().dispatchKeyDown(keyCode, event);
		} else if (WeChatPresenter.getInstance().isWidgetShowing()) {
			WeChatPresenter.getInstance().onKeyDown(keyCode, event);
		} else if (isPushMsgWorking()) {
			mPushMsgPromptView.onKeyDown(keyCode, event);
		} else {
			ret = super.onKeyDown(keyCode, event);
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_BACK: {
				// Up and Back share one path. They close an open exit dialog, open it while
				// navigating, or forward the key to the exit-confirm view; in any other state they
				// call SdsSampleMessages.sendDefaultResult.
				if(mExitNaviDialog != null && mExitNaviDialog.isShowing()) {
					mExitNaviDialog.dismiss();
				} else if (getCurrentState() == ScreenState.NAVIGATING) {
					showAlertDialog();
				} else if (getCurrentState() == ScreenState.NAVIEXIT_CONFIRM) {
					mNavigationExitConfirmView.onKeyDown(keyCode, event);
				} else {
					SdsSampleMessages.sendDefaultResult();
				}

				break;
			}
			case KeyEvent.KEYCODE_DPAD_LEFT: {
				if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
					mNavigationExitConfirmView.onKeyDown(keyCode, event);
				} else if (mCommonSelectorView.getVisibility() == View.VISIBLE) {
					mCommonSelectorView.onKeyLeft(isFromInputDevice());
				} else if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY
						|| getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
					mPathDetailView.previousRoute();
				} else if (getCurrentState() == NaviManager.ScreenState.INIT) {
					mNavigationInitView.handlePrevKey();
				} else {
					if (mExitNaviDialog != null && mExitNaviDialog.isShowing()) {
						keyExitLeftRightDialog(true);
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
					mNavigationExitConfirmView.onKeyDown(keyCode, event);
				} else if (mCommonSelectorView.getVisibility() == View.VISIBLE) {
					mCommonSelectorView.onKeyRight(isFromInputDevice());
				} else if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY
						|| getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
					mPathDetailView.nextRoute();
				} else if (getCurrentState() == NaviManager.ScreenState.INIT) {
					mNavigationInitView.handleNextKey();
				} else {
					if (mExitNaviDialog != null && mExitNaviDialog.isShowing()) {
						keyExitLeftRightDialog(false);
					}
				}
				break;
			}
			case KeyEvent.KEYCODE_ENTER: {
				// Enter is swallowed while the exit dialog is open.
				if (mExitNaviDialog != null && mExitNaviDialog.isShowing()) {
					break;
				}

				if (getCurrentState() == NaviManager.ScreenState.NAVIGATING) {
					// In NAVIGATING, Enter acts as a wake-up. It is sent once, then keycodes are
					// rejected until acceptKeycodeEvent runs again (for example in onResume), so a
					// repeated press does not send it twice.
					if (super.isAcceptKeycodeEvent()) {
						SdsBrain.getInstance().sendEnterInput();
						super.tmpRejectKeycodeEvent();
						AILog.i("NavigationScreenView", "识别到了唤醒");
					} else {
						AILog.w("NavigationScreenView", "忽略唤醒事件");
					}
				} else if (getCurrentState() == ScreenState.INIT) {
					mNavigationInitView.selectFocused();
				} else if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY
						|| getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
					mPathDetailView.stopNavi();
				} else if (mCommonSelectorView.getVisibility() == View.VISIBLE) {
					mCommonSelectorView.requestPageFocus(isFromInputDevice());
				} else if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
					mNavigationExitConfirmView.onKeyDown(keyCode, event);
				}
				break;
			}
			default:
				break;

			}
		}
		return ret;
	}

	/**
	 * Built by showAlertDialog; each time the dialog is opened, a new dialog object replaces the
	 * old one.
	 */
	private SizedDialog mExitNaviDialog = null;

	/**
	 * Toggles the exit dialog: an open dialog is dismissed, otherwise a fresh one is built and
	 * shown. OK sends SdsSampleMessages.forceExit before dismissing, and a touch outside cancels.
	 * refreshDialog runs in both cases.
	 */
	private void showAlertDialog() {
		if(mExitNaviDialog != null && mExitNaviDialog.isShowing()) {
			mExitNaviDialog.dismiss();
		} else {
			mExitNaviDialog = new SizedDialog(getContext(), R.layout.dialog_common_view);
			mExitNaviDialog.findViewById(R.id.id_ll_dialog_cancle).setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					mExitNaviDialog.dismiss();
				}
			});

			mExitNaviDialog.findViewById(R.id.id_ll_dialog_ok).setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					SdsSampleMessages.forceExit();
					mExitNaviDialog.dismiss();
				}
			});

			mExitNaviDialog.setCanceledOnTouchOutside(true);
			mExitNaviDialog.show();
		}
		refreshDialog();
	}

	/**
	 * Shows the left and right hint images only while the BLE link is connected, which is also the
	 * only time keyExitLeftRightDialog reacts to DPAD keys.
	 */
	private void refreshDialog() {
		if(mExitNaviDialog != null) {
			if (BtLeCommServiceConnector.getInstance().isConnected()) {
				mExitNaviDialog.findViewById(R.id.dialog_left_imageview).setVisibility(VISIBLE);
				mExitNaviDialog.findViewById(R.id.dialog_right_imageview).setVisibility(VISIBLE);
			} else {
				mExitNaviDialog.findViewById(R.id.dialog_left_imageview).setVisibility(INVISIBLE);
				mExitNaviDialog.findViewById(R.id.dialog_right_imageview).setVisibility(INVISIBLE);
			}
		}
	}

	private void keyExitLeftRightDialog(boolean isLeft) {
		// Does nothing unless the BLE link is connected and a dialog was built. Left clicks
		// cancel, right clicks OK.
		if(BtLeCommServiceConnector.getInstance().isConnected() && mExitNaviDialog != null) {
			if(isLeft) {
				mExitNaviDialog.findViewById(R.id.id_ll_dialog_cancle).callOnClick();
			} else {
				mExitNaviDialog.findViewById(R.id.id_ll_dialog_ok).callOnClick();
			}
		}
	}

	private boolean isNavigating() {
		return NaviManager.getInstance().isNavigating();
	}

	private boolean isNavigatingInBackground() {
		return com.dorbevan.carrobot.ui.screen.manager.NaviManager.getInstance()
				.getIsNavigatingInBackground();
	}

	/**
	 * True while a foreground navigation is running or rerouting. Destination-search actions check
	 * it so they call navingChangeDest before the map reset. Background navigation returns false,
	 * so a further search from it is not reported again.
	 */
	private boolean isNavingChangedDest() {
		return !isNavigatingInBackground()
				&& (getCurrentState() == NaviManager.ScreenState.NAVIGATING
						|| getCurrentState() == NaviManager.ScreenState.RECALCULATEROUTE);
	}

	/**
	 * In SELECT_STATEGY_COUNTDOWN, recorder feedback goes to the path-detail tip; in all other
	 * states it goes to the common record tip. The other recorder callbacks below follow the same
	 * split.
	 */
	@Override
	public void onRecorderStart() {
		if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.showTipView();
		} else {
			mCommRecordTipView.startRecording(true);
			mCommRecordTipView
					.setEditBackground(R.drawable.ic_nav_input);
		}
		ToastUtils.showToast(getContext(), "开始录音");
	}

	@Override
	public void onRecorderDetectVoice() {
		super.onRecorderDetectVoice();

		if (WeChatPresenter.getInstance().isVisible()) {
			WeChatPresenter.getInstance().notifyRecorderDetectVoice();
		} else if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.pauseCountDown();
		} else if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
            mNavigationExitConfirmView.pauseCountDown();
        }
	}

	@Override
	public void onRecorderRms(float amplitude) {
		if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.setTipProgress(amplitude);
		} else {
			mCommRecordTipView.setVolumeLevel(amplitude);
		}
	}

	/**
	 * When the message widget is visible, only the widget receives the stop. Otherwise the
	 * countdowns resume and the record tip is cleared. The toast shows in both cases.
	 */
	@Override
	public void onRecorderStop() {
		if (WeChatPresenter.getInstance().isVisible()) {
			WeChatPresenter.getInstance().notifyRecorderStop();
		} else {
			if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
				mPathDetailView.resumeCountDown();
				mPathDetailView.hideTipView();
			} else if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
                mNavigationExitConfirmView.resumeCountDown();
            }
			mCommRecordTipView.stopRecording();
			mCommRecordTipView.clearEditBackground();
		}
		ToastUtils.showToast(getContext(), "停止录音");
	}

	@Override
	public void onRecorderError(int e) {
		super.onRecorderError(e);
		if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.setTipCountdown(e);
		} else {
			mCommRecordTipView.onRecorderError(e);
		}

	}

	@Override
	public void onRecorderResult(String text) {
		super.onRecorderResult(text);
		if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.setTipText(text);
		} else {
			mCommRecordTipView.onRecorderResult(text);
			mCommRecordTipView
					.setEditBackground(R.drawable.ic_nav_input);
		}
	}

	@Override
	public void onTTSContent(String text) {
		super.onTTSContent(text);
		if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.setTipTitle(text);
		} else {
			mCommRecordTipView.onTtsContent(text);
		}

	}

	/**
	 * Returns the screen to INIT for a new destination search. navingChangeDest runs before the
	 * background check, so a navigation it moves to the background is kept, and only the favourite
	 * sites are refreshed. Without background navigation, the map is reset, which stops
	 * navigation, and the history is shown.
	 */
	@Override
	public void onActionIni(UIAction action) {
		AILog.d(TAG, "onActionIni state:"
				+ getCurrentState());
		// Cancelling during destination marking or route choice is reported as cancelDest.
		if (getCurrentState() == NaviManager.ScreenState.MARK
				|| getCurrentState() == NaviManager.ScreenState.FASTNAVI
				|| getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY
				|| getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "cancelDest"));
		}
		if (isNavingChangedDest()) {
			navingChangeDest(null);
		}
		String category = action.getType();
		boolean shouldShowHistory = true;
		// Only the nearby action type hides history; the comparison ignores case.
		if ("nearby".equalsIgnoreCase(category)) {
			shouldShowHistory = false;
		}
		if (isNavigatingInBackground()) {
			mNavigationInitView.updateFavorSites(shouldShowHistory);
		} else {
			mapToInitState();
			mNavigationInitView.showNaviHistory(shouldShowHistory);
		}
		onStateChanged(NaviManager.ScreenState.INIT);
		mCommRecordTipView.setTextTips(getContext().getString(
				R.string.navigation_screen_tip));
	}

	/**
	 * Lists saved history as candidates for a common site. Each history name is parsed as PoiInfo
	 * JSON, entries that fail to parse are skipped, and the selector restarts on page 0. An empty
	 * or null history gives an empty list.
	 */
	@Override
	public void onActionSetCommSite(UIAction action) {
		super.onActionSetCommSite(action);
		onStateChanged(NaviManager.ScreenState.ASKCOMMSITE);
		mCommRecordTipView.setTextTips(String.valueOf(action.getOutput()));
		List<NaviHistory> histories = NaviHistoryHelper.getInstance(getContext())
				.queryHistories();
		List<BaseInfo> pois = new ArrayList<BaseInfo>();
		if (null != histories && histories.size() > 0) {
			for (int index = 0; index < histories.size(); index++) {
				NaviHistory history = histories.get(index);

				PoiInfo poiInfo = new PoiInfo();
				String nameAddress = history.getName();
				try {
					poiInfo.fromJson(nameAddress);
					pois.add(poiInfo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				AILog.d(TAG, "saveHistoryNaviInfo query nameAddress:"
						+ (history != null ? history.getDestination() : "null"));
			}
		}
		mCommonSelectorView.reset();
		mSelectorAdapter.updateItems(pois);
		mCommonSelectorView.showPage(0);
		AILog.d(TAG, "onActionCommSite: " + action);
	}

	@Override
	public void onActionDis(UIAction action) {
		AILog.d(TAG, "onActionDis:" + action.getOutput() + " ,state:"
				+ getCurrentState());
		if (isNavingChangedDest()) {
			navingChangeDest(String.valueOf(action.getOutput()));
		}
		if (!isNavigatingInBackground()) {
			mapToInitState();
		}
		mCommRecordTipView.setTextTips(String.valueOf(action.getOutput()));
		onStateChanged(NaviManager.ScreenState.DISPLAY);
		// A pushed navigation prompt is hidden and its countdown stopped when new results are
		// displayed.
		mPushMsgPromptView.setVisibility(View.GONE);
		mPushMsgPromptView.stopCountDown();
	}

	/**
	 * Resuming from exit confirm or from a parking detour returns to NAVIGATING; the detour case
	 * also restarts the map's navigation display. From background navigation, onNaviResumeAction
	 * brings the navigation forward. Only when the result is NAVIGATING is the message widget
	 * enabled and resumed.
	 */
	@Override
	public void onResumeAction(UIAction action) {
		AILog.d(TAG, "onResumeAction state: " + getCurrentState(),
				LogLevel.RELEASE);
		if (getCurrentState() == NaviManager.ScreenState.NAVIEXIT_CONFIRM) {
			onStateChanged(ScreenState.NAVIGATING);
		} else if (getCurrentState() == NaviManager.ScreenState.NAVIGATING_SEARCHPARK) {
			onStateChanged(ScreenState.NAVIGATING);
			if (mExtendsAMapView != null) {
				mExtendsAMapView.onNaviStart();
			}
		} else if (isNavigatingInBackground()) {
			onNaviResumeAction();
		}
		if (getCurrentState() == ScreenState.NAVIGATING) {
			AILog.d(TAG, "onResumeAction enable & resume Wechat.", LogLevel.RELEASE);
			enableWechat(getCurrentState() == ScreenState.NAVIGATING);
			resumeWechat();
		}
	}

	/**
	 * With background navigation, the screen simply returns to NAVIGATING. Otherwise navigation
	 * restarts via FASTNAVI, using NaviManager's destination and mRoutePlanFinalStrategy, the
	 * strategy directNavi last used. If either of these is null, nothing happens.
	 */
	@Override
	public void onNaviResumeAction() {
		super.onNaviResumeAction();
		if (isNavigatingInBackground()) {
			AILog.d(TAG, "onNaviResumeAction ", LogLevel.RELEASE);

			onStateChanged(ScreenState.NAVIGATING);
		} else {
			PoiInfo destPoi = NaviManager.getInstance().getDestPoiInfo();
			AILog.e(TAG, "onNaviResumeAction, reDirectNavi dest: " + destPoi
					+ " ,strategy: " + mRoutePlanFinalStrategy, LogLevel.RELEASE);
			if (destPoi != null && mRoutePlanFinalStrategy != null) {
				onStateChanged(ScreenState.FASTNAVI);
				directNavi(destPoi, mRoutePlanFinalStrategy);
			}
		}
	}

	/**
	 * In ASKCOMMSITE, index is taken as a position on the current page, valid from 1 to that
	 * page's item count. A valid pick sends state 1 with the POI, anything else sends state 0,
	 * both as MSG_HISTORY_SEL. Example: on a page with 3 items, index 4 sends state 0. Outside
	 * ASKCOMMSITE, the index goes to the init view.
	 */
	@Override
	public void onActionHistroySel(int index) {
		if (getCurrentState() == ScreenState.ASKCOMMSITE) {
			SdsMessage msg = new SdsMessage();
			msg.setMsgId(SdsMsgId.MSG_HISTORY_SEL);
			JSONObject jsonObjData = new JSONObject();
			int currentPageIndex = mCommonSelectorView.getCurrentItem();
			int totalSizeThisPage = mSelectorAdapter.getPageItemCount(currentPageIndex);
			PoiInfo poiInfo = null;
			if (index > 0 && index <= totalSizeThisPage) {
				poiInfo = (PoiInfo) mSelectorAdapter.getItemInfo(index, currentPageIndex);
			}
			if (poiInfo != null) {
				try {
					jsonObjData.put("state", 1);
					JSONArray poisJsonArray = new JSONArray();
					poisJsonArray.put(poiInfo.toJson());
					jsonObjData.put("pois", poisJsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					jsonObjData.put("state", 0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			msg.setData(jsonObjData);
			SdsBrain.getInstance().dispatchMessage(msg);
		} else {
			if (mNavigationInitView != null) {
				mNavigationInitView.sendHistorySelect(index);
			}
		}
	}

	/**
	 * Stops the countdown that belongs to the current state; other states are unaffected.
	 */
	@Override
	public void onTipNaviDlgAction() {
		super.onTipNaviDlgAction();

		AILog.d(TAG, "onTipNaviDlgAction state:"
				+ getCurrentState(), LogLevel.RELEASE);
		if (getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.stopCountDown();
		} else if (getCurrentState() == ScreenState.NAVIEXIT_CONFIRM) {
			mNavigationExitConfirmView.stopCountDown();
		}
	}

	/**
	 * Pending navigation TTS is cleared on every call; the navingWakeup event is reported only in
	 * NAVIGATING.
	 */
	@Override
	public void onTipNaviAction() {
		super.onTipNaviAction();

		TTSManager.getInstance().clear(TTSInfo.TTSType.NaviType);

		AILog.d(TAG, "onTipNaviAction state:"
				+ getCurrentState(), LogLevel.RELEASE);
		if (getCurrentState() == ScreenState.NAVIGATING) {
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "navingWakeup"));
		}
	}

	/**
	 * Shows candidate POIs on the selector, starting at page 0. As in onActionIni, a foreground
	 * navigation is first handed to navingChangeDest, and the map is reset only when no background
	 * navigation remains.
	 */
	@Override
	public void onActionSel(String question, List<BaseInfo> poiInfos) {
		AILog.d(TAG, "poiInfos:" + poiInfos + " ,state:" + getCurrentState());
		if (isNavingChangedDest()) {
			navingChangeDest(question);
		}
		if (!isNavigatingInBackground()) {
			mapToInitState();
		}
		mCommRecordTipView.setTextTips(question);
		mCommonSelectorView.reset();
		mSelectorAdapter.updateItems(poiInfos);
		mCommonSelectorView.showPage(0);
		onStateChanged(NaviManager.ScreenState.SELECT);
	}

	/**
	 * In the countdown, the action picks a route strategy: resolveIndex works from the path view's
	 * total and current index. Elsewhere, resolveFlatIndex turns the current page, page size and
	 * page item count into one index, which is sent through SdsBrain as MSG_ITEM_SEL.
	 */
	@Override
	public void onSelectIndexAction(UIAction action) {
		if (getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN) {
			int realIndex = action.resolveIndex(mPathDetailView.getTotalStrategy(),
					mPathDetailView.getCurrentIndex());
			AILog.d(TAG, "realIndex: " + realIndex);

			mPathDetailView.navigateToRoute(realIndex);
		} else {
			int currentPageIndex = mCommonSelectorView.getCurrentItem();
			int totalSizeForePage = mSelectorAdapter.getPageSize();
			int totalSizeThisPage = mSelectorAdapter.getPageItemCount(currentPageIndex);
			int realIndex = action.resolveFlatIndex(currentPageIndex, totalSizeForePage,
					totalSizeThisPage);
			AILog.d(TAG, "currentPageIndex: " + currentPageIndex
					+ " ,totalSizeForePage:" + totalSizeForePage
					+ " ,totalSizeThisPage:" + totalSizeThisPage + " ,realIndex:"
					+ realIndex);
			SdsMessage msg = new SdsMessage();
			msg.setMsgId(SdsMsgId.MSG_ITEM_SEL);
			JSONObject jsonObjData = new JSONObject();
			try {
				jsonObjData.put("index", realIndex);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			msg.setData(jsonObjData);
			SdsBrain.getInstance().dispatchMessage(msg);
		}
	}

	/**
	 * Same split as onSelectIndexAction: in the countdown it moves to a route, otherwise
	 * resolveIndex picks a selector page from the page count and the current page.
	 */
	@Override
	public void onPageAction(UIAction action) {
		if (getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN) {
			int realIndex = action.resolveIndex(mPathDetailView.getTotalStrategy(),
					mPathDetailView.getCurrentIndex());
			mPathDetailView.navigateToRoute(realIndex);
		} else {
			int index = action.resolveIndex(mCommonSelectorView.getTotalCount(),
					mCommonSelectorView.getCurrentItem());
			mCommonSelectorView.showPage(index);
		}
	}

	/**
	 * In ASKCOMMSITE, the page argument is "+1", "-1" or a 1-based page number, and moves wrap
	 * around. Example with 5 pages: on page 4, "+1" gives 5, which is not below 5, so page 0 is
	 * shown; on page 0, "-1" shows page 4; "3" shows page 2. Non-numeric text leaves newItem at -1
	 * and is ignored, as is any number outside 1 to 5. Nothing happens when there are no pages.
	 */
	@Override
	public void onHistoryPageAction(UIAction action) {
		super.onHistoryPageAction(action);
		if (getCurrentState() == ScreenState.ASKCOMMSITE) {
			int currentItem = mCommonSelectorView.getCurrentItem();
			int totalCount = mCommonSelectorView.getTotalCount();
			if (totalCount > 0) {
				if ("+1".equalsIgnoreCase(action.getPage())) {
					int newItem = currentItem + 1;
					if (newItem < totalCount) {
						mCommonSelectorView.showPage(newItem);
					} else {
						mCommonSelectorView.showPage(0);
					}
				} else if ("-1".equalsIgnoreCase(action.getPage())) {
					int newItem = currentItem - 1;
					if (currentItem > 0) {
						mCommonSelectorView.showPage(newItem);
					} else {
						mCommonSelectorView.showPage(totalCount - 1);
					}
				} else {
					int newItem = -1;
					try {
						newItem = Integer.valueOf(action.getPage());
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (newItem > 0 && newItem <= totalCount) {
						mCommonSelectorView.showPage(newItem - 1);
					}
				}
			}
		} else {
			if (mNavigationInitView != null) {
				mNavigationInitView.selectHistoryStep(action.getPage());
			}
		}
	}

	/**
	 * Receives the candidate-route search started by calculateRoutes. Results count only while the
	 * screen is still in MARK; a result that arrives after the user moved on is logged and
	 * dropped.
	 */
	private class CalculateRouteListener implements ResultCallback {

		@Override
		public void onSuccess(QueryOption query, QueryResult result) {
			List<RouteInfo> routeList = ((RouteResult) result).getRoutes();
			ScreenState prevScreenState = getCurrentState();
			AILog.d(TAG, "AmapConfirmDestinationRouteListenerImpl Complete "
					+ routeList + " ,state: " + prevScreenState, LogLevel.RELEASE);
			if (prevScreenState == ScreenState.MARK) {
				// Each RouteInfo is wrapped in a MapRouteInfo. The list is replaced, not appended
				// to, so it holds only this search's routes.
				mAtomicBooleanRoutePlanFinished.set(true);
				mCalculatedRouteResultInfo = new ArrayList<MapRouteInfo>();
				for (RouteInfo item : routeList) {
					MapRouteInfo routeInfo = new MapRouteInfo(item);
					mCalculatedRouteResultInfo.add(routeInfo);
				}
				updatePathStrategyDataList();
			} else {
				AILog.w(TAG, "prevScreenState: " + prevScreenState
						+ " , do nothing.", LogLevel.RELEASE);
			}
		}

		@Override
		public void onFailure(QueryOption query, int statusCode, String errMsg) {
			AILog.e(TAG, "AmapConfirmDestinationRouteListenerImpl error ,state: "
					+ getCurrentState(), LogLevel.RELEASE);
			// Failures after the screen returned to IDLE are ignored; otherwise the status code
			// goes to NaviManager.
			if (getCurrentState() != NaviManager.ScreenState.IDLE) {
				NaviManager.getInstance().sdsInputNaviCalculateRouteError(statusCode);
			}
		}

	}

	/**
	 * The return button backs out of search or the strategy countdown through the search view; in
	 * any other state it sends SdsSampleMessages.goBack.
	 */
	View.OnClickListener butReturnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v instanceof ImageButton) {
				ScreenState currentState = getCurrentState();
				if (currentState == ScreenState.SEARCHING
						|| currentState == ScreenState.SELECT_STATEGY_COUNTDOWN) {
					mNaviSearchScreenView.onKeyBack();
				} else {
					SdsSampleMessages.goBack();
				}
			}
		}
	};

	/**
	 * Starts the destination flow. For source 1 or 2, an external map app is launched, home or
	 * company is saved if that entry was selected, and the method returns. The built-in flow
	 * clears both readiness flags, hides the push prompt, resets the map (stopping any navigation)
	 * and stores the POI on MARK. If the map is not loaded, the screen waits in MAPLOADING and
	 * onMapLoaded continues; otherwise the marker is drawn and the route search starts at once.
	 */
	@Override
	public void onDestinationConfirmedAction(final PoiInfo poiInfo, JSONObject extraData) {
		AILog.d(TAG, "onDestinationConfirmedAction , state: "
				+ getCurrentState(), LogLevel.RELEASE);
		// Unlike the item-click path, this path makes no package check; a launch exception is
		// caught and the built-in flow takes over. Only source 1 records the POI as the latest
		// unfinished navigation.
		switch (PrefHelper.getNaviSource(getContext())) {
			case 1: {
				try {
					MapLauncher.startAmapRoute(poiInfo,
							getContext());
					if (mNavigationInitView.isHomeSelected()) {
						PrefHelper.setHomeAddress(getContext(),
								poiInfo);
					} else if (mNavigationInitView
							.isCompanySelected()) {
						PrefHelper.setCompanyAddress(getContext(),
								poiInfo);
					}
					PrefHelper.setLatestNoFinishNaviInfo(getContext(), poiInfo);

					SdsSampleMessages.thirdPartyCommand();
					return;
				} catch (Exception e) {
					// fall through to the built-in navigation
				}
			}
			break;

			case 2: {
				try {
					MapLauncher.startBaiduNavigation(poiInfo,
							getContext());
					if (mNavigationInitView.isHomeSelected()) {
						PrefHelper.setHomeAddress(getContext(),
								poiInfo);
					} else if (mNavigationInitView
							.isCompanySelected()) {
						PrefHelper.setCompanyAddress(getContext(),
								poiInfo);
					}
					SdsSampleMessages.thirdPartyCommand();
					return;
				} catch (Exception e) {
					// fall through to the built-in navigation
				}
			}
			break;

			default:
				break;
		}

		mAtomicBooleanDestConfirmedFinished.set(false);
		mAtomicBooleanRoutePlanFinished.set(false);
		mPushMsgPromptView.setVisibility(View.GONE);
		mPushMsgPromptView.stopCountDown();
		mapToInitState();
		// The destination is treated as a new foreground trip, so the background flag is cleared
		// before the state change.
		NaviManager.getInstance().changeNavigatingToBackgroundState(false);
		AILog.d(TAG, "before convert corrder poiInfo: " + poiInfo);
		// MARK carries the destination POI for later steps; onMapLoaded and mDelayShowMapRunnable
		// read it back from there.
		NaviManager.ScreenState.MARK.setPoiInfo(poiInfo);
		if (!mExtendsAMapView.isMapLoaded()) {
			// MAPLOADING is reset here, while onFastNaviAction sets fasterStart on it.
			// mDelayShowMapRunnable reads that mark to choose between fast navigation and the
			// mark-and-search path.
			NaviManager.ScreenState.MAPLOADING.reset();
			onStateChanged(NaviManager.ScreenState.MAPLOADING);
		} else {
			addDestinationMarksToMap(poiInfo, true);
			onStateChanged(NaviManager.ScreenState.MARK);
			calculateRoutes(poiInfo);
		}
	}

	/**
	 * Also accepted in MAPLOADING, so confirmation can finish before the map has loaded; the flag
	 * then waits for the route result.
	 */
	@Override
	public void onDestinationConfirmedFinishedAction() {
		super.onDestinationConfirmedFinishedAction();
		if (getCurrentState() == NaviManager.ScreenState.MARK
				|| getCurrentState() == ScreenState.MAPLOADING) {
			mAtomicBooleanDestConfirmedFinished.set(true);
			updatePathStrategyDataList();
		} else {
			AILog.w(TAG, "onDestinationConfirmedFinished, currentState: "
					+ getCurrentState() + ", do nothing.");
		}
	}

	/**
	 * Searches routes from NaviManager's latest start point to the POI with the default strategy
	 * set. When the restriction setting is on and a plate number is stored, the number goes into
	 * the request and SetLimitCarView.isNavigating is set. The task is kept for cancelling, and
	 * the path view receives the endpoints for its strategy list.
	 */
	private void calculateRoutes(PoiInfo poiInfo) {
		mAtomicBooleanRoutePlanFinished.set(false);
		PoiInfo startPoi = NaviManager.getInstance().getLatestStartPOI();
		RouteRequest request = new RouteRequest();
		request.setStart(startPoi);
		request.setEnd(poiInfo);
		request.setStrategies(RouteStrategy.defaultStrategy);

		if (PrefHelper.isLimitStateOn(LauncherApplication.getAppContext())) {
			String carNum = PrefHelper.getLimitNumber(LauncherApplication.getAppContext());
			if (!TextUtils.isEmpty(carNum)) {
				request.setCarNumber(carNum);
				SetLimitCarView.isNavigating = true;
			}
		}
		mCalculateRouteTask = RouteSearchEntry.searchNaviRoute(request,
				calculateRouteListenerImpl,
				MapEnv.getSearchSource(LauncherApplication.getInstance()));
		mPathDetailView.setStartEndPoi(startPoi, poiInfo);
	}

	@Override
	public void onNaviStartConfirmedAction(PoiInfo startPoi, PoiInfo endPoi,
			JSONObject extraData) {
		super.onNaviStartConfirmedAction(startPoi, endPoi, extraData);
		if (getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN) {
			// If the strategy countdown was still running, the start is reported as a direct route
			// choice. The countdown is stopped in either case before the route plan starts.
			if (mPathDetailView.isCountDownRunning()) {
				CountlyTracker.reportEvent(EventNameMapper.buildEvent(
						"Navi", "naviRouteDirect"));
			}
			mPathDetailView.stopCountDown();
		}

		naviStartConfirmedActionImpl(startPoi, endPoi, extraData);
	}

	private void naviStartConfirmedActionImpl(PoiInfo endPoi,
			JSONObject extraData) {
		if (NaviManager.getInstance().isReplaceCommSite(extraData)) {
			Resources resources = getResources();
			String commSiteName = null;
			if (NaviManager.getInstance().isReplaceHomeCommSite(extraData)) {
				commSiteName = resources.getString(R.string.navigation_commsite_home);
			} else if (NaviManager.getInstance().isReplaceCompanyCommSite(
					extraData)) {
				commSiteName = resources.getString(R.string.navigation_commsite_company);
			}
			if (commSiteName == null) {
				AILog.e(TAG, "invalid extraDataJson:" + extraData, LogLevel.RELEASE);
				throw new AndroidRuntimeException("invalid extraDataJson:"
						+ extraData);
			}
			final String tip = resources.getString(
					R.string.navigation_changecommsite_finish_tip, commSiteName,
					endPoi.getName());
			TTSInfo.Listener listener = new TTSInfo.Listener() {
				@Override
				public void onError() {
					AILog.d(TAG, "onError tts:" + tip, LogLevel.RELEASE);
					onComplete();
				}

				@Override
				public void onComplete() {
					AILog.d(TAG, "onComplete tts:" + tip, LogLevel.RELEASE);
				}
			};
			TTSInfo ttsInfo = new CommTTSInfo(null, tip, listener);
			TTSManager.getInstance().speak(ttsInfo);
			AILog.d(TAG, "start Speak: " + tip, LogLevel.RELEASE);
		}
	}

	/**
	 * For a request that replaces the home or company site, the confirmation tip is spoken first,
	 * and the route plan starts only when TTS completes; onError calls onComplete, so a failed
	 * speech still starts it. Extra data that names neither site throws AndroidRuntimeException.
	 * Without a replacement, the plan starts immediately.
	 */
	private void naviStartConfirmedActionImpl(final PoiInfo pathStartPoi,
											  final PoiInfo pathEndPoi, JSONObject extraData) {
		if (NaviManager.getInstance().isReplaceCommSite(extraData)) {
			Resources resources = getResources();
			String commSiteName = null;
			if (NaviManager.getInstance().isReplaceHomeCommSite(extraData)) {
				commSiteName = resources.getString(R.string.navigation_commsite_home);
			} else if (NaviManager.getInstance().isReplaceCompanyCommSite(
					extraData)) {
				commSiteName = resources.getString(R.string.navigation_commsite_company);
			}
			if (commSiteName == null) {
				AILog.e(TAG, "invalid extraDataJson:" + extraData, LogLevel.RELEASE);
				throw new AndroidRuntimeException("invalid extraDataJson:"
						+ extraData);
			}
			final String tip = resources.getString(
					R.string.navigation_changecommsite_finish_tip, commSiteName,
					pathEndPoi.getName());
			TTSInfo.Listener listener = new TTSInfo.Listener() {
				@Override
				public void onError() {
					AILog.d(TAG, "onError tts:" + tip, LogLevel.RELEASE);
					onComplete();
				}

				@Override
				public void onComplete() {
					AILog.d(TAG, "onComplete tts:" + tip, LogLevel.RELEASE);
					startRoutePlan(pathStartPoi, pathEndPoi);
				}
			};
			TTSInfo ttsInfo = new CommTTSInfo(null, tip, listener);
			TTSManager.getInstance().speak(ttsInfo);
			AILog.d(TAG, "start Speak: " + tip, LogLevel.RELEASE);
		} else {
			startRoutePlan(pathStartPoi, pathEndPoi);
		}
	}

	/**
	 * Navigates with the strategy currently chosen in the path view and reports it as
	 * "index:N->item". For example, with position 1 chosen, the value is "index:1->" followed by
	 * the adapter item at position 1.
	 */
	private void startRoutePlan(PoiInfo pathStartPoi, PoiInfo pathEndPoi) {
		AILog.d(TAG, "startRoutePlan start:"
				+ pathStartPoi + " , dest:" + pathEndPoi, LogLevel.RELEASE);

		directNavi(pathEndPoi, mPathDetailView.getCurrentStrategy());

		HashMap<String,String> values = new HashMap<String, String>(1);
		values.put("sel", "index:"+mPathDetailView.getCurrentIndex()+"->"+mPathDetailView.getSelectRouteStrategyAdapter().getItem(mPathDetailView.getCurrentIndex()));
		CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent(
				"Navi", "selectRoute"), values);
	}

	/**
	 * From SELECT_STATEGY, the countdown state is entered; a state that is already counting is
	 * left untouched. In exit confirm, the confirm view starts its own countdown.
	 */
	@Override
	public void onCountDownStartAction(UIAction action) {
		super.onCountDownStartAction(action);
		if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY) {
			onStateChanged(NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN);
		} else if (getCurrentState() == NaviManager.ScreenState.SELECT_STATEGY_COUNTDOWN) {

		} else if (getCurrentState() == ScreenState.NAVIEXIT_CONFIRM) {
            mNavigationExitConfirmView.startCountDown();
        } else {
			AILog.w(TAG, "current state: "
					+ getCurrentState() + " , ingnore.");
		}
	}

	/**
	 * For source 1 or 2, the click launches the external app only if its package is installed,
	 * saving home or company first. Without the package, or for any other source, the click
	 * becomes a selection of the first, second or third series. Positions from 3 up send nothing.
	 */
	CommonSelectorLinearView.ItemClickListener onItemInfoClickListener = new CommonSelectorLinearView.ItemClickListener() {
		@Override
		public void onItemInfoClick(BaseInfo itemInfo, int position) {
			PoiInfo poiInfo = (PoiInfo) itemInfo;
			switch (PrefHelper.getNaviSource(LauncherApplication.getInstance())) {
				case 1: {
					if (DeviceUtil.isAPKAvilible(LauncherApplication.getInstance(), "com.autonavi.minimap")) {
						if (mNavigationInitView.isHomeSelected()) {
							PrefHelper.setHomeAddress(getContext(),
									poiInfo);
						} else if (mNavigationInitView.isCompanySelected()) {
							PrefHelper.setCompanyAddress(getContext(),
									poiInfo);
						}
						MapLauncher.startAmapRoute(poiInfo,
								getContext());
						PrefHelper.setLatestNoFinishNaviInfo(getContext(), poiInfo);

						SdsSampleMessages.thirdPartyCommand();
						return;
					}
					break;
				}

				case 2: {
					if (DeviceUtil.isAPKAvilible(LauncherApplication.getInstance(), "com.baidu.BaiduMap")) {
						if (mNavigationInitView.isHomeSelected()) {
							PrefHelper.setHomeAddress(getContext(),
									poiInfo);
						} else if (mNavigationInitView.isCompanySelected()) {
							PrefHelper.setCompanyAddress(getContext(),
									poiInfo);
						}
						MapLauncher.startBaiduNavigation(poiInfo,
								getContext());

						SdsSampleMessages.thirdPartyCommand();
						return;
					}
					break;
				}
				default:
					break;
			}

			if (position == 0) {
				SdsSampleMessages.selectFirstSeries();
			} else if (1 == position) {
				SdsSampleMessages.selectSecondSeries();
			} else if (2 == position) {
				SdsSampleMessages.selectThirdSeries();
			}
		}
	};

	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		int scrollPosition = 0;

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// Remembers the last position reported while scrolling; onPageScrollStateChanged
			// reports it once the pager settles, and onPageSelected is not used.
			scrollPosition = position;
		}

		@Override
		public void onPageSelected(int position) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling stops, the page last seen in onPageScrolled is reported, for pages 0
			// to 2 only.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (scrollPosition == 0) {
					SdsSampleMessages.selectFirstPage();
				} else if (1 == scrollPosition) {
					SdsSampleMessages.selectSecondPage();
				}
				if (2 == scrollPosition) {
					SdsSampleMessages.selectThirdPage();
				}
			}
		}
	};

	/**
	 * Tapping the record tip opens the text search view through the SEARCHING state.
	 */
	View.OnClickListener itemOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v instanceof RecorderTipView) {
				onStateChanged(NaviManager.ScreenState.SEARCHING);
			}
		}
	};

	/**
	 * A strategy choice by voice applies only during the countdown; other states log it and ignore
	 * it.
	 */
	@Override
	public void onSelectStrategyAction(RouteStrategy strategy, String tts) {
		super.onSelectStrategyAction(strategy, tts);
		if (getCurrentState() == ScreenState.SELECT_STATEGY_COUNTDOWN) {
			mPathDetailView.selectStrategy(strategy, tts);
		} else {
			AILog.w(TAG, "onSelectStrategyAction current state: "
					+ getCurrentState() + " , ingnore.");
		}
	}

	/**
	 * The event is always reported. The whole path is shown, with cast output muted, only while
	 * navigating with a map present.
	 */
	@Override
	public void onShowOverallMapAction() {
		super.onShowOverallMapAction();
		CountlyTracker.reportEvent(EventNameMapper.buildEvent(
				"Navi", "showOverallMap-"
						+ MapEnv.getMapSource(LauncherApplication.getAppContext())));
		if (isNavigating() && mExtendsAMapView != null) {
			CastManager.getInstance(null).setMuted(true);
			mExtendsAMapView.showWholePath();
		}
	}

	/**
	 * Ignored in whole-map mode. Otherwise the setting is saved and announced, and the map's
	 * traffic layer is refreshed only during navigation; later refreshNaviTraffic calls read the
	 * saved value.
	 */
	@Override
	public void onShowTrafficAction(boolean value) {
		super.onShowTrafficAction(value);
		if (!PrefHelper.isNaviMapWholeMode(LauncherApplication.getAppContext())) {
			PrefHelper.setNaviTrafficShow(LauncherApplication.getAppContext(), value);
			int tipTxtId = value ? R.string.navi_tts_traffic_on
					: R.string.navi_tts_traffic_off;
			TTSInfo ttsMsg = new NaviTTSInfo(getResources().getString(tipTxtId));
			TTSManager.getInstance().speak(ttsMsg);
			if (isNavigating()) {
				refreshNaviTraffic();
			}
		}

	}

	/**
	 * Acts only during navigation with a map. Zoom actions speak a success or a limit message,
	 * depending on the map's boolean result. NORTHUP sets north up, and any other action falls
	 * through to heading up. Example: zoomIn returning false at the top level speaks the limit
	 * message.
	 */
	@Override
	public void onMapControlAction(UIAction.ViewAction action) {
		super.onMapControlAction(action);
		if (!isNavigating() || mExtendsAMapView == null) {
			return;
		}
		String tip;
		switch (action) {
			case VIEW_ACTION_TRAFFIC_MAP_PLUS:
				tip = mExtendsAMapView.zoomIn() ? "地图已放大" : "已经是最大级别了";
				break;
			case VIEW_ACTION_TRAFFIC_MAP_MINUS:
				tip = mExtendsAMapView.zoomOut() ? "地图已缩小" : "已经是最小级别了";
				break;
			case VIEW_ACTION_TRAFFIC_MAP_DEFAULT:
				tip = mExtendsAMapView.resetZoom() ? "已恢复默认比例" : "已经是默认级别了";
				break;
			case VIEW_ACTION_TRAFFIC_NORTHUP:
				mExtendsAMapView.setNorthUp(true);
				tip = "已切换为正北朝上";
				break;
			default:
				mExtendsAMapView.setNorthUp(false);
				tip = "已切换为车头朝上";
				break;
		}
		TTSManager.getInstance().speak(new NaviTTSInfo(tip));
	}

	/**
	 * Applies the saved traffic preference to the map. It is called after traffic updates, after
	 * yaw reroutes, and 2000 ms after a route starts.
	 */
	private void refreshNaviTraffic() {
		boolean show = PrefHelper.isNaviTrafficShow(LauncherApplication.getAppContext());
		if (mExtendsAMapView != null) {
			mExtendsAMapView.showTrafficRoad(show);
		}
	}

	/**
	 * Starts navigation to a known POI without a strategy choice. In NAVIGATING_SEARCHPARK it
	 * stays in that state and navigates to the parking POI; elsewhere it enters FASTNAVI. If the
	 * map is not loaded yet, the strategy and a fasterStart mark are stored on MAPLOADING for
	 * mDelayShowMapRunnable.
	 */
	@Override
	public void onFastNaviAction(PoiInfo destPoi, RouteStrategy rs) {
		super.onFastNaviAction(destPoi, rs);
		AILog.d(TAG, "onFastNaviAction " + destPoi + ", state:" + getCurrentState());
		boolean isSearchPark = getCurrentState() == ScreenState.NAVIGATING_SEARCHPARK;
		// Park search is enabled only for a detour to parking; any other fast start disables it.
		mNearByParkSearch.setEnabled(isSearchPark);
		if (!isSearchPark && getCurrentState() == ScreenState.INIT) {
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "continueNavi"));
		} else if (isSearchPark) {
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "toParkOK"));
		}
		mapToInitState();
		NaviManager.ScreenState.MARK.setPoiInfo(destPoi);
		if (mExtendsAMapView != null && mExtendsAMapView.isMapLoaded()) {
			if(!isSearchPark) {
				onStateChanged(NaviManager.ScreenState.FASTNAVI);
			}
			directNavi(destPoi, rs);
		} else {
			NaviManager.ScreenState.MAPLOADING.setExtraData(rs);
			NaviManager.ScreenState.MAPLOADING.setFasterStart(true);
			onStateChanged(NaviManager.ScreenState.MAPLOADING);
		}
	}

	/**
	 * An exit confirmation in progress is abandoned before the pushed navigation prompt is shown.
	 */
	@Override
	public void onPushNaviConfirm(String title, String content) {
		super.onPushNaviConfirm(title, content);
		if (getCurrentState() == ScreenState.NAVIEXIT_CONFIRM) {
			onStateChanged(ScreenState.NAVIGATING);
		}
		mPushMsgPromptView.showNaviMessage(title, content);
		mPushMsgPromptView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPushNaviIgnore(UIAction action) {
		super.onPushNaviIgnore(action);
		mPushMsgPromptView.setVisibility(View.GONE);
		mPushMsgPromptView.stopCountDown();
	}

	/**
	 * Recalculates from NaviManager's latest start to its destination with the user's strategy;
	 * currentNaviStrategy is only logged.
	 */
	@Override
	public void onNaviRecalculateAction(RouteStrategy currentNaviStrategy,
			RouteStrategy userStrategy) {
		super.onNaviRecalculateAction(currentNaviStrategy, userStrategy);
		AILog.d(TAG, "onNaviRecalculateAction, currentNaviStrategy:"
				+ currentNaviStrategy + " ,userStrategy:" + userStrategy);
		Context context = LauncherApplication.getAppContext();
		PoiInfo start = NaviManager.getInstance().getLatestStartPOI();
		PoiInfo end = NaviManager.getInstance().getDestPoiInfo();
		mRecalculateSearch.recalculateRoute(context, start, end, userStrategy);
	}

	@Override
	public void onExitConfirmAction(UIAction action) {
		super.onExitConfirmAction(action);
		mNavigationExitConfirmView.setExitConfirmText(String.valueOf(action.getOutput()));
		onStateChanged(NaviManager.ScreenState.NAVIEXIT_CONFIRM);
		AILog.d(TAG, "onExitConfirmAction", LogLevel.RELEASE);
	}

	/**
	 * Ends navigation. While a call or the message widget is active, only the NAVIEND state is
	 * entered and exit() is not run. Otherwise exit() runs first. Then a next_semantic_result
	 * carried in the action extra is dispatched as MSG_SEMANTIC_RESULT; without one, the main page
	 * is opened when the superclass allows it.
	 */
	@Override
	public void onExitAction(UIAction action) {
		JSONObject nextSemanticResultJson = null;
		if (action != null && action.getExtra() != null) {
			nextSemanticResultJson = action.getExtra().optJSONObject(
					"next_semantic_result");
		}
		if (isTipBarWorking()) {
			AILog.w(TAG, "navi exit , but call/wechat working. ignore .",
					LogLevel.RELEASE);
			onStateChanged(NaviManager.ScreenState.NAVIEND);
		} else {
			AILog.i(TAG,
					"navi exit . nextSemanticResultJson = "
							+ (nextSemanticResultJson == null ? "null"
									: "!null"), LogLevel.RELEASE);
			exit();
			if (nextSemanticResultJson != null) {
				SdsMessage msg = new SdsMessage();
				msg.setMsgId(SdsMsgId.MSG_SEMANTIC_RESULT);
				msg.setData(nextSemanticResultJson);
				SdsBrain.getInstance().dispatchMessage(msg);
			} else {
				if (super.goToMainPageWhenExit(action)) {
					AILog.d(TAG, "goToMainPageWhenExit");
					com.dorbevan.carrobot.ui.screen.manager.NaviManager
							.getInstance()
							.getJumper()
							.onMainAction(new UIAction());
				}
			}

		}

	}

	private boolean isPushMsgWorking() {
		return (mPushMsgPromptView != null && mPushMsgPromptView .getVisibility() == View.VISIBLE);
	}

	/**
	 * True while a call is in progress or the message widget is visible. It holds back exit, park
	 * search and the whole-page navigation-end report.
	 */
	private boolean isTipBarWorking() {
		return CallPresenter.getInstance().isCalling()
				|| WeChatPresenter.getInstance().isVisible();
	}

	/**
	 * Applies a new ScreenState to every view. Re-entering the current state does nothing, so
	 * animations and widgets are not restarted by repeated calls. NaviManager's state is updated
	 * before the visibilities are set, so getCurrentState inside the helpers called below already
	 * reports the new state.
	 */
	protected void onStateChanged(NaviManager.ScreenState state) {
		if(getCurrentState() != state) {
			// Only NAVIGATING and NAVIGATING_SEARCHPARK publish the cast navigation view; every
			// other state withdraws it.
			if (state == NaviManager.ScreenState.NAVIGATING
					|| state == ScreenState.NAVIGATING_SEARCHPARK) {
				CastManager.getInstance(null).setHomeNaviView(mRealtimeEasyModeInfoView4jc);
			} else {
				CastManager.getInstance(null).setHomeNaviView(null);
			}

			// Entering NAVIGATING, IDLE or FASTNAVI also clears the background-navigation flag,
			// and these three states hide the return button.
			if (state == NaviManager.ScreenState.NAVIGATING
					|| state == NaviManager.ScreenState.IDLE
					|| state == ScreenState.FASTNAVI) {
				// 导航中，没有返回按钮
				NaviManager.getInstance().changeNavigatingToBackgroundState(false);
				if (mButtonReturn != null) {
					mButtonReturn.setVisibility(View.GONE);
				}
			} else {
				// 非导航状态，都显示返回按钮
				if (mButtonReturn != null) {
					mButtonReturn.setVisibility(View.VISIBLE);
				}
			}
			// Every entry into INIT checks GPS and may show the settings dialog.
			if(state == ScreenState.INIT) {
				checkGPS();
			}
			NaviManager.getInstance().setCurrentState(state);
			AILog.w(TAG, "ScreenState:" + state, LogLevel.RELEASE);
			if (state == NaviManager.ScreenState.NAVIEXIT_CONFIRM
					|| state == ScreenState.NAVIGATING_SEARCHPARK) {
				CastManager.getInstance(null).setMuted(false);
			} else if (state == ScreenState.FASTNAVI) {
				CastManager.getInstance(null).setMuted(false);
			} else if (state == ScreenState.MAPLOADING || state == ScreenState.MARK
					|| state == ScreenState.SELECT_STATEGY
					|| state == ScreenState.SELECT_STATEGY_COUNTDOWN) {
				CastManager.getInstance(null).setMuted(true);
			} else if (state == ScreenState.NAVIGATING) {
				CastManager.getInstance(null).setMuted(false);
			} else {
				CastManager.getInstance(null).setMuted(false);
			}

			if (state == NaviManager.ScreenState.MAPLOADING) {
				mCommRecordTipView
						.setTextTips(R.string.navigation_screen_navi_loading);
				mCommRecordTipView.clearEditBackground();
			} else {
				mCommRecordTipView
						.setEditBackground(R.drawable.ic_nav_input);
			}

			// 后台导航重新规划路线时，保持各视图当前的可见性
			boolean isNaviInBackground = isNavigatingInBackground()
					&& (state == NaviManager.ScreenState.RECALCULATEROUTE);

			// The views below follow one pattern: shown in their own states, otherwise hidden.
			// During a background reroute, the tip, init, search and selector views keep their
			// visibility, so rollBackStateForReCalculateRouteSucces can later tell which state to
			// return to. Example: DISPLAY shows the tip and the search image, starts its
			// animation, and hides the map on a black background.
			mCommRecordTipView.setVisibility((state == NaviManager.ScreenState.INIT
					|| state == NaviManager.ScreenState.ASKCOMMSITE
					|| state == NaviManager.ScreenState.DISPLAY
					|| state == ScreenState.SELECT
					|| state == ScreenState.MAPLOADING) ? View.VISIBLE
					: (isNaviInBackground ? mCommRecordTipView.getVisibility()
					: View.GONE));
			mNavigationInitView
					.setVisibility(state == NaviManager.ScreenState.INIT ? View.VISIBLE
							: (isNaviInBackground ? mNavigationInitView.getVisibility()
							: View.GONE));
			mSearchImageView
					.setVisibility(state == NaviManager.ScreenState.DISPLAY ? View.VISIBLE
							: (isNaviInBackground ? mSearchImageView.getVisibility()
							: View.GONE));
			mCommonSelectorView.setVisibility((state == ScreenState.SELECT
					|| state == NaviManager.ScreenState.ASKCOMMSITE) ? View.VISIBLE
					: (isNaviInBackground ? mCommonSelectorView.getVisibility()
					: View.GONE));
			// The loading spinner keeps no earlier visibility; it shows only in MAPLOADING and
			// RECALCULATEROUTE.
			mLoadingImageView.setVisibility((state == ScreenState.MAPLOADING
					|| state == ScreenState.RECALCULATEROUTE) ? View.VISIBLE : View.GONE);
			// The map is VISIBLE in the route, mark and navigation states and during a foreground
			// reroute, INVISIBLE while loading, and GONE otherwise.
			setMapVisibleState((state == ScreenState.SELECT_STATEGY
					|| state == ScreenState.SELECT_STATEGY_COUNTDOWN
					|| state == NaviManager.ScreenState.CALCULATED
					|| (state == NaviManager.ScreenState.RECALCULATEROUTE && !isNavigatingInBackground())
					|| state == NaviManager.ScreenState.MARK
					|| state == NaviManager.ScreenState.FASTNAVI
					|| state == NaviManager.ScreenState.NAVIGATING
					|| state == NaviManager.ScreenState.NAVIGATING_SEARCHPARK)
					? View.VISIBLE
					: (state == ScreenState.MAPLOADING ? View.INVISIBLE : View.GONE));

			mNavigationExitConfirmView.setVisibility((state == ScreenState.NAVIEXIT_CONFIRM) ? View.VISIBLE
					: View.GONE);

			mPathDetailView.setVisibility((state == ScreenState.SELECT_STATEGY
					|| state == ScreenState.SELECT_STATEGY_COUNTDOWN || state == NaviManager.ScreenState.CALCULATED) ? View.VISIBLE
					: View.GONE);
			// changeNaviMode decides which realtime info view shows.
			changeNaviMode(state, false);
			mNavigationReportView
					.setVisibility(state == ScreenState.NAVIEND ? View.VISIBLE : View.GONE);
			// Each countdown stops whenever its own state is left.
			if (state != ScreenState.SELECT_STATEGY_COUNTDOWN) {
				mPathDetailView.stopCountDown();
			}
            if (state != ScreenState.NAVIEXIT_CONFIRM) {
                mNavigationExitConfirmView.stopCountDown();
            }

			if (mLoadingImageView.getVisibility() == View.VISIBLE) {
				mLoadingImageView.startAnimation(mLoadAnimation);
			} else {
				mLoadingImageView.setAnimation(null);
			}

			if (mSearchImageView.getVisibility() == View.VISIBLE) {
				if (mPoiSearchAnimationDrawable != null
						&& !mPoiSearchAnimationDrawable.isRunning()) {
					mPoiSearchAnimationDrawable.start();
				}
			} else {
				if (mPoiSearchAnimationDrawable != null
						&& mPoiSearchAnimationDrawable.isRunning()) {
					mPoiSearchAnimationDrawable.stop();
				}
			}

			// 导航过程中使能微信小卡片
			enableWechat(state == ScreenState.NAVIGATING);
			mNaviSearchScreenView
					.setVisibility((state == ScreenState.SEARCHING || state == ScreenState.SEARCHING_RESULE) ? View.VISIBLE
							: View.GONE);
			AILog.i(TAG, "onStateChanged state:" + state
					+ ",isNavigating:" + isNavigating());
			// The call widget is reconciled last, after the new state has been stored.
			enableCall(isNavigating());
		}
	}

	/**
	 * Shows a dialog that offers the location settings when the GPS provider is off. The dialog is
	 * built on the Activity given to the constructor; a failure to open settings is ignored, and
	 * cancel just closes it.
	 */
	private void checkGPS() {
		LocationManager alm = (LocationManager)getContext().getSystemService( Context.LOCATION_SERVICE );

		if( !alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("需要打开GPS才能导航，现在打开GPS?");
			builder.setTitle("注意");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
					} catch (Exception ex) {

					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.show();
		}
	}

	/**
	 * The frame turns black whenever the map is not VISIBLE, including the INVISIBLE loading case.
	 */
	private void setMapVisibleState(int vis) {
		mExtendsAMapView.setVisibility(vis);
		if (vis == View.VISIBLE) {
			rlNaviFrame.setBackgroundColor(Color.TRANSPARENT);
		} else {
			rlNaviFrame.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Chooses between the map-mode and easy-mode realtime views using mIsNaviMapMode. The chosen
	 * view and the status tips show only in NAVIGATING, NAVIGATING_SEARCHPARK and
	 * RECALCULATEROUTE. Map mode always keeps the map visible. Easy mode hides the map during
	 * navigation unless the whole path is shown, and only once the map has loaded. The cast view
	 * is set INVISIBLE in both modes.
	 */
	private void changeNaviMode(ScreenState state, boolean isChange) {
		boolean isVisible = state == ScreenState.NAVIGATING
				|| state == ScreenState.NAVIGATING_SEARCHPARK
				|| state == ScreenState.RECALCULATEROUTE;

		View modeView = null;
		int visible = isVisible ? View.VISIBLE : View.GONE;
		mExtendsAMapView.setCarCallback4JC(mRealtimeEasyModeInfoView4jc);
		if (mIsNaviMapMode) {
			// With isChange, route, traffic, navigation info, cross image and lane data are copied
			// from the view being left to the view being used, so a switch mid-trip starts with
			// the current guidance.
			if (isChange) {
				boolean showCross = mRealtimeEasyModeInfoView.getShowCross();
				boolean showLaneInfo = mRealtimeEasyModeInfoView.getLaneInfoshow();
				AILog.d(TAG, "restore map mode data, showCross:" + showCross
						+ ", showLaneInfo:" + showLaneInfo, LogLevel.RELEASE);
				mRealtimeMapModeInfoView.setRouteAndTraffic(
						mRealtimeEasyModeInfoView.getNaviPath(),
						mRealtimeEasyModeInfoView.getTrafficList(),
						mRealtimeEasyModeInfoView.getOnlyUpdateTraffic());
				mRealtimeMapModeInfoView.onNaviInfoUpdate(mRealtimeEasyModeInfoView.getNaviInfo());
				mRealtimeMapModeInfoView.setCrossImage(showCross, mRealtimeEasyModeInfoView.getShowCrossBitmap());
				mRealtimeMapModeInfoView.setLaneImages(showLaneInfo,
						mRealtimeEasyModeInfoView.getLaneBackgroundData(),
						mRealtimeEasyModeInfoView.getLaneFrontData());
			}

			if (mRealtimeEasyModeInfoView.getVisibility() != View.GONE) {
				mRealtimeEasyModeInfoView.setVisibility(View.GONE);
			}
			modeView = mRealtimeMapModeInfoView;
			mRealtimeEasyModeInfoView4jc.setVisibility(View.INVISIBLE);
			if (mExtendsAMapView != null) {
				mExtendsAMapView.setCarCallback(mRealtimeMapModeInfoView);
				if (mExtendsAMapView.getVisibility() != View.VISIBLE) {
					mExtendsAMapView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// The easy-mode copy also refreshes the cast view from the map-mode view.
			if (isChange) {
				boolean showCross = mRealtimeMapModeInfoView.getShowCross();
				boolean showLaneInfo = mRealtimeMapModeInfoView.getLaneInfoshow();

				AILog.d(TAG, "restore easy mode data, showCross:" + showCross
						+ ", showLaneInfo:" + showLaneInfo, LogLevel.RELEASE);
				mRealtimeEasyModeInfoView.setRouteAndTraffic(
						mRealtimeMapModeInfoView.getNaviPath(),
						mRealtimeMapModeInfoView.getTrafficList(),
						mRealtimeMapModeInfoView.getOnlyUpdateTraffic());
				mRealtimeEasyModeInfoView.onNaviInfoUpdate(mRealtimeMapModeInfoView.getNaviInfo());
				mRealtimeEasyModeInfoView.updateCrossImage(showCross, mRealtimeMapModeInfoView.getShowCrossBitmap());
				mRealtimeEasyModeInfoView.updateDriveWay(showLaneInfo,
						mRealtimeMapModeInfoView.getLaneBackgroundData(),
						mRealtimeMapModeInfoView.getLaneFrontData());
				mRealtimeEasyModeInfoView4jc.setRouteAndTraffic(
						mRealtimeMapModeInfoView.getNaviPath(),
						mRealtimeMapModeInfoView.getTrafficList(),
						mRealtimeMapModeInfoView.getOnlyUpdateTraffic());
				mRealtimeEasyModeInfoView4jc.onNaviInfoUpdate(mRealtimeMapModeInfoView.getNaviInfo());
				mRealtimeEasyModeInfoView4jc.showCrossImage(showCross, mRealtimeMapModeInfoView.getShowCrossBitmap());
				mRealtimeEasyModeInfoView4jc.updateLaneInfo(showLaneInfo,
						mRealtimeMapModeInfoView.getLaneBackgroundData(),
						mRealtimeMapModeInfoView.getLaneFrontData());

			}
			if (mRealtimeMapModeInfoView.getVisibility() != View.GONE) {
				mRealtimeMapModeInfoView.setVisibility(View.GONE);
			}
			modeView = mRealtimeEasyModeInfoView;
			mRealtimeEasyModeInfoView4jc.setVisibility(View.INVISIBLE);
			if (mExtendsAMapView != null) {
				mExtendsAMapView.setCarCallback(mRealtimeEasyModeInfoView);

				if (isNavigating()
						&& !mRealtimeEasyModeInfoView.isWholePathShown()) {
					if (mExtendsAMapView.getVisibility() != View.GONE) {
						if (mExtendsAMapView.isMapLoaded()) {
							mExtendsAMapView.setVisibility(View.GONE);
						}
					}
				} else {
					if (mExtendsAMapView.getVisibility() != View.VISIBLE) {
						mExtendsAMapView.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// Integer.MIN_VALUE marks "leave the visibility unchanged"
		if (visible == View.VISIBLE) {
			// If the view is already visible or navigation runs in the background, the visibility
			// is left untouched, so background navigation does not bring the panels forward.
			if (modeView.getVisibility() == View.VISIBLE || isNavigatingInBackground()) {
				visible = Integer.MIN_VALUE;
			}
		}

		if (visible != Integer.MIN_VALUE) {
			modeView.setVisibility(visible);
			mNaviStatusTipView.setVisibility(visible);
			mRealtimeEasyModeInfoView4jc.getGlobalNaviStatusTipView4JC().setVisibility(visible);
		}
	}

	/**
	 * Acts only while waiting in MAPLOADING. The map is revealed after 250 ms; on the normal path,
	 * the value returned by showDestination for the drawn marker is added to that delay. A fast
	 * start skips the marker.
	 */
	@Override
	public void onMapLoaded() {
		AILog.d(TAG, "onMapLoaded, state: " + getCurrentState(), LogLevel.RELEASE);

		if (getCurrentState() == ScreenState.MAPLOADING) {
			int delayTime = 250;
			if (mExtendsAMapView != null
					&& NaviManager.ScreenState.MAPLOADING.fasterStart == false) {
				delayTime += addDestinationMarksToMap(NaviManager.ScreenState.MARK.getPoiInfo(), true);
			}
			postDelayed(mDelayShowMapRunnable, delayTime);
		}
	}

	/**
	 * Ends the wait begun in MAPLOADING. A fast start enters FASTNAVI, navigates with the strategy
	 * stored in MAPLOADING.extraData, and resets MAPLOADING; otherwise MARK is entered and the
	 * route search begins. exit() removes this runnable if it is still pending.
	 */
	private Runnable mDelayShowMapRunnable = new Runnable() {
		@Override
		public void run() {
			if (NaviManager.ScreenState.MAPLOADING.fasterStart == true) {
				onStateChanged(NaviManager.ScreenState.FASTNAVI);
				directNavi(NaviManager.ScreenState.MARK.getPoiInfo(), (RouteStrategy)NaviManager.ScreenState.MAPLOADING.extraData);
				NaviManager.ScreenState.MAPLOADING.reset();
			} else {
				onStateChanged(NaviManager.ScreenState.MARK);
				calculateRoutes(NaviManager.ScreenState.MARK.getPoiInfo());
			}
		}

	};

	private void stopDelayShowMapRunnable() {
		removeCallbacks(mDelayShowMapRunnable);
	}

	/**
	 * Sends each update to the recalculator, the visible realtime view, the cast view, the map and
	 * the init view. The map is told whether the visible view accepted the update; with neither
	 * view visible, it receives false.
	 */
	@Override
	public void onNaviInfoUpdate(NaviInfo naviInfo) {
		super.onNaviInfoUpdate(naviInfo);
		mRecalculateSearch.setNaviInfo(naviInfo);
		boolean ret = false;
		if (mRealtimeMapModeInfoView.getVisibility() == View.VISIBLE) {
			ret = mRealtimeMapModeInfoView.onNaviInfoUpdate(naviInfo);
		} else if (mRealtimeEasyModeInfoView.getVisibility() == View.VISIBLE) {
			ret = mRealtimeEasyModeInfoView.onNaviInfoUpdate(naviInfo);
		}
		mRealtimeEasyModeInfoView4jc.onNaviInfoUpdate(naviInfo);
		if (mExtendsAMapView != null) {
			mExtendsAMapView.onNaviInfoUpdate(naviInfo, ret);
		}

		mNavigationInitView.onNaviInfoUpdate(naviInfo);
		// Park search runs only when NaviManager asks for it and the cast view is not paused.
		// During a call, a visible message widget or background navigation, the remaining distance
		// is passed with false; otherwise the destination is set only while the search is not yet
		// enabled.
		boolean isCastViewPaused =
	CastManager.getInstance(null).isRunning() && CastManager.getInstance(null).isPaused();

		if (NaviManager.getInstance().IsNeedQueryNearByPark() && isCastViewPaused == false) {
			// 如果处于通话或导航后台，不进行停车Marker搜索
			if (isTipBarWorking() || NaviManager.getInstance().getIsNavigatingInBackground()) {
				mNearByParkSearch.onDistanceChanged(NaviManager.getInstance().getDestPoiInfo(),
						naviInfo.getPathRetainDistance(), false);
			} else {
				if (mNearByParkSearch.isEnabled() == false) {
					mNearByParkSearch.setDestination(NaviManager.getInstance().getDestPoiInfo(),
							naviInfo.getPathRetainDistance());
				}
			}
		}
	}

	private void showLane(boolean visible, byte[] bytesParam1,
			byte[] bytesParam2) {
		if (mRealtimeMapModeInfoView.getVisibility() == View.VISIBLE) {
			mRealtimeMapModeInfoView.setLaneImages(visible, bytesParam1,
					bytesParam2);
		} else if (mRealtimeEasyModeInfoView.getVisibility() == View.VISIBLE) {
			mRealtimeEasyModeInfoView.updateDriveWay(visible, bytesParam1,
					bytesParam2);
		}
		mRealtimeEasyModeInfoView4jc.updateLaneInfo(visible, bytesParam1,
				bytesParam2);
	}

	private void showCross(boolean visible, Bitmap bitmap) {
		if (mRealtimeMapModeInfoView.getVisibility() == View.VISIBLE) {
			mRealtimeMapModeInfoView.setCrossImage(visible, bitmap);
		} else if (mRealtimeEasyModeInfoView.getVisibility() == View.VISIBLE) {
			mRealtimeEasyModeInfoView.updateCrossImage(visible, bitmap);
		}
		mRealtimeEasyModeInfoView4jc.showCrossImage(visible, bitmap);
	}

	@Override
	public void onShowLaneInfo(boolean visible, byte[] bytesParam1,
			byte[] bytesParam2) {
		super.onShowLaneInfo(visible, bytesParam1, bytesParam2);
		showLane(visible, bytesParam1, bytesParam2);
	}

	@Override
	public void onShowCross(boolean visible, Bitmap bitmap) {
		super.onShowCross(visible, bitmap);
		showCross(visible, bitmap);
	}

	/**
	 * Filters and speaks guidance text. Texts are dropped outside navigation, in exit confirm, or
	 * after the yaw timer has fired. When a call is off hook, the page is paused or navigation
	 * runs in the background, turn, speed and camera texts are always dropped, and other texts
	 * pass only if the previous callback was flagged important.
	 */
	@Override
	public void onGetNavigationText(QuerySource naviTxtType, String text, boolean type) {
		super.onGetNavigationText(naviTxtType, text, type);

		AILog.d(TAG, "onGetNavigationText naviTxtType:" + naviTxtType + " ,mPageState:" + mPageState 
		+ ", type:" + type + ", text:" + text 
		+ "\n offhook:" + CallPresenter.getInstance().isOffHooked());
		boolean preImportant = mNextNaviTTSImportant.get();
		String secondText = "";
		// For QuerySource.AMAP, SpeedTextUtil splits the text using the speed shown on the visible
		// info view; a non-empty second part is spoken right after the first.
		if (naviTxtType == QuerySource.AMAP && !TextUtils.isEmpty(text)) {
			String[] textParts = replaceSpeedVoice(text);
			text = textParts[0];
			if (textParts.length > 1 && !TextUtils.isEmpty(textParts[1])) {
				secondText = textParts[1];
			}
		}

		// An important callback plays a sound at once, whatever later filtering does to its text.
		if (type == true) {
			ResourceManager.getInstance().playSound(4);
		}
		// The new flag is stored before any early return, so even a dropped text sets the
		// importance of the next one.
		mNextNaviTTSImportant.set(type);

		// Used only for the first-text wake-up tip below.
		boolean isCalculated = getCurrentState() == NaviManager.ScreenState.CALCULATED
				|| getCurrentState() == ScreenState.FASTNAVI;
		boolean offhooked = isCallOffhooked;
		boolean isNaviInBackground = com.dorbevan.carrobot.ui.screen.manager.NaviManager
				.getInstance().getIsNavigatingInBackground();

		// Stays true from the moment the yaw timer fires until a route result clears the timer
		// field.
		boolean yawTimeout = mManualReCalculateRouteForYawTask != null
				&& mManualReCalculateRouteForYawTask.timedOut == true;
		// 仅在导航过程中且不是等待退出确认时处理回调文本
		if (!isNavigating() || getCurrentState() == ScreenState.NAVIEXIT_CONFIRM || yawTimeout) {
			AILog.w(TAG, "current state is : " + getCurrentState() + ", ignore " + text);
			return;
		}

		// Example: paused page, previous callback important, text without turn or speed words, so
		// the text is spoken. The same text after a callback that was not important is dropped.
		if (offhooked || mPageState == State.PAUSE || isNaviInBackground) {
			if (text != null && text.matches(REGEX_ROAD_TURN)) {
				AILog.d(TAG, "current page state is :" + mPageState + " ,offhooked:"
						+ offhooked
						+ " , but tts is turn left/right, current text: " + text);
				return;
			}
			if (!preImportant) {
				AILog.w(TAG, "current page state is :" + mPageState + " ,offhooked:"
						+ offhooked + " ,naviInBackground:" + isNaviInBackground
						+ " , ignore " + text);
				return;
			}
			AILog.d(TAG, "current page state is :" + mPageState + " ,offhooked:"
					+ offhooked
					+ " , but pre tts is dingdong tip, current text: " + text);
		}

		if (naviTxtType == QuerySource.AMAP) {
			if (!TextUtils.isEmpty(text)) {
				playNaviTtsInfo(text);
				if (!TextUtils.isEmpty(secondText)) {
					playNaviTtsInfo(secondText);
				}

				// 第一次导航播报唤醒词
				if (mAtomicBooleanNaviFirstText.getAndSet(false)) {

					// Once per trip, the FASTNAVI route summary set by selectTopRoadName is spoken
					// and cleared. Then, unless the current state is CALCULATED or FASTNAVI, the
					// wake-up tip is spoken while NaviDBHelper counts 10 uses or fewer.
					if (NaviManager.ScreenState.FASTNAVI.extraData != null) {
						playNaviTtsInfo(String.valueOf(NaviManager.ScreenState.FASTNAVI.extraData));
						NaviManager.ScreenState.FASTNAVI.extraData = null;
					}
					if (!isCalculated
							&& NaviDBHelper.getInstance(getContext())
									.getTotalUsedCount() <= 10) {
						String driveNaviTipFormat = getResources().getString(
								R.string.navigation_wakeup_tips);
						String wakeupStr = "萝卜";
						String tipText = String.format(driveNaviTipFormat, wakeupStr);
						playNaviTtsInfo(tipText);
					}
				}
			}
		} else {
			AILog.w(TAG, "incorrect QuerySource: " + naviTxtType);
		}

	}

	/**
	 * Marks the end on the map, clears the saved latest trip and the park search, and builds the
	 * report text from distance, duration and over-speed count. NaviEndRunnable enters the NAVIEND
	 * state later.
	 */
	@Override
	public void onNaviEnd(long distance, int duration, int overSpeedCount) {
		AILog.d(TAG, "onNaviEnd", LogLevel.RELEASE);
		if (mExtendsAMapView != null) {
			mExtendsAMapView.markNaviEnd();
		}
		mNavigationInitView.clearLatestNaviInfo();
		mNearByParkSearch.reset();

		String formatDistance = UnitConversionUtil.formatMeterToCnStr(distance);
		String formatTime = UnitConversionUtil.formatSecondToCnStr(duration);
		String reportText = String.format(
				LauncherApplication.getAppContext().getResources().getString(
						R.string.navigation_screen_navi_end_report_format),
				formatDistance, formatTime, overSpeedCount);

		startNaviEndRunnable(distance, duration, overSpeedCount, reportText);
	}

	/**
	 * Removes all markers and draws the destination. The return value of showDestination is passed
	 * through, and onMapLoaded adds it to its delay.
	 */
	private int addDestinationMarksToMap( PoiInfo destinationPoi, boolean addMarker) {
		mExtendsAMapView.removeAllMarkers();
		return mExtendsAMapView.showDestination(destinationPoi, true);
	}

	private NaviEndRunnable mNaviEndRunnable;
	/**
	 * Only one end report is pending at a time; any previous one is removed first. The delay is
	 * 5000 ms for the map source MapEnv.MapSource.AutoNavi and 1000 ms for any other source.
	 */
	private void startNaviEndRunnable(long distance, int duration, int overSpeedCount, String reportText) {
		if(mNaviEndRunnable !=null) {
			removeCallbacks(mNaviEndRunnable);
			mNaviEndRunnable = null;
		}

		boolean isAutoNavi = MapEnv.getMapSource(LauncherApplication.getAppContext()) == MapEnv.MapSource.AutoNavi;
		mNaviEndRunnable = new NaviEndRunnable(distance, duration, overSpeedCount, reportText, isAutoNavi);
		int delay = isAutoNavi ? 5000 : 1000;
		postDelayed(mNaviEndRunnable, delay);
	}

	private void stopNaviEndRunnable() {
		if(mNaviEndRunnable !=null) {
			removeCallbacks(mNaviEndRunnable);
			mNaviEndRunnable = null;
		}
	}

	/**
	 * Every navigation error becomes one fixed warning tip code sent to NaviManager.
	 */
	@Override
	public void onNaviError(int errorCode, String errorInfo) {
		super.onNaviError(errorCode, errorInfo);
		NaviManager.getInstance().sdsInputNaviCalculateRouteWarningTip(33);

	}

	@Override
	public void onNaviPause() {
		super.onNaviPause();
	}

	@Override
	public void onNaviResume() {
		super.onNaviResume();
	}

	/**
	 * A traffic reroute hides lane and cross guidance on every info view.
	 */
	@Override
	public void onReCalculateRouteForTraffic() {
		super.onReCalculateRouteForTraffic();
		showLane(false, null, null);
		showCross(false, null);
	}

	/**
	 * Acts only while the text search view is visible: voice prompts are disabled and the search
	 * view's showSoft is called.
	 */
	public void onRusmeSetSRA() {
		if (mNaviSearchScreenView != null
				&& mNaviSearchScreenView.getVisibility() == View.VISIBLE) {
			SdsSampleMessages.disableVoicePrompt();
			mNaviSearchScreenView.showSoft();
		}
	}

	/**
	 * Tells SdsBrain that navigation started and enters NAVIGATING with the request's end as its
	 * POI. It also gives that destination to the init view and resets the park search and all
	 * realtime views.
	 */
	@Override
	public void onNaviStart(RoutePlanRequest request) {
		super.onNaviStart(request);
		SdsBrain.getInstance().sendNaviStart();
		ScreenState prevScreenState = getCurrentState();
		MapEnv.MapSource mapSource = MapEnv.getMapSource(LauncherApplication.getAppContext());
		NaviManager.ScreenState.NAVIGATING.setPoiInfo(request.getEnd());

		onStateChanged(NaviManager.ScreenState.NAVIGATING);
		mNavigationInitView.setDestNaviInfo(request.getEnd());
		mNearByParkSearch.reset();

		mRealtimeEasyModeInfoView.resetState();
		mRealtimeEasyModeInfoView4jc.resetState();
		mRealtimeMapModeInfoView.resetState();
		// The first-text flag and the usage event are renewed only for a new trip. A start that
		// follows a parking detour or a reroute keeps them, so the intro prompts do not repeat.
		if (prevScreenState != ScreenState.NAVIGATING_SEARCHPARK
				&& prevScreenState != ScreenState.RECALCULATEROUTE) {
			mAtomicBooleanNaviFirstText.set(true);
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "useCount-" + mapSource));
			AILog.d(TAG, "first navi flag set end");
		}
	}

	/**
	 * Cancels an open exit confirmation, announces the reroute, enters RECALCULATEROUTE and starts
	 * the 20-second timer; a new yaw replaces any timer already running.
	 */
	@Override
	public void onReCalculateRouteForYaw() {
		super.onReCalculateRouteForYaw();
		ToastUtils.showToast(getContext(), "您已偏航,开始重新规划");
        if (getCurrentState() == ScreenState.NAVIEXIT_CONFIRM) {
            mNavigationExitConfirmView.cancelExit();
            AILog.e(TAG, "recalculateRoute, cancel navi exit confirm", LogLevel.RELEASE);
        }
		TTSInfo ttsInfo = new NaviTTSInfo("您已偏离路线，已为您重新规划路线");
		TTSManager.getInstance().speak(ttsInfo);
		AILog.e(TAG, "recalculateRoute  ,currentState:" + getCurrentState(), LogLevel.RELEASE);
		onStateChanged(NaviManager.ScreenState.RECALCULATEROUTE);
		startManualReCalculateRouteForYawTimer();
	}

	/**
	 * Traffic updates reach only the view of the current mode plus the cast view, with
	 * onlyUpdateTraffic true; after that the map's traffic layer is refreshed.
	 */
	@Override
	public void onTrafficStatusUpdate(NaviInfo naviInfo) {
		if (mIsNaviMapMode) {
			mRealtimeMapModeInfoView.setRouteAndTraffic(naviInfo, naviInfo.getTrafficStatuses(), true);
		} else {
			mRealtimeEasyModeInfoView.setRouteAndTraffic(naviInfo, naviInfo.getTrafficStatuses(), true);
		}
		mRealtimeEasyModeInfoView4jc.setRouteAndTraffic(naviInfo, naviInfo.getTrafficStatuses(), true);
		refreshNaviTraffic();
	}

	/**
	 * Recalculation failures are left to the superclass; only failures of a normal start reach
	 * calculateRouteFailure.
	 */
	@Override
	public void onCalculateRouteFailure(QueryOption queryOption, int errorCode, boolean isRecalculateRoute) {
		super.onCalculateRouteFailure(queryOption, errorCode, isRecalculateRoute);
		mCalculateNaviTask = null;
		AILog.d(TAG, "onCalculateRouteFailure errCode:" + errorCode + " , isForYaw:"
						+ isRecalculateRoute + " ," + mManualReCalculateRouteForYawTask);
		if (!isRecalculateRoute) {
			calculateRouteFailure(queryOption, errorCode);
		}
	}

	/**
	 * Any success cancels a pending yaw timer, and if that timer had already fired, the user is
	 * told the reroute succeeded. Yaw results then replace the running route; other results start
	 * a new one.
	 */
	@Override
	public void onCalculateRouteSuccess(QueryOption queryOption, RouteInfo routeInfo, boolean isRecalculateRoute) {
		super.onCalculateRouteSuccess(queryOption, routeInfo, isRecalculateRoute);
		mCalculateNaviTask = null;
		AILog.d(TAG, "onCalculateRouteSuccess isForYaw:" + isRecalculateRoute
				+ " ," + mManualReCalculateRouteForYawTask);
		if (mManualReCalculateRouteForYawTask != null) {
			boolean userNoticed = mManualReCalculateRouteForYawTask.timedOut;
			mManualReCalculateRouteForYawTask.cancel();
			mManualReCalculateRouteForYawTask = null;
			if (userNoticed) {
				TTSManager.getInstance().speak(
						new CommTTSInfo(null, "重新规划路线成功", null));
			}
		}
		if (isRecalculateRoute) {
			calculateRouteSuccessForYaw(queryOption, routeInfo);
		} else {
			calculateRouteSuccess(queryOption, routeInfo);
		}
	}

	private void calculateRouteSuccess(QueryOption queryOption, RouteInfo routeInfo) {
		calculateRouteSuccessAMap(queryOption, routeInfo);
	}

	/**
	 * Accepts a route only from RECALCULATEROUTE, SELECT_STATEGY_COUNTDOWN, NAVIGATING_SEARCHPARK
	 * or FASTNAVI, and then moves to CALCULATED. With the AutoNavi map source, the map marks the
	 * end, starts navigation and refreshes traffic 2000 ms later. Route and traffic go to the
	 * current-mode view and the cast view, and for FASTNAVI a route summary is prepared.
	 */
	private void calculateRouteSuccessAMap(QueryOption queryOption,
			RouteInfo routeInfo) {
		RoutePlanRequest routePlan = (RoutePlanRequest) queryOption;
		// Captured before the state change, because selectTopRoadName needs the earlier state.
		ScreenState prevScreenState = getCurrentState();
		AILog.d(TAG, "AmapCalRouteAndNaviListenerImpl Complete "
				+ routeInfo + " ,state: " + prevScreenState, LogLevel.RELEASE);
		if (prevScreenState == ScreenState.RECALCULATEROUTE
				|| prevScreenState == ScreenState.SELECT_STATEGY_COUNTDOWN
				|| prevScreenState == ScreenState.NAVIGATING_SEARCHPARK
				|| prevScreenState == ScreenState.FASTNAVI) {
			onStateChanged(ScreenState.CALCULATED);
			if (mExtendsAMapView != null) {
				mExtendsAMapView.removeRouteTrafficOverlay();
				if (MapEnv.getMapSource(LauncherApplication.getInstance()) == MapEnv.MapSource.AutoNavi) {
					addDestinationMarksToMap(routePlan.getEnd(), false);
					mExtendsAMapView.startNavi(routeInfo);
					mExtendsAMapView.postDelayed(new Runnable() {
						@Override
						public void run() {
							refreshNaviTraffic();
						}

					}, 2000);
				}
			}
			if (mIsNaviMapMode) {
				mRealtimeMapModeInfoView.setRouteAndTraffic(routeInfo,
						routeInfo.getTrafficStatuses(), false);
			} else {
				mRealtimeEasyModeInfoView.setRouteAndTraffic(routeInfo,
						routeInfo.getTrafficStatuses(), false);
			}
			mRealtimeEasyModeInfoView4jc.setRouteAndTraffic(routeInfo,routeInfo.getTrafficStatuses(), false);
			selectTopRoadName(prevScreenState, routeInfo);
		} else {
			AILog.w(TAG, "prevScreenState: " + prevScreenState
					+ " , do nothing.", LogLevel.RELEASE);
		}
	}

	private void calculateRouteSuccessForYaw(QueryOption queryOption, RouteInfo routeInfo) {
		calculateRouteSuccessAMapForYaw(queryOption, routeInfo);
	}

	private void calculateRouteSuccessBaiduForYaw(QueryOption queryOption,
			RouteInfo routeInfo) {
	}

	/**
	 * Picks the state to return to after a yaw reroute. Foreground navigation goes back to
	 * NAVIGATING. In background navigation, the first visible view among the init view, search
	 * image and selector gives INIT, DISPLAY or SELECT; this relies on onStateChanged having kept
	 * their visibility during the reroute. Example: background navigation with the selector
	 * showing returns to SELECT.
	 */
	private void rollBackStateForReCalculateRouteSucces() {
		ScreenState destState = ScreenState.NAVIGATING;
		if(isNavigatingInBackground()) {
			if (mNavigationInitView.getVisibility() == View.VISIBLE) {
				destState = ScreenState.INIT;
			} else if (mSearchImageView.getVisibility() == View.VISIBLE) {
				destState = ScreenState.DISPLAY;
			} else if (mCommonSelectorView.getVisibility() == View.VISIBLE) {
				destState = ScreenState.SELECT;
			}
		}

		AILog.e(TAG, "rollBackStateForReCalculateRouteSucces currentState: " + getCurrentState() + " ,destState: " + destState, LogLevel.RELEASE);
		onStateChanged(destState);
	}

	/**
	 * Hands the new route to the map, refreshes traffic, restores the earlier state, then updates
	 * the current-mode view and the cast view.
	 */
	private void calculateRouteSuccessAMapForYaw(QueryOption queryOption, RouteInfo routeInfo) {
		mExtendsAMapView.recalculateRoute(routeInfo);
		refreshNaviTraffic();
		rollBackStateForReCalculateRouteSucces();
		if (mIsNaviMapMode) {
			mRealtimeMapModeInfoView.setRouteAndTraffic(routeInfo,
					routeInfo.getTrafficStatuses(), false);
		} else {
			mRealtimeEasyModeInfoView.setRouteAndTraffic(routeInfo,
					routeInfo.getTrafficStatuses(), false);
		}
		mRealtimeEasyModeInfoView4jc.setRouteAndTraffic(routeInfo,routeInfo.getTrafficStatuses(), false);
	}

	/**
	 * If the yaw timer had fired, the yaw-failure tip code is used, otherwise the generic one. The
	 * timer field is cleared either way, and nothing is sent once the screen is IDLE.
	 */
	private void calculateRouteFailure(QueryOption queryOption, int errCode) {

		AILog.e(
				TAG,
				"CalRouteAndNaviListenerImpl onCalculateRouteFailure, errCode:"
						+ errCode + " state: " + getCurrentState(),
				LogLevel.RELEASE);

		boolean isRecalculateForYawFailed = false;
		if (mManualReCalculateRouteForYawTask != null) {
			isRecalculateForYawFailed = mManualReCalculateRouteForYawTask.timedOut;
			mManualReCalculateRouteForYawTask = null;
		}

		int sdsErrorTip;
		if (isRecalculateForYawFailed) {
			AILog.e(TAG, "CalRouteAndNaviListenerImpl onCalculateRouteFailure, isRecalculateForYawFailed",  LogLevel.RELEASE);
			sdsErrorTip = 36;
		} else {
			sdsErrorTip = 32;
		}
		if (getCurrentState() != NaviManager.ScreenState.IDLE) {
			NaviManager.getInstance().sdsInputNaviCalculateRouteError(sdsErrorTip);
		}
	}

	/**
	 * Starts navigation for the configured source: 0 uses NaviManager.startNavi, while 1 and 2
	 * launch an external map app. The strategy is stored first, so onNaviResumeAction and the yaw
	 * timer can restart with it.
	 */
	private void directNavi(PoiInfo pathEndPoi, RouteStrategy rs) {
		mRoutePlanFinalStrategy = rs;
		switch (PrefHelper.getNaviSource(getContext())) {
			case 0: {
				try {
					mCalculateNaviTask = NaviManager.getInstance().startNavi(activity, pathEndPoi,
							rs, false);
					return;
				} catch (Exception e) {
					break;
				}
			}
			case 1: {
				try {
					MapLauncher.startAmapRoute(pathEndPoi, getContext());
					PrefHelper.setLatestNoFinishNaviInfo(getContext(), pathEndPoi);
					SdsSampleMessages.thirdPartyCommand();
					return;
				} catch (Exception e) {
					break;
				}
			}

			case 2: {
				try {
					MapLauncher.startBaiduNavigation(pathEndPoi, getContext());
					SdsSampleMessages.thirdPartyCommand();
					return;
				} catch (Exception e) {
					break;
				}
			}
			default:
				return;
		}

		// reached only when the selected navigation failed to start
		mCalculateNaviTask = NaviManager.getInstance().startNavi(activity, pathEndPoi,
				rs, false);
	}

	/**
	 * Acts only for a fast start. Up to three top road names from RouteUtils are put into the
	 * fast_navi_format string, with a "via" prefix when any were found, and stored on
	 * FASTNAVI.extraData for the first guidance text.
	 */
	private void selectTopRoadName(ScreenState prevScreenState, RouteInfo routeInfo) {
		if (prevScreenState == ScreenState.FASTNAVI) {
			String topRoadName = RouteUtils.getInstance().topRoadNames(routeInfo, 3);
			if (!TextUtils.isEmpty(topRoadName)) {
				topRoadName = "途经" + topRoadName;
			}
			String droadName = getResources().getString(R.string.fast_navi_format, "",
					topRoadName);
			NaviManager.ScreenState.FASTNAVI.extraData = droadName;
		}
	}

	/**
	 * Latest route candidates from CalculateRouteListener, unfiltered; updatePathStrategyDataList
	 * filters them for the path view.
	 */
	private List<MapRouteInfo> mCalculatedRouteResultInfo = null;

	/**
	 * Runs after both the route result and the destination confirmation. Only the call that finds
	 * both flags true enters SELECT_STATEGY, clears map overlays and markers, and fills the path
	 * view with the RouteUtils.filterRoutes output.
	 */
	private void updatePathStrategyDataList() {
		AILog.d(TAG, "RoutePlanFinished:" + mAtomicBooleanRoutePlanFinished.get()
				+ " ,DestConfirmedFinished:" + mAtomicBooleanDestConfirmedFinished.get(),
				LogLevel.RELEASE);
		if (mAtomicBooleanRoutePlanFinished.get()
				&& mAtomicBooleanDestConfirmedFinished.get()) {
			onStateChanged(NaviManager.ScreenState.SELECT_STATEGY);
			if (mExtendsAMapView != null) {
				mExtendsAMapView.removeRouteTrafficOverlay();
				mExtendsAMapView.removeAllMarkers();
			}

			AILog.d(TAG, "sort before:" + mCalculatedRouteResultInfo);
			List<MapRouteInfo> routeList = RouteUtils.getInstance().filterRoutes(getContext(),
					mCalculatedRouteResultInfo);
			AILog.d(TAG, "sort after:" + routeList);
			mPathDetailView.setRouteData(mExtendsAMapView, routeList);
		}
	}

	/**
	 * Moves the running navigation to the background unless the class flag says to quit it, then
	 * reports the destination change, passing the spoken output as a parameter when there is one.
	 */
	private void navingChangeDest(String ttsText) {
		AILog.d(TAG, "navingChangeDest " + ttsText);
		if (!NAVIING_TO_OTHER_POI_FORCE_QUIT_CURRENT_NAVI) {
			NaviManager.getInstance().changeNavigatingToBackgroundState(true);
		}

		if (TextUtils.isEmpty(ttsText)) {
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "navingChangeDest"));
		} else {
			HashMap<String, String> values = new HashMap<String, String>(1);
			values.put("output", ttsText);
			CountlyTracker.reportEventWithParams(EventNameMapper.buildEvent(
					"Navi", "navingChangeDest"), values);
		}
	}

	/**
	 * Posted by startNaviEndRunnable. When it runs, it enters NAVIEND, fills the report view and
	 * sends the report text to SdsBrain. isWholePage is false if a call or the message widget is
	 * active at that moment.
	 */
	private class NaviEndRunnable implements Runnable {
		private long distance;
		private int duration;
		private int overSpeedCount;
		private String reportText;
		private boolean isAMap;

		public NaviEndRunnable(long distance, int duration, int overSpeedCount, String reportText, boolean isAMap) {
			this.distance = distance;
			this.duration = duration;
			this.overSpeedCount = overSpeedCount;
			this.reportText = reportText;
			this.isAMap = isAMap;
		}
		@Override
		public void run() {
			boolean isWholePage = !isTipBarWorking();
			onStateChanged(ScreenState.NAVIEND);
			mNavigationReportView.setReport(distance, duration, overSpeedCount);
			SdsBrain.getInstance().sendNaviEnd(reportText, isWholePage);
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "naviSucessful"));
			AILog.d(TAG, "高德导航结果统计: " + reportText,
					LogLevel.RELEASE);
		}

	}

	/**
	 * Non-null while a yaw reroute is being watched; onCalculateRouteSuccess,
	 * calculateRouteFailure and cancelAllNaviTask clear it.
	 */
	private YawRecalculateTimer mManualReCalculateRouteForYawTask = null;

	/**
	 * Fires 20 seconds after a yaw unless a route result has cancelled it. It sets timedOut, which
	 * silences guidance text, stops navigation, and restarts it to the destination with the last
	 * strategy. timedOut later decides whether success is announced and which failure tip is sent.
	 */
	private class YawRecalculateTimer implements Runnable {
		private boolean timedOut = false;
		private boolean cancelled = false;

		@Override
		public void run() {
			if(!cancelled) {
				AILog.e(TAG, "ManualReCalculateRouteForYawTimer:: timeout. recalculate start", LogLevel.RELEASE);
				timedOut = true;
				NaviManager.getInstance().stopNavi();
				directNavi(NaviManager.getInstance().getDestPoiInfo(), mRoutePlanFinalStrategy);
			}
		}

		@Override public String toString() {
			return super.toString() + ", timeout:" + timedOut;
		}

		/**
		 * Removes the pending post held in the field and sets cancelled, so run does nothing if it
		 * still executes.
		 */
		public void cancel() {
			removeCallbacks(mManualReCalculateRouteForYawTask);
			cancelled = true;
		}
	}

	/**
	 * Replaces any earlier timer before posting a new one 20 * 1000 ms ahead.
	 */
	private void startManualReCalculateRouteForYawTimer() {
		if (mManualReCalculateRouteForYawTask != null) {
			mManualReCalculateRouteForYawTask.cancel();
			mManualReCalculateRouteForYawTask = null;
		}
		mManualReCalculateRouteForYawTask = new YawRecalculateTimer();
		postDelayed(mManualReCalculateRouteForYawTask, 20 * 1000);
		AILog.d(TAG, "startManualReCalculateRouteForYawTimer", LogLevel.RELEASE);
	}

	private void cancelManualReCalculateRouteForYawTimer() {
		if (mManualReCalculateRouteForYawTask != null) {
			mManualReCalculateRouteForYawTask.cancel();
			mManualReCalculateRouteForYawTask = null;
			AILog.d(TAG, "cancelManualReCalculateRouteForYawTimer", LogLevel.RELEASE);
		}
	}

	/**
	 * Registered only while the screen is resumed. Only onFmCreate has behaviour: it reports FM
	 * use during navigation.
	 */
	private FmManager.FmListener mFMinNaviListener = new FmManager.FmListener() {

		@Override
		public void onExitAction(UIAction uiAction) {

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
		public void onRecorderRms(float v) {

		}

		@Override
		public void onRecorderError(int i) {

		}

		@Override
		public void onRecorderResult(String s) {

		}

		@Override
		public void onTTSContent(String s) {

		}

		@Override
		public void onActionMoveTitle(String s) {

		}

		@Override
		public void onActionChangeChannel() {

		}

		@Override
		public void onFmCreate() {
			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Fm", "fmInNaviUseCount"));
		}

		@Override
		public void onCntDownGuide() {

		}

		@Override
		public void onCloseGuide() {

		}

		@Override
		public void onSetFav() {

		}

		@Override
		public void onRefreshFMTX() {

		}
	};

	/**
	 * Only the navi_mapmode key matters. isChange is true only when the stored mode actually
	 * flipped, so changeNaviMode copies guidance data between views only on a real switch. Outside
	 * navigation, the new mode is kept in mIsNaviMapMode and takes effect at the next state
	 * change.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		if ("navi_mapmode".equals(key)) {
			AILog.d(TAG, "navi_mapmode changed.", LogLevel.RELEASE);

			boolean isMapMode = PrefHelper.isNaviMapMode(getContext());
			boolean isChange = false;
			if (mIsNaviMapMode != isMapMode) {
				mIsNaviMapMode = isMapMode;
				isChange = true;
			}
			if (isNavigating()) {
				changeNaviMode(getCurrentState(), isChange);
				SdsSampleMessages.sendDefaultResult();
			}
		}

	}

	/**
	 * Takes the speed from the visible realtime view, or 0 when neither is visible. SpeedTextUtil
	 * then splits the text into parts, and onGetNavigationText uses the first two.
	 */
	private String[] replaceSpeedVoice(String text) {
		int speed = 0;
		if (mRealtimeMapModeInfoView.getVisibility() == View.VISIBLE) {
			speed = mRealtimeMapModeInfoView.getCurrentSpeed();
		} else if (mRealtimeEasyModeInfoView.getVisibility() == View.VISIBLE) {
			speed = mRealtimeEasyModeInfoView.getCurrentSpeed();
		}
		return SpeedTextUtil.splitSpeedText(speed, text);
	}

	/**
	 * Refreshes the selector while keeping its focused item, where -1 means none. It also passes
	 * the focus state to the call and message widgets and updates the exit dialog hints.
	 */
	private void notifyChange(boolean hasFocus) {
		int currentFocus = mCommonSelectorView.getCurrentPageFocusIndex();
		mSelectorAdapter.notifyDataSetChanged();
		if (currentFocus != -1) {
			mCommonSelectorView.setCurrentPageFocus(currentFocus);
		}
		if (mNavigationInitView != null && mNavigationInitView.getVisibility() == View.VISIBLE) {
			mNavigationInitView.setVisibility(View.VISIBLE);
		}
		CallPresenter.getInstance().setCallScreenFocus(hasFocus);
		WeChatPresenter.getInstance().setFocus(hasFocus);
		refreshDialog();
	}

	@Override
	public void notifyViewFocus(boolean hasFocus) {
		super.notifyViewFocus(hasFocus);
		notifyChange(hasFocus);
	}

	/**
	 * Restarts the message widget's countdown once a navigation prompt finishes or fails;
	 * playNaviTtsInfo stops that countdown before speaking.
	 */
	TTSInfo.Listener mTTSListener = new TTSInfo.Listener() {

		@Override
		public void onComplete() {
			AILog.d(TAG, "resume wechat count down.");
			WeChatPresenter.getInstance().restartCountDown();
		}

		@Override
		public void onError() {
			AILog.d(TAG, "resume wechat count down.");
			WeChatPresenter.getInstance().restartCountDown();
		}
	};

	/**
	 * Every guidance prompt goes through here, so the widget countdown is held while the prompt
	 * plays.
	 */
	private void playNaviTtsInfo(String text) {
		AILog.d(TAG, "pause wechat count down");
		WeChatPresenter.getInstance().stopCountDown();
		TTSInfo navResponse = new NaviTTSInfo(null, text, mTTSListener);
		TTSManager.getInstance().speak(navResponse);
	}

	/**
	 * When a parking POI is found with ttsNotify, the screen enters NAVIGATING_SEARCHPARK. In
	 * every case the map's navigation display stops and the park marker is shown; onFastNaviAction
	 * or onResumeAction then leave the detour state.
	 */
	private class NearByParkSearchListener implements NearbyParkSearch.ParkSearchListener {

		@Override
		public void onParkFound(PoiInfo poi, boolean ttsNotify) {
			AILog.d(TAG, "NearByParkSearch onSuccess:" + poi + " ,ttsNotify:"
					+ ttsNotify, LogLevel.RELEASE);

			if (ttsNotify) {
				onStateChanged(ScreenState.NAVIGATING_SEARCHPARK);
			}

			if (mExtendsAMapView != null) {
				mExtendsAMapView.onNaviStop();
				mExtendsAMapView.showParkMarker(poi);
			}

			CountlyTracker.reportEvent(EventNameMapper.buildEvent(
					"Navi", "toParkTipCount"));
		}
	}

	/**
	 * Leaving the activity during a call sends the exit command through SdsSampleMessages.
	 */
	public void onActivityPaused() {
		if (CallPresenter.getInstance().isCalling()) {
			SdsSampleMessages.onExitCommandRecognized();
		}
	}

	public void onActivityResume() {
	}
}
