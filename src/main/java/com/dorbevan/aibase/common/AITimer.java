package com.dorbevan.aibase.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One timer thread for the whole app. Tasks started under a name are kept by that name: several
 * tasks may run under one name (views of one kind share theirs), starting one cancels none, and
 * cancelTimer(name) cancels every task started under it.
 */
public class AITimer {

	private static volatile AITimer instance;

	private final Timer timer = new Timer("AITimer", true);
	private final Map<String, List<TimerTask>> tasks = new HashMap<String, List<TimerTask>>();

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

	/** Runs task once after delay ms, beside any task started under name before. */
	public synchronized void startTimer(TimerTask task, String name, long delay) {
		named(name).add(task);
		timer.schedule(task, delay);
	}

	/** Runs task every period ms from delay ms on, beside any task started under name before. */
	public synchronized void startTimer(TimerTask task, String name, long delay, long period) {
		named(name).add(task);
		timer.schedule(task, delay, period);
	}

	/** Runs task every period ms from delay ms on, under no name: only task.cancel() stops it. */
	public void schedule(TimerTask task, long delay, long period) {
		timer.schedule(task, delay, period);
	}

	/** Cancels every task started under name; nothing happens when there is none. */
	public synchronized void cancelTimer(String name) {
		List<TimerTask> named = tasks.remove(name);
		if (named != null) {
			for (TimerTask task : named) {
				task.cancel();
			}
			timer.purge();
		}
	}

	private List<TimerTask> named(String name) {
		List<TimerTask> named = tasks.get(name);
		if (named == null) {
			named = new ArrayList<TimerTask>();
			tasks.put(name, named);
		}
		return named;
	}
}
