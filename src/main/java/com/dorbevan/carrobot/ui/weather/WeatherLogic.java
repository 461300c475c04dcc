/*
 * Process-wide singleton that fetches weather and traffic restriction data for the current city
 * and pushes both into StatusModel once both are present. Each requestAndShowWeather call compares
 * the city of the current location with the last one seen. It then either starts two independent
 * requests, whose callbacks each store a result and try to publish, or republishes cached data. A
 * show counter, raised by addShowCount and cleared by resetShowCount, limits publishing to one
 * showing unless the city changes.
 */
package com.dorbevan.carrobot.ui.weather;

import android.content.Context;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.logger.LogLevel;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.carrobot.weather.WeatherData;
import com.dorbevan.carrobot.weather.WeatherLimitInfo;
import com.dorbevan.carrobot.weather.WeatherRequester;

public class WeatherLogic {

    /**
     * volatile lets the double-checked creation in getInstance see a fully built instance.
     */
    private volatile static WeatherLogic instance;
    private WeatherData weatherInfo;
    private WeatherLimitInfo limitPlateInfo;
    /**
     * Last city taken from the location, and the city passed to both requests; it stays null until
     * a location with a city name arrives.
     */
    private String cityName = null;
    /**　首页 已经显示的次数 */
    private int showCount = 0;
    /** 首页 最多显示的次数*/
    private final int WEATHER_MAX_SHOW_COUNT = 1;
    
    private WeatherLogic(){}

    public static WeatherLogic getInstance() {
        if (instance == null) {
            synchronized (WeatherLogic.class) {
                if (instance == null) {
                    instance = new WeatherLogic();
                }
            }
        }

        return instance;
    }

    public void requestAndShowWeather(Context context) {
        PoiInfo poi = LocationManager2.getInstance().getCurrentPoi();

        boolean forceReloadIfCityChanged = false;
        if (poi != null) {
            final String currentCity = poi.getCityName();
            // A null city name leaves the cached city untouched; only a different non-null name
            // forces a reload. The first call with any city sets the flag, because cityName starts
            // as null.
            if (currentCity != null && !currentCity.equals(cityName)) {
                forceReloadIfCityChanged = true;
                cityName = currentCity;
            }
        }

        // Example: after one showing with both caches filled, a call in the same city does
        // nothing, but a new city requests again despite the show count.
        boolean needRequest = (!hasShown() && (weatherInfo == null || limitPlateInfo == null)) || forceReloadIfCityChanged;

        if (needRequest) { // 未显示过且缺少天气或限行数据，或城市变化时，才去请求
            AILog.d("WeatherLogic", "requestAndShowWeather , mShowCount = " + showCount + " , forceReloadIfCityChanged:" + forceReloadIfCityChanged
                + " , city:" + cityName + " ,WeatherInfo:" + weatherInfo, LogLevel.RELEASE);

            // 天气
            WeatherRequester weatherRequester = new WeatherRequester(context);
            // The two callbacks may arrive in either order; each stores its part and calls
            // sendToModel, which publishes only once both fields are non-null.
            weatherRequester.requestWeather(cityName, new WeatherRequester.WeatherCallback() {

                @Override
                public void onWeatherResult(WeatherData weatherData) {
                    AILog.d("WeatherLogic", "requestAndShowWeather, weather = " + weatherData);

                    weatherInfo = weatherData;
                    sendToModel();
                }
            });

            // 限号
            weatherRequester.requestLimit(cityName, new WeatherRequester.LimitCallback() {

                @Override
                public void onLimitResult(WeatherLimitInfo weatherLimit) {
                    AILog.d("WeatherLogic", "requestAndShowWeather, LimitPlateInfo = " + weatherLimit);

                    limitPlateInfo = weatherLimit;
                    sendToModel();
                }
            });
        } else if (!hasShown() && weatherInfo != null && limitPlateInfo != null) { // 缓存的天气信息和限行信息都有
            AILog.d("WeatherLogic", "requestAndShowWeather2 , mShowCount = " + showCount + " , forceReloadIfCityChanged:" + forceReloadIfCityChanged
                + " , city:" + cityName + " ,WeatherInfo:" + weatherInfo + " ,LimitPlateInfo:" + limitPlateInfo,
                    LogLevel.RELEASE);
            sendToModel();
        }
    }

    private void sendToModel() {
        // Publishing does not touch showCount; callers record a showing through addShowCount.
        if (weatherInfo != null && limitPlateInfo != null) {

            StatusModel.getInstance().setWeatherData(weatherInfo);
            StatusModel.getInstance().setLimitPlateData(limitPlateInfo);

            AILog.d("WeatherLogic", "send city:" + cityName + " ,WeatherInfo:" + weatherInfo + " ,LimitPlateInfo:" + limitPlateInfo,
                    LogLevel.RELEASE);
        }
    }

    public void addShowCount() {
        showCount++;
        AILog.d("WeatherLogic", "addShowCount , mShowCount = " + showCount + " , mWeatherInfo:" + weatherInfo + " ,LimitPlateInfo:" + limitPlateInfo + " , city:" + cityName);
    }

    public boolean hasShown() {
        // With a maximum of 1, a single addShowCount call marks the data as shown.
        return showCount >= WEATHER_MAX_SHOW_COUNT;
    }

    public void resetShowCount() {
        showCount = 0;
    }
}
