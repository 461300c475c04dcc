/*
 * Fetches weather and driving-restriction data over HTTP GET and hands the parsed results to
 * caller-supplied callbacks. For each request it strips a trailing 市 from the city,
 * percent-encodes it and builds a query from a HashMap. It then appends the shared common
 * parameters from ComNetParam and sends through HttpTrigger off the UI thread. The response bytes
 * go to WeatherParser.
 */
package com.dorbevan.carrobot.weather;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.http.base.ComNetParam;
import com.dorbevan.aibase.http.http.HttpTrigger;
import com.dorbevan.aibase.http.http.ResponseHandler;
import com.dorbevan.carrobot.server.request.ByteArrayGetRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WeatherRequester {
    private String weatherUrl = "http://www.service.example/ccs/weather/v1/get";
    private String limitUrl = "http://www.service.example/ccs/traffic/v1/vehicle_limit";
    /**
     * Static and overwritten with fresh ComNetParam output before every request, so all instances
     * share the most recent value.
     */
    private static String commonParam = "";
    private Context context;
    /**
     * Formats the request time as a twelve-digit string running from year down to minute, in the
     * device's default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

    public WeatherRequester(Context context) {
        this.context = context;
    }

    public void requestWeather(String city, WeatherCallback callback) {
        requestWeatherAt(city, System.currentTimeMillis(), callback);
    }

    public void requestWeatherAt(String city, long time, WeatherCallback callback) {
        final String date = dateFormat.format(new Date(time));
        HashMap<String, String> params = new HashMap<>();
        params.put("city",Uri.encode(formatCity(city)));
        params.put("date",date);
        commonParam = ComNetParam.getCommonParam();
        // The final URL is base?query&common, and the city and date pairs appear in whatever order
        // HashMap iteration gives.
        ByteArrayGetRequest request = new ByteArrayGetRequest(buildUrl(weatherUrl, params) + "&" + commonParam);
        AILog.d("WeatherContent", buildUrl(weatherUrl, params) + "&" + commonParam);
        HttpTrigger.sendInNoneUIThread(request, new ResponseHandler<byte[]>() {
            @Override
            public void onSuccess(byte[] data, boolean cached) {
                // Decoded with the platform default charset, which is UTF-8 on Android.
                String str = new String(data);
                AILog.i("WeatherContent", "onSuccess(), data:" + str);
                // The callback receives null when the JSON is invalid, when the status is not
                // "2000", or when the data array is empty.
                WeatherData weatherData = WeatherParser.getInstance().parseWeather(str, city);
                callback.onWeatherResult(weatherData);
            }

            @Override
            public void onFailure(int errorCode) {
                AILog.i("WeatherContent", "onFailure():" + errorCode);
                // EMPTY is null, so callers see the same null for a network failure as for an
                // unusable response.
                callback.onWeatherResult(WeatherData.EMPTY);
            }
        });
    }

    public void requestLimit(String city, LimitCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("city",Uri.encode(formatCity(city)));
        commonParam = ComNetParam.getCommonParam();
        ByteArrayGetRequest request =
                new ByteArrayGetRequest(buildUrl(limitUrl, params) + "&" + commonParam);
        AILog.d("WeatherContent", buildUrl(limitUrl, params) + "&" + commonParam);
        HttpTrigger.sendInNoneUIThread(request, new ResponseHandler<byte[]>() {
            @Override
            public void onSuccess(byte[] data, boolean cached) {
                String str = new String(data);
                AILog.i("WeatherContent", "onSuccess(), data:" + str);
                WeatherLimitInfo limitInfo = WeatherParser.getInstance().parseLimit(str, city);
                callback.onLimitResult(limitInfo);
            }

            @Override
            public void onFailure(int errorCode) {
                // Only logged: on a network failure the limit callback is never invoked, unlike
                // the weather path.
                AILog.i("WeatherContent", "onFailure():" + errorCode);
            }
        });
    }

    private static String formatCity(String city) {
        String formatted;
        // Strips a single trailing 市 only when something remains, so a three-character name ending
        // in it becomes two characters. A lone 市, null or empty input passes through unchanged.
        if (!TextUtils.isEmpty(city) && city.endsWith("市") && city.length() > 1) {
            formatted = city.substring(0, city.length() - 1);
        } else {
            formatted = city;
        }
        AILog.d("WeatherContent", "formatCity: " + city + "->" + formatted);
        return formatted;
    }

    private static String buildUrl(String url, HashMap<String, String> params) {
        String argument = buildQuery(params);
        AILog.d("WeatherContent", url + "?" + argument);
        return url + "?" + argument;
    }

    private static String buildQuery(HashMap<String, String> params) {
        String argument = "";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            argument += entry.getKey() + "=" + entry.getValue() + "&";
        }
        // Removes the separator left by the last entry, so two entries give "a=1&b=2". Both
        // callers always add at least one entry.
        if (argument.charAt(argument.length() - 1) == '&') {
            argument = argument.substring(0, argument.length() - 1);
        }
        return argument;
    }

    public interface WeatherCallback {
        void onWeatherResult(WeatherData weatherData);
    }

    /**
     * 限号结果返回回调函数
     */
    public interface LimitCallback {
        void onLimitResult(WeatherLimitInfo weatherLimit);
    }
}
