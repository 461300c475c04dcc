/*
 * Keeps a row of page dots in step with a pager. setTotalPage grows or shrinks the dot list to the
 * page count, and setSelectedPage gives one dot the selected image and the rest the plain one.
 * Page changes arrive through onPageSelected as a ViewPager listener, and page counts arrive as
 * CountEvent posts from EventBus, which the view joins in init and leaves when detached from the
 * window. setSelectedPage indexes dots up to totalPage, so it relies on setTotalPage having built
 * at least that many.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.AILog;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.event.CountEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectorPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    private LinearLayout container;
    private List<ImageView> indicators;

    private int totalPage;

    public SelectorPagerIndicator(Context context) {
        this(context, null);
    }

    public SelectorPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * A count of one removes every dot, so a single page shows none. Otherwise dots are appended,
     * or removed from the front: with 5 dots and a count of 3, count is 2 and the first two are
     * removed. A count of zero or less removes any that exist.
     */
    public void setTotalPage(int page) {
        AILog.i("SelectorPagerIndicator", "setTotalPage:" + page);
        totalPage = page;
        if (totalPage == 1) {
            Iterator<ImageView> iterator = indicators.iterator();
            while (iterator.hasNext()) {
                ImageView imageView = iterator.next();
                container.removeView(imageView);
                iterator.remove();
            }
        } else if (indicators.size() < totalPage) {
            for (int i = indicators.size(); i < totalPage; i++) {
                addIndicator();
            }
        } else if (indicators.size() > totalPage) {
            int count = indicators.size() - totalPage;
            int i = 0;
            Iterator<ImageView> iterator = indicators.iterator();
            while (iterator.hasNext()) {
                ImageView imageView = iterator.next();
                container.removeView(imageView);
                iterator.remove();
                i++;
                if (i >= count) {
                    return;
                }
            }
        }
    }

    public void setBackgroudResourceID(int resId) {
        container.setBackgroundResource(resId);
    }

    private void addIndicator() {
        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.page_indicator_read);
        int sPadding = getResources().getDimensionPixelSize(R.dimen.comm_selector_page_indicator_padding);
        imageView.setPadding(sPadding, 0, sPadding, 0);
        container.addView(imageView);
        indicators.add(imageView);
    }

    /**
     * 手动设置选择页面
     */
    public void setSelectedPage(int position) {
        // Wraps the position into range, so position 6 with 4 pages becomes 2. Java's remainder
        // keeps the sign, so a negative position stays negative and the method returns early.
        if (totalPage > 0) {
            position = position % totalPage;
        }
        AILog.i("SelectorPagerIndicator", "setSelectedPage:" + position);
        if (position < 0) {
            return;
        }

        // A single page has no dots to update.
        if (totalPage == 1) {
            return;
        }

        for (int i = 0; i < totalPage; i++) {
            if (i == position) {
                indicators.get(i).setImageResource(R.drawable.page_indicator_selected);
            } else {
                indicators.get(i).setImageResource(R.drawable.page_indicator_read);
            }
        }
    }

    private void init(Context context) {
        View rootView = View.inflate(context, R.layout.view_common_icon_page_indicator_view, this);
        container = (LinearLayout) rootView.findViewById(R.id.icon_page_indicator_container);
        indicators = new ArrayList<>();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        AILog.i("SelectorPagerIndicator", "onPageSelected:" + position);
        setSelectedPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }


    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * A new page count rebuilds the dots and marks the first page selected.
     */
    public void onEvent(CountEvent event) {
        AILog.i("SelectorPagerIndicator", "onEvent");
        setTotalPage(event.count);
        setSelectedPage(0);
    }
}
