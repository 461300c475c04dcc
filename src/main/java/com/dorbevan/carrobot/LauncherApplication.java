package com.dorbevan.carrobot;

import android.content.Context;
import android.content.Intent;

import com.quavador.aiserver.ServerApplication;
import com.quavador.receiver.SetAecReceiver;

/**
 * The launcher's Application: the process-wide Context that the code reaches through the static
 * getters, the lifecycle state that MainActivity sets around its callbacks for the fragments, and the
 * id of the dialog turn that the dialog engine's last task list came with.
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

	public static Context a() {
		return instance;
	}

	public static Context b() {
		return instance;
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
