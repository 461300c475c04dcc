/*
 * Carries a single active flag, fixed at construction and read through isActive.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Active Mode Event
 */
public class ActiveEvent {
  private boolean active = false;

  public ActiveEvent(boolean active) {
    this.active = active;
  }

  public boolean isActive() {
    return active;
  }
}
