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
        place(context, view, params(width, height, Gravity.CENTER));
    }

    /**
     * Floats the view in a window of its own size with its top left corner at x, y on the screen;
     * a negative coordinate centres it on that axis. A view already floating moves there.
     */
    public void showAt(Context context, View view, int x, int y) {
        WindowManager.LayoutParams params = params(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                (x < 0 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | (y < 0 ? Gravity.CENTER_VERTICAL : Gravity.TOP));
        params.x = Math.max(x, 0);
        params.y = Math.max(y, 0);
        place(context, view, params);
    }

    /**
     * Shows the view's window as the view now is: a floating view keeps its place and its window
     * follows its visibility (a view set GONE leaves the screen but still floats); a view not
     * floating yet is floated at the centre.
     */
    public void show(Context context, View view) {
        if (views.contains(view)) {
            windowManager(context).updateViewLayout(view, view.getLayoutParams());
        } else {
            showAt(context, view, -1, -1);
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

    /** True while the view floats and is visible. */
    public boolean isShowing(View view) {
        return isViewShowing(view);
    }

    private static WindowManager.LayoutParams params(int width, int height, int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    private void place(Context context, View view, WindowManager.LayoutParams params) {
        WindowManager windowManager = windowManager(context);
        if (views.contains(view)) {
            windowManager.updateViewLayout(view, params);
        } else {
            windowManager.addView(view, params);
            views.add(view);
        }
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }
}
