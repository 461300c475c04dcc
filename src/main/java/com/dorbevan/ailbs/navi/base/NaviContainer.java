package com.dorbevan.ailbs.navi.base;

import android.widget.FrameLayout;

/**
 * 导航容器
 */
public class NaviContainer extends FrameLayout {

    /**
     * Protected, so only subclasses can create it. It is built with a null context.
     */
    protected NaviContainer() {
        super(null);
    }

}
