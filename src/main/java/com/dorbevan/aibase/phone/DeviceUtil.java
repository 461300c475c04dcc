package com.dorbevan.aibase.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

/** Installed packages, the screen, and the system settings pages the launcher sends the user to. */
public class DeviceUtil {

	/** Whether the package is installed. */
	public static boolean isAPKAvilible(Context context, String packageName) {
		return getInstalledAppInfo(context, packageName) != null;
	}

	/** The installed package's info, or null when it is not installed. */
	public static PackageInfo getInstalledAppInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** This app's versionName. */
	public static String getPackageVersion(Context context) {
		PackageInfo info = getInstalledAppInfo(context, context.getPackageName());
		return info != null ? info.versionName : "";
	}

	/** This app's versionCode. */
	@SuppressWarnings("deprecation")
	public static int getPackageVersionCode(Context context) {
		PackageInfo info = getInstalledAppInfo(context, context.getPackageName());
		return info != null ? info.versionCode : 0;
	}

	/** The display's full size in pixels, system bars included: {width, height}. */
	@SuppressWarnings("deprecation")
	public static int[] getScreenRealResolution(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		return new int[] {dm.widthPixels, dm.heightPixels};
	}

	/** Hides the navigation and status bars; a swipe shows them for a moment. */
	@SuppressWarnings("deprecation")
	public static void hideBottomUIMenu(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/** Whether this app's accessibility service of that class name is switched on in the settings. */
	public static boolean isAccessibilityServiceEnable(Context context, String serviceClassName) {
		String enabled = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (TextUtils.isEmpty(enabled)) {
			return false;
		}
		for (String entry : enabled.split(":")) {
			ComponentName cn = ComponentName.unflattenFromString(entry);
			if (cn != null && cn.getPackageName().equals(context.getPackageName())
					&& cn.getClassName().equals(serviceClassName)) {
				return true;
			}
		}
		return false;
	}

	public static void startAccessibilityActivity(Context context) {
		startActivity(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
	}

	/** This app's page in the system's application settings. */
	public static void startApplicationSetActivity(Context context) {
		startActivity(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", context.getPackageName(), null)));
	}

	/** MIUI's battery-saver page for this app; the application settings page where there is none. */
	public static void startMiuiPowerOffSetActivity(Context context) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName("com.miui.powerkeeper",
				"com.miui.powerkeeper.ui.HiddenAppsConfigActivity"));
		intent.putExtra("package_name", context.getPackageName());
		intent.putExtra("package_label", context.getApplicationInfo().loadLabel(context.getPackageManager()));
		try {
			startActivity(context, intent);
		} catch (ActivityNotFoundException e) {
			startApplicationSetActivity(context);
		}
	}

	/** The system's screen-casting (Wi-Fi display) settings. */
	public static void startWifiDisplayActivity(Context context) {
		startActivity(context, new Intent(Settings.ACTION_CAST_SETTINGS));
	}

	private static void startActivity(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
