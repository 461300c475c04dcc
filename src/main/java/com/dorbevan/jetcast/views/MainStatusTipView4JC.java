/*
 * Draws the top status bar: a GPS warning icon, a Bluetooth input-device low-battery icon, upgrade
 * download progress, the weather panel and a battery icon. While attached, the view is registered
 * with StatusModel for a set of topics. Every delivered CarStatus redraws all of these parts
 * through updateStatus, whatever the topic. Weather is requested at once if CallbackRegistry
 * already reports ready. Otherwise a weakly held callback is registered, and onReady makes the
 * request later. The weather view comes from a ViewStub and is inflated the first time weather
 * data arrives.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.carrobot.ui.systembar.MusicTipView;
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.carrobot.weather.WeatherView;
import com.dorbevan.util.CallbackRegistry;

import java.lang.ref.WeakReference;

/**
 * Listens to StatusModel topics through UpdateListener and to readiness for the weather request
 * through LifecycleCallback.
 */
public class MainStatusTipView4JC extends RelativeLayout implements UpdateListener,
        CallbackRegistry.LifecycleCallback{
	private static final String TAG = MainStatusTipView4JC.class.getSimpleName();
	/** gps卫星图标 */
	private ImageView gpsSatelliteImage;
	/** 蓝牙状态图标 */
	private ImageView btStateImage;
	/** 蓝牙输入设备低电量状态图标 */
	private ImageView btInputDevLowBatteryImage;
	/** 下载升级进度布局 */
	private LinearLayout upgradeDownloadLayout;
	/** 下载升级进度文字 */
	private TextView upgradeProgressText;
	/** 下载升级进度图标 */
	private ImageView upgradeProgressImage;
	/** music tip view */
	private MusicTipView musicTipView;
	/** clock view */
	private ClockView4JC clockView;
	private ImageView batteryImage;
	/** 天气ViewStub */
	private ViewStub weatherViewStub;
	/** 天气显示View */
	private WeatherView weatherView;
	/** 是否显示某个状态View,最外层LinearLayout */
	private LinearLayout phoneStateLayout;
	/** 是否显示某个状态View,最外层LinearLayout */
	private LinearLayout downloadStateLayout;

	@Override
	public void update(String topic, Object data) {
		// The cast assumes every subscribed topic delivers a CarStatus; updateStatus receives the
		// topic but does not branch on it.
		updateStatus(topic, (CarStatus) data);
	}
	/** MainStatusTipView构造方法 */
	public MainStatusTipView4JC(Context context) {
		this(context,null);
	}
	public MainStatusTipView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child lookups must wait until inflation has finished, because findViewById finds nothing
		// before the children exist.
		initViews(getContext());
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 注册监听数据
		TopicFilter filter = new TopicFilter();
		filter.add("com.observer.action.ACTION_NETWORK_STATE_CHANGED");
		filter.add("com.observer.action.DEVICE_CONNECTOR_CHANGED");
		filter.add("com.observer.action.UPGRADE_DOWNLOAD_PROCESS");
		filter.add("com.observer.action.WEATHER_DATA_CHANGE");
		filter.add("com.observer.action.LIMIT_PLATE_DATA_CHANGE");
		filter.add("com.observer.action.GPS_SATELLITESCOUNT_CHANGED");
		filter.add("com.observer.action.BLUETOOTH_INPUTDEV_BATTERY_CHANGE");
		filter.add("com.observer.action.MAIN.BATTERY.STATUS");
		filter.add("com.observer.action.MAIN.BATTERY.VOLTAGE");
		// Updates arrive only between this registration and the unregister call in
		// onDetachedFromWindow.
		StatusModel.getInstance().register(this, filter);
		/** 已就绪时直接请求并显示天气，否则注册回调等待就绪 */
		if(CallbackRegistry.getInstance().isReady(getContext())) {
			WeatherLogic.getInstance().requestAndShowWeather(getContext());
		} else {
			// The reference is weak so the registry does not keep a detached view alive; it is
			// kept in a field so the same object can be removed on detach.
			listenerRef = new WeakReference<CallbackRegistry.LifecycleCallback>(this);
			CallbackRegistry.getInstance().addCallback(listenerRef);
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		StatusModel.getInstance().unregister(this);
		// listenerRef stays null when the ready branch was taken on attach, so there is nothing to
		// remove; clearing it lets a later attach register afresh.
		if (listenerRef != null) {
			CallbackRegistry.getInstance().removeCallback(listenerRef);
			listenerRef = null;
		}
	}

	/**
	 * Picks the battery drawable from level and status; the level is bucketed in steps of 20
	 * unless it is exactly 100 or the status is 2.
	 */
	private void updateBatteryIcon(CarStatus carStatus){
		int batteryStatus = carStatus.getBatteryStatus();
		int percent = carStatus.getBatteryLevel();
		int imageResId = 0;
		// A battery level of exactly 100 always shows the full icon, even when the battery status is
		// 2.
		if (percent == 100) {
			imageResId = R.drawable.ic_main_battery_done_jc;
		} else if (batteryStatus == 2) {
			imageResId = R.drawable.ic_main_battery_charging_jc;
		} else {
			// Integer division buckets the level: 0–19 gives low, 20–39 icon 2, 40–59 icon 3,
			// 60–79 icon 4, and 80–99 full; for example 45 / 20 = 2 selects icon 3.
			switch (percent / 20) {
				case 0:
					imageResId = R.drawable.ic_main_battery_low_jc;
					break;
				case 1:
					imageResId = R.drawable.ic_main_battery_2_jc;
					break;
				case 2:
					imageResId = R.drawable.ic_main_battery_3_jc;
					break;
				case 3:
					imageResId = R.drawable.ic_main_battery_4_jc;
					break;
				case 4:
				case 5:
				// Case 5 and any other quotient fall back to the full icon; Java truncates toward
				// zero, so -5 / 20 is 0 (low) but -25 / 20 is -1 (full).
				default:
					imageResId = R.drawable.ic_main_battery_done_jc;
					break;
			}
		}
		batteryImage.setImageResource(imageResId);
	}
	
	private void initViews(Context context) {
		gpsSatelliteImage = (ImageView) findViewById(R.id.jc_no_gps_satellite_imageview);
		// 添加状态提示imageview
		phoneStateLayout = (LinearLayout) findViewById(R.id.jc_phone_state_linearlayout);
		downloadStateLayout = (LinearLayout) findViewById(R.id.jc_download_state_linearlayout);
		btStateImage = (ImageView) findViewById(R.id.jc_bluetooth_state_imageview);
		// 蓝牙输入设备低电量状态提示imageview
		btInputDevLowBatteryImage = (ImageView) findViewById(R.id.jc_bt_inputdev_lowbattery_state_imageview);
		upgradeDownloadLayout = (LinearLayout) findViewById(R.id.jc_upgrade_download_process);
		upgradeProgressImage = (ImageView) findViewById(R.id.jc_upgrade_download_process_img);
		upgradeProgressText = (TextView) findViewById(R.id.jc_upgrade_download_process_text);
		// music tip view
		musicTipView = (MusicTipView) findViewById(R.id.jc_screen_main_music_tip_view);
		batteryImage = (ImageView) findViewById(R.id.jc_ivBattery);
		/** clock view */
		clockView = (ClockView4JC) findViewById(R.id.jc_main_clock);
		// The clock is forced visible, while the other indicators start hidden until the first
		// status draw below decides them.
		clockView.setVisibility(VISIBLE);

		gpsSatelliteImage.setVisibility(View.GONE);
		btStateImage.setVisibility(View.GONE);
		musicTipView.setVisibility(View.GONE);
		// After hiding, the bar is drawn once from the current StatusModel bean; the topic string
		// passed there has no effect, since updateStatus ignores it.
		upgradeDownloadLayout.setVisibility(View.GONE);

		// 默认wifi信号显示
		updateStatus("com.observer.action.ACTION_WAP_SIGNAL_STRENGTH_STATE_CHANGED",
				StatusModel.getInstance().getStatusBean());
	}
	/** 等待就绪回调时注册的弱引用 */
	private WeakReference<CallbackRegistry.LifecycleCallback> listenerRef = null;
	
	/**
	 * A null stub field means the stub has not been inflated yet; ViewStub.inflate replaces the
	 * stub in its parent and may run only once, so the field guards against a second call.
	 */
	private void loadWeatherViewStub() {
		if (weatherViewStub == null) {
			weatherViewStub = (ViewStub) findViewById(R.id.jc_main_status_weatherview_viewstub);
			weatherView = (WeatherView)weatherViewStub.inflate();
			AILog.d(TAG, "loadWeatherViewStub");
		}
	}
	/**
	 * 更新状态栏各项显示
	 * 
	 * @param action
	 *            触发更新的事件
	 * @param carStatus
	 *            当前状态数据
	 */
	public void updateStatus(String action, CarStatus carStatus) {
		boolean isBtConnected = carStatus.getNavigating();
		boolean wifiEnable = carStatus.isWifiConnected();
		int percent = carStatus.getUpgradeProgress();

		AILog.d(TAG, "update, isBtConnected:" + isBtConnected + " ,wifiEnable:"
				+ wifiEnable + " , percent:" + percent);
		// The Bluetooth state icon is hidden whatever value is passed in.
		hideBluetoothState(isBtConnected);
		showBtInputDevState(carStatus.isInputDevBatteryLow());
		
		/** 显示下载升级进度*/
			updateUpgradeProgress(percent);
		/** 更新天气显示 */
		updateWeather(carStatus.getWeatherInfo(), carStatus.getLimitInfo());
		
		/** 显示GPS */
		updateGpsState(carStatus);
		updateBatteryIcon(carStatus);
	}
	/** 更新天气信息UI显示*/
	private void updateWeather(WeatherData weatherData, WeatherLimitInfo limitPlateData) {
		/** 天气尚未显示过且有天气数据时加载并更新天气View*/
		if(!WeatherLogic.getInstance().hasShown() && weatherData != null) {
			// The stub is inflated only when WeatherLogic says weather has not been shown and this
			// update carries weather data.
			loadWeatherViewStub();
			weatherView.updateData(weatherData, limitPlateData);
			/** 是否显示天气 */
			boolean showWeather = !weatherHidden && (getVisibility() == View.VISIBLE);
			// The panel is shown only if weather is not flagged hidden and this bar itself is
			// currently visible.
			weatherView.show(showWeather);
		}
	}
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Keeps the weather panel in step with the bar's own visibility; before the stub is
		// inflated weatherView is null and nothing happens.
		if(weatherView != null)
			weatherView.show(visibility == View.VISIBLE);
	}
	/** 天气的显示隐藏状态值*/
	private boolean weatherHidden = false;
	/** 隐藏蓝牙连接状态图标 */
	private void hideBluetoothState(boolean isBtConnected) {
		btStateImage.setVisibility(View.GONE);
	}
	/** 显示蓝牙输入设备低电量状态 */
	private void showBtInputDevState(boolean isInputDevState) {
		btInputDevLowBatteryImage
				.setVisibility(isInputDevState ? View.VISIBLE : View.GONE);
	}
	
	private void updateGpsState(CarStatus carStatus){
		int visibleNum = carStatus.getGpsSatellites();
		// Three or fewer visible satellites show the warning icon, so 3 shows it and 4 hides it.
		if (visibleNum <= 3)
			gpsSatelliteImage.setVisibility(View.VISIBLE);
		else{
			gpsSatelliteImage.setVisibility(View.GONE);
		}
	}
	/**
	 * 更新升级进度条
	 * 
	 * @param process
	 *            百分比，小于0，认为下载升级进程停止，隐藏下载升级进度View
	 */
	private void updateUpgradeProgress(int process) {
		// Any value from 0 upward shows the layout (0 displays "0%"); a negative value hides it
		// and clears the text.
		if (process >= 0) {
			// The bouncing animation starts only when the layout goes from hidden to visible, so
			// repeated progress updates do not restart it.
			if (upgradeDownloadLayout.getVisibility() != View.VISIBLE) {
				upgradeDownloadLayout.setVisibility(View.VISIBLE);
				animateTranslateY(
						upgradeProgressImage,
						upgradeProgressImage.getHeight() * 1.5f);				
			}			
			upgradeProgressText.setText(process + "%");
		} else {
			// The repeating animation is cleared before hiding so that it does not keep running on
			// a gone view.
			upgradeProgressImage.clearAnimation();
			upgradeDownloadLayout.setVisibility(View.GONE);
			upgradeProgressText.setText("");
		}
	}

	private void animateTranslateY(View view, float toY) {
		// Moves the view down by toY over 1200 ms and repeats Integer.MAX_VALUE times; with
		// fillAfter false the view snaps back to its start at each repeat's end.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, toY);
		translateAnimation.setDuration(1200);
		translateAnimation.setFillAfter(false);
		translateAnimation.setRepeatCount(Integer.MAX_VALUE);
		view.startAnimation(translateAnimation);
	}
	/**
	 * CallbackRegistry就绪回调
	 */
	@Override
	public void onReady() {
		/** 请求并显示天气信息*/
		WeatherLogic.getInstance().requestAndShowWeather(getContext());
	}
	/**
	 * Nothing is done when not ready; the callback stays registered until detach.
	 */
	@Override
	public void onNotReady() {
	}
}
