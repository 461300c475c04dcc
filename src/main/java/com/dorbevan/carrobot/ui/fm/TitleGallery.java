/*
 * A Gallery that stays put under touch and keys: it returns true from scroll and fling without
 * calling the superclass, so no drag moves the strip, and it reports no key event as handled.
 */
package com.dorbevan.carrobot.ui.fm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class TitleGallery extends Gallery {

    public TitleGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false without calling the superclass, so no key event reaches the gallery's own
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return consumeScroll(e1, e2);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return consumeScroll(e1, e2);
    }

    private boolean consumeScroll(MotionEvent e1, MotionEvent e2) {

        if (isMovingRight(e1, e2)) {

        }
        // consume scroll event, so do not call super method
        return true;
    }

    private boolean isMovingRight(MotionEvent e1, MotionEvent e2) {
        float x1 = e1.getX();
        float x2 = e2.getX();

        return x2 > x1;
    }
}
