/*
 * Displays the current city's weather and driving restriction in one inflated layout and controls
 * when that panel appears. updateData stores both results and pushes them into child views that
 * onFinishInflate looks up, so it needs inflation to have completed first. show makes the panel
 * visible only when both results are present and WeatherLogic reports it has not been shown. The
 * first such show schedules a hide after sixty seconds. Both hide and onPause report the finished
 * showing back to WeatherLogic.
 */
package com.dorbevan.carrobot.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.weather.LimitPlateNumberView;
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.ResourceManager;

import java.util.List;

public class WeatherView extends RelativeLayout {
    private static final String TAG = WeatherView.class.getSimpleName();

    private WeatherLimitInfo limitInfo;
    private WeatherData weatherData;

    private TextView cityTextView;
    private ImageView iconImageView;
    private TextView descTextView;
    private TextView temperatureTextView;
    private TextView limitTextView;
    private LimitPlateNumberView limitNumberView;

    private WeatherIconLoader iconLoader;
    /**
     * Counts visible shows over this view's lifetime; only the first one schedules the automatic
     * hide.
     */
    private int showCount = 0;
    /**
     * Holds the last value passed to show; onPause clears it only when the panel is not already on
     * screen.
     */
    private boolean visible;

    public WeatherView(Context context) {
        this(context, null);
    }

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    public void updateData(WeatherData weather, WeatherLimitInfo weatherLimit) {
        weatherData = weather;
        limitInfo = weatherLimit;
        // -1 marks a missing restriction result, which updateLimit hides like any status other
        // than 1.
        int status = -1;
        List<String> endNumber = null;
        String city = null;
        String temperature = null;
        String weatherCode = null;
        String nightWeatherCode = null;

        // Either argument may be null; its fields then stay null, and the related views get empty
        // text or are hidden.
        if (weatherData != null) {
            city = weatherData.getCity();
            temperature = weatherData.getTemperature();
            weatherCode = weatherData.getWeather();
            nightWeatherCode = weatherData.getNightWeather();
        }
        if (limitInfo != null) {
            status = limitInfo.getStatus();
            // When a restriction result is present, its city replaces the weather's city for the
            // label.
            city = limitInfo.getCity();

            endNumber = limitInfo.getLimits();
        }
        updateWeather(city, temperature, weatherCode, nightWeatherCode);
        updateLimit(status, endNumber);
    }

    private void initViews() {
        cityTextView = (TextView) findViewById(R.id.weather_city_textview);
        iconImageView = (ImageView) findViewById(R.id.weather_icon_imageview);
        descTextView = (TextView) findViewById(R.id.weather_desc_textview);
        temperatureTextView = (TextView) findViewById(R.id.weather_temperature_textview);
        limitTextView = (TextView) findViewById(R.id.limit_textview);
        limitNumberView = (LimitPlateNumberView) findViewById(R.id.limit_number_linearlayout);
        iconLoader = WeatherIconLoader.getInstance();
    }

    private void updateWeather(String city, String temperature, String weatherCode, String
            nightWeatherCode) {
        cityTextView.setText(city);
        cityTextView.setVisibility(VISIBLE);

        temperatureTextView.setText(temperature);
        if (!TextUtils.isEmpty(temperature)) {
            // Appends a degree sign only to non-empty text, so "25" shows as "25°" and an empty
            // value stays blank.
            temperatureTextView.append("°");
        }
        temperatureTextView.setVisibility(VISIBLE);

        // After dark, the night code replaces the day code for both the icon and the description.
        if (!DeviceUtils.isDaytime()) {
            weatherCode = nightWeatherCode;
        }

        Bitmap iconBitmap = iconLoader.loadIcon(weatherCode, getContext());
        String description = iconLoader.getDescription(weatherCode);

        // A null bitmap keeps the previous image, but the view is made INVISIBLE below, so its
        // space stays reserved.
        if (iconBitmap != null) {
            iconImageView.setImageBitmap(iconBitmap);
        }
        descTextView.setText(description);
        iconImageView.setVisibility(iconBitmap != null ? VISIBLE : INVISIBLE);
        descTextView.setVisibility(TextUtils.isEmpty(description) ? INVISIBLE : VISIBLE);
    }

    private void updateLimit(int limitStatus, List<String> endNumbers) {
        // Status 2, 0 or -1, a null list and an empty list all collapse the restriction views with
        // GONE.
        if (limitStatus == 1 && endNumbers != null && endNumbers.size() > 0) {
            //展示车辆限行信息
            limitTextView.setVisibility(VISIBLE);
            limitNumberView.setVisibility(VISIBLE);
            limitTextView.setText(R.string.car_limit_number);
            limitNumberView.setLimitNumber(endNumbers);
        } else {
            limitTextView.setVisibility(GONE);
            limitNumberView.setVisibility(GONE);
        }
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Records the finished showing in WeatherLogic before collapsing the panel.
     */
    private void hide() {
        AILog.d(TAG, "showEnded");
        WeatherLogic.getInstance().addShowCount();
        setVisibility(View.GONE);
    }

    public void onPause() {
        AILog.d(TAG, "onPause()");
        // A panel on screen is hidden at once, and the pending timed hide is cancelled so it
        // cannot run a second time.
        if (getVisibility() == VISIBLE) {
            removeCallbacks(hideRunnable);
            hide();
        } else {
            visible = false;
        }
    }

    public void onResume() {
        AILog.d(TAG, "onResume()");
        show(true);
    }

    public void show(boolean show) {
        AILog.d(TAG, "show():" + show);
        visible = show;
        if (visible && weatherData != null && limitInfo != null && !WeatherLogic.getInstance()
                .hasShown()) {
            setVisibility(View.VISIBLE);
            showCount++;
            // Only the first show posts the sixty-second hide and calls ResourceManager.acquire
            // with 1200; later shows stay up until onPause.
            if (showCount < 2) {
                postDelayed(hideRunnable, 60000);
                ResourceManager.getInstance().acquire(1200);
            }
        } else {
            setVisibility(View.GONE);
        }

    }
}
