/*
 * Shows the current local time as zero-padded "HH : MM" and keeps it updated while the view is
 * shown. Becoming VISIBLE or INVISIBLE starts a one-second repeating AITimer job keyed by this
 * view's toString(), and GONE or detaching cancels it. Each tick runs on the timer thread and then
 * posts refreshTime through View.post, so setText runs on the UI thread.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.TimerTask;

public class ClockView4JC extends TextView {

	protected static final String TAG = ClockView4JC.class.getSimpleName();

	/**
	 * Guarded by the synchronized start and stop methods, so a second start does not schedule a
	 * duplicate timer.
	 */
	private boolean clockStarted = false; // 定时器启动状态
	private boolean colonVisible = true;

	public ClockView4JC(Context context) {
		super(context);
	}

	public ClockView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClockView4JC(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		switch (visibility) {
		case VISIBLE:
		case INVISIBLE:
			startShowClock();
			break;
		case GONE:
			stopShowClock();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopShowClock();
	}

	public synchronized void startShowClock() {
		AILog.d(TAG, "startShowClock clockStarted:" + clockStarted + ",class:" + this);
		if (!clockStarted) {
			clockStarted = true;
			refreshTime();
			// The key is toString(), so stopShowClock must cancel with the same string. The
			// timer's first run has no delay and follows the direct refreshTime call above.
			AITimer.getInstance().startTimer(new ClockRefreshTask(this), toString(), 0, 1000);
		}
	}

	public synchronized void stopShowClock() {
		AILog.d(TAG, "stopShowClock clockStarted:" + clockStarted + ",class:" + this);
		if (clockStarted) {
			clockStarted = false;
			AITimer.getInstance().cancelTimer(toString());
		}
	}

	private synchronized void refreshTime() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		colonVisible = !colonVisible;
		StringBuffer buffer = new StringBuffer();
		// Pads single-digit values, so 9:05 renders as "09 : 05".
		if (hour < 10) {
			buffer.append("0").append(hour);
		} else {
			buffer.append(hour);
		}
		buffer.append(" : ");
		if (minute < 10) {
			buffer.append("0").append(minute);
		} else {
			buffer.append(minute);
		}
		try {
			setText(buffer.toString());
			AILog.d(TAG, "refreshTime time:" + buffer.toString() + ",class:" + this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static class ClockRefreshTask extends TimerTask {

		/**
		 * A soft reference lets the view be reclaimed while the timer still holds this task; run
		 * then does nothing once the view is gone.
		 */
		private SoftReference<ClockView4JC> clockRef;

		public ClockRefreshTask(ClockView4JC clockView4JC) {
			clockRef = new SoftReference<ClockView4JC>(clockView4JC);
		}

		@Override
		public void run() {
			ClockView4JC clock = clockRef != null ? clockRef.get() : null;
			if (clock != null) {
				clock.post(new Runnable() {
					@Override
					public void run() {
						// Read again inside the posted Runnable because the view may be released
						// between posting and running.
						ClockView4JC clock = clockRef != null ? clockRef.get() : null;
						if (clock != null) {
							clock.refreshTime();
						}
					}
				});
			}
		}
	}

}
