/*
 * Lays out the central speed display: a speed wheel with a number, an electronic-dog traffic view
 * and, when OBD data is present, a rotation wheel, an oil view and an error view, each inflated
 * lazily from a ViewStub. While attached, the view listens to StatusModel topics and to the HUD
 * SharedPreferences. Each update goes through updateData, which tracks whether OBD is connected.
 * On a change of that state it cross-fades and slides between the single-circle and wide layouts,
 * and it then refreshes speed, limit threshold, rotation, oil and errors. The obdConnected,
 * watchDogOn, showAnim and hideAnim fields carry state between calls. A fade-in uses resetAlpha
 * and then createCenterLayoutAnim.
 */
package com.dorbevan.jetcast.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.aicar.obd.data.AIObdErrorData;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.ObdErrorTipState;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.TipTTSInfo;
import com.dorbevan.carrobot.ui.main.CurrentSpeedView;
import com.dorbevan.carrobot.ui.main.ObdErrorView;
import com.dorbevan.carrobot.ui.systembar.MainView;
import com.dorbevan.util.PrefHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class MainView4JC extends LinearLayout implements
		SharedPreferences.OnSharedPreferenceChangeListener, UpdateListener {
	protected static final String TAG = MainView.class.getSimpleName();
	/** 速度View */
	private View speedLayout;
	/** 当前速度转盘 */
	private ColoredSpeedChartWheel4JC speedWheel;
	/** 当前速度显示文本 */
	private CurrentSpeedView currentSpeedView;
	/** 电子狗状态图标 */
	private EdogTrafficView4JC edogTrafficView;
	/** OBD转速：转速里程显示 */
	private View obdRotateView;
	/** OBD转速：转速里程显示ViewStub*/
	private ViewStub obdRotateViewStub;
	/** OBD转速：转速里程显示文本 */
	private CurrentSpeedView obdRotateSpeedView;
	/** OBD转速：转速里程显示 ColoredSpeedChartWheel4JC*/
	private ColoredSpeedChartWheel4JC obdRotateWheel;
	/** OBD转速：油量和尾气显示 */
	private OilView4JC oilView;
	/** OBD转速：油量和尾气显示ViewStub */
	private ViewStub obdOilViewStub;
	/** OBD转速：故障显示 */
	private ObdErrorView obdErrorView;
	/** OBD转速：故障显示ViewStub */
	private ViewStub obdErrorViewStub;
	/** 测速照相提醒开关，默认关闭 */
	private boolean watchDogOn = false;
	/**
	 * Holds the parsed error types of the latest alert set without duplicates; it is cleared on
	 * each updateObdErrors call that gets past the tipped check.
	 */
	private List<AIObdErrorData.ErrType> obdErrorTypes = new ArrayList<AIObdErrorData.ErrType>();
	/** 就位公里数格式数字显示 */
	private DecimalFormat decimalFormat = new DecimalFormat("0.0");
	/** OBD是否已连接 */
	private boolean obdConnected = false;
	/** 当前车速 */
	private float currentSpeed = 0;
	/** 360一圈的分布的总角度 */
	private float sweepAngle = 360 * 4 / 5;
	/** 圆圈的起始角度 */
	private float startAngle = 126;
	/** 大圈定义的最大数值*/
	private int maxRotateValue = 8;
	/** 单圆居左边距 */
	private int singleCirclePaddingLeft =0;
	/** 两圆居左边距 */
	private int wideCirclePaddingLeft = 0;
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// Only the watch-dog key matters here; switching it off clears the threshold display at
		// once instead of waiting for the next status update.
		if (TextUtils.equals("WatchDogStateOn", key)) {
			watchDogOn = PrefHelper.isWatchDogStateOn(getContext());
			if (!watchDogOn) {
				AILog.d(TAG, "observer close watch dog.", LogLevel.RELEASE);
				clearThreshold();
			}
		}
	}

	@Override
	public void update(String topic, Object data) {
		// The cast assumes every subscribed topic delivers a CarStatus.
		this.updateData(topic, (CarStatus) data);
	}
	/** MainView构造方法 */
	public MainView4JC(Context context) {
		this(context, null);
	}
	public MainView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTime = System.currentTimeMillis();
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Speed views are looked up after inflation; this also computes the paddings and draws the
		// first state.
		initSpeedViews();
	}

	private void registerPreferenceListener() {
		// Paired with unregisterPreferenceListener in onDetachedFromWindow, so preference changes
		// are seen only while attached.
		SharedPreferences mSp = PrefHelper.getHudPreferences(getContext());
		mSp.registerOnSharedPreferenceChangeListener(this);
	}

	private void unregisterPreferenceListener() {
		SharedPreferences mSp = PrefHelper.getHudPreferences(getContext());
		mSp.unregisterOnSharedPreferenceChangeListener(this);
	}
	@Override
	protected void onAttachedToWindow() {
		// 注册监听数据
		super.onAttachedToWindow();
		
		registerPreferenceListener();

		TopicFilter filter = new TopicFilter();
		filter.add("com.observer.action.CURRENT_SPEED_CHANGED");
		filter.add("com.observer.action.LIMIT_SPEED_CHANGED");
		filter.add("com.observer.action.MAX_SPEED_CHANGED");
		filter.add("com.observer.action.CAMERA_MONITOR_CHANGED");
		filter.add("com.observer.action_OBD_DISCONNECED");
		filter.add("com.observer.action_OBD_CONNECTED");
		filter.add("com.observer.action_OBD_ERROR_CHANGED");
		filter.add("com.observer.action_OBD_SPEED_CHANGED");
		filter.add("com.observer.action.OIL_WEAR_CHANGED");
		filter.add("com.observer.action.ROTATE_SPEED_CHANGED");
		// Status updates reach updateData only between this registration and the unregister in
		// onDetachedFromWindow.
		StatusModel.getInstance().register(this, filter);
	}
	@Override
	protected void onDetachedFromWindow() {
		// 注销监听数据
		super.onDetachedFromWindow();
		
		unregisterPreferenceListener();
		StatusModel.getInstance().unregister(this);
	}
	
	private void initSpeedViews(){
		int circleWidth = getResources().getDimensionPixelSize(R.dimen.jc_single_circle_width);
		int densityWidth = getResources().getDimensionPixelSize(R.dimen.jc_max_width);
		// Worked example: with a width of 1280 and a circle of 400, the single padding is (1280 -
		// 400) / 2 = 440 and the wide padding is (1280 - 1200) / 2 = 40.
		singleCirclePaddingLeft = (densityWidth - circleWidth) / 2;
		wideCirclePaddingLeft = (densityWidth - 3 * circleWidth) / 2;
		AILog.e(TAG, "circleWidth:" + circleWidth + ",densityWidth:" + densityWidth
				+ ",singleCirclePaddingLeft:" + singleCirclePaddingLeft);
		/** 速度显示控件初始化 */
		/** 当前车速 */
		speedLayout = findViewById(R.id.jc_screen_main_speed);
		// Lookups are scoped to speedLayout because the rotate layout reuses the same ids
		// (jc_progress_view, jc_show_text_view).
		speedWheel = (ColoredSpeedChartWheel4JC) speedLayout.findViewById(R.id.jc_progress_view);
		currentSpeedView = (CurrentSpeedView) speedLayout.findViewById(R.id.jc_show_text_view);
		TextView speedUnitView = (TextView) speedLayout.findViewById(R.id.jc_show_unit_text_view);
		speedUnitView.setText(R.string.speed_unit);
		speedWheel.setStartAngel(startAngle);
		speedWheel.setSweepAngle(sweepAngle);
		/** 电子狗状态 */
		edogTrafficView = (EdogTrafficView4JC) findViewById(R.id.jc_edog_traffic_view);
		// This initial read is refreshed later by onSharedPreferenceChanged.
		watchDogOn = PrefHelper.isWatchDogStateOn(getContext());
		// obdConnected is still false here, so the speed layout gets the single-circle margin.
		updateSpeedLayoutMargin();
		// Draws the current StatusModel bean once so the view is not blank before the first
		// published update.
		updateData("com.observer.action.CURRENT_SPEED_CHANGED", StatusModel.getInstance().getStatusBean());
	}
	/**
	 * OBD转速View加载
	 */
	private void loadObdRotateViewStub() {
		// A null stub field means not yet inflated; ViewStub.inflate may run only once, so the
		// view is built and configured a single time.
		if (obdRotateViewStub == null) {
			obdRotateViewStub = (ViewStub) findViewById(R.id.jc_screen_main_obd_rotate_viewstub);
			obdRotateView = obdRotateViewStub.inflate();
			obdRotateWheel = (ColoredSpeedChartWheel4JC) obdRotateView.findViewById(R.id.jc_progress_view);
			obdRotateSpeedView = (CurrentSpeedView) obdRotateView.findViewById(R.id.jc_show_text_view);
			// "--" stays until updateMileage receives a positive reading.
			obdRotateSpeedView.setCurrentFormatedText("--");
			TextView rotateUnitView = (TextView) obdRotateView.findViewById(R.id.jc_show_unit_text_view);
			rotateUnitView.setText(R.string.rotate_unit);
			obdRotateWheel.setStartAngel(startAngle);
			obdRotateWheel.setSweepAngle(sweepAngle);
			obdRotateWheel.setMaxValue(maxRotateValue);
			AILog.d(TAG, "loadOdbRotateViewStub");
		}
	}
	/**
	 * OBD油量尾气View加载
	 */
	private void loadObdOilViewStub() {
		if (obdOilViewStub == null) {
			obdOilViewStub = (ViewStub) findViewById(R.id.jc_screen_main_obd_oil_viewstub);
			oilView = (OilView4JC) obdOilViewStub.inflate();
			AILog.d(TAG, "loadOdbOilViewStub");
		}
	}
	/**
	 * OBDError View加载
	 */
	private void loadObdErrorViewStub() {
		if (obdErrorViewStub == null) {
			obdErrorViewStub = (ViewStub) findViewById(R.id.jc_screen_main_obd_error_viewstub);
			obdErrorView = (ObdErrorView) obdErrorViewStub.inflate();
			AILog.d(TAG, "loadObdErrorViewStub");
		}
	}
	/**
	 * 刷新车速、阈值、电子狗状态等
	 */
	public void updateData(String action, CarStatus carStatus) {
		// The disconnect topic takes this path only while marked connected; speed then comes from
		// LocationManager2 and carStatus is ignored. If the topic arrives while already
		// disconnected, the else branch runs as for any other topic.
		if ("com.observer.action_OBD_DISCONNECED".equals(action)
				&& obdConnected) {
			obdConnected = false;
			resetSpeedFromAmap();
		} else if (carStatus != null) {
			boolean old = obdConnected;
			obdConnected = carStatus.hasObdData();
			// old now means "state changed": for example false before and true now gives true, so
			// showObdView animates; an unchanged state passes false and only the views and margin
			// are refreshed.
			old = old != obdConnected;
			if (obdConnected)
				showObdView(old);
			else
				hideObdView(old);

			// The refreshes run after the connection state is updated, because updateSpeed and
			// updateThreshold read obdConnected.
			updateSpeed(carStatus);
			updateThreshold(carStatus);
			updateMileage(carStatus);		
			updateOilWear(carStatus);
			updateObdErrors(action, carStatus);
		}
	}

	private void resetSpeedFromAmap() {		
		// Always animates, because this path is reached only when the connection flag was true.
		hideObdView(true);
		// Negative location speeds show as 0 in the text and on the wheel; the int cast drops the
		// fraction, so 42.8 shows 42.
		currentSpeed = LocationManager2.getInstance().getSpeed();
		if (currentSpeed < 0) {
			currentSpeedView.setCurrentValue(0);
		} else {
			currentSpeedView.setCurrentValue((int) currentSpeed);
		}
		if (currentSpeed > 0) {
			speedWheel.setCurValue((int) currentSpeed);
		} else {
			speedWheel.setCurValue(0);
		}
	}
	
	private void updateSpeed(CarStatus carStatus) {
		float amapSpeed = carStatus.getCurrentSpeed();
		float limitSpeed = carStatus.getLimitSpeed();
		float obdSpeed = carStatus.getObdSpeed();

		// OBD speed is used only while connected and not negative; for example an OBD value of -1
		// falls back to the location speed.
		if (obdConnected && obdSpeed >= 0) {
			currentSpeed = obdSpeed;
		} else {
			currentSpeed = amapSpeed;
		}

		if (currentSpeed < 0) {
			currentSpeedView.setCurrentValue(0);
		} else {
			currentSpeedView.setCurrentValue((int) currentSpeed);
		}
		// A limit of 0 or less leaves the wheel's previous limit in place.
		if (limitSpeed > 0) {
			speedWheel.setLimitValue((int) limitSpeed);
		}

		if (currentSpeed > 0) {
			speedWheel.setCurValue((int) currentSpeed);
		} else {
			speedWheel.setCurValue(0);
		}
	}

	private void updateThreshold(CarStatus carStatus) {		
		if (watchDogOn) {
			// The limit speed is used as the control speed for both the traffic view and the text
			// threshold.
			int obdControlSpeed = carStatus.getLimitSpeed();
			float distanceControlSpeed = carStatus.getCameraDistance();
			boolean cameraMonitor = carStatus.isCameraMonitor();

			edogTrafficView.updateView(obdConnected, cameraMonitor,
					distanceControlSpeed, obdControlSpeed);
			
			currentSpeedView.setThresholdValue(obdControlSpeed);
		} else {
			clearThreshold();
		}
	}

	private void clearThreshold() {
		// Resets the traffic view to no camera and zero values, and the text threshold to 0.
		edogTrafficView.updateView(obdConnected, false, 0, 0);
		currentSpeedView.setThresholdValue(0);
	}

	private void updateMileage(CarStatus carStatus) {
		// The rotation reading is divided by 1000: 2600 becomes 2.6, shown as "2.6", while the
		// wheel gets the truncated 2. Readings of 0 or less leave the display unchanged, and
		// nothing is drawn before the rotate stub is inflated.
		float mileage = carStatus.getRotateSpeed();		
		if (mileage > 0) {
			mileage /= 1000;
			String value = decimalFormat.format(mileage);
			if (obdRotateSpeedView != null) {
				obdRotateSpeedView.setCurrentFormatedText(value);				
				obdRotateWheel.setCurValue((int) mileage);
			}
		}
	}

	private void updateOilWear(CarStatus carStatus) {
		float averageOil = carStatus.getOilWearRate();
		float currentOil = carStatus.getOilWear();
		// Values reach the oil view only when either reading is usable and the view has been
		// inflated by a previous OBD connection.
		if ((averageOil > 0 || currentOil >= 0)) {
			if (oilView != null)
				oilView.setOilValues(currentOil,averageOil);			
		}
	}
	
	private void updateObdErrors(String topic, CarStatus carStatus) {
		// While ObdErrorTipState reports tipped, the method returns before touching the error list
		// or view.
		if (ObdErrorTipState.isTipped()) {			
			return;
		}
		String[] errors = carStatus.getAlerts();
		// Cleared on each call so types from an earlier alert set do not carry over.
		obdErrorTypes.clear();
		// With no alerts an inflated error view is hidden and emptied; the stub is never inflated
		// for a null alert set.
		if (errors == null) {
			if (obdErrorView != null) {
				obdErrorView.setVisibility(View.GONE);
				obdErrorView.showErrors(null);
			}
		} else {			
			if (obdErrorView == null) {
				loadObdErrorViewStub();
			}
			// Speaking runs first and may set the tipped state, so after one spoken tip later
			// calls return early at the top.
			showObdErrors(errors);
			obdErrorView.showErrors(errors);
			obdErrorView.setVisibility(View.VISIBLE);
		}
	}

	private void showObdErrors(String[] errors) {
		if (errors != null) {
			for (String error : errors) {
				AIObdErrorData.ErrType ec = AIObdErrorData
						.parserErrType(error);
				// Unparsed alerts (null type) are skipped, and contains removes repeats, so two
				// alerts of the same type give one entry.
				if (ec != null && !obdErrorTypes.contains(ec)) {
					obdErrorTypes.add(ec);
				}
			}
		}
		StringBuffer sbBuffer = new StringBuffer();
		for (AIObdErrorData.ErrType item : obdErrorTypes) {
			sbBuffer.append(item.getValue());
			// Each type is followed by a full-width comma, so the joined text ends with one.
			sbBuffer.append("，");
		}
		// The tip is spoken and marked only when at least one type was parsed; otherwise later
		// updates keep processing alerts.
		if (sbBuffer.length() > 0) {
			AILog.d(TAG, "obd error desc: " + sbBuffer.toString());
			TTSManager.getInstance().speak(
					new TipTTSInfo(getResources().getString(
							R.string.obd_error_tips_format, sbBuffer.toString())
							));
			ObdErrorTipState.setTipped();
		}
	}
	/** 显示OBD转速相关Wheel组件 */
	private void showObdView(boolean ani) {
		// A running hide animation is cancelled first: cancelling ends it, and its end callbacks
		// set the views GONE.
		if (hideAnim != null) {
			hideAnim.cancel();
			hideAnim = null;
		}
		// The rotate and oil views are inflated on the first connection and reused afterwards.
		if(obdRotateView == null) {
			loadObdRotateViewStub();
		}
		obdRotateView.setVisibility(View.VISIBLE);
		if (oilView == null) {
			loadObdOilViewStub();
		}
		oilView.setVisibility(View.VISIBLE);
		// The slide animation runs only on a change of connection state; otherwise the views are
		// just made visible.
		if (ani) {
			showAnim = createShowObdAnim();
			showAnim.start();
		}
		updateSpeedLayoutMargin();
	}
	/** 隐藏OBD转速相关Wheel */
	private void hideObdView(boolean ani) {
		// Cancelling the show animation leaves the views visible; they are set GONE only by the
		// hide animation's end callbacks.
		if (showAnim != null) {
			showAnim.cancel();
			showAnim = null;
		}
		// Without animation the OBD views are left as they are and only the margin is refreshed.
		if (ani) {
			hideAnim = createHideObdAnim();
			hideAnim.start();
		}
		updateSpeedLayoutMargin();
	}

	private void updateSpeedLayoutMargin() {
		// The existing params object is changed in place; the margin follows obdConnected.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) speedLayout.getLayoutParams();
		if (obdConnected) {
			layoutParams.leftMargin = wideCirclePaddingLeft;
		} else {
			layoutParams.leftMargin = singleCirclePaddingLeft;
		}
	}
	
	private long initTime;

	/** 播放转盘入场动画 */
	private void playWheelEntranceAnimations(int duration) {
		// When connected, the oil and rotate views exist, because showObdView inflated them before
		// obdConnected could be read here as true.
		speedWheel.playEntranceAnimation(duration);
		if (obdConnected) {
			oilView.reset();
			obdRotateWheel.playEntranceAnimation(duration);
		}
	}
	/**
	 * 设置自身透明度为0
	 */
	public void resetAlpha() {
		// Pairs with createCenterLayoutAnim, which animates alpha from 0 back to 1.
		setAlpha(0.0f);
	}
	/**
	 * 创建淡入动画
	 */
	public ObjectAnimator createCenterLayoutAnim() {
		// Fades in over 800 ms after a 200 ms delay; the wheel entrance animations are given the
		// same 800 ms.
		ObjectAnimator mAlphaAnim = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
		mAlphaAnim.setStartDelay(200);
		mAlphaAnim.setDuration(800);
		mAlphaAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator arg0) {
				AILog.d(TAG, "startCenterLayoutAnim onAnimationStart");
				playWheelEntranceAnimations(800);
			}
			@Override
			public void onAnimationRepeat(Animator arg0) {
			}
			@Override
			public void onAnimationEnd(Animator arg0) {
				AILog.d(TAG, "startCenterLayoutAnim onAnimationEnd");
			}
			@Override
			public void onAnimationCancel(Animator arg0) {
				AILog.d(TAG, "startCenterLayoutAnim onAnimationCancel");
			}
		});
		return mAlphaAnim;
	}

	/** speedometer 动画*/
	private AnimatorSet showAnim = null;

	/**
	 * OBD进入连接动画设计
	 */
	private AnimatorSet createShowObdAnim() {
		// Example: with paddings 440 and 40 the offset is 400, so the speed layout starts 400 px
		// to the right, at its single-circle spot, and slides to the wide margin set right after
		// the start.
		float singleLeftMargin = singleCirclePaddingLeft - wideCirclePaddingLeft;
		/** Start:开始动画，在单圆和双圆位置属性动画以及背景色属性动画 */
		// 速度显示项目可见并居中
		ObjectAnimator speedTrasAnim = ObjectAnimator.ofFloat(speedLayout, "translationX", singleLeftMargin, 0.0f);
		speedTrasAnim.setDuration(750);
		// obd左侧View可见，恢复透明度
		obdRotateView.setScaleX(1.0f);
		obdRotateView.setScaleY(1.0f);
		obdRotateView.setAlpha(1.0f);
		
		// The rotate view slides in from the opposite side by the same distance.
		ObjectAnimator rotateTrasAnim = ObjectAnimator.ofFloat(obdRotateView, "translationX", -singleLeftMargin, 0.0f);
		rotateTrasAnim.setDuration(750);
		
		// obd右侧hud显示区可见
		ObjectAnimator oilAlphaAnim = ObjectAnimator.ofFloat(oilView, "alpha", 0.0f,1.0f);
		oilAlphaAnim.setDuration(750);
		
		ObjectAnimator obdErrorAnim = null;
		if (null != obdErrorView) {
			obdErrorAnim = ObjectAnimator.ofFloat(obdErrorView, "alpha", 0.0f, 1.0f);
			obdErrorAnim.setDuration(750);
		}
		/** 在Play项添加动画联动*/
		AnimatorSet mShowObdAnim = new AnimatorSet();
		List<Animator> animatorList = new ArrayList<Animator>(1);
		animatorList.add(speedTrasAnim);
		animatorList.add(rotateTrasAnim);
		animatorList.add(oilAlphaAnim);
		if (obdErrorAnim != null) {
			animatorList.add(obdErrorAnim);
		}
		// All parts run at once over the same 750 ms.
		mShowObdAnim.playTogether(animatorList);
		AILog.d(TAG, "createShowObdAnim");
		return mShowObdAnim;
	}
	/** speedometer 动画*/
	private AnimatorSet hideAnim = null;
	/**
	 * OBD断开连接动画设计
	 */
	private AnimatorSet createHideObdAnim() {
		// The mirror of the show offset, for example 40 - 440 = -400: the speed layout starts at
		// its wide spot and slides to the single-circle margin set right after the start.
		float singleRightMargin = wideCirclePaddingLeft - singleCirclePaddingLeft;
		ObjectAnimator speedTrasAnim = ObjectAnimator.ofFloat(speedLayout, "translationX",singleRightMargin,0.0f);
		speedTrasAnim.setDuration(500);
		
		ValueAnimator rotateAlphaAnim = null;
		if (obdRotateView != null) {
			PropertyValuesHolder holderScaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0f, 0.0f);
		    PropertyValuesHolder holderScaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0f, 0.0f);
		    PropertyValuesHolder holderAlpha = PropertyValuesHolder.ofFloat("alpha", 1.0f, 0.0f);
			
			// Shrinks and fades the rotate view together; its end callback sets it GONE.
			rotateAlphaAnim = ObjectAnimator.ofPropertyValuesHolder(obdRotateView, holderAlpha, holderScaleX, holderScaleY);
			rotateAlphaAnim.setDuration(500);
			rotateAlphaAnim.addListener(new ValueAnimator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator arg0) {
				}
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				
				@Override
				public void onAnimationEnd(Animator arg0) {
					if (obdRotateView != null) {
						obdRotateView.setVisibility(View.GONE);
					}
				}
			});
		}
		ValueAnimator hudAlphaAnim = null;
		if (oilView != null) {
			// Only the oil view's alpha is animated; the show animation restores it from 0 to 1.
			hudAlphaAnim = ObjectAnimator.ofFloat(oilView, "alpha", 1.0f, 0.0f);
			hudAlphaAnim.setDuration(500);
			hudAlphaAnim.addListener(new ValueAnimator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator arg0) {
				}
				@Override
				public void onAnimationRepeat(Animator arg0) {
				}
				@Override
				public void onAnimationStart(Animator arg0) {
				}
				@Override
				public void onAnimationEnd(Animator arg0) {
					if (oilView != null) {
						oilView.setVisibility(View.GONE);
					}
				}
			});
		}
		ValueAnimator obdErrorAnim = null;
		if (obdErrorView != null) {
			// The error view fades with the group, and its end callback sets it GONE.
			obdErrorAnim = ObjectAnimator.ofFloat(obdErrorView, "alpha", 1.0f, 0.0f);
			obdErrorAnim.setDuration(500);
			obdErrorAnim.addListener(new ValueAnimator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animator) { }
				@Override
				public void onAnimationRepeat(Animator animator) { }
				@Override
				public void onAnimationStart(Animator animator) { }
				@Override
				public void onAnimationEnd(Animator animator) {
					if (obdErrorView != null) {
						obdErrorView.setVisibility(View.GONE);
					}
				}
			});
		}
		List<Animator> animatorList = new ArrayList<Animator>(1);
		animatorList.add(speedTrasAnim);
		if (rotateAlphaAnim != null) {
			animatorList.add(rotateAlphaAnim);
		}
		if (hudAlphaAnim != null) {
			animatorList.add(hudAlphaAnim);
		}
		if (obdErrorAnim != null) {
			animatorList.add(obdErrorAnim);
		}
		AnimatorSet mHideObdAnim = new AnimatorSet();
		// All parts run together over 500 ms, which is shorter than the 750 ms show animation.
		mHideObdAnim.playTogether(animatorList);
		AILog.d(TAG, "createHideObdAnim");
		return mHideObdAnim;
	}
}
