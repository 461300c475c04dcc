/*
 * Draws a circular speed gauge as a dashed tick ring with a coloured progress arc over it. The
 * arc's gradient runs from the low and mid colours toward the high and max colours as the value
 * nears and passes a limit. Sizes and colours come from styled attributes in the constructor, and
 * onSizeChanged sets the square arc bounds and the dash spacing before building the paints that
 * onDraw uses. New values animate over 200 ms through applyProgress, which clamps the value and
 * redraws. playEntryAnimation scales the view in and then runs a timer-driven sweep up to maxValue
 * and back to zero; while that runs, setCurValue only stores a pending value, which is applied
 * when the sweep ends or the view becomes GONE.
 */
package com.dorbevan.carrobot.ui.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.aibase.common.AITimer;
import com.dorbevan.carrobot.R;

import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class ColoredSpeedChartWheel extends View {

    /**
     * Animator for the latest setCurValue call; animateTo cancels it before making a new one, and
     * its own listener clears the field on end or cancel.
     */
    private ValueAnimator animator;
    /**
     * Shared counter that gives each wheel its own timer name, so one wheel's stopSelfCheck
     * cancels only its own task.
     */
    private static final AtomicInteger TIMER_IDS = new AtomicInteger();
    private final String timerName = "selfCheckTimer" + TIMER_IDS.incrementAndGet();

    private int width = 0;
    private int height = 0;
    private float strokeWidth;
    private float borderWidth;

    private float sweepAngle;
    private float startAngle;
    /**
     * curValue is clamped to maxValue in applyProgress; limitValue marks where the warning colours
     * begin, and tolerance is the width of the band below it that ramps toward the high colour.
     */
    private float curValue = 0.0f;
    private float maxValue = 180;
    private float tolerance = 10f;
    private float limitValue = maxValue;

    // 静止时候值
    private float pendingValue = 0.0f;
    // 是否允许动画
    private boolean animating = true;

    /**
     * Padding read by updateBounds through the overridden getters below instead of the view's own
     * padding; 5 px on each side by default.
     */
    private int paddingTopValue = 5;
    private int paddingBottomValue = 5;
    private int paddingLeftValue = 5;
    private int paddingRightValue = 5;

    private int dashColor;
    private int lowColor;
    private int midColor;
    private int highColor;
    private int maxColor;
    private Paint progressPaint = new Paint();
    private Paint tickPaint = new Paint();
    private RectF arcBounds = new RectF();
    private int tickCount;
    /**
     * Distance in pixels between dash stamps on both paints, computed in updateBounds from the arc
     * size and tickCount.
     */
    private int dashPhase;

    public ColoredSpeedChartWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Defaults, each of which a matching styled attribute may override in readAttributes.
        strokeWidth = 3;
        borderWidth = 3;
        tickCount = 6;
        dashColor = 0xff38425b;
        lowColor = 0xff1791ca;
        midColor = 0xff1bcf75;
        highColor = 0xffcbc200;
        maxColor = 0xffcb501f;
        startAngle = 360;
        sweepAngle = 360;
        maxValue = 180;
        limitValue = maxValue;

        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.ColoredSpeedWheel);
        readAttributes(attrArray);
        // Reset after reading attributes so the limit starts equal to maxValue, which the
        // attributes may have changed.
        limitValue = maxValue;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Bounds must come first because updateBounds sets dashPhase, which initPaints builds into
        // the dash effect.
        updateBounds();
        initPaints();
        invalidate();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Becoming GONE ends any value animation and the self-check sweep; if the sweep was still
        // running, the value stored meanwhile is shown at once.
        if (visibility == View.GONE) {
            if (null != animator) {
                animator.cancel();
            }
            stopSelfCheck();
            if (!animating) {
                animating = true;
                applyProgress((int) pendingValue);
            }
        }
    }

    /**
     * Both paints stroke with the same effect, which stamps a 6 by 8 rectangle every dashPhase
     * pixels, rotated to follow the path, so each arc is drawn as a row of ticks.
     */
    private void initPaints() {
        Path path = new Path();
        path.addRect(0, 0, 6, 8, Path.Direction.CCW);
        PathDashPathEffect effect = new PathDashPathEffect(path, dashPhase, 0, PathDashPathEffect.Style.ROTATE);

        progressPaint.setColor(dashColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setPathEffect(effect);

        tickPaint.setColor(dashColor);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(strokeWidth);
        tickPaint.setPathEffect(effect);
    }

    /**
     * Fits a centred square into the view and insets it by the padding. For a 300 by 200 view the
     * square side is 200 and xOffset is 50, so with 5 px padding left is 55, right 245, top 5 and
     * bottom 195.
     */
    private void updateBounds() {
        int min = Math.min(width, height);
        int xOffset = (width - min) / 2;
        int yOffset = (height - min) / 2;

        arcBounds.left = getPaddingLeft() + xOffset;
        arcBounds.right = width - getPaddingRight() - xOffset;
        arcBounds.top = getPaddingTop() + yOffset;
        arcBounds.bottom = height - getPaddingBottom() - yOffset;

        // Length along the arc's circle of tickCount degrees, pi times diameter times degrees over
        // 360; a 190 px wide arc with 6 ticks gives about 9.95, truncated to 9.
        dashPhase = (int) (Math.PI * arcBounds.width() * tickCount / 360);
    }

    /**
     * Reads each attribute by index into the ColoredSpeedWheel styleable and keeps the current
     * field value when an attribute is absent; the array is recycled at the end and must not be
     * read after that.
     */
    private void readAttributes(TypedArray attrArray) {
        // The dimension is truncated to whole pixels.
        strokeWidth = (int) attrArray.getDimension(
                1,
                strokeWidth);
        borderWidth = attrArray.getDimension(
                0,
                borderWidth);
        tickCount = attrArray.getInt(
                1,
                tickCount);

        dashColor = attrArray.getColor(
                2,
                dashColor);
        lowColor = attrArray.getColor(
                3,
                lowColor);
        midColor = attrArray.getColor(
                4,
                midColor);
        highColor = attrArray.getColor(
                5,
                highColor);
        maxColor = attrArray.getColor(
                6,
                maxColor);
        startAngle = attrArray.getFloat(
                7,
                startAngle);
        sweepAngle = attrArray.getFloat(
                8,
                sweepAngle);
        maxValue = attrArray.getFloat(
                9,
                maxValue);
        attrArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Ticks are drawn first so the progress arc paints over them.
        drawTicks(canvas);
        drawProgress(canvas);
    }

    private void drawTicks(Canvas canvas) {
        canvas.save();
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, tickPaint);
        canvas.restore();
    }

    /**
     * Builds the progress gradient with stop positions given as fractions of a full turn; per is
     * the value a full 360 degrees stands for, 180 when maxValue is 180 and sweepAngle 360. Below
     * limit minus tolerance the arc runs low to mid; inside the tolerance band a ramp to high is
     * added; past the limit high and then max follow. With limit 180 and tolerance 10, a value of
     * 175 puts mid at 170/180, about 0.944, and high at about 0.972.
     */
    private void updateShader() {
        float per = (this.maxValue * 360) / sweepAngle;
        SweepGradient sweepGradient = null;
        if (this.curValue <= this.limitValue - tolerance) {
            float preN = this.curValue / per;
            sweepGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(),
                    new int[]{lowColor, midColor, midColor}, new float[]{0, preN, 1});
        } else if (this.curValue > this.limitValue - tolerance && this.curValue <= this.limitValue) {
            float warnStartPos = (this.limitValue - tolerance) / per;
            float midN = (this.curValue - this.limitValue + tolerance) / per;
            sweepGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(),
                    new int[]{lowColor, midColor, highColor, highColor},
                    new float[]{0, warnStartPos, warnStartPos + midN, 1});

        } else if (this.curValue < this.limitValue + tolerance) {
            float warnStartPos = (this.limitValue - tolerance) / per;
            float warnN = (this.tolerance) / per;
            // exceedN grows with how far the value is above the limit, so the max colour is
            // reached at the value's own position on the arc.
            float exceedN = (this.curValue - this.limitValue) / per;
            sweepGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(),
                    new int[]{lowColor, midColor, highColor, maxColor, maxColor},
                    new float[]{0, warnStartPos, warnStartPos + warnN, warnStartPos + warnN + exceedN, 1});


        } else {
            float warnStartPos = (this.limitValue - tolerance) / per;
            float warnN = (this.tolerance) / per;
            float exceedN = (this.curValue - this.limitValue) / per;
            sweepGradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(),
                    new int[]{lowColor, midColor, highColor, maxColor, maxColor},
                    new float[]{0, warnStartPos, warnStartPos + warnN, warnStartPos + warnN + exceedN, 1});
        }

        // SweepGradient starts at 0 degrees, so it is rotated to startAngle minus 2 degrees to
        // line its colours up with the start of the arc.
        Matrix matrix = new Matrix();
        matrix.setRotate(startAngle - 2, arcBounds.centerX(), arcBounds.centerY());
        sweepGradient.setLocalMatrix(matrix);
        progressPaint.setShader(sweepGradient);
    }

    private void drawProgress(Canvas canvas) {
        // A zero or negative value draws no progress arc, only the ticks.
        if (curValue <= 0) {
            return;
        }
        canvas.save();
        updateShader();
        // The sweep is the value's share of sweepAngle: 90 out of 180 on a 360 degree sweep draws
        // 180 degrees.
        canvas.drawArc(arcBounds, startAngle, (this.curValue * sweepAngle) / maxValue, false, progressPaint);
        canvas.restore();
    }

    /**
     * Returns this view's own padding field rather than padding set through the layout;
     * updateBounds reads these getters.
     */
    @Override
    public int getPaddingTop() {
        return paddingTopValue;
    }

    /**
     * Takes effect only at the next updateBounds, which runs from onSizeChanged; no redraw is
     * requested here.
     */
    public void setPaddingTop(int topPadding) {
        this.paddingTopValue = topPadding;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottomValue;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeftValue;
    }

    @Override
    public int getPaddingRight() {
        return paddingRightValue;
    }

    /**
     * No redraw is requested; the new angle shows on the next draw.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public void setStartAngel(float startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * Stores the limit clamped to maxValue and redraws when the requested value differs from the
     * stored one.
     */
    public void setLimitValue(int limitValue) {
        if (this.limitValue != limitValue) {
            this.limitValue = limitValue;
            if (this.limitValue > maxValue) {
                this.limitValue = maxValue;
            }
            invalidate();
        }
    }

    public void setTorlerenceValue(float toleranceValue) {
        this.tolerance = toleranceValue;
    }

    /**
     * While the entry sweep runs, animating is false and the value is only kept in pendingValue,
     * with the last call winning; otherwise the arc animates from the value now shown.
     */
    public void setCurValue(int curValue) {
        if (this.animating) {
            animateTo(this.curValue, curValue);
        } else {
            this.pendingValue = curValue;
        }
    }

    /**
     * The one place that sets the shown value: it clamps to maxValue and schedules a redraw. It
     * runs on the UI thread, and the timer task reaches it through post.
     */
    private void applyProgress(int progress) {
        this.curValue = progress;
        if (this.curValue > maxValue) {
            this.curValue = maxValue;
        }
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Cancelling first fires the old animator's cancel listener, which clears the field before it
     * is reassigned below. Each frame hands the animated value to applyProgress, so a move from 0
     * to 120 steps through whole numbers over 200 ms.
     */
    private void animateTo(float previousProgress, int newProgress) {
        if (null != animator) {
            animator.cancel();
        }

        animator = ValueAnimator.ofFloat(previousProgress, newProgress);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (null != animation) {
                    Float progress = (Float) animation.getAnimatedValue();
                    // intValue truncates, so each frame shows a whole number.
                    applyProgress(progress.intValue());
                }
            }
        });
        animator.start();
    }

    /**
     * Switches the wheel into startup mode, in which setCurValue only records pendingValue until
     * the self-check ends. The view scales from 40 percent to full size over duration milliseconds
     * and is made fully opaque when the scaling starts. If the scale animation is cancelled, no
     * self-check starts and animating stays false until the view becomes GONE.
     */
    public void playEntryAnimation(int duration) {
        animating = false;
        ValueAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                this,
                PropertyValuesHolder.ofFloat("scaleX", 0.4f, 1),
                PropertyValuesHolder.ofFloat("scaleY", 0.4f, 1));
        animator.setDuration(duration);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The sweep starts only once the view has reached full size.
                startSelfCheck();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    private void startSelfCheck() {
        stopSelfCheck();
        // Start and stop share this wheel's own timer name. Stopping first keeps only one task
        // running.
        AITimer.getInstance().startTimer(new SelfCheckTask(), timerName, 300, 20);
    }

    private void stopSelfCheck() {
        AITimer.getInstance()
                .cancelTimer(timerName);
    }

    /**
     * Timer-driven sweep that rises from zero to maxValue and falls back again, posting each value
     * to the UI thread. stepSize is sweepAngle over tickCount, read when the task is created, so
     * 360 and 6 give 60.
     */
    class SelfCheckTask extends TimerTask {
        private int step = 0;
        private boolean descending = false;
        private int stepSize = (int) (sweepAngle / tickCount);

        @Override
        public void run() {
            if (descending == false) {
                step++;
            } else {
                step--;
            }

            // Each tick changes the value by maxValue over stepSize; with 180 and 60 that is 3, so
            // step 61 gives 183, which is clamped to 180 and turns the sweep downward, and
            // reaching 0 on the way back ends it.
            float checkValue = (maxValue / stepSize) * step;

            if (checkValue > maxValue) {
                checkValue = maxValue;
                descending = true;
            } else if (checkValue <= 0) {
                // The task stops itself and restores normal mode on the UI thread, where the value
                // saved during the sweep is applied.
                cancel();
                ColoredSpeedChartWheel.this.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!animating) {
                            animating = true;
                            applyProgress((int) pendingValue);
                        }
                    }
                });
                return;
            }

            postProgress((int) checkValue);
        }

        /**
         * A value is skipped if normal mode has already resumed, for example after the view went
         * GONE, so a late post does not overwrite a value applied since.
         */
        private void postProgress(final int progress) {
            ColoredSpeedChartWheel.this.post(new Runnable() {
                @Override
                public void run() {
                    if (!animating) {
                        applyProgress(progress);
                    }
                }
            });
        }
    }
}
