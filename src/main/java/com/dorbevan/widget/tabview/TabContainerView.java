/*
 * A horizontal tab strip fed by an Adapter that keeps only a window of views: the selected
 * position plus up to preloadCount positions on each side. setSelection and rebuildTabs move the
 * current views into a recycle list, then build the window again, passing recycled views to
 * adapter.getView as convert views. A view the adapter reused is reattached with
 * attachViewToParent; a new one is added with addViewInLayout. selection is an adapter position
 * while selectedIndex is a position inside visibleViews. An observer registered on the adapter
 * finds the selected item again after data changes and rebuilds.
 */
package com.dorbevan.widget.tabview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.EnumSet;
import java.util.LinkedList;

public class TabContainerView extends LinearLayout {
	private static final String TAG = TabContainerView.class.getSimpleName();
	private LinkedList<View> visibleViews;
	private LinkedList<View> recycledViews;
	private OnTabChangeListener onTabChangeListener;
	private Adapter adapter;
	private AdapterDataObserver dataSetObserver;
	private int selectedIndex;

	/**
	 * adapter 创建的view是否是从recycledViews弹出的view
	 */
	private boolean viewRecycled = false;

	// 调用setSelection后的选中位置
	private int selection = -1;

	// 选中位置对应的adapter数据
	private Object selectedItem;

	// 由selection确定左右预加载的个数
	private int preloadCount = 2;

	private EnumSet<LazyInit> lazyInitFlags = EnumSet.allOf(LazyInit.class);

	public TabContainerView(Context context) {
		this(context, null);
	}

