/*
 * Shows a speed-limit number in a text view, loading the BebasNeue font from assets the first time
 * a value is set and reusing it afterwards.
 */
package com.dorbevan.carrobot.ui.navigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.dorbevan.carrobot.R;

public class LimitSpeedTextView extends TextView {
    private Typeface typeface;
    private int speed = 0;

    public LimitSpeedTextView(Context context) {
        this(context, null);
    }

    public LimitSpeedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Either branch sets the size in raw pixels from the font_size_m dimension, so it is not
     * scaled again; 60 is shown as "60".
     */
    public void setLimitSpeed(int speed) {
        if (speed >= 100) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_m));
        } else {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_m));
        }
        // The font is created once per view and kept in typeface, so later calls skip the asset
        // load and setTypeface.
        if (null == typeface) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/BebasNeue.ttf");
            setTypeface(typeface);
        }
        setText(String.valueOf(speed));
    }
}
