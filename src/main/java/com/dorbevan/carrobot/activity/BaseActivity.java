package com.dorbevan.carrobot.activity;

import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Base activity of the entire application, handles touching and clicking.
 * <p/>
 * Activity基类，集中处理点击
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Only ACTION_DOWN is checked, so the keyboard is hidden at most once per gesture. The event
     * always goes on to super, so the tapped view still gets it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();

            if (isOutsideEditText(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Ensure those views which are not EditText hide the keyboard immediately
     * so that users can hide the keyboard even click those views.
     */
    /**
     * 保证了所有不是EditText的控件 APP立马隐藏虚拟键盘
     */
    private boolean isOutsideEditText(View view, MotionEvent event) {

        // Nothing happens when nothing has focus or the focused view isn't an EditText.
        if (view == null || !(view instanceof EditText)) {
            return false;
        }

        boolean insideX, insideY;
        int[] location = {0, 0};
        view.getLocationInWindow(location);

        int vLeft = location[0];
        int vTop = location[1];
        int vDown = vTop + view.getHeight();
        int vRight = vLeft + view.getWidth();

        // Both flags are true only when the touch lies strictly inside the view's bounds in window
        // coordinates. The method returns true when either one fails.
        insideX = event.getX() > vLeft && event.getX() < vRight;
        insideY = event.getY() > vTop && event.getY() < vDown;
        return !(insideX && insideY);
    }

    /**
     * Hide soft input whose action might confuse users.
     */
    /**
     * 隐藏虚拟软键盘
     */
    private void hideKeyboard(IBinder token) {
        // A null token skips hiding.
        if (token != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
