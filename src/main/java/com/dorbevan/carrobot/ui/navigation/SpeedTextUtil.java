/*
 * Splits a speed announcement at CURRENT_SPEED_LABEL so that the digits after the label can be
 * replaced with the live speed, for example to show them in a separate style.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.text.TextUtils;

public class SpeedTextUtil {
	
	private static final String CURRENT_SPEED_LABEL = "当前时速";

	/**
	 * Returns a single element holding speedText when the text is empty, the label is absent, the
	 * text after the label is not all digits, or currentSpeed is 0 or less. Otherwise it returns
	 * the prefix ending with the label, followed by currentSpeed.
	 */
	public static String[] splitSpeedText(int currentSpeed, String speedText){
		if (TextUtils.isEmpty(speedText)) {
			return new String[]{speedText};
		} else if (speedText.contains(CURRENT_SPEED_LABEL)) {
			int indexStart = speedText.indexOf(CURRENT_SPEED_LABEL);
			int indexLen = speedText.length();
			// indexOf finds the first occurrence of the label. The split falls just after it, so
			// the number must be the last thing in the text.
			int splitOffset = indexStart + CURRENT_SPEED_LABEL.length();
			String prefix = speedText.substring(0, splitOffset);
			String speedNum = speedText.substring(splitOffset , indexLen);
			if (TextUtils.isDigitsOnly(speedNum) && currentSpeed > 0) {
				return new String[]{prefix , String.valueOf(currentSpeed)};
			} else {
				return new String[]{speedText};
			}
		} else {
			return new String[]{speedText};
		}
	}
}
