/*
 * Touch events go to a GestureDetector: drags move scrollY directly, and flings start the
 * OverScroller, whose position computeScroll copies back into scrollY on each frame. When a drag
 * ends with no fling running, settle animates to the nearest multiple of the item height, and a
 * fling that stops off a row is snapped the same way in computeScroll. onDraw turns scrollY into a
 * row index plus a pixel shift and draws the rows around the middle, so scrollY alone decides both
 * what is drawn and what getSelectedItem returns.
 */
package com.dorbevan.widget.wheelview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.dorbevan.carrobot.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. The item in the middle row is the selected one; dragging or
 * flinging turns the wheel, which then settles on the nearest item. With looping on (the default)
 * the last item is followed by the first. Attributes come from the androidWheelView styleable.
 */
public class LoopView extends View {

	private final List<String> items = new ArrayList<String>();
	private int itemsVisibleCount = 7;
	private float textSize;
	/**
	 * Row height is textSize times this factor; for example, 40px text with 2.0 gives 80px rows.
	 */
	private float lineSpace = 2.0f;
	private int centerTextColor = Color.WHITE;
	private int outerTextColor = Color.GRAY;
	private int dividerColor = Color.GRAY;
	private boolean loop = true;
	/**
	 * setItems applies this position again each time the list is replaced.
	 */
	private int initialPosition = 0;
	private float textScaleX = 1.0f;

	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** scroll offset in pixels; 0 shows item 0 in the middle row */
	private float scrollY;
	private final OverScroller scroller;
	private final GestureDetector gestureDetector;

	public LoopView(Context context) {
		this(context, null);
	}

