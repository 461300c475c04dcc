/*
 * Rebuilds its children as one styled text view per plate string, in list order.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.weather.LimitPlateTextView;

import java.util.List;

public class LimitPlateNumberView4JC extends LinearLayout {

	public LimitPlateNumberView4JC(Context context) {
		this(context,null);
	}

	public LimitPlateNumberView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初始化限号数据显示
	 * @param plateNumbers
	 */
	public void setLimitNumber(final List<String> plateNumbers){
		// A null list leaves the current children alone; an empty list removes them all.
		if(plateNumbers!=null){
			removeAllViews();

			for (int i = 0; i < plateNumbers.size(); i++) {
				LimitPlateTextView textView = new LimitPlateTextView(getContext());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Every view after the first gets a 5px left margin, spacing the entries apart.
				if(i != 0){
					layoutParams.setMargins(5, 0, 0, 0);
				}
				textView.setLayoutParams(layoutParams);
				textView.setGravity(Gravity.TOP);
				textView.setTextAppearance(getContext(), R.style.SmallWhiteTextStylejc);
				textView.setIncludeFontPadding(false);
				textView.setPadding(4, 0, 4, 0);
				textView.setText(plateNumbers.get(i));
				addView(textView);
			}
		}
	}
}
