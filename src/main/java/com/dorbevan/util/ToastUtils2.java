/*
 * Shows toasts from text or string resources through one Toast kept in a static field. The first
 * call creates it from the application instance; later calls change its text and duration and show
 * the same object again.
 */
package com.dorbevan.util;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.dorbevan.carrobot.LauncherApplication;

public class ToastUtils2 {
	private static Handler handler=new Handler(Looper.getMainLooper());
	public static void show(final CharSequence message) {
		showWithDuration(message,Toast.LENGTH_SHORT);
	}
	public static void show(@StringRes int resId) {
		showRes(resId,Toast.LENGTH_SHORT);
	}
	private static void showRes(@StringRes int resId, int duration) {
		// The text is looked up through the application instance, so callers need no Context.
		showWithDuration(LauncherApplication.getInstance().getResources().getText(resId).toString(), duration);
	}
	private static boolean isCancelPending = false;
	private static void showWithDuration(CharSequence text, int duration) {
		if (isCancelPending) {
			cancel();
		}
		// toast is null before first use and after cancel(); otherwise the existing toast is
		// updated in place.
		if (toast == null) {
			toast = Toast.makeText(LauncherApplication.getInstance(), text, duration);
		} else {
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}
	private static void cancel() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
	private static Toast toast;
}
