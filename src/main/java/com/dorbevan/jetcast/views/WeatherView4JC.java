/*
 * Shows a weather card with city, temperature, a day- or night-dependent icon and description, and
 * plate-restriction numbers. setWeatherData stores both data objects and fills the views. show
 * makes the card visible only when both objects are set and WeatherLogic reports it has not been
 * shown; the first such show posts a task that hides the card after 60 s. Hiding records a show
 * count in WeatherLogic. onPause cancels the timer and hides at once, and onResume calls
 * show(true).
 */
package com.dorbevan.jetcast.views;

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
import com.dorbevan.carrobot.ui.weather.WeatherLogic;
import com.dorbevan.carrobot.weather.WeatherIconLoader;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.util.DeviceUtils;
import com.dorbevan.util.ResourceManager;

import java.util.List;

public class WeatherView4JC extends RelativeLayout {
	
	private static final String TAG = WeatherView4JC.class.getSimpleName();
	
	private TextView cityText;
	
	private ImageView iconImage;
	
	private TextView descText;
	
	private TextView temperatureText;
	
	private TextView limitText;
	
	private LimitPlateNumberView4JC limitNumberView;
	
	/**
	 * Shared loader obtained in bindViews and used for the icon bitmap and description.
	 */
	private WeatherIconLoader weatherHelper;
	
	private boolean visible;
	
	private WeatherData weatherInfo;
	
	private WeatherLimitInfo forecastInfo;
	
	/**
	 * Counts show calls that made the card visible. Only the first schedules the hide task.
	 */
	private int showCount = 0;
	
	public WeatherView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WeatherView4JC(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		// All view fields are bound here, so setWeatherData or show before inflation would
		// dereference nulls.
		bindViews();
	}
	

	private Runnable hideTask = new Runnable() {
		
		@Override
		public void run() {

			hideWeather();
		}
	};
	
	/**
	 * Fields not supplied stay null, and forecastStatus stays -1, which hides the limit rows. When
	 * forecastInfo is present, its city overrides the one from weatherData.
	 */
	public void setWeatherData(WeatherData weatherData, WeatherLimitInfo forecastInfo) {
		
		this.weatherInfo = weatherData;
		
		this.forecastInfo = forecastInfo;
		
		String city = null;
		
		String dayWeather = null;
		
		String nightWeather = null;
		
		String temperature = null;
		
		int forecastStatus = -1;
		
		List<String> numbers = null;
		
		if (weatherData != null) {
			
			city = weatherData.getCity();
			
			temperature = weatherData.getTemperature();
			
			dayWeather = weatherData.getWeather();
			
			nightWeather = weatherData.getNightWeather();
		}
		
		if (forecastInfo != null) {
			
			forecastStatus = forecastInfo.getStatus();
			
			city = forecastInfo.getCity();
			
			numbers = forecastInfo.getLimits();
		}
		
		showWeatherText(city, temperature, dayWeather, nightWeather);
		
		updateLimitView(forecastStatus, numbers);
		
	}
	
	private void bindViews() {
		
		cityText = (TextView) findViewById(R.id.jc_weather_city_textview);
		
		iconImage = (ImageView) findViewById(R.id.jc_weather_icon_imageview);
		
		descText = (TextView) findViewById(R.id.jc_weather_desc_textview);
		
		temperatureText = (TextView) findViewById(R.id.jc_weather_temperature_textview);
		
		limitText = (TextView) findViewById(R.id.jc_limit_textview);
		
		limitNumberView = (LimitPlateNumberView4JC) findViewById(R.id.jc_limit_number_linearlayout);
		
		weatherHelper = WeatherIconLoader.getInstance();
	}
	
	private void showWeatherText(String city, String temperature, String dayWeather, String nightWeather) {
		
		cityText.setText(city);
		
		cityText.setVisibility(View.VISIBLE);
		
		temperatureText.setText(temperature);
		
		// The degree sign is added only to a non-empty temperature, so missing data shows blank
		// rather than a bare "°".
		if (!TextUtils.isEmpty(temperature)) temperatureText.append("°");

		temperatureText.setVisibility(View.VISIBLE);
		
		boolean isDaytime = DeviceUtils.isDaytime();

		// Picks the day or night weather string from the device clock, so the icon matches the
		// time of day.
		String weather = isDaytime ? dayWeather : nightWeather;
		
		Bitmap icon = weatherHelper.loadIcon(weather, getContext());
		
		String desc = weatherHelper.getDescription(weather);
		
		// A null icon keeps the previous bitmap, but the view is made INVISIBLE below.
		if (icon != null) iconImage.setImageBitmap(icon);
			
		descText.setText(desc);
		
		iconImage.setVisibility(icon != null ? View.VISIBLE : View.INVISIBLE);
		
		descText.setVisibility(TextUtils.isEmpty(desc) ? View.INVISIBLE : View.VISIBLE);
	}
	
	
	private void updateLimitView(int status, List<String> numbers) {
		
		// Restriction rows appear only for status 1 with a non-empty list; otherwise they become
		// GONE and take no space.
		if (status == 1 && numbers != null && numbers.size() > 0) {
				
			limitText.setVisibility(View.VISIBLE);
			
			limitNumberView.setVisibility(View.VISIBLE);
				
			limitText.setText(R.string.car_limit_number);
			
			limitNumberView.setLimitNumber(numbers);
			
		} else {
			
			limitText.setVisibility(View.GONE);
			
			limitNumberView.setVisibility(View.GONE);
		}
	}

	private void hideWeather() {
		
		AILog.d(TAG, "showEnded");
		
		// Records the display in WeatherLogic before hiding.
		WeatherLogic.getInstance().addShowCount();
		
		
		this.setVisibility(View.GONE);
	}
	
	public void onPause() {
		
		AILog.d(TAG, "onPause()");
		
		// When visible, the pending timer is removed so it cannot fire later, and the card is
		// hidden now, which also records the show.
		if (this.getVisibility() == View.VISIBLE) {
			
			removeCallbacks(hideTask);
			
			hideWeather();
			
		} else {
			
			visible = false;
		}
		
		
	}
	
	public void onResume() {
		
		AILog.d(TAG, "onResume()");
		
		show(true);
	}
	
	public void show(boolean visible) {
		
		AILog.d(TAG, "show():" + visible);

		this.visible = visible;
		
		// All four conditions must hold; otherwise the card is hidden.
		if (visible && weatherInfo != null && forecastInfo != null
				&& !WeatherLogic.getInstance().hasShown()) {
			
			setVisibility(View.VISIBLE);
			
			// Incremented on each visible show, never reset, so only the first one in this view's
			// lifetime posts hideTask.
			showCount++;
			
			// Later shows set no timer, so the card stays until onPause or another show call.
			if (showCount < 2) {
				// 显示消失task
				postDelayed(hideTask, 60 * 1000L);
				
				ResourceManager.getInstance().trigger(1200);
			}
		} else {
			
			setVisibility(View.GONE);
		}
	}
}
