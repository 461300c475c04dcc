/*
 * Carries one integer count in a public final field.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Count Event
 */
public class CountEvent {
  public final int count;

  public CountEvent(int count) {
    this.count = count;
  }
}
