/*
 * send and sendInNoneUIThread differ only in the flag that setResponseHandler stores on the
 * request before it is queued. The Delivery reads that flag later to choose the thread on which
 * volley's answer reaches the handler. The queue is built and started on the first send and is
 * then shared by every later call.
 */
package com.dorbevan.aibase.http.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.dorbevan.aibase.AiBase;
import com.dorbevan.aibase.http.base.BaseRequest;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends requests through one volley RequestQueue (disk cache under the app's cache dir). send
 * calls the handler on the main thread, sendInNoneUIThread on a worker thread of its own.
 */
public class HttpTrigger {

	private static RequestQueue queue;

	public static void send(BaseRequest<?> request, ResponseHandler<?> handler) {
		enqueue(request, handler, true);
	}

	public static void sendInNoneUIThread(BaseRequest<?> request, ResponseHandler<?> handler) {
		enqueue(request, handler, false);
	}

	private static void enqueue(BaseRequest<?> request, ResponseHandler<?> handler, boolean uiThread) {
		// The handler and flag are set before add because a dispatcher may pick up the request as
		// soon as it is queued.
		request.setResponseHandler(handler, uiThread);
		getQueue().add(request);
	}

	/**
	 * Synchronized so that two first callers cannot build two queues; 4 is the number of network
	 * threads.
	 */
	private static synchronized RequestQueue getQueue() {
		if (queue == null) {
			Context context = AiBase.getInst().getContext();
			queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
					new BasicNetwork(new HurlStack()), 4, new Delivery());
			queue.start();
		}
		return queue;
	}

	/** Hands each answer to the main thread or to the worker thread, as its request was sent. */
	private static class Delivery implements ResponseDelivery {
		private final ResponseDelivery ui = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
		/**
		 * A single daemon thread delivers worker-thread answers one after another and does not
		 * keep the process alive.
		 */
		private final ResponseDelivery worker = new ExecutorDelivery(Executors.newSingleThreadExecutor(
				new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "HttpTrigger-delivery");
						t.setDaemon(true);
						return t;
					}
				}));

		private ResponseDelivery of(Request<?> request) {
			// Every request in this queue arrives through enqueue, so the cast always holds.
			return ((BaseRequest<?>) request).isDeliverOnUiThread() ? ui : worker;
		}

		@Override
		public void postResponse(Request<?> request, Response<?> response) {
			of(request).postResponse(request, response);
		}

		@Override
		public void postResponse(Request<?> request, Response<?> response, Runnable runnable) {
			of(request).postResponse(request, response, runnable);
		}

		@Override
		public void postError(Request<?> request, VolleyError error) {
			of(request).postError(request, error);
		}
	}
}
