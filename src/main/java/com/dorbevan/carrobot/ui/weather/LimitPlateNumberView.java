/*
 * Builds a row of outlined text chips, one per plate-number string, and replaces any earlier chips
 * each time a list is given.
 */
package com.dorbevan.carrobot.ui.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dorbevan.carrobot.R;

import java.util.List;

/**
 * <p>
 * Title:限号的div显示
 */
public class LimitPlateNumberView extends LinearLayout {

    public LimitPlateNumberView(Context context) {
        this(context, null);
    }

    public LimitPlateNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLimitNumber(List<String> limitNumber) {
        // A null list leaves the current chips in place, while an empty list clears them all.
        if (limitNumber == null) {
            return;
        }

        removeAllViews();
        for (int i = 0; i < limitNumber.size(); i++) {
            LimitPlateTextView tv = new LimitPlateTextView(getContext());

            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // Only chips after the first get a 5-pixel leading gap, so three numbers give two
            // gaps. These are raw pixels, not dp.
            if (i != 0) {
                param.setMargins(5, 0, 0, 0);
            }
            tv.setLayoutParams(param);

            tv.setGravity(Gravity.TOP);
            tv.setTextAppearance(getContext(), R.style.SmallWhiteTextStyle);
            // 去除padding值
            tv.setIncludeFontPadding(false);

            tv.setPadding(4, 0, 4, 0);
            String content = limitNumber.get(i);
            tv.setText(content);

            addView(tv);
        }
    }


}
