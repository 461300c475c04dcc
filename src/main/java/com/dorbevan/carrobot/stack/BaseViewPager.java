package com.dorbevan.carrobot.stack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Pager whose pages lie on top of each other at full size: page i+1 covers page i and the current
 * item is the page on top. On a data change the adapter's getItemPosition gets the page's record
 * (ItemInfo), not the page object, so it can compare both the object and the position the pager
 * holds it at. A smooth move slides the upper page in from the right, or out to the right when
 * going back; pages above the current item stay slid out.
 */
public class BaseViewPager extends ViewGroup {
	private static final int SLIDE_DURATION = 250;

	/** The pager's record of one page: the adapter's object and the position it is shown at. */
	static class ItemInfo {
		Object object;
		int position;
	}

	private final ArrayList<ItemInfo> items = new ArrayList<ItemInfo>();
	private PagerAdapter adapter;
	private int curItem;
	private int offscreenPageLimit = 1;
	private Object primaryObject;
	private ValueAnimator slide;
	private Integer[] drawingOrder;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	};

	public BaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
			this.adapter.startUpdate(this);
			for (ItemInfo ii : items) {
				this.adapter.destroyItem(this, ii.position, ii.object);
			}
			this.adapter.finishUpdate(this);
			items.clear();
			curItem = 0;
			primaryObject = null;
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
			populate();
		}
	}

	/** Pages further than this below or above the current item are destroyed. */
	public void setOffscreenPageLimit(int limit) {
		offscreenPageLimit = Math.max(1, limit);
		populate();
	}

	/** True while a page slides. */
	public boolean isAnimating() {
		return slide != null && slide.isRunning();
	}

	/** A page above the current item is on its way out of the stack. */
	public boolean isPageRemoving(int index) {
		return index > curItem;
	}

	/**
	 * Makes item the current page (clamped to the adapter's pages), sliding it in or the pages
	 * above it out when smooth.
	 */
	public void updatePages(int item, boolean smooth) {
		if (adapter == null) {
			return;
		}
		int from = curItem;
		curItem = Math.max(0, Math.min(item, adapter.getCount() - 1));
		populate();
		if (smooth && from != curItem && getWidth() > 0) {
			slide(from, curItem);
		} else {
			placePages();
		}
	}

	private void dataSetChanged() {
		int count = adapter.getCount();
		int newCurItem = curItem;
		boolean updating = false;
		// Top pages first: NodeAdapter drops each destroyed page's slot from its list, so a page
		// above goes before the one below it.
		for (ListIterator<ItemInfo> it = items.listIterator(items.size()); it.hasPrevious(); ) {
			ItemInfo ii = it.previous();
			int newPos = adapter.getItemPosition(ii);
			if (newPos == PagerAdapter.POSITION_UNCHANGED) {
				continue;
			}
			if (!updating) {
				adapter.startUpdate(this);
				updating = true;
			}
			if (newPos == PagerAdapter.POSITION_NONE) {
				it.remove();
				adapter.destroyItem(this, ii.position, ii.object);
				if (ii.position == curItem) {
					newCurItem = Math.min(curItem, count - 1);
				}
			} else {
				// The current item follows its page when the page moves.
				if (ii.position == curItem) {
					newCurItem = newPos;
				}
				ii.position = newPos;
			}
		}
		if (updating) {
			adapter.finishUpdate(this);
		}
		curItem = Math.max(0, Math.min(newCurItem, count - 1));
		populate();
		placePages();
	}

	private void populate() {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		adapter.startUpdate(this);
		int first = Math.max(0, curItem - offscreenPageLimit);
		int last = Math.min(count - 1, curItem + offscreenPageLimit);
		for (Iterator<ItemInfo> it = items.iterator(); it.hasNext(); ) {
			ItemInfo ii = it.next();
			if (ii.position < first || ii.position > last) {
				it.remove();
				adapter.destroyItem(this, ii.position, ii.object);
			}
		}
		// Lower pages first, so that each new page is added over the one below it.
		for (int pos = first; pos <= last; pos++) {
			if (infoForPosition(pos) == null) {
				ItemInfo ii = new ItemInfo();
				ii.position = pos;
				ii.object = adapter.instantiateItem(this, pos);
				items.add(ii);
			}
		}
		ItemInfo cur = infoForPosition(curItem);
		Object curObject = cur != null ? cur.object : null;
		// A page that comes back on top was hidden when a page was added over it.
		if (curObject != primaryObject && curObject instanceof Fragment && adapter instanceof NodeAdapter) {
			((NodeAdapter) adapter).showFragment((Fragment) curObject);
		}
		primaryObject = curObject;
		adapter.setPrimaryItem(this, curItem, curObject);
		adapter.finishUpdate(this);
		drawingOrder = null;
		invalidate();
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : items) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private int positionOfView(View child) {
		if (adapter != null) {
			for (ItemInfo ii : items) {
				if (adapter.isViewFromObject(child, ii.object)) {
					return ii.position;
				}
			}
		}
		return -1;
	}

	private View viewOfPosition(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (positionOfView(child) == position) {
				return child;
			}
		}
		return null;
	}

	/** Pages up to the current one lie in place; pages above it stay slid out to the right. */
	private void placePages() {
		if (isAnimating()) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setTranslationX(positionOfView(child) > curItem ? getWidth() : 0);
		}
	}

	private void slide(final int from, final int to) {
		if (slide != null) {
			slide.cancel();
		}
		final boolean forward = to > from;
		final int width = getWidth();
		slide = ValueAnimator.ofFloat(0f, 1f);
		slide.setDuration(SLIDE_DURATION);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = (Float) animation.getAnimatedValue();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					int pos = positionOfView(child);
					if (forward && pos == to) {
						child.setTranslationX(width * (1f - f));
					} else if (!forward && pos > to && pos <= from) {
						child.setTranslationX(width * f);
					}
				}
			}
		});
		slide.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				slide = null;
				placePages();
			}
		});
		slide.start();
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Every page fills the pager, whatever its layout asks for.
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, height), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.layout(getPaddingLeft(), getPaddingTop(),
						getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			}
		}
		placePages();
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int drawingPosition) {
		// Pages are drawn, and so take touches, in the order of their positions, whatever order
		// their views were added in.
		if (drawingOrder == null || drawingOrder.length != childCount || drawingPosition == 0) {
			Integer[] order = new Integer[childCount];
			final int[] keys = new int[childCount];
			for (int i = 0; i < childCount; i++) {
				order[i] = i;
				keys[i] = positionOfView(getChildAt(i));
			}
			Arrays.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return keys[a] != keys[b] ? Integer.compare(keys[a], keys[b]) : Integer.compare(a, b);
				}
			});
			drawingOrder = order;
		}
		return drawingOrder[drawingPosition];
	}
}
