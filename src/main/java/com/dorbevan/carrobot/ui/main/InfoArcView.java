/*
 * Draws a gauge made of a background arc, a progress arc for curValue out of maxValue, and an
 * optional triangle marker at indValue. The constructor reads styled attributes and clamps the
 * values. onSizeChanged then fits a centred square into the view, builds the triangle path and
 * configures the paints. onDraw paints the background arc, the progress arc and the marker, in
 * that order. Value setters clamp to maxValue and invalidate; the angle setters only store. The
 * padding getters are overridden to return this class's own fields rather than the view's real
 * padding.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.carrobot.R;

public class InfoArcView extends View {

    // View border size
    private int height = 0;
    private int width = 0;

    // Arc circle attributes
    private int strokeWidth = 20;
    /**
     * Angles are in Canvas.drawArc degrees, where 0 points right and positive sweeps run
     * clockwise, so 200 plus 210 ends at 410, which is 50 degrees below the right side.
     */
    private int startAngle = 200;
	private int sweepAngle = 210;

    // Data value attributes
    private int maxValue = 180;
    private int curValue = 70;
    /**
     * -1 hides the marker, because drawIndicator draws only for values above 0, so 0 hides it too.
     */
    private int indValue = -1;

    // padding attributes
    private int paddingTop = 15;
    private int paddingBottom = 15;
    private int paddingLeft = 15;
    private int paddingRight = 15;

    // view color attributes
    private int arcColor = 0xff484f60;
    private int indicatorColor = 0xff2fdaeb;
    private int progressColor = 0xff2fdaeb;

    // initialize Paint
    private Paint indicatorPaint = new Paint();
    private Paint arcPaint = new Paint();
    private RectF arcRect = new RectF();
    private Path indicatorPath = new Path();

    public InfoArcView(Context context, AttributeSet attrs) {
		super(context,attrs);
        // readAttributes reads this array by fixed index positions, so those indices follow the
        // attribute order of the ArcView styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        readAttributes(a);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Bounds and paints are rebuilt only here, so padding or stroke changes made later show
        // only after the next size change.
        computeBounds();
        initPaints();
        invalidate();
    }

    private void initPaints() {
        arcPaint.setColor(arcColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on the rect edge, so a 20 px stroke reaches 10 px outside arcRect,
        // which is still inside the 15 px padding.
        arcPaint.setStrokeWidth(strokeWidth);

        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
        indicatorPaint.setStrokeWidth(1.0f);
    }

    private void computeBounds() {
        // The side is the shorter dimension and the square is centred: for 300x200, the side is
        // 200 and padX is 50, giving left 65, right 235, top 15 and bottom 185, a 170 px square.
        int radius = Math.min(width, height);
        int padX = (width - radius) / 2;
        int padY = (height - radius) / 2;
        arcRect.left = getPaddingLeft() + padX;
        arcRect.right = width - getPaddingRight() - padX;
        arcRect.top = getPaddingTop() + padY;
        arcRect.bottom = height - getPaddingBottom() - padY;

        // Triangle around the origin with its base at x=-5 and its tip at (6,0), so rotating the
        // canvas aims it.
        indicatorPath.moveTo(-5,-5);
        indicatorPath.lineTo(-5,5);
        indicatorPath.lineTo(6,0);
        indicatorPath.close();
    }

    // Indices into the ArcView styleable attributes
    private void readAttributes(TypedArray a) {
        strokeWidth = (int)a.getDimension(1, strokeWidth);
        arcColor = a.getColor(0, arcColor);
        progressColor = a.getColor(2, progressColor);
        indicatorColor = a.getColor(3, indicatorColor);
        curValue = a.getInteger(7, curValue);
        indValue = a.getInteger(8, indValue);
        maxValue = a.getInteger(6, maxValue);
        startAngle = a.getInteger(4, startAngle);
        sweepAngle = a.getInteger(5, sweepAngle);
        // Clamping runs after every read, so maxValue being read after the two values still limits
        // them; only the upper end is limited, and negatives stay.
        clampCurValue();
        clampIndValue();
        // The TypedArray goes back to the system here and must not be read afterwards.
        a.recycle();
    }

    private void clampCurValue(){
        if(curValue > maxValue){
            curValue = maxValue;
        }
    }

    private void clampIndValue(){
        if(indValue > maxValue){
            indValue = maxValue;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // drawProgress leaves arcPaint set to progressColor, so the background colour must be
        // restored on every frame.
        arcPaint.setColor(arcColor);
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);

        drawProgress(canvas);

        drawIndicator(canvas);

    }

    private void drawProgress(Canvas canvas){
        // The product is divided as integers before widening, so 70*210/180 gives 81, not 81.67; a
        // maxValue of 0 throws ArithmeticException here.
        float arcValue = curValue * sweepAngle / maxValue;
        arcPaint.setColor(progressColor);
        canvas.drawArc(arcRect, startAngle, arcValue, false, arcPaint);
    }

    private void drawIndicator(Canvas canvas){
        if(indValue > 0){
            float arcValue = indValue * sweepAngle / maxValue;
            // save and restore keep the translate and rotate from affecting later draws.
            canvas.save();
            // After rotating to startAngle - 180 + arcValue and shifting by -radius, the triangle
            // sits at angle startAngle + arcValue, on the arc, with its tip toward
            // the center.
            canvas.translate(arcRect.centerX(),arcRect.centerY());
            canvas.rotate(startAngle - 180 + arcValue);
            canvas.translate(-arcRect.width() / 2,0);
            canvas.drawPath(indicatorPath, indicatorPaint);
            canvas.restore();
        }
    }

    @Override
    public int getPaddingTop() {
		return paddingTop;
	}

	/**
	 * New padding is only used the next time computeBounds runs from onSizeChanged.
	 */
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

	/**
	 * Neither angle setter invalidates, so the new angle appears on the next redraw.
	 */
	public void setSweepAngle(int sweepAngle) {
		this.sweepAngle = sweepAngle;
	}

	public void setStartAngel(int startAngle) {
		this.startAngle = startAngle;
	}

	public void setCurValue(int curValue) {
		this.curValue = curValue;
        clampCurValue();
        invalidate();
	}

	/**
	 * Existing values above the new maximum are lowered to it; values below it are left as they
	 * are.
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
        clampCurValue();
        clampIndValue();
        invalidate();
	}

    public void setIndValue(int indValue) {
        this.indValue = indValue;
        clampIndValue();
        invalidate();
    }

}
