/*
 * Draws a horizontal fuel bar whose track is split into green, yellow and red thirds, with a thumb
 * bitmap below it. Current consumption is mapped piecewise against an average value: 0 to avg
 * fills the first third, avg to 2*avg fills the second, and 2*avg to max fills the last. Every new
 * target restarts a 500 ms animator that eases animatedProgress toward it. A separate 800 ms
 * bounce scales both the fill and the thumb position. onDraw reads these animated values, and
 * onMeasure derives a default size from the thumb bitmap.
 */
package com.dorbevan.carrobot.ui.main;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.carrobot.R;

public class OilProgressBar extends View {

    protected Paint basePaint, segmentPaint;
    /**
     * targetProgress is kept within 0..1 by setProgress; animatedProgress is the value actually
     * drawn.
     */
    protected float animatedProgress = 0f, targetProgress = 0f;

    private Bitmap thumbBitmap;
    private int greenColor, yellowColor, redColor;

    private ObjectAnimator bounceAnimator;
    private ObjectAnimator progressAnimator;
    /**
     * Stays 1 when no bounce runs, so the fill is unscaled; the bounce takes it from 0 up to 1.2
     * and back to 1.0.
     */
    private float bounceFactor = 1;

    private float curOil = 0;
    private float evageOil = 0;
    private int   maxOil = 0;

    public OilProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OilProgressBar(Context context) {
        this(context, null);
    }

    public void setMax(int maxOil) {
        this.maxOil = maxOil;
    }

    public void setCurrentOil(float curOil) {
        this.curOil = curOil;
        // The guard needs maxOil above 2*avg so the last-third denominator is positive; otherwise
        // the value is stored but the bar does not move.
        if (maxOil > evageOil * 2 && evageOil != 0) {
            float progress = getProgress();
            setProgress(progress);
        }
    }

    /**
     * Example with avg 8 and max 99: 4 gives 4/24 = 0.167, 12 gives 1/3 + 4/24 = 0.5, and 50 gives
     * 2/3 + 34/249 = 0.803.
     */
    private float getProgress() {
        float result = 0f;
        if (maxOil == 0 || evageOil == 0 || curOil == 0) {
            result = 0f;
        } else if (curOil <= evageOil) {
            result = curOil / (evageOil * 3);
        } else if (curOil >= evageOil * 2) {
            result = 2f / 3 + (curOil - 2 * evageOil) / ((maxOil - 2 * evageOil) * 3);
        } else {
            result = 1f / 3 + (curOil - evageOil) / (evageOil * 3);
        }
        return result;
    }

    public void setEvageOil(float evageOil) {
        this.evageOil = evageOil;
        // Same guard as setCurrentOil, except it also needs a nonzero current value before it
        // recomputes.
        if (maxOil > this.evageOil * 2 && curOil != 0) {
            setProgress(getProgress());
        }
    }

    public void startBounce() {
        if (bounceAnimator != null)
            bounceAnimator.start();
    }

    private void setProgress(float real) {
        if (real > 1) {
            targetProgress = 1;
        } else if (real < 0) {
            targetProgress = 0;
        } else {
            targetProgress = real;
        }
        // Calling start again restarts the animation, so each new target blends from wherever the
        // bar currently is.
        progressAnimator.start();
    }

