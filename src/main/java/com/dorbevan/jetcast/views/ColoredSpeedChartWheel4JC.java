/*
 * Draws a circular gauge: a dotted track across the full sweep plus a progress arc of length
 * sweepAngle × curValue / maxValue. The arc's sweep gradient shifts toward the high and end colors
 * as curValue nears and passes limitValue. While idle, new values animate over 200 ms.
 * playEntranceAnimation clears idle, scales the view in, then a timer task sweeps the arc up to
 * maxValue and back to 0 before applying the value queued in pendingValue. Going GONE cancels both
 * animations and applies pendingValue at once. Arc bounds and dash spacing are derived in
 * onSizeChanged, so they exist only after the first layout.
 */
package com.dorbevan.jetcast.views;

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

public class ColoredSpeedChartWheel4JC extends View {
	
	/**
	 * Progress is clamped to this in applyValue, and the arc length scales against it.
	 */
	private float maxValue = 180;	
	/**
	 * Width, in value units, of the band below limitValue where the gradient shifts from the mid
	 * color to the high color.
	 */
	private float tolerance = 10;
	
	private int height = 0;	
	private int width = 0;
	private float strokeWidth = 3;
	

	private float startAngle = 360;
	private float sweepAngle = 360;
	
	/**
	 * Starts equal to maxValue, and setLimitValue clamps it there.
	 */
	private float limitValue = maxValue; // 中间的分界点
	private float curValue = 0;	
	/**
	 * Holds values received while the entrance sweep runs. Only the last one is kept, and it is
	 * applied when idle returns to true.
	 */
	private float pendingValue = 0;
	
	
	private int paddingTopValue =  5;
	private int paddingBottomValue =  5;
	private int paddingLeftValue =  5;
	private int paddingRightValue =  5;
	
	private int dashColor = 0xff38425b;
	private int gradientStartColor = 0xff1791ca;
	private int gradientMidColor = 0xff1bcf75;
	private int gradientHighColor = 0xffcbc200;
	private int gradientEndColor = 0xffcb501f;
	
	private Paint arcPaint = new Paint();
	private Paint dashPaint = new Paint();
	private RectF arcRect = new RectF();
	/**
	 * Dots are spaced dashCount degrees apart along the arc (see updateArcBounds), and the
	 * entrance sweep takes sweepAngle / dashCount steps.
	 */
	private int dashCount = 6;// 弧的间隔份数
	private int dashAdvance = 0;// 每个点之间的间隔

	/**
	 * True when setCurValue may animate directly; false during the entrance sequence.
	 */
	private boolean idle = true;
	
