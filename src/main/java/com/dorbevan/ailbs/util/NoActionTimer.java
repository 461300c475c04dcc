/*
 * Calls a listener once the timeout passes with no reset, using the shared AITimer with the timer
 * tag as the key. start stores the listener and schedules a task; reset cancels and reschedules
 * under the same tag, keeping the listener; cancel stops the timer and drops the listener.
 */
package com.dorbevan.ailbs.util;

import android.util.Log;

import com.dorbevan.aibase.common.AITimer;

import java.util.TimerTask;

public class NoActionTimer {
	private ActionListener listener;
	private String timerTag;
	private long timeoutMillis;
	
	public NoActionTimer(String timerTag, long timeoutMillis) {
		this.timerTag = timerTag;
		this.timeoutMillis = timeoutMillis;
	}
	
	public void start(ActionListener listener) {
		this.listener = listener;
        Log.i("NoActionOutTimer","add new Timer"+timerTag);
        AITimer.getInstance().startTimer(new TimeoutTask(), timerTag, timeoutMillis);
	}
	
	public void cancel() {
        Log.i("NoActionOutTimer","remove Timer"+timerTag);
        AITimer.getInstance().cancelTimer(timerTag);
		// With the listener cleared, a task that still fires after cancel does nothing.
		listener = null;
	}
	
	public void reset() {
		// An exception from cancelling is only logged, and the timer is started again regardless.
		try {
            Log.i("NoActionOutTimer","actionDo cancel Timer"+timerTag);
			AITimer.getInstance().cancelTimer(timerTag);
		} catch (Exception e) {
            Log.i("NoActionOutTimer",e.getMessage());
		}
        Log.i("NoActionOutTimer","actionDo add Timer"+timerTag);
		AITimer.getInstance().startTimer(new TimeoutTask(), timerTag, timeoutMillis);
	}
	
    public interface ActionListener {
        void onTimeout();
    }
    
    class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// The field is read once, so a concurrent cancel cannot null it between the check and
			// the call.
			ActionListener current = listener;
			if(current != null)
				current.onTimeout();
		}
    }
}