	public TabContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		visibleViews = new LinkedList<View>();
		recycledViews = new LinkedList<View>();
	}

	private void detachAllVisibleViews() {
		while (!visibleViews.isEmpty()) {
			recycleView(visibleViews.remove());
		}
	}

	private void recycleView(View view) {
		if (view != null) {
			if (view instanceof TabView) {
				((TabView) view).setTabSelected(false);
			}
			// Views go to the head and getRecycledView takes from the head, so the most recently
			// detached view is reused first; detachViewFromParent leaves it ready to be
			// reattached.
			recycledViews.addFirst(view);
			detachViewFromParent(view);
		}
	}

	private View getRecycledView() {
		return recycledViews.isEmpty() ? null : recycledViews.remove();
	}

	public void setSelection(int i) {
		// An index at or past the item count is ignored, while a negative index is clamped to 0
		// below.
		if (adapter == null || adapter.getCount() <= i) {
			return;
		}
		if (selection >= 0 && selection != i && selection < visibleViews.size()) {
			View v = visibleViews.get(selection);
			if (v != null) {
				if (v instanceof TabView) {
					((TabView) v).setTabSelected(false);
				}
			}
		}
		int newSelection = Math.min(Math.max(i, 0), adapter.getCount() - 1);
		detachAllVisibleViews();
		View centerView = createTabView(newSelection, true);
		visibleViews.addLast(centerView);
		// Offsets run from 1 to preloadCount, adding left neighbours at the front and right ones
		// at the end. With preloadCount 2, ten items and i = 1, visibleViews holds positions [0,
		// 1, 2, 3] and selectedIndex is 1.
		for (int offset = 1; (preloadCount - offset) >= 0; ++offset) {
			int left = newSelection - offset;
			int right = newSelection + offset;
			if (left >= 0) {
				visibleViews.addFirst(createTabView(left, false));
			}
			if (right < adapter.getCount()) {
				visibleViews.addLast(createTabView(right, true));
			}
		}
		selectedIndex = visibleViews.indexOf(centerView);
		selection = newSelection;
		selectedItem = adapter.getItem(selection);
		if (centerView != null) {
			if (centerView instanceof TabView) {
				((TabView) centerView).setTabSelected(true);
			}
		}
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabSelected(selection);
		}
		if (!centerView.hasFocus()) {
			centerView.requestFocus();
		}
		requestLayout();
		refreshTab(selectedIndex, false);
		Log.d(TAG, "setSelection CurrentTabIndex:" + selection);
	}

	public int getSelection() {
		return selection;
	}

	/**
	 * true invalidates at once and must run on the UI thread; false posts the invalidate, which
	 * may be done from any thread.
	 */
	private void refreshTab(int selectedTab, boolean activeUI) {
		if (activeUI) {
			invalidate();
		} else {
			postInvalidate();
		}
	}

	private View createTabView(int index, boolean isAdd2Tail) {
		View v = obtainView(index);

		return attachTabView(v, isAdd2Tail, viewRecycled);
	}

	private View attachTabView(View child, boolean addAtEnd, boolean attachedToParent) {
		int index = -1;

		final ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (attachedToParent) {
			// Index -1 appends and 0 inserts at the front; addViewInLayout's last argument skips a
			// layout request per child, as callers request layout once at the end.
			attachViewToParent(child, addAtEnd ? index : 0, lp);
		} else {
			addViewInLayout(child, addAtEnd ? index : 0, lp, true);
		}
		return child;
	}

	private View obtainView(int index) {
		View convertedView = getRecycledView();
		View obtainedView = adapter.getView(index, convertedView, this);
		// A convert view the adapter did not reuse goes back to the recycle list so it is not
		// lost.
		if (obtainedView != convertedView && convertedView != null) {
			recycledViews.add(convertedView);
		}
		// Only a view that was detached earlier may be reattached, so this flag tells
		// attachTabView which attach method to use.
		viewRecycled = (obtainedView == convertedView);

		// The default is full height with content width, because attachTabView passes the child's
		// own layout params.
		if (obtainedView.getLayoutParams() == null) {
			obtainedView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		return obtainedView;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		setAdapterAndSelect(adapter, 0);
	}

	public void setOnTabChangeListener(OnTabChangeListener onTabChangeListener) {
		this.onTabChangeListener = onTabChangeListener;
	}

	public void setAdapterAndSelect(Adapter adapter, int selectIndex) {
		// The old adapter's observer is removed before the swap, so data changes from it no longer
		// trigger a rebuild.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null) {
			dataSetObserver = new AdapterDataObserver();
			this.adapter.registerDataSetObserver(dataSetObserver);
		}
		// With a null or empty adapter no selection is made and the views already shown stay.
		if (this.adapter != null && this.adapter.getCount() != 0) {
			setSelection(selectIndex);
		}
	}

	private void rebuildTabs() {
		detachAllVisibleViews();
		removeAllViewsInLayout();
		lazyInitFlags.addAll(EnumSet.allOf(LazyInit.class));
		// The window runs from selection - preloadCount to selection + preloadCount, cut to the
		// item range; e.g. selection 5 of 6 items builds positions 3 to 5. Unlike setSelection, no
		// listener call or focus request happens here.
		for (int i = Math.max(0, selection - preloadCount); i < Math.min(adapter.getCount(),
				selection + preloadCount + 1); i++) {
			View v = this.createTabView(i, true);
			visibleViews.addLast(v);
			if (i == selection) {
				selectedIndex = visibleViews.size() - 1;
				if (v instanceof TabView) {
					((TabView) v).setTabSelected(true);
				}
			}
		}
		requestLayout();
	}

	enum LazyInit {
		LEFT, RIGHT
	}

	/**
	 * Receives the adapter position; it is called from setSelection only, not when a data change
	 * rebuilds the tabs.
	 */
	public interface OnTabChangeListener {
		void onTabSelected(int realSelectedIndex);
	}

	private class AdapterDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			// The previously selected item is matched against each adapter item with equals; with
			// no match, selection keeps its old index, limited to the new item count.
			if (selectedItem != null) {
				for (int i = 0; i < adapter.getCount(); i++) {
					if (selectedItem.equals(adapter.getItem(i))) {
						selection = i;
						break;
					}
				}
			}
			// With an empty adapter selection becomes -1 and selectedItem null, and rebuildTabs
			// then creates no views.
			selection = Math.min(selection, adapter.getCount() - 1);
			selectedItem = selection >= 0 ? adapter.getItem(selection) : null;
			rebuildTabs();
		}

		@Override
		public void onInvalidated() {
		}
	}

	/**
	 * Base for tab views: the strip calls setTabSelected(true) on the selected tab and false when
	 * a view is recycled or deselected; other views get no selection state.
	 */
	public static abstract class TabView extends FrameLayout {

		public TabView(Context context) {
			this(context, null);
		}

		public TabView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public abstract void setTabSelected(boolean isSelected);

	}

}
