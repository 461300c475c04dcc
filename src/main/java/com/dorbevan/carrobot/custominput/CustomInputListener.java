/*
 * Callback contract for left and right swipe gestures; onCustomInput receives the direction as a
 * String, not as the enum.
 */
package com.dorbevan.carrobot.custominput;

/**
 * 左右屏互动监听器
 *
 */
public interface CustomInputListener {
    enum Direction {
        /**
         * 左滑手势
         */
        LEFT,
        /**
         * 右滑手势
         */
        RIGHT,
    }

    /**
     * 左右屏手势监听
     */
    void onCustomInput(String direction);
}
