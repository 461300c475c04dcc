package com.dorbevan.ailbs.navi.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 导航容器
 */
public class NaviContainer extends FrameLayout {

    /**
     * Protected, so only subclasses can create it.
     */
    protected NaviContainer(Context context) {
        super(context);
    }

}
