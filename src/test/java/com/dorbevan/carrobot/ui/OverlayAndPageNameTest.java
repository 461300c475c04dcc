/*
 * Checks two separate things: the descriptions that PageConstants.PageIndicator gives to a few
 * pages, and how FloatWindowManager tracks one overlay view through two adds, hiding, and two
 * removes.
 */
package com.dorbevan.carrobot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.dorbevan.carrobot.PageConstants;
import com.dorbevan.carrobot.ui.floatwindow.FloatWindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The statistics' page names and the floating overlays of the call and WeChat widgets. */
@RunWith(RobolectricTestRunner.class)
public class OverlayAndPageNameTest {

    @Test
    public void widgetIndicatorNamesThePageUnderItAndItself() {
        assertEquals("主页", PageConstants.PageIndicator.main.getPageDesc());
        // A combined indicator joins the page beneath and the widget with an underscore, so
        // navi_call gives 导航_通讯 and traff_wechat gives 路况_微信.
        assertEquals("导航_通讯", PageConstants.PageIndicator.navi_call.getPageDesc());
        assertEquals("路况_微信", PageConstants.PageIndicator.traff_wechat.getPageDesc());
    }

    @Test
    public void hiddenOverlayStillFloatsButDoesNotShow() {
        Context context = RuntimeEnvironment.getApplication();
        FloatWindowManager windows = FloatWindowManager.getInstance();
        View overlay = new View(context);

        // The second add of the same view must update its size, here to a width of 200, rather
        // than fail.
        windows.addView(context, overlay, -1, -1);
        windows.addView(context, overlay, 200, 100);
        assertTrue(windows.isViewShowing(overlay));
        assertEquals(200, overlay.getLayoutParams().width);

        // GONE keeps the view registered, so hiding is told apart from removing.
        overlay.setVisibility(View.GONE);
        assertTrue(windows.containsView(overlay));
        assertFalse(windows.isViewShowing(overlay));

        windows.removeView(context, overlay);
        // Removing a view that is already removed must do no harm.
        windows.removeView(context, overlay);
        assertFalse(windows.containsView(overlay));
        assertFalse(overlay.isAttachedToWindow());
    }
}
