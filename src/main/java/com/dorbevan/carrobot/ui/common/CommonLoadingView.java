/*
 * A LinearLayout with its default horizontal orientation, holding one TextView created in code
 * whose text is set from a string resource id.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CommonLoadingView extends LinearLayout {
	private TextView tipText;

	public void setTipString(int resouceId){
		String text = getResources().getString(resouceId);
		tipText.setText(text);
	}

	protected CommonLoadingView(Context context) {
		super(context);
		tipText = new TextView(context);
		addView(tipText);
	}
}
