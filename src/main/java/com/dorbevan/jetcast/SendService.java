/*
 * Android service that runs a TcpSendThread built around the SDK manager of the shared
 * CastManager. The manager starts and stops this service from its SDK callbacks.
 */
package com.dorbevan.jetcast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelteza.lib.util.PeltezaSdkManager;

public class SendService extends Service {

	TcpSendThread sendThread;
	PeltezaSdkManager sdkManager = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// createSdkManager must already have run on the shared CastManager, or the thread receives
		// a null SDK manager.
		sdkManager = CastManager.getInstance(getApplicationContext()).getSdkManager();
		
		sendThread = new TcpSendThread(sdkManager);

		Log.d("JCService", "onCreate() executed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("JCService", "onStartCommand() executed");
		// Repeated start commands do not start the thread again while it is still running.
		if(!sendThread.isAlive())
			sendThread.start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		sendThread.stopSending();
		
		Log.d("JCService", "onDestroy() executed");
	}
}
