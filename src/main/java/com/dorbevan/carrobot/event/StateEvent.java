package com.dorbevan.carrobot.event;

/**
 * @Description: State Event
 */
public class StateEvent {
  /**
   * Holds a connection state fixed when the event is built.
   */
  private boolean connected = false;

  public StateEvent(boolean connected) {
    this.connected = connected;
  }

  public boolean isConnected() {
    return connected;
  }
}
