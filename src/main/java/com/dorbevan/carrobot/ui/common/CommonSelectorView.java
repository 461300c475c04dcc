/*
 * A paged selector that combines a SelectorViewPager with a SelectorPagerIndicator inflated from a
 * layout, with the indicator listening to page changes. showPage wraps the requested page, updates
 * the indicator and pager, and on the first page may give initial focus through FocusUtils. Key
 * callbacks either turn the page or, at an edge item, pass focus through FocusUtils unless the BLE
 * connector reports busy. A styleable flag, read once in the constructor, decides whether focus is
 * requested automatically.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.SettingPagerAdapter;
import com.dorbevan.carrobot.bluetoothsync.le.BtLeCommServiceConnector;
import com.dorbevan.carrobot.ui.screen.FocusListInterface;
import com.dorbevan.util.FocusUtils;

public class CommonSelectorView extends RelativeLayout implements FocusListInterface {
	private SelectorViewPager viewPager;
	private SelectorPagerIndicator indicator;
	private boolean requestFocusOnShow;
	/**
	 * Passed to FocusUtils when focus moves past an edge item; page requests go through showPage,
	 * so index wrapping and indicator updates apply.
	 */
	private FocusUtils.FocusCallback connectCallback = new FocusUtils.FocusCallback() {

		@Override
		public void onShowPage(int index) {
			showPage(index);
			AILog.d("CommonSelectorView", "ble connected callback showPage index:" + index);
		}
	};

	public CommonSelectorView(Context context) {
		this(context, null);
	}

	public CommonSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonSelectorView);
		// Index 0 is the first attribute of the CommonSelectorView styleable; when the attribute
		// is absent, focus is requested by default.
		requestFocusOnShow = typedArray.getBoolean(0, true);
		typedArray.recycle();

		LayoutInflater.from(context).inflate(R.layout.common_selector_view, this);
		viewPager = (SelectorViewPager)findViewById(R.id.selector_viewpager_view);
		indicator = (SelectorPagerIndicator)findViewById(R.id.selector_indicator_view);
		viewPager.setOnPageChangeListener(indicator);
		if(requestFocusOnShow){
			// Focus is set after 200 ms instead of in the constructor, because at this point the
			// pager has no adapter or pages.
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					initFocus();
					AILog.i("CommonSelectorView", "postDelayed initFocus");
				}
			}, 200);
		}
		AILog.i("CommonSelectorView", "isRequestFocus：" + requestFocusOnShow);
	}
	
	public void setAdapter(PagerAdapter adapter) {
		viewPager.setAdapter(adapter);
		AILog.i("CommonSelectorView", "setAdapter adapter:" + adapter);
		// Returns to page 0 so the indicator's total and selection match the new adapter.
		showPage(0);
	}

	
	public int getCurrentItem(){
		return viewPager.getCurrentItem();
	}
	
	public void goToFirstPage(){
		viewPager.setCurrentItem(0);
	}

	/**
	 * An adapter must be set first, because getAdapter is dereferenced directly.
	 * SettingPagerAdapter supplies its own page count; every other adapter uses getCount.
	 */
	public int getTotalCount() {
		Log.i("CommonSelectorView", "getCount() =" + viewPager.getAdapter().getCount());

		return viewPager.getAdapter() instanceof SettingPagerAdapter ? ((SettingPagerAdapter) viewPager
				.getAdapter()).getPageCount() : viewPager.getAdapter().getCount();
	}

	public void showPage(int index) {
		int totalCount = getTotalCount();
		if (totalCount > 0) {
			// Ordinary adapters wrap around: with 5 pages, -1 becomes 4 and 5 becomes 0.
			// SettingPagerAdapter indexes pass through unchanged.
			if (!(viewPager.getAdapter() instanceof SettingPagerAdapter)) {
				if (index < 0) {
					index = totalCount - 1;
				} else if (index > totalCount - 1) {
					index = 0;
				}
			}
			indicator.setTotalPage(totalCount);
			indicator.setSelectedPage(index);
			viewPager.setCurrentItem(index);
			if (index == 0 && requestFocusOnShow) {
				// Focus is initialised only when FocusUtils returns -1 for the current page.
				if(getCurrentPageFocusIndex() == -1){
					this.postDelayed(new Runnable() {
						@Override
						public void run() {
							initFocus();
						}
					}, 100);
				}
			}
		}
		AILog.i("CommonSelectorView", "showPage index:" + index);
	}
	
	/**
	 * Does nothing when there are no pages. Both branches end in setCurrentItem(0), and unlike
	 * showPage the indicator is not updated.
	 */
	public void reset(){
		int totalCount = getTotalCount();
		if (totalCount > 0) {
			if (viewPager.getAdapter() instanceof SettingPagerAdapter){
				goToFirstPage();
			}else{
				viewPager.setCurrentItem(0);
			}
		}
		AILog.i("CommonSelectorView", "reset totalCount:" + totalCount);
	}


	public ViewPager getSelectViewPager(){
		return viewPager;
	}

	@Override
	public void onKeyLeft(boolean isFirstItem) {
		// At the first item, focus leaves through FocusUtils, and this is skipped entirely while
		// the BLE connector is busy. Otherwise showPage is asked for current+1, which wraps past
		// the last page.
		if (isFirstItem) {
			if(!BtLeCommServiceConnector.getInstance().isBusy()){
				FocusUtils.moveFocusLeft(viewPager, connectCallback);
				AILog.d("CommonSelectorView", "onKeyLeft ble connected");
			}
		} else {
			showPage(getCurrentItem() + 1);
		}
	}

	@Override
	public void onKeyRight(boolean isLastItem) {
		// At the last item, focus leaves through FocusUtils unless the connector is busy.
		// Otherwise showPage is asked for current-1, which wraps from page 0 to the last page.
		if (isLastItem) {
			if(!BtLeCommServiceConnector.getInstance().isBusy()){
				FocusUtils.moveFocusRight(viewPager, connectCallback);
				AILog.d("CommonSelectorView", "onKeyRight ble connected");
			}
		} else {
			showPage(getCurrentItem() - 1);
		}
	}

	/**
	 * Acts only for the first item, and only when the BLE connector is not busy.
	 */
	public void requestPageFocus(boolean isFirstItem) {
			if (isFirstItem) {
				if(!BtLeCommServiceConnector.getInstance().isBusy()){
					FocusUtils.requestPageFocus(viewPager);
				}				
			}
	}

	public void initFocus() {
		FocusUtils.initFocus(viewPager);
		AILog.i("CommonSelectorView", "initFocus:" + this);
	}

	public int getCurrentPageFocusIndex(){
		return FocusUtils.getFocusIndex(viewPager);
	}
	
	public void setCurrentPageFocus(int index){
		FocusUtils.setFocusIndex(viewPager, index);
	}
}
