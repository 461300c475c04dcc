/*
 * Text view that shows the current speed as a number and switches to the limit colour once the
 * speed reaches a positive threshold; setThresholdValue compares against the value from the last
 * setCurrentValue, so set the value first.
 */
package com.dorbevan.carrobot.ui.main;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorbevan.carrobot.R;

public class CurrentSpeedView extends TextView {

    private int currentValue;

    public CurrentSpeedView(Context context) {
        this(context, null);
    }

    public CurrentSpeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A threshold of 0 or less always gives the normal colour; a threshold of 60 with a speed of
     * 65 gives the limit colour.
     */
    public void setThresholdValue(int thresholdValue) {
        if (thresholdValue > 0 && thresholdValue <= currentValue) {
            setTextColor(getResources().getColor(R.color.speed_wheel_limit_scale_color));
        } else {
            setTextColor(getResources().getColor(R.color.speed_normal_text_color));
        }
    }

    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
        setText(String.valueOf(currentValue));
    }

    public void setCurrentFormatedText(String text) {
        setText(text);
    }
}
