/*
 * Draws a countdown either as a ring (rim arc, progress arc from twelve o'clock, filled inner
 * circle, centered text) or, in DECREASE_LINE style, as a horizontal line that shrinks toward the
 * center as progress grows. The constructor reads sizes, colors, text and timing from the
 * ProgressWheel styleable; onSizeChanged then computes circleBounds and copies those fields into
 * the paints, so paints stay default until the first size change. setProgress posts
 * invalidateRunnable, which redraws once or keeps reposting every delayMillis while spinning.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.carrobot.R;

/**
 * Progress wheel view showing a countdown as an arc or as a shrinking line
 */
public class TimeoutProgressWheel extends View {

    //Sizes (with defaults)
    private int height = 0;
    private int width = 0;
    /**
     * Half the circle width plus barWidth; like circleRadius it is recomputed by updateBounds on
     * every size change.
     */
    private int circleHalfSize = 100;
    private int circleRadius = 80;
    private int barLength = 60;
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 20;
    /**
     * Degrees for Canvas.drawArc (0 at three o'clock, clockwise); with 360 the progress arc's
     * start of -startAngle - 90 lands at twelve o'clock.
     */
    private float startAngle = 360f;
    private float sweepAngle = 360f;

    //Padding (with defaults)
    private int paddingTop = 5;
    /**
     * Returned by the overridden getPadding methods, so updateBounds insets by these fields rather
     * than the View's own padding.
     */
    private int paddingBottom = 5;
    private int paddingLeft = 5;
    private int paddingRight = 5;

    //Colors (with defaults)
    private int barColor = 0xAA000000;
    private int circleColor = 0x00000000;
    private int rimColor = 0xAADDDDDD;
    private int textColor = 0xFF000000;

    //Paints
    private Paint barPaint = new Paint();
    private Paint circlePaint = new Paint();
    private Paint rimPaint = new Paint();
    private Paint textPaint = new Paint();

    //Rectangles
    private RectF circleBounds = new RectF();

    //Animation
    private int spinSpeed = 1;
    //The number of milliseconds to wait inbetween each draw
    private int delayMillis = 40;
    /**
     * DECREASE_LINE replaces the whole ring in onDraw; the other styles only change drawSpin while
     * spinning.
     */
    public enum SpinStyle{
        DEFAULT, BREATH, INCREASE, POINT, DECREASE_LINE
    }
    private SpinStyle spinStyle = SpinStyle.DEFAULT;

    //added for spinner paint toggling
    private int progress = 0;
    /**
     * Animation position for INCREASE (sweep) and POINT (dot angle), in degrees.
     */
    private int spinProgress = 0;
    private boolean spinning = false;

    private boolean textVisible = true;
    private String text = "";
    private String[] textLines = {};

    /**
     * BREATH and POINT move alpha by this step per frame, flipping its sign at 100 and 255.
     */
    private int alphaStep = -16;
    private int alpha = 255;

    public TimeoutProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // readAttributes recycles the TypedArray it is given, so it is read only here.
        readAttributes(context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting redraw once the view leaves the window.
        removeCallbacks(invalidateRunnable);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        updateBounds();
        updatePaints();

        invalidate();
    }

