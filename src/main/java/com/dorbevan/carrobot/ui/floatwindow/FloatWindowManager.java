package com.dorbevan.carrobot.ui.floatwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Floats views (call screen, WeChat widget, prompt) in overlay windows above the launcher's pages.
 * The windows take touches but not key focus: the activity keeps the keys and its presenters pass
 * them on. A width or height of -1 fills the screen.
 */
public class FloatWindowManager {

    private static final FloatWindowManager instance = new FloatWindowManager();

    private final List<View> views = new ArrayList<>();

    private FloatWindowManager() {
    }

    public static FloatWindowManager getInstance() {
        return instance;
    }

    /**
     * Adds the view in a window of the given size; a view already floating gets the new size.
     */
    public void addView(Context context, View view, int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        WindowManager windowManager = windowManager(context);
        if (views.contains(view)) {
            windowManager.updateViewLayout(view, params);
        } else {
            windowManager.addView(view, params);
            views.add(view);
        }
    }

    /** Takes the view's window away; a view that is not floating is left alone. */
    public void removeView(Context context, View view) {
        if (views.remove(view)) {
            windowManager(context).removeView(view);
        }
    }

    /** True while the view floats, visible or not. */
    public boolean containsView(View view) {
        return views.contains(view);
    }

    /** True while the view floats and is visible. */
    public boolean isViewShowing(View view) {
        return views.contains(view) && view.getVisibility() == View.VISIBLE;
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
