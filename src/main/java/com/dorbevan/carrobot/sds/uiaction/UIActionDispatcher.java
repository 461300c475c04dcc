/*
 * Routes each UIAction to the single registered UIActionListener on the Android main thread. It
 * calls directly when already on that thread and posts to a main-looper Handler otherwise, then
 * notifies the originating SdsTask that it is complete.
 */
package com.dorbevan.carrobot.sds.uiaction;

import android.os.Handler;
import android.os.Looper;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.sds.task.SdsTask;

public final class UIActionDispatcher {
	private static final String TAG = UIActionDispatcher.class
			.getSimpleName();

	private static volatile UIActionDispatcher instance = null;
	private UIActionListener listener = null;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private UIActionDispatcher() {

	}

	public static UIActionDispatcher getInstance() {
		if (instance == null) {
			synchronized (UIActionDispatcher.class) {
				if (instance == null) {
					instance = new UIActionDispatcher();
				}
			}
		}
		return instance;
	}

	public void setListener(final UIActionListener listener) {
		this.listener = listener;
	}

    /**
     * <div class="zh-cn">分发UI动作</div>
     *
     * <div class="en">Respond action dispatch</div>
     */
	public void dispatch(final SdsTask task, final UIAction action) {
		// Comparing loopers detects the main thread. The posted path runs later and reads the
		// listener at run time, so a clearListener in between leaves that action unhandled.
		boolean enteredMainThread = Looper.getMainLooper() == Looper.myLooper();
        if (enteredMainThread) {
		    invokeListener(task, action);
		} else {
		    mainHandler.post(new Runnable() {
		        @Override
		        public void run() {
		            invokeListener(task, action);
		        }
		    });
		}
	}

	private long invokeListener(SdsTask task, UIAction action) {
	    long ts = 0;
	    if (listener == null) {
	        AILog.e(TAG, "ERROR: listener is NULL");
	    } else {
	        listener.onUIAction(action);
	    }
	    
	    // The task is notified whether or not a listener exists. The listener's boolean result is
	    // not checked.
	    if (task != null) {
	        task.notifyComplete();
	    }
	    ts = System.currentTimeMillis();
	    return ts;
	}
	
	public void clearListener() {
		this.listener = null;
	}
}
