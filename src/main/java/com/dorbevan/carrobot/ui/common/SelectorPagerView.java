package com.dorbevan.carrobot.ui.common;

import android.support.v4.view.ViewPager;

public class SelectorPagerView extends ViewPager {

    /**
     * Usable only from subclasses or this package; ViewPager receives a null Context.
     */
    protected SelectorPagerView() {
        super(null);
    }
}
