package com.dorbevan.aibase.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One timer thread for the whole app. Tasks started under a name are kept by that name: starting
 * another task under the same name cancels the one before it, and cancelTimer(name) cancels the
 * task last started under it.
 */
public class AITimer {

	private static volatile AITimer instance;

	private final Timer timer = new Timer("AITimer", true);
	private final Map<String, TimerTask> tasks = new HashMap<String, TimerTask>();

	private AITimer() {
	}

	public static AITimer getInstance() {
		if (instance == null) {
			synchronized (AITimer.class) {
				if (instance == null) {
					instance = new AITimer();
				}
			}
		}
		return instance;
	}

	/** Runs task once after delay ms, in place of any task started under name before. */
	public synchronized void startTimer(TimerTask task, String name, long delay) {
		cancelTimer(name);
		tasks.put(name, task);
		timer.schedule(task, delay);
	}

	/** Runs task every period ms from delay ms on, in place of any task started under name before. */
	public synchronized void startTimer(TimerTask task, String name, long delay, long period) {
		cancelTimer(name);
		tasks.put(name, task);
		timer.schedule(task, delay, period);
	}

	/** Runs task every period ms from delay ms on, under no name: only task.cancel() stops it. */
	public void schedule(TimerTask task, long delay, long period) {
		timer.schedule(task, delay, period);
	}

	/** Cancels the task last started under name; nothing happens when there is none. */
	public synchronized void cancelTimer(String name) {
		TimerTask task = tasks.remove(name);
		if (task != null) {
			task.cancel();
			timer.purge();
		}
	}
}
