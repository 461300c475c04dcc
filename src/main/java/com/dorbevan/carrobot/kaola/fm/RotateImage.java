/*
 * ImageView that spins its drawable about its centre. start and stop set the requested state, and
 * updateAnimation, also run on view and window visibility changes, keeps the timer running only
 * while spinning is requested and the view, its window and its ancestors are visible. Each timer
 * tick adds 0.5 degrees to angle and posts a redraw, and onDraw rotates the canvas by that angle,
 * so a full turn takes 720 ticks.
 */
package com.dorbevan.carrobot.kaola.fm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.carrobot.R;

import java.util.TimerTask;

public class RotateImage extends ImageView
{
	private boolean visible;
	private boolean running = false; // whether the animation shall be running
	private boolean animating; // whether the animation is going
	private Drawable drawable;
	private float angle = 0;

	private String timerTag;
	private RotateTask timerTask;

	public RotateImage(Context context)
	{
		this(context, null);
	}

	public RotateImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setImageDrawable(context.getResources().getDrawable(R.drawable.ic_music_default));
	}

	private void updateAnimation()
	{
		visible = getVisibility() == View.VISIBLE && getWindowVisibility() == View.VISIBLE;
		if (visible)
		{
			// Walks the parents up to the root view; any ancestor that is not VISIBLE hides the
			// view, and a null parent ends the walk.
			for (ViewParent vp = getParent(); vp != getRootView(); vp = vp.getParent())
			{
				ViewGroup vg = (ViewGroup) vp;
				if (vg == null)
					break;
				if (vg.getVisibility() != View.VISIBLE)
				{
					visible = false;
					break;
				}
			}
		}
		if (visible && running)
		{
			startAnimation();
		}
		else
		{
			stopAnimation();
		}
	}

	private void stopAnimation()
	{
		// The animating guard lets repeated calls pass harmlessly; the matching guard in
		// startAnimation keeps a second timer from starting.
		if (!animating)
		{
			return;
		}
		AILog.d("RotateImage", "stopAnim");
		cancelTimer();
		animating = false;
	}

	private void startAnimation()
	{
		if(animating)
		{
			return;
		}
		startTimer();
		AILog.d("RotateImage", "startAnim");
		animating = true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		drawable = getDrawable();
		if (drawable == null)
		{
			super.onDraw(canvas);
		}
		else
		{
			// Bounds are set to the whole view, so the drawable fills the view and turns about the
			// view's centre.
			drawable.setBounds(0, 0, getWidth(), getHeight());
			canvas.save();
			canvas.rotate(angle, getWidth()/2, getHeight()/2);
			drawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		updateAnimation();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Only the timer stops; running stays set, so a later visibility change restarts the spin.
		stopAnimation();
	}

	public void start()
	{
		if (!running)
		{
			running = true;
			updateAnimation();
		}
	}

	public void stop()
	{
		if (running)
		{
			running = false;
			updateAnimation();
		}
	}
	
	class RotateTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the timer thread, which is why it calls postInvalidate; 0.5 is exact in
			// float, so angle reaches exactly 360 and resets to 0.
			angle += 0.5f;
			if(angle >= 360)
			{
				angle = 0;
			}
			postInvalidate(0,0, getWidth(), getHeight());
		}

	}
	
	private void startTimer()
	{
		timerTask = new RotateTask();
		// The timestamp makes each tag distinct, so cancelTimer cancels only the timer started
		// last.
		timerTag = "RotateImage" + System.currentTimeMillis();
		AITimer.getInstance().startTimer(timerTask, timerTag, 0, 50);
	}
	
	private void cancelTimer()
	{
		// Cancels by the last tag, which startTimer replaces on each start.
		AITimer.getInstance().cancelTimer(timerTag);
	}
}
