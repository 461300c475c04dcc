/*
 * Pairs a flag with an integer code, both fixed at construction; isFlagged and getCode read them
 * back.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Code Event
 */
public class CodeEvent {

  private boolean flag = false;
  private int code = 0;

  public CodeEvent(boolean flag, int code) {
    this.flag = flag;
    this.code = code;
  }

  public boolean isFlagged() {
    return flag;
  }

  public int getCode() {
    return code;
  }
}