	public ColoredSpeedChartWheel4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ColoredSpeedWheel);
        readAttributes(a);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		this.width = w;
		this.height = h;
        updateArcBounds();
        applyDashEffect();
        invalidate();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.GONE) {
			if (animator != null) {
				animator.cancel();
			}
			stopSweepTimer();
			if (!idle) {
				idle = true;
				// Applied directly rather than animated, so the gauge holds the latest value when
				// it is shown again.
				applyValue((int) pendingValue);
			}
		}
	}

	private void applyDashEffect() {
        Path path = new Path();
        // Each dash is a circle of diameter strokeWidth stamped every dashAdvance pixels along the
        // arc. Both paints share the effect, so the progress dots line up with the track dots.
        path.addCircle(0, 0, strokeWidth/2, Path.Direction.CCW);
        PathDashPathEffect pathEffect = new PathDashPathEffect(path,
        		dashAdvance, 0, PathDashPathEffect.Style.ROTATE);
        arcPaint.setColor(dashColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setPathEffect(pathEffect);
        
        dashPaint.setColor(dashColor);
        dashPaint.setAntiAlias(true);
        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(strokeWidth);
        dashPaint.setPathEffect(pathEffect);
	}

    private void updateArcBounds() {
        final int minSize = Math.min(width, height);

        int arcWidth = minSize;
        int arcHeight = minSize;

        // The arc sits in a square of the smaller side, centred in the view and then inset by the
        // padding values.
        int arcCenterLeft = (width - arcWidth) / 2;
        int arcCenterTop = (height - arcHeight) / 2;

        arcRect.left = getPaddingLeft() + arcCenterLeft;
        arcRect.right = width - getPaddingRight() - arcCenterLeft;
        arcRect.top = getPaddingTop() + arcCenterTop;
        arcRect.bottom = height - getPaddingBottom() - arcCenterTop;
        // Pixel length of dashCount degrees on a circle this wide: π × width × dashCount / 360.
        // For a 300-pixel arc and the default 6, this is (int)15.7 = 15 pixels between dots.
        dashAdvance = (int)(Math.PI*arcRect.width()*dashCount / 360);
    }

	private void readAttributes(TypedArray a) {
		strokeWidth = (int) a.getDimension(R.styleable.ColoredSpeedWheel_rimSpan, strokeWidth);
        strokeWidth = a.getDimension(R.styleable.ColoredSpeedWheel_rimRadius, strokeWidth);

        dashCount = a.getInt(R.styleable.ColoredSpeedWheel_rimSpan, dashCount);
        dashColor = a.getColor(R.styleable.ColoredSpeedWheel_scaleHintColor, dashColor);
        gradientStartColor = a.getColor(R.styleable.ColoredSpeedWheel_scaleNormalStartColor, gradientStartColor);
        gradientMidColor = a.getColor(R.styleable.ColoredSpeedWheel_scaleNormalEndColor, gradientMidColor);
        gradientHighColor = a.getColor(R.styleable.ColoredSpeedWheel_scaleLimitedColor, gradientHighColor);
        gradientEndColor = a.getColor(R.styleable.ColoredSpeedWheel_scaleOverColor, gradientEndColor);

        startAngle = a.getFloat(R.styleable.ColoredSpeedWheel_start, startAngle);
        sweepAngle = a.getFloat(R.styleable.ColoredSpeedWheel_sweep, sweepAngle);

        maxValue = a.getFloat(R.styleable.ColoredSpeedWheel_max, maxValue);

        a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);	
		drawDashTrack(canvas);
		drawProgressArc(canvas);
	}

	private void drawDashTrack(Canvas canvas) {
		canvas.save();
		canvas.drawArc(arcRect, startAngle, sweepAngle, false, dashPaint);
		canvas.restore();
	}

	private void updateGradient() {
		SweepGradient sweepGradient = null;
		float startAt = 0;
		float secondAt = 0;
		float thirdAt = 0;
		
		// Value that a full 360° turn would represent, so dividing a value by it gives its
		// position on the gradient circle. For example, maxValue 180 over a 270° sweep gives 240,
		// and curValue 60 then sits at 0.25.
		float perDegree = 360 * maxValue / sweepAngle;
		// 按 curValue 相对 limitValue ± tolerance 的位置分段设置渐变色
		if (curValue <= limitValue - tolerance) {			
			startAt = curValue / perDegree;
			secondAt = 1;
			sweepGradient = new SweepGradient(arcRect.centerX(), arcRect.centerY(),
					new int[] {gradientStartColor, gradientMidColor, gradientMidColor}, new float[] {0, startAt, secondAt});
		} else if (curValue > limitValue - tolerance && curValue <= limitValue) {
			// In the tolerance band, the mid color holds up to limitValue − tolerance and then
			// shifts to the high color over the part of the band already reached.
			startAt = (limitValue - tolerance)  / perDegree;
			secondAt = (curValue - limitValue + tolerance) / perDegree;
			sweepGradient = new SweepGradient(arcRect.centerX(), arcRect.centerY(),
					new int[] {gradientStartColor, gradientMidColor, gradientHighColor, gradientHighColor}, 
					new float[] {0, startAt, startAt + secondAt, 1});
		} else if (curValue < limitValue + tolerance) {			
			// Above the limit, the end color is added after the full tolerance band, at an offset
			// equal to how far curValue exceeds limitValue.
			startAt = (limitValue - tolerance)  / perDegree;
			secondAt = tolerance  / perDegree;
			thirdAt = (curValue - limitValue)  / perDegree;
			sweepGradient = new SweepGradient(arcRect.centerX(), arcRect.centerY(),
					new int[] {gradientStartColor, gradientMidColor, gradientHighColor, gradientEndColor, gradientEndColor}, 
					new float[] {0, startAt, startAt + secondAt, startAt + secondAt + thirdAt, 1});
		} else {
			startAt = (limitValue - tolerance)  / perDegree;
			secondAt = tolerance  / perDegree;
			thirdAt = (curValue - limitValue)  / perDegree;
			sweepGradient = new SweepGradient(arcRect.centerX(), arcRect.centerY(),
					new int[] {gradientStartColor, gradientMidColor, gradientHighColor, gradientEndColor, gradientEndColor}, 
					new float[] {0, startAt, startAt + secondAt, startAt + secondAt + thirdAt, 1});
		}
		
		Matrix matrix = new Matrix();
		// Gradient position 0 lies at 0°, so the shader is rotated to just before startAngle so
		// that the colors begin where the arc begins.
		matrix.setRotate(startAngle - 2, arcRect.centerX(), arcRect.centerY());
		sweepGradient.setLocalMatrix(matrix);
		arcPaint.setShader(sweepGradient);
		
	}

	private void drawProgressArc(Canvas canvas) {
		// Zero or negative values draw no progress arc, leaving only the track.
		if(curValue <= 0) {
            return;
        }
		
		canvas.save();	
		updateGradient();
		// For example, sweep 270, curValue 90 and maxValue 180 draw a 135° arc.
		canvas.drawArc(arcRect, startAngle, sweepAngle * curValue / maxValue, false, arcPaint);		
		canvas.restore();
	}	

	/**
	 * These getters return the fields instead of the View's own padding, so padding set in layout
	 * does not affect the arc bounds.
	 */
	@Override
	public int getPaddingTop() {
		return paddingTopValue;
	}
	/**
	 * Only stores the value; the arc bounds pick it up on the next onSizeChanged.
	 */
	public void setPaddingTop(int paddingTop) {
		paddingTopValue = paddingTop;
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
	 * The angle setters do not invalidate, so the change shows on the next redraw.
	 */
	public void setSweepAngle(float sweepAngle) {
		this.sweepAngle = sweepAngle;
	}
	
	public void setStartAngel(float startAngle) {
		this.startAngle = startAngle;
	}
	
	/**
	 * The int argument is compared with the float field. Values above maxValue are clamped, and
	 * only a change triggers a redraw.
	 */
	public void setLimitValue(int value) {
		if (limitValue != value) {
			limitValue = value;
			if(limitValue > maxValue) {
				limitValue = maxValue;
			}
			invalidate();
		}
	}
	
	public void setTorlerenceValue(float tolerance) {
		this.tolerance = tolerance;
	}
	
	/**
	 * While the entrance sequence runs, the value is queued instead, so the sweep is not
	 * interrupted.
	 */
	public void setCurValue(int value) {		
		if (idle) {
			// Starts from the value currently drawn, so a call mid-animation cancels the old
			// animator and continues from where it stopped.
			animateTo(curValue, value);
		} else {
			pendingValue = value;
		}
	}
	
	/**
	 * Every animation frame and sweep step ends here. The int parameter drops fractions, so the
	 * arc moves in whole value units.
	 */
	private void applyValue(int value) {
		curValue = value;
		if(curValue > maxValue) {
			curValue = maxValue;
		}
		invalidate();
	}
	
	public void setMaxValue(int value) {
		maxValue = value;
	}
	
	private ValueAnimator animator;
	private void animateTo(float startValue, int value) {
		if (animator != null) {
			animator.cancel();
		}
		animator = ValueAnimator.ofFloat(startValue, value);
		animator.setDuration(200);
		animator.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {				
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {				
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// Cleared so that onVisibilityChanged and the next animateTo see no running
				// animator.
				animator = null;			
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
				animator = null;
			}
		});
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (animation != null) {
					Float f = (Float) animation.getAnimatedValue();
					applyValue(f.intValue());
				}
			}
		});
		animator.start();
	}
	
	/**
	 ** 入场缩放动画，结束后延迟执行刻度动画
	 */
	public void playEntranceAnimation(int delayOffset) {
		// Cleared first so that setCurValue calls during the scale-in land in pendingValue.
		idle = false;
		ValueAnimator anim = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofFloat("scaleX", 0.4f, 1),
				PropertyValuesHolder.ofFloat("scaleY", 0.4f, 1));
		// delayOffset is the scale-in duration in milliseconds.
		anim.setDuration(delayOffset);
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				setAlpha(1);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				startSweepTimer();
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		anim.start();
	}
	
	private SweepAnimationTask sweepTask;
	private void startSweepTimer() {
		// Any earlier sweep is stopped first, so two tasks never drive the value at once.
		stopSweepTimer();
		sweepTask = new SweepAnimationTask();
		// First step after 300 ms, then every 20 ms, on the AITimer thread.
		AITimer.getInstance().schedule(sweepTask, 300, 20);
	}
	
	private void stopSweepTimer() {
		if (sweepTask != null) {
			sweepTask.cancel();
			sweepTask = null;
		}
	}
	
	/**
	 ** 从零到最大值和从最大值到0的动画，最后回到PendingVaLue
	 */
	class SweepAnimationTask extends TimerTask {

		private int step = 0;
		private boolean reversing = false;
		/**
		 * Captured at construction from the current sweepAngle and dashCount. For example, 270 / 6
		 * gives 45 steps, so the climb to maxValue and back takes about 92 ticks, roughly 1.8 s.
		 */
		private int stepCount = (int) (sweepAngle / dashCount);
		@Override
		public void run() {
			if (!reversing) {
				step ++;
			} else {
				step --;
			}
			// Runs on the timer thread, so values are posted to the view rather than applied here.
			float value = maxValue / stepCount * step;
			if (value > maxValue) {
				value = maxValue;
				reversing = true;
			} else if (value <= 0) {
				cancel();
				post(new Runnable() {
					@Override
					public void run() {
						if (!idle) {
							idle = true;
							applyValue((int) pendingValue);
						}
					}
				});
				return;
			}			
			postValue((int)value);
		}
		
		private void postValue(final int value) {
			post(new Runnable() {
				
				@Override
				public void run() {
					// Skipped if the view went GONE meanwhile, since onVisibilityChanged already
					// set idle and applied the pending value.
					if (!idle) {
						applyValue(value);
					}
				}
			});
		}
	}
}
