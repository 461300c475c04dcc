/*
 * Carries one visibility flag, fixed at construction and read through isVisible.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Visible Event
 */
public class VisibleEvent {
  private boolean visible = true;

  public VisibleEvent(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }
}