    protected void initViews() {
        // The target is a bare Object; the values are only used through the update listeners
        // below.
        bounceAnimator = ObjectAnimator.ofFloat(new Object(),
                "translationY", 0f, 1.2f, 1.0f);
        bounceAnimator.setDuration(800);
        bounceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bounceFactor = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        progressAnimator = ObjectAnimator.ofFloat(new Object(), "translationY", 0f, 1f);
        progressAnimator.setDuration(500);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float interpolatedTime = (Float) animation.getAnimatedValue();
                // Each frame moves the drawn value a fraction t of the way toward the target, and
                // at t = 1 it lands exactly on targetProgress.
                animatedProgress = interpolatedTime * targetProgress + (1 - interpolatedTime) * animatedProgress;
                invalidate();
            }
        });


        basePaint = new Paint();
        segmentPaint = new Paint();
        segmentPaint.setStrokeWidth(2.0f);
        segmentPaint.setAntiAlias(true);
        basePaint.setStrokeWidth(4.0f);
        basePaint.setColor(getResources().getColor(R.color.fm_progress_inact_color));
        greenColor = getResources().getColor(R.color.main_green_color);
        yellowColor = getResources().getColor(R.color.main_yellow_color);
        redColor = getResources().getColor(R.color.main_red_color);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.oil_progress_2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // The thumb always ends the bounce at one third of the track, whatever the progress is.
        float thumbFactor = bounceFactor / 3;
        float progressFactor = animatedProgress * bounceFactor;
        drawOil(canvas, width, height, thumbFactor, progressFactor);
    }

    private void drawOil(Canvas canvas, int width, int height, float thumbPosionFactor, float progressFactor) {
        // The track runs between the thumb's half-widths, so the usable length is width minus the
        // thumb width.
        canvas.drawLine(thumbBitmap.getWidth() / 2, height / 2, width - thumbBitmap.getWidth() / 2, height / 2, basePaint);

        // The thumb is drawn 4 px below the centre line, on the gray base paint.
        canvas.drawBitmap(thumbBitmap, (width - thumbBitmap.getWidth()) * thumbPosionFactor, height / 2 + 4, basePaint);
        // Segment borders sit at thirds of the usable length, computed with integer division:
        // width 500 and thumb 40 give borders at x = 20+153 = 173 and x = 20+306 = 326.
        if (progressFactor < 1f / 3) {
            segmentPaint.setColor(greenColor);
            canvas.drawLine(thumbBitmap.getWidth() / 2, height / 2, (width - thumbBitmap.getWidth()) * progressFactor + thumbBitmap.getWidth() / 2, height / 2, segmentPaint);
        } else if (progressFactor < 2f / 3 && progressFactor >= 1f / 3) {
            segmentPaint.setColor(greenColor);
            canvas.drawLine(thumbBitmap.getWidth() / 2, height / 2, thumbBitmap.getWidth() / 2 + (width - thumbBitmap.getWidth()) / 3, height / 2, segmentPaint);
            segmentPaint.setColor(yellowColor);
            canvas.drawLine(thumbBitmap.getWidth() / 2 + (width - thumbBitmap.getWidth()) / 3, height / 2, (width - thumbBitmap.getWidth()) * progressFactor + thumbBitmap.getWidth() / 2, height / 2, segmentPaint);
        } else {
            segmentPaint.setColor(greenColor);
            canvas.drawLine(thumbBitmap.getWidth() / 2, height / 2, thumbBitmap.getWidth() / 2 + (width - thumbBitmap.getWidth()) / 3, height / 2, segmentPaint);
            segmentPaint.setColor(yellowColor);
            canvas.drawLine(thumbBitmap.getWidth() / 2 + (width - thumbBitmap.getWidth()) / 3, height / 2, thumbBitmap.getWidth() / 2 + (width - thumbBitmap.getWidth()) * 2 / 3, height / 2, segmentPaint);
            segmentPaint.setColor(redColor);
            canvas.drawLine(thumbBitmap.getWidth() / 2 + (width - thumbBitmap.getWidth()) * 2 / 3, height / 2, (width - thumbBitmap.getWidth()) * progressFactor + thumbBitmap.getWidth() / 2, height / 2, segmentPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSize(widthMeasureSpec, true);
        int height = measureSize(heightMeasureSpec, false);
        setMeasuredDimension(width, height);
    }

    private int measureSize(int measureSpec, boolean isWidth) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            if (isWidth) {
                // The default width is five thumbs. The default height is twice the thumb height
                // plus its 4 px offset, which keeps the centre line with room for the thumb below
                // it.
                result = thumbBitmap.getWidth() * 5;
            } else {
                result = 2 * (4 + thumbBitmap.getHeight());
            }
            if (specMode == MeasureSpec.UNSPECIFIED) {
                result = Math.min(result, specSize);
            }
        }

        return result;
    }
}
