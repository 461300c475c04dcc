/*
 * Raises or lowers the volume through a new FmAudioManager, as the data field of the task data
 * says, then reports completion.
 */
package com.dorbevan.carrobot.sds.task;

import android.text.TextUtils;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.kaola.fm.FmAudioManager;

import org.json.JSONObject;

public class VolumeChangeTask extends SdsTask {
	public VolumeChangeTask(String name, String state, JSONObject data) {
		super(name, state, data);
		AILog.d("SdsVolumChangeTask","SdsVolumChangeTask new create");
		setType(SdsTask.TASK_VOLUME_CHANGE);
	}
	@Override
	public void cancel() {

	}

	@Override
	public void onEvent(Object data) {

	}

	@Override
	public void execute() {
		
		FmAudioManager audioManager = new FmAudioManager();
		// Reads the key data inside the task's data object. Any value other than volumeup or
		// volumedown changes nothing, but the task still completes.
		String state = this.getData().optString("data");
		AILog.d("SdsVolumChangeTask","execute"+state);
		if (TextUtils.equals("volumeup", state)) {
			audioManager.raiseVolume();
			AILog.d("SdsVolumChangeTask","up");
		}
		if (TextUtils.equals("volumedown", state)) {
			audioManager.lowerVolume();
			AILog.d("SdsVolumChangeTask","down");
		}
		super.notifyComplete();
	}
}
