/*
 * Carries one label string, stored as given without a null check.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Label Event
 */
public class LabelEvent {
  private String label;

  public LabelEvent(String label) {
    this.label = label;
  }

  public String getLabel() {
    return label;
  }
}
