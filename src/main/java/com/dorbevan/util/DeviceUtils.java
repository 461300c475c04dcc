/*
 * Static helpers for the launcher: a day or night check, dp-to-pixel and screen width lookups,
 * soft keyboard show and hide, free and total space of a path, and the choice of the offline map
 * directory. isDaytime reads coordinates from StatusModel's CarStatus and falls back to the clock
 * hour. initOfflineMapDir uses getAvailableSize to choose between two storage roots and may set
 * MapsInitializer.sdcardDir, the directory that hasEnoughSpace later measures.
 */
package com.dorbevan.util;

import android.app.Activity;
import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.amap.api.maps.MapsInitializer;
import com.carrobot.android.socketconnect.storage.StorageManager;
import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.CalcSunRiseAndSunSetTools;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.bean.CarStatus;
import com.dorbevan.carrobot.model.StatusModel;

import java.io.File;
import java.util.Calendar;

public class DeviceUtils {
	/**
	 * Hour of day in the device's default time zone, from 0 to 23.
	 */
	public static int getCurrentHour(){
		Calendar cal = Calendar.getInstance();//使用日历类  
        cal.setTimeInMillis(System.currentTimeMillis());//设置时间为系统当前时间  
        return cal.get(Calendar.HOUR_OF_DAY); //当前小时(24小时制)  
	}
	/* 根据经纬度计算日出日落判断是否为白天；
	 * 经纬度为0时，按6:00~18:00为白天处理。
	 */
	public static boolean isDaytime(){
		boolean isDay=false;
		StatusModel status = StatusModel.getInstance();
		CarStatus statusBean=status.getStatusBean();
		double latitude=statusBean.getLatitude();
		double longitude=statusBean.getLongitude();
		// A zero in either coordinate counts as no position, so a real fix on the equator or the
		// prime meridian also takes the clock path.
		if(latitude!=0&&longitude!=0){
			isDay=CalcSunRiseAndSunSetTools.isDay(false,longitude,latitude,null);
		}else{
			AILog.e("Utils", "经纬度为0！");
			int currentHour = getCurrentHour();
			// Hours 6 through 18 inclusive count as day, so 18:59 is day and 19:00 is night.
			if(currentHour>=6&&currentHour<=18){
				isDay=true;
			}
		}
		return isDay;
	}
	
    /**
     * 根据手机分辨率从dp转成px
     * 
     * @param context
     *            context
     * @param dpValue
     *            dpValue
     * @return px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
        // 4.5 + 0.5 = 5.0, so 5px.
        return (int) (dpValue * scale + 0.5f);
    }
	
    public static int getScreenWidth(Context context) {
        // A null context yields 0 instead of throwing.
        if (context == null) {
            return 0;
        }
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
    
    public static void hideSoftInput(Context context, View view) {
        // A null view does nothing; the view's window token tells the input manager which window's
        // keyboard to hide.
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(Context context, View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, 0);
        }
    }

    public static void hideSoftInputFromActivity(Context context) {
		try {
			// The context must be an Activity with a focused view; otherwise the cast or the null
			// focus throws, and the catch leaves the keyboard as it is.
			InputMethodManager inputMethod = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethod.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
    }
    public static long getAvailableSize(String path) {
        File aDirectory = new File(path);
        // A missing directory is created first so StatFs gets an existing path; if StatFs still
        // throws, 0 is returned.
        if (aDirectory != null && !aDirectory.exists()) {
            aDirectory.mkdirs();
        }
        long availableSpare = 0;
        try {
            StatFs stat = new StatFs(path);
            // The long cast keeps the product from overflowing int, e.g. 1,000,000 blocks of 4096
            // bytes is 4,096,000,000, above Integer.MAX_VALUE.
            availableSpare = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableSpare;
    }

    public static long getTotalSize(String path) {
        long total = 0;
        try {
            StatFs stat = new StatFs(path);
            // Unlike getAvailableSize this does not create the path, so a missing path gives 0.
            total = stat.getBlockCount() * (long) stat.getBlockSize();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return total;
    }

    /**
     * Both storage paths come from the application context; the context argument only supplies the
     * package name for the app-specific folder on external storage.
     */
    public static void initOfflineMapDir(Context context) {
        String preStoragePath = StorageManager.getInstance().getStoragePath(LauncherApplication.getAppContext(), false);
        String externalStorage = StorageManager.getInstance().getStoragePath(LauncherApplication.getAppContext(), true);
        String offlineMapDir = preStoragePath;
        // Without external storage the first path is kept with no writability check.
        if (TextUtils.isEmpty(externalStorage)) {
        } else {
            String f = externalStorage + File.separator + "Android" + File.separator + "data" + File.separator
                    + context.getPackageName();
            boolean preWritable = StorageManager.getInstance().isWritable(preStoragePath);
            boolean externalWritable = StorageManager.getInstance().isWritable(f);
            // The first path wins whenever it is writable; the external app folder is used only
            // when it alone is writable.
            if (preWritable && externalWritable) {
                offlineMapDir = preStoragePath;
            } else if (preWritable) {
                offlineMapDir = preStoragePath;
            } else if (externalWritable) {
                offlineMapDir = f;
            } else {
                // Neither is writable: the one with more free space wins, and a tie goes to the
                // external folder; both calls also create their folder if it is missing.
                long preSize = getAvailableSize(preStoragePath);
                long newSize = getAvailableSize(f);
                offlineMapDir = preSize > newSize ? preStoragePath : f;
            }
        }

        // sdcardDir changes only when the chosen path passes checkStoragePath, and then takes
        // StorageManager's offline map dir rather than offlineMapDir itself; otherwise it keeps
        // its earlier value.
        if (StorageManager.getInstance().checkStoragePath(offlineMapDir, false)) {
            MapsInitializer.sdcardDir = StorageManager.getInstance().getOfflineMapDir();
        }

        AILog.d("Utils", "OfflineMap OfflineMapDir:" + MapsInitializer.sdcardDir);
    }

    public static boolean hasEnoughSpace(long size) {
        long availableSize = getAvailableSize(MapsInitializer.sdcardDir);
        // The comparison is strict, so free space exactly equal to size returns false.
        if (availableSize > size) {
            return true;
        }
        return false;

    }
}
