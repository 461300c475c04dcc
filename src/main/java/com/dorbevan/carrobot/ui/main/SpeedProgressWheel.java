/*
 * Draws a circular gauge: a rim arc, a progress arc that switches paint once progress passes a
 * threshold, a filled inner circle and centered multi-line text. setProgress and
 * setThresholdProgress store the value and post invalidateRunnable, which redraws once, or reposts
 * itself every delayMillis while spinning is set. onSizeChanged recomputes circleBounds and copies
 * the color and width fields into the paints, so several setters only show after the next size
 * change. While spinning, drawSpin keeps animation state between frames in spinProgress, alpha and
 * alphaStep.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * The progress wheel view, speed info, circle that goes around the speed info
 */
public class SpeedProgressWheel extends View {

    //Sizes (with defaults)
    private int layoutHeight = 0;
    private int layoutWidth = 0;
    /**
     * Both radii are recomputed by updateBounds on every size change, so a value set through
     * setCircleRadius lasts only until then.
     */
    private int fullRadius = 100;
    private int circleRadius = 80;
    private int barLength = 60;
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 20;
    /**
     * Degrees as used by Canvas.drawArc, where 0 is at three o'clock and positive sweeps run
     * clockwise; the rim draws from startAngle with sweepAngle 360, a full ring.
     */
    private float startAngle = 360f;
    private float sweepAngle = 360f;

    //Padding (with defaults)
    private int paddingTop = 5;
    /**
     * Returned by the overridden getPadding methods below, so updateBounds and the constructor
     * inset by these fields instead of the View's own padding.
     */
    private int paddingBottom = 5;
    private int paddingLeft = 5;
    private int paddingRight = 5;

    //Colors (with defaults)
    private int barColor = 0xAAFF0000;
    /**
     * Paints the part of the bar beyond 110% of the threshold and the 5-degree threshold marker.
     */
    private int thresholdColor = Color.BLACK;
    private int alternateBarColor = 0xAAFF0000;
    private int pointColor = 0xAAFF0000;
    /**
     * Fully transparent by default, so the filled inner circle is invisible until a color is set
     * and a size change applies it.
     */
    private int circleColor = 0x00000000;
    private int rimColor = 0xAADDDDDD;
    private int textColor = 0xFF000000;

    //Paints
    private Paint barPaint = new Paint();
    private Paint thresholdPaint;
    private Paint alternatePaint;
    private Paint pointPaint;
    private Paint circlePaint = new Paint();
    private Paint rimPaint = new Paint();
    private Paint textPaint = new Paint();

    //Rectangles
    private RectF circleBounds = new RectF();

    //Animation
    private int spinSpeed = 1;
    //The number of milliseconds to wait inbetween each draw
    private int delayMillis = 40;
    public enum SpinStyle{
        DEFAULT, BREATH, INCREASE, POINT
    }
    private SpinStyle spinStyle = SpinStyle.DEFAULT;

    //added for spinner paint toggling
    private int progress = 0;
    /**
     * Per-frame position for INCREASE (growing sweep) and POINT (angle of the moving dot), in
     * degrees.
     */
    private int spinProgress = 0;
    /**
     * Threshold in the same degree units as progress; 0 or less turns off the split colors and the
     * marker.
     */
    private int thresholdProgress;
    private boolean spinning = false;

    private boolean textVisible = true;

    private String text = "";
    private String[] textLines = {};

    /**
     * BREATH and POINT move alpha by this step each frame; the sign flips at the 100 and 255
     * bounds.
     */
    private int alphaStep = -16;
    private int alpha = 255;

    @SuppressWarnings("deprecation")
    public SpeedProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The colors set by these helpers hold only until the first onSizeChanged, when
        // updatePaints replaces them with the color fields; the bar's DKGRAY becomes barColor, for
        // example.
        setDrawingCacheEnabled(true);
        setUpBarPaint();
        setUpThresholdPaint();
        setUpAlternatePaint();
        setUpPointPaint();
        setUpCirclePaint();
        setUpRimPaint();

        //Try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSize(minw, MeasureSpec.UNSPECIFIED);

        //Whatever the width ends up being, ask for a height that would let the progress circle to fit that
        int minh = MeasureSpec.getSize(w) - textSize + getPaddingBottom() + getPaddingTop();
        int h = resolveSize(minh, MeasureSpec.UNSPECIFIED);

