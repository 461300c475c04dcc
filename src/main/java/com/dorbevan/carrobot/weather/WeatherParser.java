/*
 * Turns JSON response bodies from the weather and restriction services into WeatherData and
 * WeatherLimitInfo objects. Both methods accept a top-level "status" of "2000", and the
 * restriction parser also accepts "2012". Both stamp the caller's city onto the result instead of
 * reading one from the JSON, and both return null when the body is not valid JSON.
 */
package com.dorbevan.carrobot.weather;

import com.dorbevan.aibase.common.AILog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherParser {
    static WeatherParser instance = null;

    private WeatherParser() {
    }

    public static WeatherParser getInstance() {
        if (instance == null) {
            synchronized (WeatherParser.class) {
                if (instance == null) {
                    instance = new WeatherParser();
                }
            }

        }
        return instance;
    }

    /**
     * 解析天气请求返回的JSON数据
     * @param data 需要解析的JSON数据
     * @param city 当前城市
     * @return 含有天气数据的WeatherData对象
     */
    public WeatherData parseWeather(String data, String city) {
        WeatherData weatherData = null;
        try {
            JSONObject json = new JSONObject(data);
            // Any other status, a missing "data" array or an empty one leaves the result null. For
            // example,
            // {"status":"2000","data":[{"temperature":"25","weather":"01","nightWeather":"07"}]}
            // yields temperature "25", weather "01" and night weather "07".
            if("2000".equals(json.optString("status"))) {
                JSONArray dataArray = json.optJSONArray("data");
                if(dataArray != null && dataArray.length() != 0) {
                    // Only the first element is read. optString gives "" for missing keys, so an
                    // incomplete entry yields empty strings, not nulls.
                    JSONObject weatherObject = dataArray.getJSONObject(0);
                    weatherData = new WeatherData();
                    weatherData.setCity(city);
                    weatherData.setTime(System.currentTimeMillis());
                    weatherData.setTemperature(weatherObject.optString("temperature"));
                    weatherData.setWeather(weatherObject.optString("weather"));
                    weatherData.setNightWeather(weatherObject.optString("nightWeather"));
                }
            }
        } catch (JSONException e) {
            AILog.i("WeathParse", "JSONException");
            e.printStackTrace();
        }

        return weatherData;
    }

    /**
     * 解析限行请求返回的JSON数据
     * @param data 需要解析的JSON数据
     * @param city 当前城市
     * @return 含有限行数据的WeatherLimitInfo对象
     */
    public WeatherLimitInfo parseLimit(String data, String city) {
        WeatherLimitInfo weatherLimit = null;
        try {
            JSONObject json = new JSONObject(data);
            JSONObject jsonData;
            String status = json.optString("status");
            if("2000".equals(status)) {
                jsonData = json.optJSONObject("data");
                // A "2000" response always produces an object. If "data" is absent, the status
                // stays 0 and the limit list stays null, which the view treats as nothing to show.
                weatherLimit = new WeatherLimitInfo();
                weatherLimit.setCity(city);
                if(jsonData != null) {
                    List<String> endNumbers = new ArrayList<String>();
                    JSONArray endNumbersArray = jsonData.optJSONArray("limit");
                    if(endNumbersArray != null) {
                        for(int i = 0; i < endNumbersArray.length(); i++) {
                            // optString turns non-string elements into text, so a numeric 4 in the
                            // array becomes "4".
                            String number = endNumbersArray.optString(i);
                            endNumbers.add(number);
                        }
                    }
                    weatherLimit.setLimits(endNumbers);
                    weatherLimit.setStatus(1);
                }
            } else if("2012".equals(status)) {
                weatherLimit = new WeatherLimitInfo();
                weatherLimit.setCity(city);
                weatherLimit.setStatus(2);
            }
        } catch (JSONException e) {
            AILog.i("WeathParse", "JSONException");
            e.printStackTrace();
        }

        return weatherLimit;
    }

}
