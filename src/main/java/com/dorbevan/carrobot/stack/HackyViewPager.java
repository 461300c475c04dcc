package com.dorbevan.carrobot.stack;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager FragmentContainer is declared on in a layout: the stacked pager of BaseViewPager.
 */
public class HackyViewPager extends BaseViewPager {

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
