/*
 * Holds one weather reading: a city, a temperature, day and night weather codes and a timestamp.
 * The parser fills it through setters and the view reads it. Equality compares city, temperature
 * and both codes with null-tolerant TextUtils.equals, so the time field never affects it.
 */
package com.dorbevan.carrobot.weather;

import android.text.TextUtils;

public class WeatherData {
    /**
     * createEmpty returns null, so EMPTY is a null reference, and callers that receive it must
     * treat it as missing data rather than as an object.
     */
    public static final WeatherData EMPTY = createEmpty();
    private String city;
    private String temperature;
    private String weather;
    private String nightWeather;
    /**
     * The parser writes the parse moment here in epoch milliseconds; no getter reads it back.
     */
    private long time;

    private static WeatherData createEmpty() {
        return null;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getNightWeather() {
        return nightWeather;
    }

    public void setNightWeather(String nightWeather) {
        this.nightWeather = nightWeather;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    @Override
    public String toString() {
        return "[city:" + city + ", temp:" + temperature + ", code:" + weather + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof WeatherData)) {
            return false;
        }
        WeatherData otherData = (WeatherData) obj;
        return TextUtils.equals(this.temperature, otherData.temperature)
                && TextUtils.equals(this.city, otherData.city)
                && TextUtils.equals(this.weather, otherData.weather)
                && TextUtils.equals(this.nightWeather, otherData.nightWeather);
    }

}
