/*
 * Draws a speed dial from 0 to 180: a base arc, a tick at every even speed, and then the ticks up
 * to curSpeed drawn again in a progress colour. onSizeChanged computes the centred arc square and
 * the tick rectangle and configures the paints before invalidating. In onDraw the base ticks are
 * painted first and the progress ticks are drawn over them, so the later pass wins. The speed
 * setters clamp values to 180 and invalidate.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class SpeedChartWheel extends View {

	// View border size
	private int height;
	private int width;

	// Arc circle attributes
	private int strokeWidth;
	private float startAngle;
	private float sweepAngle;
	private int limitSpeed;
	private int curSpeed;

	// padding attributes
	private int paddingTop;
	private int paddingBottom;
	private int paddingLeft;
	private int paddingRight;

	// tick attributes
	private float rectWidth;
	private float rectHeight;
	private float tickOffset;

	// view color attributes
	private int arcColor;
	private int tickColor;
	private int majorTickColor;
	private int limitColor;
	private int passedColor;

	private Paint tickPaint = new Paint(), arcPaint = new Paint();
	private RectF arcRect = new RectF(), tickRect = new RectF();

	protected SpeedChartWheel(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		computeBounds();
		initPaints();
		invalidate();
	}

	private void initPaints() {
		tickPaint.setColor(tickColor);
		tickPaint.setAntiAlias(true);
		tickPaint.setStyle(Paint.Style.FILL);
		tickPaint.setStrokeWidth(1.0f);

		arcPaint.setColor(arcColor);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(strokeWidth);
	}

	private void computeBounds() {
		int radius = Math.min(width, height);
		int padX = (width - radius) / 2;
		int padY = (height - radius) / 2;
		arcRect.left = getPaddingLeft() + padX;
		arcRect.right = width - getPaddingRight() - padX;
		arcRect.top = getPaddingTop() + padY;
		arcRect.bottom = height - getPaddingBottom() - padY;

		tickRect.set(-rectWidth / 2, -rectHeight / 2, rectWidth / 2,
				rectHeight / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

		drawTicks(canvas);

		drawProgressTicks(canvas);
	}

	private void drawTicks(Canvas canvas) {
		canvas.save();
		canvas.translate(width / 2, height / 2);
		// Degrees per unit of speed: a sweep of 270 gives 1.5, so speed 60 sits 90 degrees along
		// the dial.
		float factor = sweepAngle / 180;
		// Odd speeds are skipped, which leaves 91 ticks (0, 2, ..., 180).
		for (int i = 0; i <= 180; i++) {
			if (i % 2 > 0) {
				continue;
			}
			canvas.save();
			// With Canvas rotation clockwise and the offset along -y, rotation 0 places a tick
			// straight above the centre. The radius comes from the view width minus tickOffset,
			// not from arcRect.
			canvas.rotate(i * 1f * factor - startAngle);
			canvas.translate(0, -width / 2 + tickOffset);
			// The limit colour wins over the tenth-unit colour, but an odd limitSpeed never
			// matches, because odd ticks are skipped.
			if(i == limitSpeed){
				tickPaint.setColor(limitColor);
			} else if (i % 10 == 0) {
				tickPaint.setColor(majorTickColor);
			} else {
				tickPaint.setColor(tickColor);
			}
			canvas.drawRect(tickRect, tickPaint);
			canvas.restore();
		}
		canvas.restore();
	}

	private void drawProgressTicks(Canvas canvas) {
		// A speed of 0 or below draws no progress ticks at all.
		if (curSpeed > 0) {
			canvas.save();
			canvas.translate(width / 2, height / 2);
			float factor = sweepAngle / 180;
			for (int i = 0; i <= curSpeed; i++) {
				if (i % 2 > 0) {
					continue;
				}
				canvas.save();
				canvas.rotate(i * 1f * factor - startAngle);
				canvas.translate(0, -width / 2 + tickOffset);
				// Every tick from the limit up to the current speed turns the limit colour: with
				// limit 60 and speed 80, ticks 0 to 58 are passed and 60 to 80 are limit.
				if (i >= limitSpeed) {
					tickPaint.setColor(limitColor);
				} else {
					tickPaint.setColor(passedColor);
				}
				canvas.drawRect(tickRect, tickPaint);
				canvas.restore();
			}
			canvas.restore();
		}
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

	@Override
	public int getPaddingLeft() {
		return paddingLeft;
	}

	@Override
	public int getPaddingRight() {
		return paddingRight;
	}

	public void setSweepAngle(float sweepAngle) {
		this.sweepAngle = sweepAngle;
	}

	public void setStartAngel(float startAngle) {
		this.startAngle = startAngle;
	}

	public void setLimitSpeed(int limitSpeed) {
		// The view redraws only when the limit actually changes; values above 180 are capped, and
		// nothing raises low values.
		if (this.limitSpeed != limitSpeed) {
			this.limitSpeed = limitSpeed;
			if (this.limitSpeed > 180) {
				this.limitSpeed = 180;
			}
			invalidate();
		}
	}

	public void setCurSpeed(int speed) {
		// Unlike setLimitSpeed, this always invalidates, even when the speed has not changed.
		this.curSpeed = speed;
		if (this.curSpeed > 180) {
			this.curSpeed = 180;
		}
		invalidate();
	}
}
