/*
 * Left arrow of the gesture tip; onFinishInflate looks up the arrow container and the left arrow
 * image by id from the inflated children, and the two setters switch each between visible and
 * gone. Both setters need onFinishInflate to have run, because the fields stay null until then.
 */
package com.dorbevan.carrobot.ui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorbevan.carrobot.R;

public class OperateLeftArrowView extends LinearLayout {

    private View arrowLayout;
    private View arrowImage;

    public OperateLeftArrowView(Context context) {
        this(context, null);
    }

    public OperateLeftArrowView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        arrowLayout = findViewById(R.id.gesture_arrow_layout);
        arrowImage = findViewById(R.id.inputdev_left_arrow_imageview);
    }

    public void setArrowLayoutVisible(boolean visible) {
        arrowLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setArrowImageVisible(boolean visible) {
        arrowImage.setVisibility(visible ? VISIBLE : GONE);
    }

}
