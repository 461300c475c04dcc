/*
 * Carries one boolean in a public final field, set at construction.
 */
package com.dorbevan.carrobot.event;

public class FlagEvent {
  public final boolean flag;

  public FlagEvent(boolean flag) {
    this.flag = flag;
  }
}