        //Measure
        setMeasuredDimension(w, h);
    }

    private void setUpBarPaint() {
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setColor(Color.DKGRAY);
    }

    /**
     * Copies barPaint, so this and the next two helpers must run after setUpBarPaint to inherit
     * its antialias, stroke style and width.
     */
    private void setUpThresholdPaint() {
        thresholdPaint = new Paint(barPaint);
        thresholdPaint.setColor(thresholdColor);
    }

    private void setUpAlternatePaint() {
        alternatePaint = new Paint(barPaint);
        alternatePaint.setColor(alternateBarColor);
    }

    private void setUpPointPaint() {
        pointPaint = new Paint(barPaint);
        pointPaint.setColor(pointColor);
    }

    private void setUpCirclePaint() {
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.WHITE);
    }

    private void setUpRimPaint() {
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.DKGRAY);
    }

    /**
     * Each run triggers one redraw; it schedules itself again only while spinning, so a
     * non-spinning wheel redraws once per post.
     */
    private final Runnable invalidateRunnable = new Runnable() {
        public void run() {
            invalidate();
            if(isSpinning()) {
                postDelayed(this, delayMillis);
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending redraw so the runnable does not keep reposting after the view leaves
        // the window.
        removeCallbacks(invalidateRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        layoutWidth = w;
        layoutHeight = h;

        updateBounds();
        updatePaints();

        invalidate();
    }

    /**
     * Reapplies every color and width field to its paint; circlePaint changes from the
     * constructor's STROKE to FILL here, and setColor also resets each paint's alpha.
     */
    private void updatePaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        thresholdPaint.setColor(thresholdColor);
        thresholdPaint.setAntiAlias(true);
        thresholdPaint.setStyle(Style.STROKE);
        thresholdPaint.setStrokeWidth(barWidth);

        alternatePaint.setColor(alternateBarColor);
        alternatePaint.setAntiAlias(true);
        alternatePaint.setStyle(Style.STROKE);
        alternatePaint.setStrokeWidth(barWidth);

        pointPaint.setColor(pointColor);
        pointPaint.setAntiAlias(true);
        pointPaint.setStyle(Style.STROKE);
        pointPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Style.FILL);

        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Style.FILL);
        textPaint.setTextSize(textSize);
    }

    private void updateBounds() {
        // Centers the largest square that fits and insets it by padding plus barWidth so the
        // stroke stays inside the view. Example: 300x200, padding 5, barWidth 20 gives minValue
        // 200, xOffset 50, bounds 75..225 by 25..175.
        final int minValue = Math.min(layoutWidth, layoutHeight);
        final int xOffset = (layoutWidth - minValue) / 2;
        final int yOffset = (layoutHeight - minValue) / 2;

        circleBounds.left = getPaddingLeft() + xOffset + barWidth;
        circleBounds.right = layoutWidth - getPaddingRight() - xOffset - barWidth;
        circleBounds.top = getPaddingTop() + yOffset + barWidth;
        circleBounds.bottom = layoutHeight - getPaddingBottom() - yOffset - barWidth;
        // Continuing the example: (225-75)/2 = 75, fullRadius 95, circleRadius 76, so the filled
        // circle covers the inner half of the bar stroke plus one pixel.
        fullRadius = (int) (circleBounds.right - circleBounds.left)/2;
        fullRadius += barWidth;
        circleRadius = fullRadius - barWidth + 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order sets the layering: rim, then the bar from drawSpin, then the inner circle over the
        // bar's inner edge, then text on top.
        canvas.drawArc(circleBounds, startAngle, sweepAngle, false, rimPaint);
        drawSpin(canvas);
        canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), circleRadius, circlePaint);

        if (textVisible) {
            int textLineIndex = 0;
            for (String line : textLines) {
                float width = textPaint.measureText(line) / 2;
                // Lines are centered horizontally and stacked textSize apart around the middle:
                // height 200, textSize 20 and three lines give baselines 80, 100 and 120.
                canvas.drawText(line, getWidth() / 2 - width,
                        getHeight() / 2 + textSize * textLineIndex - (textLines.length-1) * (textSize / 2), textPaint);
                textLineIndex++;
            }
        }
    }

    private void drawSpin(Canvas canvas) {
        if (isSpinning()) {
            // Reset each frame so a lower alpha left by an earlier BREATH or POINT frame does not
            // carry into DEFAULT or INCREASE.
            barPaint.setAlpha(255);
            switch (spinStyle) {
                case DEFAULT:
                    // With startAngle 360 the start is progress - 450, the same as progress - 90:
                    // a barLength arc beginning at twelve o'clock and shifted clockwise by
                    // progress.
                    canvas.drawArc(circleBounds, -startAngle + (progress-90), barLength, false, barPaint);
                    break;

                case BREATH:
                    // Arc from twelve o'clock over progress degrees, pulsing between alpha 100 and
                    // 255.
                    alpha = getNextSpinAlpha();
                    barPaint.setAlpha(alpha);
                    canvas.drawArc(circleBounds, -startAngle -90, progress, false, barPaint);
                    break;

                case INCREASE:
                    canvas.drawArc(circleBounds, -startAngle -90, spinProgress, false, barPaint);
                    // Sweep grows by spinSpeed per frame; past 360 it restarts at progress, so the
                    // growth cycles from the current progress to a full ring.
                    spinProgress += spinSpeed;
                    if(spinProgress > 360) {
                        spinProgress = progress;
                    }
                    break;

                case POINT:
                    // POINT alternates phases: while spinProgress is below progress the bar
                    // pulses, and when alpha returns to 255 spinProgress jumps to 360 to start a
                    // dot run.
                    if(spinProgress < progress) {
                        alpha = getNextSpinAlpha();
                        barPaint.setAlpha(alpha);
                        canvas.drawArc(circleBounds, -startAngle -90, progress, false, barPaint);
                        if(alpha == 255) {
                            spinProgress = 360;
                        }
                    } else {
                        canvas.drawArc(circleBounds, -startAngle -90, progress, false, barPaint);
                        // Dot of barWidth degrees at spinProgress, moved counterclockwise by
                        // spinSpeed each frame; progress 180 with spinSpeed 1 takes about 180
                        // frames to bring it from 360 below 180.
                        canvas.drawArc(circleBounds, spinProgress-90, barWidth, false, barPaint);
                        spinProgress -= spinSpeed;
                        alphaStep = Math.abs(alphaStep) * -1;
                    }
                    break;
            }

        } else {
            alpha = 255;
            barPaint.setAlpha(alpha);
            thresholdPaint.setAlpha(alpha);
            alternatePaint.setAlpha(alpha);
            pointPaint.setAlpha(alpha);
            // Example with threshold 100: progress 115 exceeds 110 and draws 100 degrees in
            // barColor plus 15 in thresholdColor; progress 105 draws its last 5 degrees in
            // alternateBarColor.
            if(isOverWarning()) {
                canvas.drawArc(circleBounds, startAngle, thresholdProgress, false, barPaint);
                canvas.drawArc(circleBounds, startAngle + thresholdProgress, progress - thresholdProgress, false, thresholdPaint);
            } else if(isOverThreshold()) {
                canvas.drawArc(circleBounds, startAngle, thresholdProgress, false, barPaint);
                canvas.drawArc(circleBounds, startAngle + thresholdProgress, progress - thresholdProgress, false, alternatePaint);
            } else {
                canvas.drawArc(circleBounds, startAngle, progress, false, barPaint);
            }
            // A 5-degree marker at the threshold angle, drawn last so it overlays the bar.
            if (thresholdProgress > 0)
                canvas.drawArc(circleBounds, startAngle + thresholdProgress, 5, false, thresholdPaint);
        }
    }

    /**
     * 是否超过警告界限
     * @return true 超过警告界限
     */
    public boolean isOverWarning() {
        // Warning starts strictly above 110% of the threshold; a threshold of 0 never warns.
        return thresholdProgress > 0 && progress > thresholdProgress * 1.1f;
    }

    /**
     * 是否超过了正常界限
     * @return true 超过正常界限
     */
    public boolean isOverThreshold() {
        return thresholdProgress > 0 && progress > thresholdProgress;
    }

    /**
     * Ping-pongs alpha between 100 and 255 but returns it without storing it, so callers assign
     * alpha. Example: 111 + -16 = 95 clamps to 100 and the step becomes +16.
     */
    private int getNextSpinAlpha() {
        int nextAlpha = alpha + alphaStep;
        if(nextAlpha <= 100) {
            nextAlpha = 100;
            alphaStep *= -1;
        } else if(nextAlpha >= 255) {
            nextAlpha = 255;
            alphaStep *= -1;
        }
        return nextAlpha;
    }

    public void setProgress(int progress) {
        this.progress = progress;

        // Removing before posting keeps a single runnable chain, so repeated calls do not stack
        // redraws or speed up the spin.
        removeCallbacks(invalidateRunnable);
        syncSpinProgress();
        post(invalidateRunnable);
    }

    public void setThresholdProgress(int thresholdProgress) {
        this.thresholdProgress = thresholdProgress;

        removeCallbacks(invalidateRunnable);
        syncSpinProgress();
        post(invalidateRunnable);
    }

    private void syncSpinProgress() {
        // Keeps spinProgress from lagging behind a raised progress while spinning; outside
        // spinning it is left alone.
        if(isSpinning()) {
            if(spinProgress < progress) {
                spinProgress = progress;
            }
        }
    }

    public int getProgress() {
        return this.progress;
    }

    public void setTextVisible(boolean visible){
        this.textVisible = visible;
    }

    public void setText(String text){
        this.text = text;
        // text must not be null; each newline starts a line, and an empty string gives one empty
        // line.
        this.textLines = this.text.split("\n");
    }

    public boolean isSpinning() {
        return spinning;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public int getBarLength() {
        return barLength;
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public void setBarWidth(int barWidth) {
        // Stroke widths and bounds pick this up only at the next onSizeChanged.
        this.barWidth = barWidth;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
        this.barPaint.setColor(barColor);
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getRimColor() {
        return rimColor;
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
        this.rimPaint.setColor(rimColor);
    }

    public Shader getRimShader() {
        return rimPaint.getShader();
    }

    public void setRimShader(Shader shader) {
        this.rimPaint.setShader(shader);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        this.textPaint.setColor(textColor);
    }

    public int getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setSpinStyle(SpinStyle style) {
        this.spinStyle = style;
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    /**
     * The rim and static bar start at +startAngle while the spinning arcs subtract it, so changing
     * it turns them in opposite directions.
     */
    public void setStartAngel(float startAngle) {
        this.startAngle = startAngle;
    }

}
