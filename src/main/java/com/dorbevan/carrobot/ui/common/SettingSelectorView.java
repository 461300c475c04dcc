/*
 * Pairs a key-blocking SelectorViewPager with a SelectorPagerIndicator, both inflated from one
 * layout, and keeps them on the same page. The indicator listens to the pager's page changes, and
 * selectPage also pushes the page count and the selection to both directly. Left and right keys go
 * to FocusUtils, whose page callback routes back into selectPage.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.adapter.SettingPagerAdapter;
import com.dorbevan.carrobot.ui.screen.FocusListInterface;
import com.dorbevan.util.FocusUtils;

public class SettingSelectorView extends RelativeLayout implements FocusListInterface {

    private SelectorViewPager viewPager;
    private SelectorPagerIndicator indicator;

    public SettingSelectorView(Context context) {
        this(context, null);
    }

    public SettingSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.sett_selector_view, this);
        viewPager = (SelectorViewPager) findViewById(R.id.selector_viewpager_view);
        indicator = (SelectorPagerIndicator) findViewById(R.id.selector_indicator_view);

        viewPager.setOnPageChangeListener(indicator);
    }

    /**
     * Selecting page 0 here also sizes the indicator to the new adapter's page count.
     */
    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
        selectPage(0);
    }

    public int getCurrentItem(){
        return viewPager.getCurrentItem();
    }

    public void selectFirstPage() {
        viewPager.setCurrentItem(0);
    }

    /**
     * Prefers SettingPagerAdapter's own page count over getCount. An adapter must already be set,
     * because getAdapter is dereferenced without a check.
     */
    public int getTotalCount() {
        Log.i("CommonSelectorView", "getCount() =" + viewPager.getAdapter().getCount());
        if (viewPager.getAdapter() instanceof SettingPagerAdapter) {
            return ((SettingPagerAdapter) viewPager.getAdapter()).getPageCount();
        }
        return viewPager.getAdapter().getCount();
    }

    /**
     * Wraps out-of-range pages: with 3 pages, -1 becomes 2 and 3 becomes 0. Nothing changes when
     * the count is zero.
     */
    public void selectPage(int page) {
        final int count = getTotalCount() ;
        if (count > 0) {
            if (page < 0) {
                page = count - 1;
            } else if (page > count - 1) {
                page = 0;
            }
            indicator.setTotalPage(count);
            indicator.setSelectedPage(page);
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * Both branches move the pager to item 0; nothing happens when the adapter is empty.
     */
    public void resetPage(){
        if (getTotalCount() > 0) {
            if (viewPager.getAdapter() instanceof SettingPagerAdapter){
                selectFirstPage();
            } else {
                viewPager.setCurrentItem(0);
            }
        }
    }

    /**
     * Sends pages reached by FocusUtils key navigation through selectPage, so wrapping and the
     * indicator stay consistent.
     */
    private FocusUtils.FocusCallback focusCallback = new FocusUtils.FocusCallback() {
        @Override
        public void onPageFocused(int index) {
            selectPage(index);
        }
    };

    /**
     * Key navigation acts only when hasKeyCode is true.
     */
    @Override
    public void onKeyLeft(boolean hasKeyCode) {
        if (hasKeyCode){
            FocusUtils.focusPreviousPage(viewPager, focusCallback);
        }
    }

    @Override
    public void onKeyRight(boolean hasKeyCode) {
        if (hasKeyCode) {
            FocusUtils.focusNextPage(viewPager, focusCallback);
        }
    }

    /**
     * 请在使用前设置相应的AdapterView，并且将View聚焦到当前最右或者最左，具体看左右按键处理
     * @param hasFocus  true：准备使用，false反之
     */
    public void setFocusActive(boolean hasFocus) {
        if (hasFocus) {
            FocusUtils.initFocus(viewPager);
        }
    }

    public ViewPager getSelectViewPager(){
        return viewPager;
    }

    /**
     * 将ViewPager移到指定页数
     * @param page  0开始
     */
    public void focusPage(int page) {
        FocusUtils.moveToPage(viewPager, page);
    }

    public int getCurrentPageFocusIndex(){
        return FocusUtils.getCurrentPageFocusIndex(viewPager);
    }

    public void setCurrentPageFocus(int viewId){
        FocusUtils.setCurrentPageFocus(viewPager, viewId);
    }
}
