/*
 * Runs a capture loop on its own thread that, while CastManager reports running, captures the
 * current view about every 200 ms. Each JPEG frame comes back through onData on this same thread,
 * which marks navigation active and hands the bytes to the SDK manager's sendData. stopSending
 * sets a volatile flag that is checked once per cycle.
 */
package com.dorbevan.jetcast;

import android.util.Log;

import com.pelteza.lib.util.PeltezaSdkManager;

public class TcpSendThread extends Thread implements ScreenCapture.DataCallback {
	PeltezaSdkManager sdkManager=null;
	ScreenCapture screenCapture=new ScreenCapture();

	private volatile boolean stopped=false;
	private static int sendIntervalMs=200;

	public TcpSendThread(PeltezaSdkManager sdkManager) {
		this.sdkManager = sdkManager;
	}

	public void stopSending(){
		Log.d("JCTcpSendThread","stopTcp");
		stopped=true;
	}

	@Override
	public void run() {
		Log.d("JCTcpSendThread","sendfile thread run");
		screenCapture.setListener(this);

		while (!stopped) {
			long totalSpan = 0;
			long st=0, et=0;
			if (CastManager.getInstance(null).isRunning()) {
				st=System.currentTimeMillis();
				screenCapture.captureView(CastManager.getInstance(null).getCurrentView());
				et=System.currentTimeMillis();
				totalSpan=et-st;
			}

			try {
				// A 150 ms capture leaves a 50 ms sleep; a capture of 200 ms or more goes straight
				// on, and an idle CastManager gives the full 200 ms.
				if (totalSpan < sendIntervalMs) {
					Thread.sleep(sendIntervalMs - totalSpan);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onData(byte[] data, int nLen) {
		if (data==null) return;

		CastManager.getInstance(null).setNavigating(true);
		sdkManager.sendData(data,data.length);
	}
}
