/*
 * Builds the settings screen from the preference resource, fills in the version and device-id
 * summaries, and listens to the default SharedPreferences while the activity lives. Changes to
 * three keys are handled: one switches the map source, one copies the debug flag into
 * AppPaths.isDebugMode, and one makes sure the track directory exists.
 */
package com.dorbevan.carrobot.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.carrobot.android.socketconnect.storage.StorageManager;
import com.dorbevan.aibase.phone.DeviceUtil;
import com.dorbevan.carrobot.LauncherApplication;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.AppPaths;

import java.io.File;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // This registration is paired with the unregister in onDestroy, so the listener does not
        // outlive the activity.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        findPreference("version").setSummary(DeviceUtil.getPackageVersion(getApplicationContext()));
        findPreference("user_id").setSummary(com.quavador.common.Util.getDid(getApplicationContext()));
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any change to this key, whatever its new value, sets the map source to AutoNavi.
		if("is_use_baidu_naiv".equals(key)){
			MapEnv.setMapSource(LauncherApplication.getInstance(), MapEnv.MapSource.AutoNavi);			
		}else if("is_open_debug_mode".equals(key)){
			AppPaths.isDebugMode = sharedPreferences.getBoolean("is_open_debug_mode", false);
		}else if("track_call_back".equals(key)){
			try {
				// The path is the storage root plus "/carrobot/track/". Any exception, including
				// one from mkdirs, is only printed.
				String track = StorageManager.getInstance().getStoragePath(LauncherApplication.getContext(),false)
						+ "/carrobot" + "/track/";
				File ft = new File(track);
				if (!ft.exists()) {
					ft.mkdirs();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 判断是否打开调试模式
	 */
	public static boolean isDebugModeEnabled(Context context) {
		// Reads the same key and default as the listener, so callers can check the flag without
		// opening this activity.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean("is_open_debug_mode",
				false);
	}

}