	public LoopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default of 20sp is turned into pixels here, so an awv_textsize attribute can
		// override it.
		textSize = 20 * context.getResources().getDisplayMetrics().scaledDensity;
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.androidWheelView);
			textSize = a.getDimension(R.styleable.androidWheelView_awv_textsize, textSize);
			lineSpace = a.getFloat(R.styleable.androidWheelView_awv_lineSpace, lineSpace);
			centerTextColor = a.getColor(R.styleable.androidWheelView_awv_centerTextColor, centerTextColor);
			outerTextColor = a.getColor(R.styleable.androidWheelView_awv_outerTextColor, outerTextColor);
			dividerColor = a.getColor(R.styleable.androidWheelView_awv_dividerTextColor, dividerColor);
			itemsVisibleCount = a.getInt(R.styleable.androidWheelView_awv_itemsVisibleCount, itemsVisibleCount);
			loop = a.getBoolean(R.styleable.androidWheelView_awv_isLoop, loop);
			initialPosition = a.getInt(R.styleable.androidWheelView_awv_initialPosition, initialPosition);
			textScaleX = a.getFloat(R.styleable.androidWheelView_awv_scaleX, textScaleX);
			a.recycle();
		}
		scroller = new OverScroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Stops a running fling so that a new touch grabs the wheel; returning true makes
				// the detector deliver the later scroll and fling events.
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dy is the previous y minus the current y, so moving a finger up raises scrollY
				// and brings later items into the middle row.
				scrollBy(dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// With looping, half of the int range acts as an open bound without overflowing
				// the scroller's sums; without it, the bound is the last item's offset, e.g. 10
				// items of 80px give 720.
				int min = loop ? Integer.MIN_VALUE / 2 : 0;
				int max = loop ? Integer.MAX_VALUE / 2 : (int) (itemHeight() * (items.size() - 1));
				// The velocity is negated because an upward fling has negative vy but must raise
				// scrollY.
				scroller.fling(0, Math.round(scrollY), 0, -Math.round(vy), 0, 0, min, max);
				invalidate();
				return true;
			}
		});
		setupPaints();
	}

	private void setupPaints() {
		centerPaint.setTextSize(textSize);
		centerPaint.setColor(centerTextColor);
		centerPaint.setTextAlign(Paint.Align.CENTER);
		centerPaint.setTextScaleX(textScaleX);
		outerPaint.setTextSize(textSize);
		outerPaint.setColor(outerTextColor);
		outerPaint.setTextAlign(Paint.Align.CENTER);
		outerPaint.setTextScaleX(textScaleX);
		dividerPaint.setColor(dividerColor);
	}

	private float itemHeight() {
		return textSize * lineSpace;
	}

	/**
	 * An even count is raised by one so that a middle row exists.
	 */
	public void setItemsVisibleCount(int count) {
		// For example, 6 becomes 7, which leaves three rows on each side of the middle.
		itemsVisibleCount = count % 2 == 0 ? count + 1 : count;
		requestLayout();
		invalidate();
	}

	public void setItems(List<String> list) {
		items.clear();
		if (list != null) {
			items.addAll(list);
		}
		setCurrentPosition(initialPosition);
	}

	/**
	 * Out-of-range positions are clamped to the list.
	 */
	public void setCurrentPosition(int position) {
		scroller.forceFinished(true);
		int n = items.size();
		// With 5 items, position 9 becomes 4 and -2 becomes 0; an empty list gives 0.
		int p = n == 0 ? 0 : Math.max(0, Math.min(position, n - 1));
		scrollY = p * itemHeight();
		invalidate();
	}

	/**
	 * Index of the item in the middle row, or -1 when the wheel has no items.
	 */
	public int getSelectedItem() {
		int n = items.size();
		if (n == 0) {
			return -1;
		}
		int index = Math.round(scrollY / itemHeight());
		// With 80px rows and scrollY -90, index is -1; looping over 5 items gives ((-1 % 5) + 5) %
		// 5 = 4.
		return loop ? ((index % n) + n) % n : Math.max(0, Math.min(index, n - 1));
	}

	private void scrollBy(float dy) {
		scrollY += dy;
		if (!loop) {
			// The outer max keeps the upper bound at 0 for an empty list.
			float max = itemHeight() * Math.max(0, items.size() - 1);
			scrollY = Math.max(0, Math.min(scrollY, max));
		}
		invalidate();
	}

	private void settle() {
		float target = Math.round(scrollY / itemHeight()) * itemHeight();
		scroller.startScroll(0, Math.round(scrollY), 0, Math.round(target - scrollY), 200);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		// Settles only when no fling is running; a fling is snapped in computeScroll once it
		// stops.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
			settle();
		}
		return handled || super.onTouchEvent(event);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollY = scroller.getCurrY();
			// The scroller works in whole pixels, so a fractional row height leaves a remainder. A
			// gap of up to 1px is snapped at once; a larger one starts another settle.
			if (scroller.isFinished() && scrollY % itemHeight() != 0) {
				float target = Math.round(scrollY / itemHeight()) * itemHeight();
				if (Math.abs(target - scrollY) <= 1) {
					scrollY = target;
				} else {
					settle();
				}
			}
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the visible rows plus padding, e.g. 7 × 80 = 560px, and resolveSize fits this
		// to the parent's limits.
		int height = resolveSize((int) (itemHeight() * itemsVisibleCount) + getPaddingTop() + getPaddingBottom(),
				heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int n = items.size();
		if (n == 0) {
			return;
		}
		float h = itemHeight();
		float centerY = getHeight() / 2f;
		float cx = getWidth() / 2f;
		canvas.drawLine(0, centerY - h / 2, getWidth(), centerY - h / 2, dividerPaint);
		canvas.drawLine(0, centerY + h / 2, getWidth(), centerY + h / 2, dividerPaint);

		// For scrollY 200 and h 80, first is 2 and shift is 40, so item 2 sits 40px above the
		// middle.
		int first = (int) Math.floor(scrollY / h);
		float shift = scrollY - first * h;
		// One extra row on each side draws the partly visible rows at the edges.
		int half = itemsVisibleCount / 2 + 1;
		for (int k = -half; k <= half; k++) {
			int index = first + k;
			if (loop) {
				index = ((index % n) + n) % n;
			} else if (index < 0 || index >= n) {
				continue;
			}
			float rowCenter = centerY + k * h - shift;
			Paint paint = Math.abs(rowCenter - centerY) < h / 2 ? centerPaint : outerPaint;
			// ascent is negative, so this offset centres the glyphs on the row centre.
			float baseline = rowCenter - (paint.descent() + paint.ascent()) / 2;
			canvas.drawText(items.get(index), cx, baseline, paint);
		}
	}
}
