/*
 * Holds a mode number; isMode compares it exactly, and isEnabled returns true in every case.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Mode Event
 */
public class ModeEvent {
  private int mode = 1;
  private boolean armed = false;

  public ModeEvent(int mode) {
    this.mode = mode;
  }

  public boolean isMode(int mode) {
    return this.mode == mode;
  }

  public boolean isEnabled() {
    return true;
  }
}
