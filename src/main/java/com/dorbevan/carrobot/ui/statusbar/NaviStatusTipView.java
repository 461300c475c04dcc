/*
 * Shows the driving status strip on the navigation screen: vehicle speed, OBD engine speed and
 * fuel use, GPS and low-battery icons, a weather panel and destination progress. onFinishInflate
 * looks up the child views and draws the current StatusModel snapshot. onAttachedToWindow
 * subscribes to status topics and requests weather, and onDetachedFromWindow undoes both. Each
 * status event arrives through update and is redrawn by updateStatus. The weather panel is shown
 * only when both the paused flag (set by pause and resume) and this view's visibility allow it.
 */
package com.dorbevan.carrobot.ui.statusbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.monitor.TopicFilter;
import com.dorbevan.carrobot.monitor.UpdateListener;
import com.dorbevan.carrobot.sds.SdsBrain;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.EDogTTSInfo;
import com.dorbevan.carrobot.ui.common.ClockView;
import com.dorbevan.carrobot.ui.navigation.NavigationDestInfoView;
import com.dorbevan.carrobot.ui.systembar.MusicTipView;
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherView;
import com.dorbevan.util.NetUtil;
import com.dorbevan.util.ReadyNotifier;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class NaviStatusTipView extends FrameLayout implements UpdateListener,ReadyNotifier.Listener{
	private static final String TAG = NaviStatusTipView.class.getSimpleName();

    private ImageView hotpotView;
    private ImageView noGpsView;
    private ImageView lowBatteryView;
    private LinearLayout wakeupLayout;

    private View speedFrame;
    private TextView speedView;
    private int currentSpeed = 0;
    /**
     * Last known OBD state. It lets the disconnect alert fire only on a connected-to-disconnected
     * change, not on repeated disconnect events.
     */
    private boolean obdConnected = false;

    private ClockView clockView;
    private View obdInfoView;
    private TextView averageOilView;
    private TextView currentOilView;
    private TextView rotateView;

	private WeatherView weatherView;

	private MusicTipView musicTipView;
	private ViewStub weatherViewStub;
    private NavigationDestInfoView destInfoView;

	public NaviStatusTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NaviStatusTipView(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	private void initViews() {
		NetWorkStatusView networkStatusView = (NetWorkStatusView)findViewById(
				R.id.network_state_view);
		// The embedded network view keeps its own defaults until these setters run. Its first
		// draw, done in its own onFinishInflate, used those defaults.
		networkStatusView.setAlwaysShowSignal(false);
		networkStatusView.setShowHotpot(false);
	    hotpotView = (ImageView) findViewById(R.id.hotpot_state_imageview);
	    noGpsView = (ImageView) findViewById(R.id.no_gps_satellite_imageview);
	    lowBatteryView = (ImageView) findViewById(R.id.bt_inputdev_lowbattery_state_imageview);
	    wakeupLayout = (LinearLayout) findViewById(R.id.ivNaviWakeup);
	    wakeupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdsBrain.getInstance().sendEnterInput();
            }
        });

        destInfoView = (NavigationDestInfoView)findViewById(R.id.navigation_realtime_destination_info_layout);

        speedFrame = findViewById(R.id.traffic_speed_frame);
	    speedView = (TextView)findViewById(R.id.traffic_speed_view);
	    clockView = (ClockView)findViewById(R.id.traffic_clock);
	    clockView.setVisibility(VISIBLE);
	    
	    obdInfoView = findViewById(R.id.obdInfo);	
		averageOilView = (TextView)obdInfoView.findViewById(R.id.obd_average_oil_text);
		currentOilView = (TextView)obdInfoView.findViewById(R.id.obd_current_oil_text);
		rotateView = (TextView)obdInfoView.findViewById(R.id.obd_rotate_text);

		musicTipView = (MusicTipView)findViewById(R.id.traffic_music_tip_view);
		musicTipView.setVisibility(GONE);

		noGpsView.setVisibility(GONE);
		hotpotView.setVisibility(GONE);
		
        // Fills the views from the current snapshot before any event arrives. Any key other than
        // the OBD-disconnect one makes updateStatus refresh every field.
        updateStatus("com.observer.action.CURRENT_SPEED_CHANGED",
                StatusModel.getInstance().getStatus());
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
        NetUtil.getInstance().init(getContext());
        NetUtil.getInstance().registerSignalListener();
        TopicFilter params = new TopicFilter();
        params.add("com.observer.action.CURRENT_SPEED_CHANGED");
        params.add("com.observer.action_OBD_DISCONNECED");
        params.add("com.observer.action_OBD_CONNECTED");
        params.add("com.observer.action_OBD_SPEED_CHANGED");
        params.add("com.observer.action.OIL_WEAR_CHANGED");
        params.add("com.observer.action.ROTATE_SPEED_CHANGED");
        params.add("com.observer.action.WATER_TTEMPERATURE_CHANGED");
        params.add("com.observer.action.GPS_SATELLITESCOUNT_CHANGED");
        params.add("com.observer.action.DEVICE_CONNECTOR_CHANGED");
        params.add("com.observer.action.WEATHER_DATA_CHANGE");
        params.add("com.observer.action.LIMIT_PLATE_DATA_CHANGE");
        params.add("com.observer.action.BLUETOOTH_INPUTDEV_BATTERY_CHANGE");
        // The model calls update for each of these topics until onDetachedFromWindow unregisters
        // this view.
        StatusModel.getInstance().register(this,params);

		if (ReadyNotifier.getInstance().isReady(getContext())) {
			WeatherLogic.getInstance().requestAndShowWeather(getContext());
		} else {
			// The listener is passed wrapped in a WeakReference. The same reference object is kept
			// so onDetachedFromWindow can remove exactly that entry.
			readyListenerRef = new WeakReference<ReadyNotifier.Listener>(this);
			ReadyNotifier.getInstance().addListener(readyListenerRef);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		StatusModel.getInstance().unregister(this);
        NetUtil.getInstance().unregisterSignalListener();
        NetUtil.getInstance().destroy();
		if (readyListenerRef != null) {
			ReadyNotifier.getInstance().removeListener(readyListenerRef);
			readyListenerRef = null;
		}
	}

	@Override
	public void update(String key, Object value) {
        CarStatus status = (CarStatus)value;
        updateStatus(key,status);
	}

	public void updateStatus(String key, CarStatus status) {
		// The disconnect branch only hides the OBD panel, falls back to location speed and speaks
		// an alert; it does not refresh the other fields. If OBD was already disconnected, the key
		// falls through to the full refresh below.
		if ("com.observer.action_OBD_DISCONNECED".equals(key) && obdConnected) {
			obdConnected = false;
            onObdDisconnected();
			TTSManager.getInstance().speak(new EDogTTSInfo(getContext().getString(R.string.obd_disconnected)));
		} else if (status != null) {
			// A null status leaves every view unchanged.
			obdConnected = status.hasObdData();
			if (obdConnected)
				showObdInfo();
			else
				hideObdInfo();

			updateSpeed(status);
			updateRotateSpeed(status);
			updateOilWear(status);
			updateGpsState(status);
			updateWeather(status.getWeatherInfo(),status.getLimitInfo());
			updateLowBatteryState(status.isInputDevBatteryLow());
			updateMusicTip();
		}
	}


	/**
	 * Non-null only while waiting for the ready notification that was registered in
	 * onAttachedToWindow.
	 */
	private WeakReference<ReadyNotifier.Listener> readyListenerRef = null;
	@Override
	public void onReady() {
		WeatherLogic.getInstance().requestAndShowWeather(getContext());
	}

	@Override
	public void onNotReady() {

	}

	private void loadWeatherViewStub() {
		// A ViewStub can be inflated only once, so the non-null stub field also marks that the
		// weather view exists.
		if (weatherViewStub == null) {
			weatherViewStub = (ViewStub) findViewById(R.id.navi_status_weatherview_viewstub);
			weatherView = (WeatherView) weatherViewStub.inflate();
			AILog.d(TAG, "loadWeatherViewStub");
		}
	}

	private void updateWeather(WeatherData weatherInfo, WeatherLimitInfo limitInfo) {
		// Nothing is drawn after WeatherLogic reports the weather as shown, or when no weather
		// data has arrived. Limit info may be null here, because only weatherInfo is checked.
		if (!WeatherLogic.getInstance().hasShown() && weatherInfo != null) {
			loadWeatherViewStub();
			weatherView.updateData(weatherInfo, limitInfo);
			weatherView.show(!paused && getVisibility() == VISIBLE);
		}
	}
	private void updateMusicTip() {
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// This checks visibility and the paused flag.
		if (weatherView != null) {
			// weatherView stays null until weather data first inflates it, so early calls change
			// only this container.
			weatherView.show(!paused && visibility == VISIBLE);
		}
	}

	/**
	 * Starts true, so the weather panel stays hidden until resume() runs. resume() only forwards
	 * onResume; the panel appears on the next updateWeather or setVisibility call.
	 */
	private boolean paused = true;
	public void resume() {
		paused = false;
		if (weatherView != null) {
			weatherView.onResume();
		}
	}
	public void pause() {
		paused = true;
		if (weatherView != null) {
			weatherView.onPause();
		}
	}

    private void updateSpeed(CarStatus status) {
        float speed = status.getCurrentSpeed();
        float obdSpeed = status.getObdSpeed();
        // OBD speed wins whenever it is connected and non-negative. Otherwise the status speed is
        // used. Both are truncated, so 57.9 shows "57", and a negative value shows "0".
        if (obdConnected && obdSpeed >= 0)
            currentSpeed = (int) obdSpeed;
        else
            currentSpeed = (int) speed;
        if(currentSpeed < 0) {
            speedView.setText("0");
        } else {
            speedView.setText(String.valueOf(currentSpeed));
        }

    }

    /**
     * "0.#" keeps at most one decimal and drops a trailing zero, e.g. 3.0 becomes "3".
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.#");
    private void updateRotateSpeed(CarStatus status) {
        float rotate = status.getRotateSpeed();
        String result;
        // A zero or negative rotation leaves the previous text. Rotation is shown in thousands:
        // 2500 gives "2.5", and 3000 formats as "3", which becomes "3.0".
        if (rotate > 0) {
            result = decimalFormat.format(rotate / 1000.0f);
            if (!result.contains(".")) {
                result = result + ".0";
            }
            rotateView.setText(result);
        }
    }

    private void updateOilWear(CarStatus status) {
        float averageOilWear = status.getOilWearRate();
        float currentOilWear = status.getOilWear();
        // Both fields are rewritten if either value is positive. If both are zero or negative, the
        // old text stays.
        if (averageOilWear > 0 || currentOilWear > 0) {
            currentOilView.setText(formatOilWear(currentOilWear));
            averageOilView.setText("/" + formatOilWear(averageOilWear));
        }
    }

    private void updateGpsState(CarStatus status) {
        int numberOfSatellites = status.getGpsSatellites();
        // Three or fewer satellites counts as no fix. For example, 3 shows the no-GPS icon and 4
        // hides it.
        noGpsView.setVisibility(numberOfSatellites <= 3? VISIBLE : GONE);
    }

    private void updateLowBatteryState(boolean isLowBattery) {
        lowBatteryView.setVisibility(isLowBattery ? VISIBLE : GONE);
    }

    private String formatOilWear(float value) {
        // Values of 10 or more drop their fraction: 12.7 gives "12". Smaller values keep one
        // decimal: 8.46 gives "8.5".
        return value >= 10 ? decimalFormat.format((int)value) : decimalFormat.format(value);
    }

    private void showObdInfo() {
    }
    private void hideObdInfo() {
        obdInfoView.setVisibility(GONE);
    }
    private void onObdDisconnected() {
        hideObdInfo();
        // Once OBD is gone, speed comes straight from the location source and is truncated. A
        // negative value shows "0".
        float speed = LocationManager2.getInstance().getSpeed();
        if(speed < 0) {
            speedView.setText("0");
        } else {
            speedView.setText(String.format("%d", (int)speed));
        }
    }

    public void hideSpeedFrame() {
        speedFrame.setVisibility(GONE);
    }
    @Deprecated
    public void updateSpeedInfo(String speed, String source, String limit) {
    }

    @Deprecated
    public void updateSpeedValue(float value) {
    }

    public void updateDestinationProgress(float remainDistance, int remainTime) {
        // The destination view may be absent from the inflated layout, so both destination methods
        // ignore calls when it is null.
        if (destInfoView != null) {
            destInfoView.updateInfo(remainDistance, remainTime);
        }
    }

    public void setDestinationLayoutVisibility(int visibility) {
        if (destInfoView != null) {
            destInfoView.setVisibility(visibility);
        }
    }
}
