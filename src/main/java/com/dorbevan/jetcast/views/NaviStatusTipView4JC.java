/*
 * Shows the status overlay during navigation. On attach it subscribes to car-status topics. Each
 * update, plus one seeding call at inflate time, refreshes the speed, the OBD fuel and rotate
 * readouts, the GPS and Bluetooth battery icons, and a weather panel that is inflated only when
 * first needed. Speed comes from OBD when it is connected and valid, and from the location speed
 * otherwise. Weather is requested on attach if a network is present; if not, the request waits for
 * onNetworkAvailable through a weakly held registry callback. resume() and pause() set the paused
 * flag, which together with visibility decides whether the weather panel shows, and owners push
 * destination distance and time into the child destination view.
 */
package com.dorbevan.jetcast.views;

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
import com.dorbevan.carrobot.sds.SdsSampleMessages;
import com.dorbevan.carrobot.tts.TTSManager;
import com.dorbevan.carrobot.tts.bean.EDogTTSInfo;
import com.dorbevan.carrobot.ui.statusbar.NetWorkStatusView;
import com.dorbevan.carrobot.ui.systembar.MusicTipView;
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.util.CallbackRegistry;
import com.dorbevan.util.NetUtil;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class NaviStatusTipView4JC extends FrameLayout implements UpdateListener, CallbackRegistry.LifecycleCallback {
    private static final String TAG = NaviStatusTipView4JC.class.getSimpleName();
    /**
     * 左上指示灯
     */
    private ImageView hotpotStateImageView;    // 热点指示灯
    private ImageView noGpsSatelliteImageView;    // 无GPS信号灯
    private ImageView btInputDevLowBatteryImageView; // 蓝牙输入设备低电量

    /**
     * 右上指示灯
     */
    private LinearLayout naviWakeupLayout;    // 唤醒指示灯

    /**
     * 左下目的地信息
     */
    private NavigationDestInfoView4JC destinationInfoView;

    /**
     * 中下 各种界面
     */
    private ViewStub weatherViewStub;
    /**
     * Null until the first weather data arrives, when inflateWeatherView creates it from the stub,
     * so every use checks for null.
     */
    private WeatherView4JC weatherView;
    private View trafficSpeedFrame;    //实时车速整个区域
    private TextView trafficSpeedView;        //实时车速数值
    private ClockView4JC clockView;

    /**
     * 右下 OBD界面
     */
    private View obdInfoView; //obd界面
    private TextView averageOilText;    //平均耗油量
    private TextView currentOilText;    //当前耗油量
    private TextView rotateText;        //转速

    /**
     * 底部
     */
    private MusicTipView musicTipView;

    /**
     * Last known OBD link state. Each status update sets it, and only a disconnect topic clears
     * it, so the disconnect announcement fires at most once per connection.
     */
    private boolean obdConnected = false;
    /**
     * Last speed shown, truncated to int; it may be negative, and then the text shows 0.
     */
    private int currentSpeed = 0;

    /**
     * Kept so the same reference given to CallbackRegistry.register can be passed to unregister on
     * detach; null when no deferred weather request was registered.
     */
    private WeakReference<CallbackRegistry.LifecycleCallback> weakListener = null;
    /**
     * Starts true, so the weather panel stays hidden until resume() clears it; updateWeather and
     * setVisibility both read it.
     */
    private boolean paused = true;

    /**
     * Pattern 0.# gives at most one decimal and drops a trailing zero: 2.0 formats as 2, and 2.56
     * as 2.6.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("0.#");

    public NaviStatusTipView4JC(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NaviStatusTipView4JC(Context context) {
        this(context, null);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only once inflation has finished, so the lookups cannot run in the
        // constructor.
        initViews();
    }

    private void initViews() {

        /**
         * 左上
         */
        NetWorkStatusView netView = (NetWorkStatusView) findViewById(R.id.network_state_view);
        // 不显示信号格和热点
        netView.setAlwaysShowSignal(false);
        netView.setShowHotpot(false);

        // 热点指示灯
        hotpotStateImageView = (ImageView) findViewById(R.id.hotpot_state_imageview);
        // 无GPS信号灯
        noGpsSatelliteImageView = (ImageView) findViewById(R.id.no_gps_satellite_imageview);
        // 蓝牙输入设备低电量
        btInputDevLowBatteryImageView = (ImageView) findViewById(R.id.bt_inputdev_lowbattery_state_imageview);

        /**
         * 右上
         */
        naviWakeupLayout = (LinearLayout) findViewById(R.id.ivNaviWakeup);
        // Tapping the wake-up indicator only hands off to SdsSampleMessages; nothing in this view
        // changes.
        naviWakeupLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                SdsSampleMessages.sendLuoBoResult();
            }
        });

        /**
         * 左下
         */
        // 目的地信息
        destinationInfoView = (NavigationDestInfoView4JC) findViewById(R.id.navigation_realtime_destination_info_layout);

        /**
         * 中间
         */
        trafficSpeedFrame = findViewById(R.id.jc_traffic_speed_frame);
        trafficSpeedView = (TextView) findViewById(R.id.jc_traffic_speed_view);
        clockView = (ClockView4JC) findViewById(R.id.jc_traffic_clock);
        clockView.setVisibility(View.VISIBLE);

        /**
         * 右下
         */
        obdInfoView = findViewById(R.id.obdInfo);
        // The OBD text fields are looked up inside obdInfoView, so that container must exist in
        // the layout.
        averageOilText = (TextView) obdInfoView.findViewById(R.id.obd_average_oil_text);
        currentOilText = (TextView) obdInfoView.findViewById(R.id.obd_current_oil_text);
        rotateText = (TextView) obdInfoView.findViewById(R.id.obd_rotate_text);

        musicTipView = (MusicTipView) findViewById(R.id.traffic_music_tip_view);
        musicTipView.setVisibility(View.GONE);

        // 初始不显示卫星信号灯
        noGpsSatelliteImageView.setVisibility(View.GONE);
        // 初始不显示热点指示灯
        hotpotStateImageView.setVisibility(View.GONE);

        // Seeds every widget from the current status bean so the view is filled before the first
        // published update. The topic is not the disconnect one, so a non-null bean goes through
        // the full refresh branch.
        onDataChanged("com.observer.action.CURRENT_SPEED_CHANGED", StatusModel.getInstance().getStatusBean());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // 打开网络信号监听
        NetUtil.getInstance().init(getContext());
        NetUtil.getInstance().registerSignalListener();

        // 注册 数据观察者
        TopicFilter filter = new TopicFilter();
        filter.add("com.observer.action.CURRENT_SPEED_CHANGED");        // 运动速度
        filter.add("com.observer.action_OBD_DISCONNECED");    // OBD连接断开
        filter.add("com.observer.action_OBD_CONNECTED");        // OBD连接OK
        filter.add("com.observer.action_OBD_SPEED_CHANGED");    // OBD速度
        filter.add("com.observer.action.OIL_WEAR_CHANGED");        // 油耗
        filter.add("com.observer.action.ROTATE_SPEED_CHANGED");    // 转速
        filter.add("com.observer.action.WATER_TTEMPERATURE_CHANGED");    // 水温
        filter.add("com.observer.action.GPS_SATELLITESCOUNT_CHANGED");    // GPS卫星数
        filter.add("com.observer.action.DEVICE_CONNECTOR_CHANGED");
        filter.add("com.observer.action.WEATHER_DATA_CHANGE"); // 天气预报
        filter.add("com.observer.action.LIMIT_PLATE_DATA_CHANGE"); // 限行
        filter.add("com.observer.action.BLUETOOTH_INPUTDEV_BATTERY_CHANGE");
        StatusModel.getInstance().register(this, filter);

        // Either requests weather now or registers for a network callback. The callback is weakly
        // referenced, so the registry alone does not keep this view alive.
        if (CallbackRegistry.getInstance().hasNetwork(getContext())) {
            WeatherLogic.getInstance().requestAndShowWeather(getContext());
        } else {
            //等待网络可用后再请求天气
            weakListener = new WeakReference<CallbackRegistry.LifecycleCallback>(this);
            CallbackRegistry.getInstance().register(weakListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reverses onAttachedToWindow: the status observer, the signal listener and any pending
        // network callback are released, so the singletons stop calling a detached view.
        super.onDetachedFromWindow();
        // 取消注册 数据观察者
        StatusModel.getInstance().unregister(this);

        // 关闭网络信号监听
        NetUtil.getInstance().unregisterSignalListener();
        NetUtil.getInstance().destroy();
        if (clockView != null) {
            clockView.setVisibility(View.GONE);
        }
        // Set only when attach found no network; clearing it avoids a second unregister on a later
        // detach.
        if (weakListener != null) {
            CallbackRegistry.getInstance().unregister(weakListener);
            weakListener = null;
        }
    }

    @Override
    public void update(String topic, Object obj) {
        // StatusModel publishes a CarStatus for each subscribed topic, so the cast relies on that
        // contract.
        onDataChanged(topic, (CarStatus) obj);
    }

    public void onDataChanged(String topic, CarStatus status) {
        // A disconnect is handled only while the link was up: it switches to the location speed,
        // hides the OBD info, speaks an announcement and skips the full refresh. A repeated
        // disconnect, with obdConnected already false, falls through to the refresh branch.
        if ("com.observer.action_OBD_DISCONNECED".equals(topic) && obdConnected) {
            obdConnected = false;
            showAmapSpeed();
            // obd断开，播报“OBD已断开连接”
            TTSManager.getInstance().speak(new EDogTTSInfo(getContext().getString(R.string.obd_disconnected)));
        } else if (null != status) {
            // The connection state is taken from the data itself and must be set before
            // updateSpeed, which reads obdConnected.
            obdConnected = status.hasObdData();
            if (obdConnected) {
                onObdConnected();
            } else {
                hideObdInfo();
            }
            updateSpeed(status);
            updateDistanceText(status);
            updateOilText(status);
            updateGpsSatellites(status);
            updateWeather(status.getWeatherInfo(), status.getLimitInfo());
            setBtLowBatteryVisible(status.isInputDevBatteryLow());
            onDataRefreshed();
        }
    }

    /**
     * 加载天气预报视图模块
     */
    private void inflateWeatherView() {
        // The stub is looked up and inflated once; after inflation it leaves the hierarchy, so a
        // non-null stub field means weatherView already exists.
        if (null == weatherViewStub) {
            weatherViewStub = (ViewStub) findViewById(R.id.jc_navi_status_weatherview_viewstub);
            weatherView = (WeatherView4JC) weatherViewStub.inflate();
            AILog.d(TAG, "loadWeatherViewStub");
        }
    }

    private void updateWeather(WeatherData weather, WeatherLimitInfo limit) {
        // Skipped once WeatherLogic reports the weather as shown, and also when no forecast is
        // present.
        if (!WeatherLogic.getInstance().hasShown() && null != weather) {
            inflateWeatherView();
            weatherView.setWeatherData(weather, limit);
            // Shown only while resumed and visible. For example, with paused still true after
            // attach, the data is set but the panel stays hidden.
            weatherView.show(!paused && (getVisibility() == View.VISIBLE));
        }
    }

    private void onDataRefreshed() {
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Uses the new visibility argument, matching what super just applied; before any weather
        // data arrives there is no panel to sync.
        if (null != weatherView) {
            // Follows visibility and the paused flag.
            weatherView.show(!paused && (View.VISIBLE == visibility));
        }
    }

    public void resume() {
        // resume() and pause() only flip the flag and forward the lifecycle call; the panel's
        // shown state changes on the next updateWeather or setVisibility.
        paused = false;
        if (null != weatherView) {
            weatherView.onResume();
        }
    }

    public void pause() {
        paused = true;
        if (null != weatherView) {
            weatherView.onPause();
        }
    }

    /**
     * OBD连接且OBD速度有效时显示OBD速度，否则显示定位速度
     */
    private void updateSpeed(CarStatus status) {
        float amapSpeed = status.getCurrentSpeed();
        float obdSpeed = status.getObdSpeed();

        // The OBD value is used only when connected and non-negative. For example, obdSpeed -1
        // while connected falls back to amapSpeed.
        if ((obdConnected) && (obdSpeed >= 0)) {
            // The cast truncates: an obdSpeed of 45.9 shows as 45.
            currentSpeed = (int) obdSpeed;
        } else {
            currentSpeed = (int) amapSpeed;
        }
        // Any negative result, for example an amapSpeed of -1 with no OBD, is displayed as 0.
        if (currentSpeed < 0) {
            trafficSpeedView.setText("0");
        } else {
            trafficSpeedView.setText(String.valueOf(currentSpeed));
        }
    }

    private void updateDistanceText(CarStatus status) {
        // Reads the rotate-speed field, divides it by 1000 and forces one decimal: 2500 gives 2.5,
        // while 3000 formats as 3 and becomes 3.0. Zero or negative values leave the previous text
        // in place.
        float distance = status.getRotateSpeed();
        if (distance > 0) {
            String text = decimalFormat.format(distance / 1000.0f);
            if (!text.contains(".")) {
                text = text + ".0";
            }
            rotateText.setText(text);
        }
    }

    /**
     * 显示油耗：当前/平均
     *
     * @param status
     */
    private void updateOilText(CarStatus status) {
        float averageOil = status.getOilWearRate();
        float currentOil = status.getOilWear();
        // Both fields update when either value is positive, so a zero reading can appear beside a
        // positive one: current 0 and average 7.34 give 0 and /7.3.
        if ((averageOil > 0) || (currentOil > 0)) {
            currentOilText.setText(formatValue(currentOil));
            averageOilText.setText("/" + formatValue(averageOil));
        }
    }

    /**
     * GPS 卫星是否显示
     *
     * @param status
     */
    private void updateGpsSatellites(CarStatus status) {
        int level = status.getGpsSatellites(); // 卫星无信号时显示卫星信号灯 >=4时不显示
        // Three or fewer satellites shows the no-GPS icon, and four or more hides it; the count is
        // compared as given, so 0 or a negative count also shows it.
        noGpsSatelliteImageView.setVisibility((level <= 3 ? View.VISIBLE : View.GONE));
    }

    private void setBtLowBatteryVisible(boolean show) {
        btInputDevLowBatteryImageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private String formatValue(float value) {
        // Values of 10 and above lose their fraction, and smaller ones keep one decimal: 12.7
        // gives 12, and 7.34 gives 7.3.
        if (value >= 10) {
            return decimalFormat.format((int) value);
        } else {
            return decimalFormat.format(value);
        }
    }

    private void onObdConnected() {
    }


    private void hideObdInfo() {
        // Called both for a status without OBD data and for a disconnect.
        obdInfoView.setVisibility(View.GONE);
    }

    /**
     * 显示高德速度，将实时车速中的速度显示为当前高德速度
     */
    private void showAmapSpeed() {
        hideObdInfo();
        // Reads the speed directly from LocationManager2 because the disconnect branch runs
        // without a CarStatus refresh; a negative speed shows as 0.
        float speed = LocationManager2.getInstance().getSpeed();
        if (speed < 0)
            trafficSpeedView.setText("0");
        else
            trafficSpeedView.setText(String.format("%d", (int) speed));
    }


    /**
     * 隐藏交通速度布局
     */
    public void hideTrafficSpeedFrame() {
        trafficSpeedFrame.setVisibility(GONE);
    }


    @Deprecated
    public void onLegacyEvent(String roadName, String segmentBeginName, String segmentEndName) {

    }

    @Deprecated
    public void onLegacyDistance(float distance) {

    }

    public void updateDestinationInfo(float dist, int time) {
        // Before inflation the child is still null, so calls made then are dropped.
        if (null != destinationInfoView) {
            destinationInfoView.updateDestination(dist, time);
        }
    }

    public void setDestinationLayoutVisibility(int visibility) {
        if (null != destinationInfoView) {
            destinationInfoView.setVisibility(visibility);
        }
    }

    @Override
    public void onNetworkAvailable() {
        // Runs after the deferred registration in onAttachedToWindow; since that registration
        // lasts until detach, each notification requests weather again.
        WeatherLogic.getInstance().requestAndShowWeather(getContext());
    }

    @Override
    public void onNetworkUnavailable() {

    }
}
