/*
 * Shows the remaining distance and travel time to the destination in two value-plus-unit text
 * views. After inflation, initViews finds both children and gives the values and units separate
 * text styles. updateDestination then converts metres and seconds to display text through
 * UnitConversionUtil and hands the text to the children.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.dorbevan.aibase.common.UnitConversionUtil;
import com.dorbevan.carrobot.R;

public class NavigationDestInfoView4JC extends LinearLayout {
	/**
	 * Each child pairs a value with a unit, and initViews styles the two parts separately.
	 */
	private CarryUnitTextView4JC distanceView;
	private CarryUnitTextView4JC costView;

	public NavigationDestInfoView4JC(Context context) {
		this(context, null);
	}

	public NavigationDestInfoView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}
	
	/**
	 * Runs after inflation; both children must be present in the layout as the exact classes they
	 * are cast to.
	 */
	private void initViews(){
		distanceView = (CarryUnitTextView4JC)findViewById(R.id.navigation_realtime_destination_distance_textview);
		costView = (CarryUnitTextView4JC)findViewById(R.id.navigation_realtime_destination_cost_textview);

		distanceView.setTextAppearance(getContext(), R.style.MiddleWhiteTextStylejc);
		distanceView.setUnitTextAppearance(getContext(), R.style.XSmallGrayTextStylejc);

		costView.setTextAppearance(getContext(), R.style.MiddleWhiteTextStylejc);
		costView.setUnitTextAppearance(getContext(), R.style.XSmallGrayTextStylejc);
	}

	/**
	 * Call only after inflation, because the children are assigned in initViews.
	 */
	public void updateDestination(float dist, int totalTime) {
		distanceView.setDistanceTextUnitCN(UnitConversionUtil.formatMeter(dist));
		costView.setTimeText(UnitConversionUtil.formatSecond(totalTime));
	}
}
