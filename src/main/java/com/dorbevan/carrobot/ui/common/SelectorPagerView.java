package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.support.v4.view.ViewPager;

public class SelectorPagerView extends ViewPager {

    /**
     * Usable only from subclasses or this package.
     */
    protected SelectorPagerView(Context context) {
        super(context);
    }
}
