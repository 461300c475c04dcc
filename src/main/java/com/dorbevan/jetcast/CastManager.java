/*
 * Holds the screen-casting state: the views a UI registers, a copy of the map image, navigation
 * and stop flags, and send statistics. createSdkManager builds the PeltezaSdkManager, whose
 * callbacks start or stop SendService. startManager and stopAll start and stop the socket server,
 * and stopAll also requires the SDK manager to exist. When the SDK stops its service while not
 * navigating and before stopAll has run, the manager restarts itself 500 ms later on the current
 * view.
 */
package com.dorbevan.jetcast;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.pelteza.lib.util.PeltezaSdkManager;
import com.dorbevan.carrobot.ui.navigation.ExtendsAMapView;
import com.dorbevan.util.PrefHelper;

public class CastManager {

	private static CastManager instance = null;
	PeltezaSdkManager sdkManager = null;
	private View mainView = null;
	private ExtendsAMapView mapView = null;
	private View naviView = null;
	
	private View homeView = null;
	private View homeNaviView = null;

	/**
	 * Gates updateMapBitmap: images are stored only after setReady(true). The field is read and
	 * written under this object's lock.
	 */
	private Boolean ready = false;

	private Bitmap mapBitmap = null;

	private boolean active = false;
	private boolean running = false;
	private boolean navigating = false;
	private boolean paused = false;
	private boolean stopped = false;
	/**
	 * stopRequested is set by markStopRequested, by stopAll and on TCP close, while stopped is set
	 * only by stopAll. Only stopped blocks the automatic restart.
	 */
	private boolean stopRequested = false;

	private long elapsedMillis = 0;
	private long startTime = 0;
	private int sendCount = 0;
	private int retryCount = 0;

	private SocketServerManager socketServer = new SocketServerManager();

	private final Context context;

	public CastManager(Context context) {
		// Keeps the application context, which is used to start and stop SendService and to read
		// preferences.
		this.context = context.getApplicationContext();
	}

	/**
	 * Clears only the statistics; the state flags and the views stay as they are.
	 */
	public void reset()
	{
		elapsedMillis = 0;
		startTime = 0;
		sendCount = 0;
		retryCount = 0;
	}

	public int getSendCount() {
		return sendCount;
	}

	public int getElapsedMinutes() {
		// Counts whole minutes, truncated: 150000 ms gives 150 s and then 2.
		return (int) (elapsedMillis / 1000 / 60);
	}

	public void countSend() {
		sendCount += 1;
	}

