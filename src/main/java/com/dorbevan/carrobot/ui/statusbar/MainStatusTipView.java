/*
 * Drives the main-screen status strip. While attached, it listens to StatusModel for nine topics,
 * and each update is cast to CarStatus and fanned out by updateStatus to the GPS, battery,
 * input-device battery, upgrade-progress and weather indicators. Weather is requested at once if
 * the network is up, otherwise when CallbackRegistry reports a connection. The weather view is
 * inflated lazily from a ViewStub and shown only while the paused flag is false and this view is
 * VISIBLE, so the host must call onResume and onPause. The host calls prepareEnterAnimation before
 * starting the animator from createEnterAnimator.
 */
package com.dorbevan.carrobot.ui.statusbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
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
import com.dorbevan.carrobot.ui.common.ClockView;
import com.dorbevan.carrobot.ui.fm.FmStateMachine;
import com.dorbevan.carrobot.ui.systembar.MusicTipView;
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.carrobot.weather.WeatherView;
import com.dorbevan.util.CallbackRegistry;

import java.lang.ref.WeakReference;

public class MainStatusTipView extends RelativeLayout implements UpdateListener, CallbackRegistry.LifecycleCallback {

    private final static String TAG = MainStatusTipView.class.getSimpleName();

    private ImageView        bluetoothIcon;
    private ImageView        noGpsIcon;
    private ImageView        batteryIcon;
    private ClockView        clockView;
    private ImageView        btLowBatteryIcon; // 蓝牙低电
    private LinearLayout     upgradeLayout;
    private ImageView        upgradeImage;
    private TextView         upgradeText;
    private LinearLayout     downloadStateLayout;
    private LinearLayout     phoneStateLayout;
    private MusicTipView musicTipView;

    private MainWakeupTipView wakeupTipView;
    
    private ViewStub weatherStub;
    private WeatherView weatherView;    
    
    /**
     * Non-null only while registered with CallbackRegistry to wait for the network;
     * onDetachedFromWindow unregisters it and clears it.
     */
    private WeakReference<CallbackRegistry.LifecycleCallback> observerRef = null;
    
    /**
     * Starts true so the weather view is not shown before onResume has run.
     */
    private boolean paused = true;

    /**
     * Every value is cast to CarStatus, so a subscribed topic carrying another type throws here;
     * updateStatus does not branch on the action.
     */
    @Override
    public void update(String action, Object value) {
        updateStatus(action, (CarStatus) value);

    }

    public MainStatusTipView(Context context) {
        this(context, null);
    }

    public MainStatusTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews(getContext());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The topics are matched by exact string, so renaming a topic elsewhere silently stops its
        // updates here.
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
        StatusModel.getInstance().register(this, filter);
        
        // Without a network, this view registers for onNetworkConnected instead and requests the
        // weather from there.
        if(CallbackRegistry.getInstance().isNetworkAvailable(getContext())){
        	WeatherLogic.getInstance().requestAndShowWeather(getContext());
        }else{
        	// The registry holds only a weak reference to this view.
        	observerRef =new WeakReference<CallbackRegistry.LifecycleCallback>(this);
        	CallbackRegistry.getInstance().register(observerRef);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        StatusModel.getInstance().unregister(this);
        // Clearing the reference keeps a second detach from unregistering twice.
        if(observerRef != null ){
        	CallbackRegistry.getInstance().unregister(observerRef);
        	observerRef = null;
        }
    }

    /**
     * getBatteryLevel is read as the battery percent, and getBatteryStatus == 2 means charging. A
     * level of 0 hides the icon. A level of 100 shows the full icon even while charging.
     */
    private void updateBattery(CarStatus statusBean) {
        int batteryStatus = statusBean.getBatteryStatus();
        int power = statusBean.getBatteryLevel();

        // Made visible first so that a nonzero level after an earlier zero brings the icon back.
        batteryIcon.setVisibility(View.VISIBLE);
        if (power == 0) {
            batteryIcon.setVisibility(View.GONE);
            batteryIcon.setImageResource(R.drawable.ic_main_battery_done);
        } else if (power == 100) {
            batteryIcon.setImageResource(R.drawable.ic_main_battery_done);
        } else {
            if (batteryStatus == 2) {
                batteryIcon.setImageResource(R.drawable.ic_main_battery_charging);
            } else {
                // 每20%一档
                int symbol = power / 20;
                switch (symbol) {
                case 0:
                    batteryIcon.setImageResource(R.drawable.ic_main_battery_low);
                    break;
                case 1:
                    batteryIcon.setImageResource(R.drawable.ic_main_battery_2);
                    break;
                case 2:
                    batteryIcon.setImageResource(R.drawable.ic_main_battery_3);
                    break;
                case 3:
                    batteryIcon.setImageResource(R.drawable.ic_main_battery_4);
                    break;
                case 4:
                    batteryIcon.setImageResource(R.drawable.ic_main_battery_5);
                    break;
                default:
                    batteryIcon.setImageResource(R.drawable.ic_main_battery_done);
                    break;
                }
            }
        }
    }

