/*
 * Carries one integer value, fixed at construction and read through getValue.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Value Event
 */
public class ValueEvent {
  private int value;

  public int getValue() {
    return value;
  }

  public ValueEvent(int value) {
    this.value = value;
  }
}