	public void addElapsed(long n) {
		elapsedMillis += n;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isPaused() {
		return paused;
	}
	
	public View getNaviView() {
		return naviView;
	}
	
	public void setMuted(boolean muted) {
	}
	
	public void setNavigating(boolean navigating) {
		this.navigating = navigating;
	}
	
	public boolean isNavigating() {
		return navigating;
	}
	
	public boolean isDeviceSupported() {
		return PrefHelper.isNaviMapMode(context);
	}
	
	public boolean isMapActive() {
		if (!navigating) {
			return false;
		} else {
			return active;
		}
	}

	public synchronized Bitmap getMapBitmap() {
		return mapBitmap;
	}

	/**
	 * Stores a copy of the given bitmap only once setReady(true) has been called, and drops
	 * earlier images. The copy is made under the same lock that getMapBitmap takes.
	 */
	public void updateMapBitmap(Bitmap _bitmap) {
		Log.e("JCmanager", "set current map");

		synchronized (this) {
			if (ready) {
				mapBitmap = Bitmap.createBitmap(_bitmap);

				Log.e("JCmanager", "mGetMap notify");
			}
		}
	}

	public void setReady(boolean ready) {
		synchronized (this) {
			this.ready = ready;
		}
	}
	
	/**
	 * Picks the most specific registered view: home navigation first, then home, then main, or
	 * null when none is set.
	 */
	public View getCurrentView() {
		if (homeNaviView != null) {
			return homeNaviView;
		} else if (homeView != null) {
			return homeView;
		} else if (mainView != null) {
			return mainView;
		}
		return null;
	}

	public PeltezaSdkManager getSdkManager() {
		return this.sdkManager;
	}


	public void setHomeNaviView(View view)
	{
		// Replaces the view when it differs, and always accepts null so the view can be cleared.
		// Setting the same view again changes nothing.
		if (view == null || ( view != null && !view.equals(this.homeNaviView)) ) {
			Log.d("JCmanager", "setView4Home4Navi ..." + view);
			homeNaviView = view;
		}
	}

	public void setHomeView(View view)
	{
		if (view == null || ( view != null && !view.equals(this.homeView)) ) {
			Log.d("JCmanager", "setView4Home ..." + view);
			homeView = view;
		}
	}

	public boolean isStopped(){
		return this.stopped;
	}
	
	public void startManager()
	{
		Log.d("JCmanager", "start");
		
		// Both stop flags are cleared before the socket server starts, so a restart posted by
		// onNotifyStopService resumes casting.
		this.stopped = false;
		this.stopRequested = false;
		socketServer.start(-1);
	}
	
	public void markStopRequested()
	{
		Log.d("JCmanager", "stop");
		this.stopRequested = true;
	}
	
	public void stopAll()
	{
		Log.d("JCmanager", "stop");

		this.stopped = true;
		this.stopRequested = true;
		
		socketServer.stop();
		
		sdkManager.stopNavi();
	}

	private void startSendService() {
		Log.d("JCmanager", "startSendService");

		Intent svc = new Intent(context, SendService.class);
		context.startService(svc);
	}

	private void stopSendService() {
		Log.d("JCmanager", "stopSendService");

		Intent svc = new Intent(context, SendService.class);
		context.stopService(svc);
	}



	public void createSdkManager() {
		Log.d("JCmanager", "createSdkManager");
		// Creates and initialises the SDK manager only once, and later calls do nothing.
		if (sdkManager == null) {
			sdkManager = new PeltezaSdkManager(context) {

				@Override
				public void onNotifyStartService() {
					Log.e("JCmanager", "............. onNotifyStartService");
					
					startSendService();
				}

				@Override
				public void onNotifyGetUuidFailed() {

				}

				@Override
				public void onNotifyGetUuidSuccess() {

				}

				@Override
				public void onNotifyConnectTimeout() {
					Log.e("JCmanager", "............. onNotifyConnectTimeout");
				}

				@Override
				public void onNotifyStopService() {
					Log.e("JCmanager", "............. onNotifyStopService");

					stopSendService();
					
					// restart shortly afterwards unless navigating or stopped on purpose
			    	if (!CastManager.getInstance(null).isNavigating()) {
	    				if (!stopped) {
	    					// The restart is posted on the current view 500 ms later and skipped
	    					// entirely when no view is set.
	    					if (getCurrentView() != null) {
	    						getCurrentView().postDelayed(new Runnable() {
			    					public void run() {
			    						CastManager.getInstance(null).startManager();
			    					}
	    						}, 500);
	    					}
	    				}
	    			}
				}

				@Override
				public void onNotifyChangeWAndH(short w, short h) {
					Log.e("JCmanager", "............. onNotifyChangeWAndH");
					Log.d("JCmanager", "onNotifyChangeWAndH XXXXXXXXXXXXXXXXX: w" + w + ",h:" + h);
				}

				@Override
				public void onNotifyNeedPair() {
					Log.i("JCmanager", "need pair....");

				}

				@Override
				public void onNotifyTcpClose() {
					Log.e("JCmanager", "............. onNotifyTcpClose");

					// A closed TCP link ends navigation and records a stop request but leaves
					// stopped false, so a later service stop can still trigger the restart.
					setNavigating(false);
					
					markStopRequested();
				}

			};

			sdkManager.init();

		}
	}

	/**
	 * Creates the instance on the first call and ignores the context on later calls, which is why
	 * the callbacks can pass null. The first call needs a non-null context, because the
	 * constructor reads it.
	 */
	public static CastManager getInstance(Context context) {
		if (instance == null) {
			instance = new CastManager(context);
		}

		return instance;
	}

}
