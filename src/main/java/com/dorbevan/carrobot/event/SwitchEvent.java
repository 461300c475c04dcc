package com.dorbevan.carrobot.event;

/**
 * @Description: Switch Event
 */
public class SwitchEvent {
  /**
   * Holds an on/off state fixed when the event is built.
   */
  private boolean on = false;

  public SwitchEvent(boolean on) {
    this.on = on;
  }

  public boolean isOn() {
    return on;
  }
}
