/*
 * Pairs a success flag with a JSON body; getType returns its "type" string, or null when no JSON
 * was given.
 */
package com.dorbevan.carrobot.event;

import org.json.JSONObject;

public class ResponseEvent {
  boolean success;
  JSONObject json;

  public ResponseEvent(boolean success, JSONObject json) {
    this.success = success;
    this.json = json;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getType() {
    return json != null? json.optString("type") : null;
  }
}
