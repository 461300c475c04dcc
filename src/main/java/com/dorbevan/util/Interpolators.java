/*
 * Holds an easing that stays at 0 until 40% of the run, rises linearly to 1 by 60%, then holds;
 * 0.5 gives 0.5.
 */
package com.dorbevan.util;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class Interpolators {
	public static final Interpolator interpolator = new AccelerateDecelerateInterpolator(){
		@Override
		public float getInterpolation(float input) {
			if(input<0.4) return 0f;
			if (input > 0.6)
				return 1;
			return (float) ((input - 0.4) / (0.6 - 0.4));
		};
	};
}
