/*
 * Carries whether a key is down; toString renders it as [mIsDown:true] or [mIsDown:false].
 */
package com.dorbevan.carrobot.event;

public class KeyDownEvent {
    private boolean isDown = false;

    public KeyDownEvent(boolean down) {
        this.isDown = down;
    }

    public boolean isDown() {
        return isDown;
    }

    @Override
    public String toString() {
        return "[" + "mIsDown:" + isDown + "]";
    }
}
