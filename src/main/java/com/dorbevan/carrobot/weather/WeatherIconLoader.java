/*
 * Resolves weather codes to icon bitmaps from the app's assets and to description text from an
 * in-memory table. A lazily created singleton fills the shared code table once in its constructor.
 * After that, loadIcon and getDescription only read it, and the view calls both with the same
 * code.
 */
package com.dorbevan.carrobot.weather;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class WeatherIconLoader {
    private static volatile WeatherIconLoader instance;
    /**
     * A static table keyed by two-digit code strings and filled by the constructor; the singleton
     * keeps it from being filled more than once.
     */
    private static HashMap<String, String> descriptions = new HashMap<>();

    private WeatherIconLoader() {
        initDescriptions();
    }

    public static WeatherIconLoader getInstance() {
        if (instance == null) {
            synchronized (WeatherIconLoader.class) {
                if (instance == null) {
                    instance = new WeatherIconLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null without throwing when the code is "99", when the asset cannot be opened, or
     * when BitmapFactory cannot decode it; the view hides the icon in each of these cases.
     */
    public Bitmap loadIcon(String weatherCode, Context context) {
        Bitmap bitmap = null;
        if (!"99".equals(weatherCode)) {
            AssetManager assetManager = context.getResources().getAssets();
            InputStream is = null;
            try {
                is = assetManager.open(iconPath(weatherCode));
                bitmap = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally, so it is released whether or not decoding
                // produced a bitmap.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    private String iconPath(String weatherCode) {
        // Puts a zero before the code, so "07" gives weather_icon/ic_weather_007.png and "53"
        // gives weather_icon/ic_weather_053.png.
        return "weather_icon/ic_weather_0" + weatherCode + ".png";
    }

    private void initDescriptions() {
        descriptions.put("00", "晴");
        descriptions.put("01", "多云");
        descriptions.put("02", "阴");
        descriptions.put("03", "阵雨");
        descriptions.put("04", "雷阵雨");
        descriptions.put("05", "雷阵雨伴有冰雹");
        descriptions.put("06", "雨夹雪");
        descriptions.put("07", "小雨");
        descriptions.put("08", "中雨");
        descriptions.put("09", "大雨");
        descriptions.put("10", "暴雨");
        descriptions.put("11", "大暴雨");
        descriptions.put("12", "特大暴雨");
        descriptions.put("13", "阵雪");
        descriptions.put("14", "小雪");
        descriptions.put("15", "中雪");
        descriptions.put("16", "大雪");
        descriptions.put("17", "暴雪");
        descriptions.put("18", "雾");
        descriptions.put("19", "冻雨");
        descriptions.put("20", "沙尘暴");
        descriptions.put("21", "小到中雨");
        descriptions.put("22", "中到大雨");
        descriptions.put("23", "大到暴雨");
        descriptions.put("24", "暴雨到大暴雨");
        descriptions.put("25", "大暴雨到特大暴雨");
        descriptions.put("26", "小到中雪");
        descriptions.put("27", "中到大雪");
        descriptions.put("28", "大到暴雪");
        descriptions.put("29", "浮沉");
        descriptions.put("30", "扬沙");
        descriptions.put("31", "强沙尘暴");
        descriptions.put("53", "霾");
        descriptions.put("99", "无");
    }

    /**
     * Returns null for a null or empty code and for any code missing from the table, such as "32".
     * "99" has an entry even though loadIcon returns no bitmap for it.
     */
    public String getDescription(String weatherCode) {
        if (!TextUtils.isEmpty(weatherCode)) {
            return descriptions.get(weatherCode);
        }
        return null;
    }

}
