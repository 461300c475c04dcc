package com.dorbevan.aibase.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** One short toast at a time: a new text replaces the one showing. Callable from any thread. */
public class ToastUtils {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static Toast toast;

	public static void showToast(final Context context, final String text) {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
				}
				toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	/** Hides the toast showing and drops it. */
	public static void release() {
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (toast != null) {
					toast.cancel();
					toast = null;
				}
			}
		});
	}
}
