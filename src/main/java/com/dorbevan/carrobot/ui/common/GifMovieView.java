/*
 * Plays an animation decoded into an android.graphics.Movie, scaled down to fit the measure
 * constraints and centred in the view. onMeasure picks one uniform scale and size, and onLayout
 * derives the centring offsets. onDraw advances the frame time from the uptime clock and schedules
 * another draw while unpaused and visible. Pausing freezes the frame time; resuming shifts the
 * start time so playback continues from that frame. Visibility checks the view and its ancestors.
 */
package com.dorbevan.carrobot.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.IOException;
import java.io.InputStream;

public class GifMovieView extends View{

	private int movieResId;
	private Movie movie;
	 /**
	  * Uptime at which the loop started; 0 means not yet started, so the first unpaused draw sets
	  * it.
	  */
	 private long movieStartTime;
	 /**
	  * Current position within one loop of the movie, in ms.
	  */
	 private int movieTime; 
	 private volatile boolean paused;
	 private float scale;
	 private int scaledWidth, scaledHeight;
	 private float offsetX, offsetY;
	 private boolean visible;

	public GifMovieView(Context context) {
		super(context);
	}

	public void setMovieResource(int movieResId){
		this.movieResId = movieResId;
		// Decodes the raw resource, then closes the stream and ignores any failure to close.
		// Layout is requested because the movie's size drives the measured size.
		InputStream is = getResources().openRawResource(movieResId);
		try {
			movie = Movie.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
		requestLayout();	
	}
	
	public void setMovie(Movie movie){
		this.movie = movie;
		requestLayout();
	}
	public Movie getMovie(){
		return movie;
	}

	/**
	 * Sets the frame shown by the next draw, which picks a still frame while paused. When
	 * unpaused, the next draw recomputes it from movieStartTime.
	 */
	public void setMovieTime(int time){
		movieTime = time;
		invalidate();
	}
	
	public void setPaused(boolean paused){
		this.paused = paused;
		if(!paused){
			// For example, paused at 400 ms and resumed at uptime 10000, the start becomes 9600,
			// so the next frame is again 400 ms.
			movieStartTime = SystemClock.uptimeMillis() - movieTime;
		}
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(movie != null){
			int movieWidth = movie.width();
			int movieHeight = movie.height();
			float scaleH = 1f;
			float scaleW = 1f;
			
			int measureModeHeight = MeasureSpec.getMode(heightMeasureSpec);
			// UNSPECIFIED sets no limit; otherwise the movie is only ever shrunk to fit, never
			// enlarged.
			if(measureModeHeight != MeasureSpec.UNSPECIFIED){
				int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
				if(movieHeight > maximumHeight){
					scaleH = (float)movieHeight/maximumHeight;
				}
			}
			int measureModeWidth = MeasureSpec.getMode(widthMeasureSpec);
			if(measureModeWidth != MeasureSpec.UNSPECIFIED){
				int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
				if(movieWidth > maximumWidth){
					scaleW = (float)movieWidth/maximumWidth;
				}
			}
			// The larger shrink ratio wins, which keeps the aspect ratio: a 400x200 movie within a
			// 200x200 limit gives scaleW 2, scaleH 1, scale 0.5 and a 200x100 view.
			scale = 1f / Math.max(scaleW, scaleH);
			
			scaledWidth = (int)(movieWidth * scale);
			scaledHeight = (int)(movieHeight * scale);
			setMeasuredDimension(scaledWidth ,scaledHeight);
		}else{
			// Without a movie, the view takes its suggested minimum size.
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}
		
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Centres the scaled movie when the view ends up larger than measured; a width of 300 with
		// a scaled width of 200 gives offsetX 50.
		offsetX = (getWidth() - scaledWidth)/ 2f;
		offsetY = (getHeight() - scaledHeight)/ 2f;
		visible = getVisibility() == VISIBLE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(movie != null){
			if(!paused){
				updateMovieTime();
				drawFrame(canvas);
				// Only unpaused playback schedules another draw, so a paused movie redraws only
				// when invalidated from outside.
				invalidateIfVisible();
			}else{
				drawFrame(canvas);
			}
		}
	}
	
	@SuppressLint("NewApi")
	private void invalidateIfVisible() {
        if (visible) {
            // On API 16 and above, the redraw is tied to the next display frame; older versions
            // invalidate directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }
	
	private void updateMovieTime() {
		long currentTime = SystemClock.uptimeMillis();
		if (movieStartTime == 0L) { // First time
			movieStartTime = currentTime;
		}
		int dur = movie.duration();
		// A zero duration is treated as 1000 ms, so the modulo below never divides by zero.
		if (dur == 0) {
			dur = 1000;
		}
		// For example, 2500 ms after the start with a 1000 ms duration gives frame time 500.
		movieTime = (int) ((currentTime - movieStartTime) % dur);
	}
	private void drawFrame(Canvas canvas) {
		movie.setTime(movieTime);
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// The canvas is scaled, so the offsets are divided by the scale to land at the intended
		// on-screen position.
		canvas.scale(scale, scale);
		movie.draw(canvas, offsetX / scale, offsetY / scale);
		canvas.restore();
	}
	
	/**
	 * A hidden ancestor stops frame scheduling, and becoming visible again triggers a redraw that
	 * restarts it.
	 */
	private void refreshVisibility(){
		visible = (getVisibility() == View.VISIBLE);
		if (visible) {
			ViewParent parent = getParent();
			while (parent != getRootView()) {
				if (((ViewGroup) parent).getVisibility() != View.VISIBLE) {
					visible = false;
					break;
				}
				parent = parent.getParent();
			}
		}
		invalidateIfVisible();
	}
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		refreshVisibility();
	}
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		refreshVisibility();
	}
}