    private void updatePaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Style.FILL);

        textPaint.setColor(textColor);
        textPaint.setStyle(Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
    }

    /**
     * Fits the largest centered square, inset by padding plus barWidth. Example: 200x200, padding
     * 5, barWidth 20 gives offsets 0 and bounds 25..175 both ways, so circleHalfSize is 75 + 20 =
     * 95 and circleRadius 76.
     */
    private void updateBounds() {
        final int minValue = Math.min(width, height);
        final int xOffset = (width - minValue) / 2;
        final int yOffset = (height - minValue) / 2;

        circleBounds.left = getPaddingLeft() + xOffset + barWidth;
        circleBounds.right = width - getPaddingRight() - xOffset - barWidth;
        circleBounds.top = getPaddingTop() + yOffset + barWidth;
        circleBounds.bottom = height - getPaddingBottom() - yOffset - barWidth;
        circleHalfSize = (int) (circleBounds.right - circleBounds.left)/2;
        circleHalfSize += barWidth;
        circleRadius = circleHalfSize - barWidth + 1;
    }

    /**
     * Reads the attributes specified in the resource file and sets the appropriate class
     * properties for runtime use.
     *
     * @param attributes The attributes to be read in.
     */
    private void readAttributes(TypedArray attributes) {
        //Sizes (with defaults)
        barWidth = (int) attributes.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
        rimWidth = (int) attributes.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
        // Read as a dimension, so a resource value is converted to pixels and truncated to an int
        // step per frame.
        spinSpeed = (int) attributes.getDimension(R.styleable.ProgressWheel_spinSpeed, spinSpeed);

        //Animation
        //The number of milliseconds to wait in between each draw
        delayMillis = attributes.getInteger(R.styleable.ProgressWheel_delayMillis, delayMillis);
        // A negative delay is clamped to 0, which reposts the runnable with no wait.
        if(delayMillis < 0) {
            delayMillis = 0;
        }

        //Color (with defaults)
        barColor = attributes.getColor(R.styleable.ProgressWheel_barColor, barColor);
        barLength = (int) attributes.getDimension(R.styleable.ProgressWheel_barLength, barLength);
        textSize = (int) attributes.getDimension(R.styleable.ProgressWheel_textSize, textSize);
        textColor = attributes.getColor(R.styleable.ProgressWheel_textColor, textColor);

        //Text
        if(attributes.hasValue(R.styleable.ProgressWheel_text)) {
            // Only overrides text when the attribute is present, so textLines stays empty
            // otherwise.
            setText(attributes.getString(R.styleable.ProgressWheel_text));
        }

        rimColor = attributes.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
        circleColor = attributes.getColor(R.styleable.ProgressWheel_circleColor, circleColor);

        // Recycled last; the array must not be used after this.
        attributes.recycle();
    }

    /**
     * One redraw per run; it reschedules itself only while spinning, so a non-spinning wheel
     * redraws once per post.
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
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        switch (spinStyle) {
            case DECREASE_LINE:
                // Full opacity every frame, since BREATH or POINT may have left barPaint dimmed.
                alpha = 255;
                barPaint.setAlpha(alpha);
                // Each end moves in by half the width times progress/360: width 400 and progress
                // 90 give offset 50, a line from 50 to 350; progress 360 shrinks it to nothing at
                // the center.
                float offset = (getWidth()/2 * (progress / 360f));
                canvas.drawLine(offset, getHeight()/2, getWidth() - offset, getHeight()/2, barPaint);
                break;

            default:
                // Layering order: rim, bar, inner circle over the bar's inner edge, then text on
                // top.
                canvas.drawArc(circleBounds, startAngle, sweepAngle, false, rimPaint);
                drawSpin(canvas);
                canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), circleRadius, circlePaint);

                if (textVisible) {
                    int textLineIndex = 0;
                    for (String line : textLines) {
                        float width = textPaint.measureText(line) / 2;
                        // Centered lines stacked textSize apart: height 100, textSize 20 and two
                        // lines give baselines 40 and 60.
                        canvas.drawText(line, getWidth() / 2 - width,
                                getHeight() / 2 + textSize * textLineIndex - (textLines.length-1) * (textSize / 2), textPaint);
                        textLineIndex++;
                    }
                }
                break;
        }
    }

    private void drawSpin(Canvas canvas) {
        if (isSpinning()) {
            // Reset so alpha left by a BREATH or POINT frame does not dim DEFAULT or INCREASE.
            barPaint.setAlpha(255);
            switch (spinStyle) {
                case DEFAULT:
                    // With startAngle 360 this starts at progress - 90, a barLength arc shifted
                    // clockwise from twelve o'clock by progress.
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
                    // Sweep grows by spinSpeed per frame and restarts at progress after passing
                    // 360.
                    spinProgress += spinSpeed;
                    if(spinProgress > 360) {
                        spinProgress = progress;
                    }
                    break;

                case POINT:
                    // Pulse phase while spinProgress is below progress; when alpha reaches 255,
                    // spinProgress jumps to 360 to begin a dot run.
                    if(spinProgress < progress) {
                        alpha = getNextSpinAlpha();
                        barPaint.setAlpha(alpha);
                        canvas.drawArc(circleBounds, -startAngle -90, progress, false, barPaint);
                        if(alpha == 255) {
                            spinProgress = 360;
                        }
                    } else {
                        canvas.drawArc(circleBounds, -startAngle -90, progress, false, barPaint);
                        // Dot of barWidth degrees at spinProgress, stepping counterclockwise by
                        // spinSpeed until it falls below progress.
                        canvas.drawArc(circleBounds, spinProgress-90, barWidth, false, barPaint);
                        spinProgress -= spinSpeed;
                        alphaStep = Math.abs(alphaStep) * -1;
                    }
                    break;

                // DECREASE_LINE never reaches here because onDraw draws it without calling
                // drawSpin.
                default:
                    break;
            }

        } else {
            // Static countdown: an arc from twelve o'clock over progress degrees at full opacity;
            // progress 90 fills the top-right quarter.
            alpha = 255;
            barPaint.setAlpha(alpha);
            canvas.drawArc(circleBounds, -startAngle -90, progress, false, barPaint);
        }
    }

    /**
     * Returns the next alpha without storing it; callers assign alpha. Example: 111 + -16 = 95
     * clamps to 100 and the step turns +16.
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

        // Removing first keeps one runnable chain, so repeated calls neither stack redraws nor
        // speed up the spin.
        removeCallbacks(invalidateRunnable);
        syncSpinProgress();
        post(invalidateRunnable);
    }

    private void syncSpinProgress() {
        // While spinning, raises spinProgress to at least progress; otherwise it is left
        // untouched.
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
        // text must not be null; an empty string yields one empty line.
        this.textLines = this.text.split("\n");
    }

    public boolean isSpinning() {
        return spinning;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        // Overwritten by updateBounds at the next size change.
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
        // Updates circlePaint at once as well as the field that updatePaints reapplies.
        this.circlePaint.setColor(circleColor);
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
     * The rim starts at startAngle while progress arcs start at -startAngle - 90, so changing it
     * turns them in opposite directions.
     */
    public void setStartAngel(float startAngle) {
        this.startAngle = startAngle;
    }

}
