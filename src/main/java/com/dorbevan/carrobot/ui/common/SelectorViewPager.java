/*
 * ViewPager that returns false from dispatchKeyEvent without calling the superclass, so key
 * presses never reach the pager's own key handling and paging is left to other code.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class SelectorViewPager extends ViewPager {

    public SelectorViewPager(Context context) {
        super(context);
    }

    public SelectorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