    /**
     * The icons start hidden, and then updateStatus runs with the current StatusModel bean so they
     * match before the first update arrives; the action string passed is not read.
     */
    private void initViews(Context context) {
        noGpsIcon = (ImageView) findViewById(R.id.no_gps_satellite_imageview);
        phoneStateLayout = (LinearLayout) findViewById(R.id.phone_state_linearlayout);
        downloadStateLayout = (LinearLayout) findViewById(R.id.download_state_linearlayout);
        bluetoothIcon = (ImageView) findViewById(R.id.bluetooth_state_imageview);
        btLowBatteryIcon = (ImageView) findViewById(R.id.bt_inputdev_lowbattery_state_imageview);
        upgradeLayout = (LinearLayout) findViewById(R.id.upgrade_download_process);
        upgradeImage = (ImageView) findViewById(R.id.upgrade_download_process_img);
        upgradeText = (TextView) findViewById(R.id.upgrade_download_process_text);

        musicTipView =(MusicTipView)findViewById(R.id.screen_main_music_tip_view);

        batteryIcon = (ImageView) findViewById(R.id.ivBattery);
        clockView = (ClockView)findViewById(R.id.main_clock);
        clockView.setVisibility(View.VISIBLE);
        noGpsIcon.setVisibility(View.GONE);
        bluetoothIcon.setVisibility(View.GONE);
        musicTipView.setVisibility(View.GONE);
        upgradeLayout.setVisibility(View.GONE);
        wakeupTipView = (MainWakeupTipView)findViewById(R.id.main_tip_wakeup_view);

        updateStatus("com.observer.action.ACTION_WAP_SIGNAL_STRENGTH_STATE_CHANGED", StatusModel.getInstance().getStatusBean());

    }
    
    /**
     * Switches the wakeup tip to its recorded text; see MainWakeupTipView.markRecorded.
     */
    public void showWakeupTip() {
        wakeupTipView.markRecorded();
    }
    
    /**
     * Sets the same start values as createEnterAnimator, 200 px down and transparent, so the view
     * does not flash during the 100 ms start delay.
     */
    public void prepareEnterAnimation() {
        setTranslationY(200.0F);
        setAlpha(0.0F);
    }
    
    /**
     * The caller starts the returned animator; it slides up and fades in over 400 ms after a 100
     * ms delay, and the listener only logs.
     */
    public ValueAnimator createEnterAnimator() {
        ValueAnimator bottomTipAnim = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("translationY", 200.0F, 0F),
                PropertyValuesHolder.ofFloat("alpha", 0.0F, 1.0F));
        bottomTipAnim.setStartDelay(100);
        bottomTipAnim.setDuration(400);

        bottomTipAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                AILog.d(TAG, "startBottomLayoutAnim onAnimationStart");
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                AILog.d(TAG, "startBottomLayoutAnim  onAnimationEnd");
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                AILog.d(TAG, "startBottomLayoutAnim onAnimationCancel");
            }
        });
        return bottomTipAnim;
    }
    
    private void loadWeatherView() {
    	// The null check makes the stub inflate only once; a ViewStub leaves the hierarchy after
    	// inflate, so a second lookup would find nothing.
    	if (weatherStub == null) {
    		weatherStub = (ViewStub)findViewById(R.id.main_status_weatherview_viewstub);
    		weatherView = (WeatherView) weatherStub.inflate();
    		AILog.d(TAG, "loadWeatherViewStub");
		}
    }

    /**
     * 更新音乐提示。
     */
    public void updateMusicTip(String name,String song,String path) {
        // The tip is shown only while music plays in the background, and only the path is passed
        // on.
        if(FmStateMachine.getInstance().isMusicInBackground()) {
            musicTipView.setVisibility(View.VISIBLE);
            musicTipView.updateNavi(path);
        }else{
            musicTipView.setVisibility(View.GONE);
        }
    }

    /**
     * 设置音乐进度。
     * @param process 进度。
     */
    public void setMusicProgress(float process){
        musicTipView.updateMusicProcess(process);
    }


    /**
     * 更新状态栏状态信息
     */
    public void updateStatus(String action, CarStatus statusBean) {
        // getNavigating supplies the Bluetooth flag, getUpgradeProgress the upgrade percent and isInputDevBatteryLow
        // the input-device low-battery flag.
        boolean isBtConnected = statusBean.getNavigating();
        boolean wifiEnable = statusBean.isWifiConnected();
        int percent = statusBean.getUpgradeProgress();
        AILog.d(TAG, "update, isBtConnected:" + isBtConnected + " ,wifiEnable:" + wifiEnable + " , percent:" + percent);

        updateBluetooth(isBtConnected);
        updateBtLowBattery(statusBean.isInputDevBatteryLow());
        updatePercent(percent);
        updateWeather(statusBean.getWeatherInfo(), statusBean.getLimitInfo());
        updateGpsState(statusBean);
        // 更新电量
        updateBattery(statusBean);
    }

    /**
     * Once WeatherLogic reports the weather as shown, later updates are ignored; null weather data
     * leaves the view as it is.
     */
    private void updateWeather(WeatherData weatherData, WeatherLimitInfo info) {
    	if (WeatherLogic.getInstance().hasShown()) {
			return ;
		}
    	
        //天气数据加载
        if (weatherData != null){
        	loadWeatherView();     
            weatherView.updateData(weatherData, info);
            // Shown only when resumed and visible. setVisibility and onResume/onPause keep it in
            // step afterwards.
            weatherView.show(!paused && getVisibility() == View.VISIBLE);
        }
    }
    
    @Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (weatherView != null) {
			// The weather view's shown state follows this view's visibility and the paused flag.
			weatherView.show(!paused && visibility == View.VISIBLE);
		}
	}

    private void updateBluetooth(boolean visible) {
        //蓝牙不显示
        bluetoothIcon.setVisibility(View.GONE);
    }

    /**
     * Driven by isInputDevBatteryLow from updateStatus.
     */
    private void updateBtLowBattery(boolean visible){
        btLowBatteryIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateGpsState(CarStatus carStatus){
        int numberOfSatellites =  carStatus.getGpsSatellites();
        // Three satellites or fewer show the no-GPS icon: 3 shows it and 4 hides it.
        noGpsIcon.setVisibility(numberOfSatellites > 3 ? View.GONE : View.VISIBLE);
    }

    private void updatePercent(int percent) {
        // A negative percent means no download is running. The loop animation starts only when the
        // layout turns visible, so repeated progress updates, for example 42 then 43, change the
        // text without restarting it.
        if (percent >= 0) {
        	if (upgradeLayout.getVisibility() != View.VISIBLE) {
        		upgradeLayout.setVisibility(View.VISIBLE);
                startLoopAnimation(upgradeImage, upgradeImage.getHeight() * 1.5F);
        	}
            upgradeText.setText(percent + "%");
        } else {
            // The animation is cleared before hiding so it does not keep running on a gone view.
            upgradeImage.clearAnimation();
            upgradeLayout.setVisibility(View.GONE);
            upgradeText.setText("");
        }
    }

    /**
     * Moves the view from 0 down to offsetY over 1200 ms and repeats; with fillAfter false it
     * snaps back at each cycle.
     */
    private void startLoopAnimation(View v, float offsetY) {
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, offsetY);
        animation.setDuration(1200);
        animation.setFillAfter(false);
        animation.setRepeatCount(Integer.MAX_VALUE);
        v.startAnimation(animation);
    }

    /**
     * The paused flag is read by updateWeather and setVisibility to decide whether the weather
     * view is shown.
     */
    public void onResume(){
        AILog.d(TAG, "onResume()");
        paused = false;
    	if(weatherView != null){
    		weatherView.onResume();
    	}
    }
    
    public void onPause(){
        AILog.d(TAG, "onPause()");
        // Setting paused first keeps a later update from showing the weather while paused.
        paused = true;
    	if(weatherView != null){
    		weatherView.onPause();
    	}	
    }

	/**
	 * Reached only after registration in onAttachedToWindow, and it fires on each reported
	 * connection until detach.
	 */
	@Override
	public void onNetworkConnected() {
		//请求天气信息
		WeatherLogic.getInstance().requestAndShowWeather(getContext());
	}

	@Override
	public void onNetworkDisconnected() {
			
	}
}
