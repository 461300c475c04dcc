/*
 * Pairs a success flag with a message string; the field default of true is always replaced by the
 * constructor argument.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Message Event
 */
public class MessageEvent {

  private boolean success = true;
  private String message;

  public MessageEvent(boolean success, String message) {
    this.success = success;
    this.message = message;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }
}
