/*
 * Shows a speed limit as plain text; setLimitSpeed writes String.valueOf of the int, so 0 or
 * negative values appear as given.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LimitSpeedTextView4JC extends TextView {
	
	private int limitSpeed = 0;

	public LimitSpeedTextView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LimitSpeedTextView4JC(Context context) {
		this(context,null);
	}
	
	public void setLimitSpeed(final int limitSpeed){
		this.setText(String.valueOf(limitSpeed));
	}
}
