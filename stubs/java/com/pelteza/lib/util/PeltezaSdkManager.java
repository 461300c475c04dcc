package com.pelteza.lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the Pelteza screen-projection SDK's manager, with what com.dorbevan.jetcast
 * (CastManager, SendService, TcpSendThread) calls. No projection receiver can be had here, so the
 * session is held on this side: init() starts it and reports, on the main thread, the device id
 * (onNotifyGetUuidSuccess), the start of the sending service (onNotifyStartService) and the
 * receiver's size, taken from the context's display (onNotifyChangeWAndH). sendData() takes each
 * JPEG frame, counts it and writes the latest to cacheDir/pelteza/frame.jpg. stopNavi() ends the
 * session: onNotifyTcpClose, then onNotifyStopService.
 */
public abstract class PeltezaSdkManager {
	private static final String TAG = "PeltezaSdk";

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean started;
	private long frames;
	private long bytes;

	public PeltezaSdkManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public abstract void onNotifyStartService();

	public abstract void onNotifyStopService();

	public abstract void onNotifyGetUuidFailed();

	public abstract void onNotifyGetUuidSuccess();

	public abstract void onNotifyConnectTimeout();

	public abstract void onNotifyChangeWAndH(short w, short h);

	public abstract void onNotifyNeedPair();

	public abstract void onNotifyTcpClose();

	public void init() {
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					return;
				}
				started = true;
				onNotifyGetUuidSuccess();
				onNotifyStartService();
				onNotifyChangeWAndH((short) dm.widthPixels, (short) dm.heightPixels);
			}
		});
	}

	/** Takes one frame of nLen bytes; frames sent outside a session are dropped, as with no link. */
	public void sendData(byte[] data, int nLen) {
		if (!started) {
			Log.w(TAG, "frame of " + nLen + " bytes dropped: no session");
			return;
		}
		File dir = new File(context.getCacheDir(), "pelteza");
		File tmp = new File(dir, "frame.tmp");
		try {
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				out.write(data, 0, nLen);
			} finally {
				out.close();
			}
			if (!tmp.renameTo(new File(dir, "frame.jpg"))) {
				throw new IOException("cannot rename " + tmp);
			}
		} catch (IOException e) {
			Log.e(TAG, "frame not written", e);
			return;
		}
		synchronized (this) {
			frames++;
			bytes += nLen;
		}
		Log.d(TAG, "frame " + frames + ": " + nLen + " bytes, " + bytes + " in all");
	}

	public void stopNavi() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				started = false;
				Log.i(TAG, "session ended after " + frames + " frames");
				onNotifyTcpClose();
				onNotifyStopService();
			}
		});
	}
}
