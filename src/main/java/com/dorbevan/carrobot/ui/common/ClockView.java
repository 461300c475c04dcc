/*
 * Shows the current time as zero-padded 24-hour "HH : MM" text that refreshes periodically while
 * the view is visible. Visibility and detach callbacks start and stop an AITimer task registered
 * under a per-instance name. The task holds only a weak reference to the view and posts each
 * update to the view's own queue, where updateTime reads the clock and sets the text. The
 * synchronized running flag keeps start and stop from registering or cancelling twice.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.dorbevan.aibase.common.AITimer;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ClockView extends TextView {
	protected static final String TAG = ClockView.class.getName();
	private boolean running = false;
	private boolean colonVisible = true;
	private static final AtomicInteger TIMER_IDS = new AtomicInteger();
	/**
	 * Each instance gets a distinct timer name, e.g. clockViewTimer1 and clockViewTimer2, so
	 * cancelling one clock's timer does not touch another's.
	 */
	private final String timerName = "clockViewTimer" + TIMER_IDS.incrementAndGet();
	
	public ClockView(Context context) {
		super(context);
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView,
			int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// INVISIBLE matches neither branch, so ticking continues while the view is hidden but
		// still laid out.
		if(visibility==View.VISIBLE){
			startTicking();
		}else if(visibility==View.GONE){
			stopTicking();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopTicking();
	}
	
	private synchronized void startTicking(){
		if(!running){
			this.running = true;
			// The text is set directly here, so it is filled before any timer tick arrives.
			updateTime();
			AITimer.getInstance().startTimer(new ClockTask(this), timerName, 0, 1000);
		}
	}
	
	private synchronized void stopTicking(){
		if(running){
			this.running = false;
			AITimer.getInstance().cancelTimer(timerName);
		}
	}
	
	private synchronized  void updateTime() {
		Calendar calendar  = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		colonVisible = !colonVisible;
		StringBuffer sb = new StringBuffer();
		// For example, at 9:05 both fields are padded, giving "09 : 05".
		if(hour<10)
			sb.append("0").append(hour);
		else
			sb.append(hour);
		sb.append(" : ");
		if(minute<10)
			sb.append("0").append(minute);
		else
			sb.append(minute);
		this.setText(sb.toString());
	}

	/**
	 * Static and holding a weak reference, so a pending timer task does not keep the view alive;
	 * once the view is collected, run does nothing.
	 */
	private static class ClockTask extends TimerTask{
		private WeakReference<ClockView> viewRef;
		
		public ClockTask(ClockView clockView) {
			this.viewRef = new WeakReference<ClockView>(clockView);
		}
		

		@Override
        public void run() {
			// Runs on the timer's thread, so the text update is posted to the view; the reference
			// is checked again inside because the view may be collected between posting and
			// running.
			if(viewRef != null && viewRef.get() != null)
	            viewRef.get().post(new Runnable() {
	                
	                @Override
	                public void run() {
	                	if(viewRef != null && viewRef.get()!=null)
	                		viewRef.get().updateTime();
	                }
	            });
        }
		
	}
}
