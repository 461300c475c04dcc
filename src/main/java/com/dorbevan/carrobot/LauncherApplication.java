package com.dorbevan.carrobot;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.dorbevan.ailbs.LbsManager;
import com.dorbevan.carrobot.amap.LocationManager2;
import com.dorbevan.carrobot.kaola.fm.MusicImageLoader;
import com.quavador.aiserver.ServerApplication;
import com.quavador.aiserver.receiver.NetWorkMonitor;
import com.quavador.receiver.SetAecReceiver;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;

/**
 * The launcher's Application: the process-wide Context that the code reaches through the static
 * getters, the lifecycle state that MainActivity sets around its callbacks for the fragments, and the
 * id of the dialog turn that the dialog engine's last task list came with. It extends the speech
 * server's Application, so the speech SDK and services get the same Context, and it starts the
 * modules that nothing else starts.
 */
public class LauncherApplication extends ServerApplication {

	/** MainActivity's lifecycle, as it sets it around each super.onX() (spelled as the callers spell it). */
	public enum TraggerState {
		IDLE, Create, Start, Resume, Pause, Stop, Destory
	}

	private static LauncherApplication instance;

	private TraggerState triggerState = TraggerState.IDLE;
	private final RecordHolder recordHolder = new RecordHolder();
	private final ContextManager contextManager = new ContextManager();
	private NetWorkMonitor netWorkMonitor;
	private boolean modulesStarted;
	private boolean locationRunning;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static LauncherApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public static Context getAppContext() {
		return instance;
	}

	/** From the splash, before startModules: the LBS layer with its area codes, the FM content SDK. */
	public void initModules() {
		LbsManager.getInstance().init(this);
		CommonRequest.getInstanse().init(this);
		MusicImageLoader.getInstance().init(this);
	}

	/**
	 * The position feed, and the receivers that Android 8+ no longer delivers from the manifest,
	 * registered at run time.
	 */
	public void startModules() {
		modulesStarted = true;
		startLocation();
		if (netWorkMonitor == null) {
			netWorkMonitor = new NetWorkMonitor();
			registerReceiver(netWorkMonitor, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION), RECEIVER_EXPORTED);
		}
	}

	/**
	 * MainActivity opened without the splash (from the keep-alive notification) starts the modules
	 * itself; so does the dialog's first message (AppComponents), whichever thread comes first.
	 */
	public synchronized void onMainCreate() {
		if (!modulesStarted) {
			initModules();
			startModules();
		}
	}

	public void onMainStart() {
		startLocation();
	}

	/** MainActivity skips this while a page or the GPS log still needs positions. */
	public void onMainStop() {
		stopLocation();
	}

	public void onMainDestroy() {
		// The position feed still runs when MainActivity stopped on the traffic page; it saves the
		// last position through the area codes, so it stops before they are released.
		stopLocation();
		LbsManager.getInstance().destroy();
		modulesStarted = false;
	}

	public void releaseResources() {
		stopLocation();
		if (netWorkMonitor != null) {
			unregisterReceiver(netWorkMonitor);
			netWorkMonitor = null;
		}
	}

	private synchronized void startLocation() {
		if (!locationRunning) {
			locationRunning = true;
			LocationManager2.getInstance().start(this);
		}
	}

	private synchronized void stopLocation() {
		if (locationRunning) {
			locationRunning = false;
			LocationManager2.getInstance().stop(this);
		}
	}

	public void setTraggerState(TraggerState state) {
		triggerState = state;
	}

	public TraggerState getTriggerState() {
		return triggerState;
	}

	/** Turns the echo canceller on or off through SetAecReceiver, which keeps the setting the recorder reads. */
	public static void setAecEnabled(boolean enabled) {
		Intent intent = new Intent(SetAecReceiver.AEC_ACTION);
		intent.setClassName(instance, SetAecReceiver.class.getName());
		intent.putExtra(SetAecReceiver.SET_AEC, enabled);
		instance.sendBroadcast(intent);
	}

	public RecordHolder getRecordHolder() {
		return recordHolder;
	}

	public ContextManager getContextManager() {
		return contextManager;
	}

	/** The recordId of the last dialog turn whose task list ran. */
	public static class RecordHolder {
		private volatile String recordId;

		public void setRecordId(String recordId) {
			this.recordId = recordId;
		}
	}

	/** The dialog context that the mixed recognizer continues: the last turn's recordId. */
	public class ContextManager {
		public String getContextId() {
			return recordHolder.recordId;
		}
	}
}
