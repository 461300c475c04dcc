package com.dorbevan.aibase.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The shared pool for work that must not run on the caller's thread. */
public class ThreadPoolManager {

	private static volatile ThreadPoolManager instance;

	private final ExecutorService executor = Executors.newCachedThreadPool();

	private ThreadPoolManager() {
	}

	public static ThreadPoolManager getInstance() {
		if (instance == null) {
			synchronized (ThreadPoolManager.class) {
				if (instance == null) {
					instance = new ThreadPoolManager();
				}
			}
		}
		return instance;
	}

	public void addAsyncTask(Runnable task) {
		executor.execute(task);
	}
}
