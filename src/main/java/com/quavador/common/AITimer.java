/*
 * Schedules named one-shot tasks on a single shared Timer. A static map from name to task lets a
 * new task replace, or a caller cancel, the pending task with the same name.
 */
package com.quavador.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AITimer extends Timer {

	private static AITimer mTimer;
	private static Map<String, TimerTask> mTaskMap = new HashMap<String, TimerTask>();

	private AITimer() {
		super();
	}

	public static Timer getInstance() {

		if (mTimer == null) {
			mTimer = new AITimer();
		}

		return mTimer;
	}

	/**
	 * Scheduling a name that is already pending cancels the earlier task first. The time value is
	 * the Timer delay in milliseconds.
	 */
	public void startTimer(TimerTask timerTask, String name, int time) {

		TimerTask preTask = mTaskMap.get(name);

		if (preTask != null) {
			preTask.cancel();
			mTaskMap.remove(name);
		}
		mTaskMap.put(name, timerTask);
		try {
			mTimer.schedule(timerTask, time);
		} catch (IllegalStateException e) {
			mTimer = new AITimer();
			try {
				mTimer.schedule(timerTask, time);
			} catch (IllegalStateException e2) {
				mTaskMap.remove(name);
				e2.printStackTrace();
			}
		}
		
	}

	/**
	 * An unknown name does nothing.
	 */
	public void cancelTimer(String name) {
		TimerTask task = mTaskMap.get(name);

		if (task != null) {
			task.cancel();
			mTaskMap.remove(name);
		}

	}
}
