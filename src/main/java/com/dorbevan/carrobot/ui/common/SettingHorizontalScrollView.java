/*
 * HorizontalScrollView that returns false from dispatchKeyEvent without passing the event on, so
 * its built-in key scrolling never runs and the event is reported as unhandled.
 */
package com.dorbevan.carrobot.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.HorizontalScrollView;

public class SettingHorizontalScrollView extends HorizontalScrollView {

    public SettingHorizontalScrollView(Context context) {
        super(context);
    }

    public SettingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }
}
