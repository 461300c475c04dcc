/*
 * Carries one text string, stored as given and read through getText.
 */
package com.dorbevan.carrobot.event;

/**
 * @Description: Text Event
 */
public class TextEvent {
  private String text;

  public String getText() {
    return text;
  }

  public TextEvent(String text) {
    this.text = text;
  }
}
