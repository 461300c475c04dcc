/*
 * Dialog that shows a given layout in the CustomDialog style, centered, with width and height
 * given in dp and converted to pixels.
 */
package com.dorbevan.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.dorbevan.carrobot.R;

public class SizedDialog extends Dialog {
	private static int defaultWidth = 350;
	private static int defaultHeight = 200;

	public SizedDialog(Context context, int customLayoutID) {
		this(context, defaultWidth, defaultHeight, customLayoutID);
	}

	public SizedDialog(Context context, int width, int height, int customLayoutID) {
		super(context, R.style.CustomDialog);

		setContentView(customLayoutID);

		//Set Dialog Position
		Window diaWin = this.getWindow();
		WindowManager.LayoutParams params = diaWin.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = DeviceUtils.dp2px(context, width);
        // A height equal to the 200 dp default is never applied, so the two-argument constructor
        // keeps the height from the style and layout.
        if(defaultHeight != height)
        	params.height = DeviceUtils.dp2px(context, height);
        diaWin.setAttributes(params);
	}
}
