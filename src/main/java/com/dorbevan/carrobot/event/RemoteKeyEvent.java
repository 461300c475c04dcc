/*
 * Turns a raw remote-control message into an Android key code and action, and reports each press
 * through CountlyTracker. The constructor first calls reportKey, which reports a per-key event
 * plus an event that buckets the time since the previous message, then matches the message against
 * five fixed strings, ignoring case. The static lastActionTime is shared by all instances, so each
 * non-null message measures its gap from the one before it.
 */
package com.dorbevan.carrobot.event;

import android.view.KeyEvent;

import com.dorbevan.carrobot.countly.CountlyTracker;
import com.dorbevan.carrobot.countly.EventNameMapper;

public class RemoteKeyEvent {
  public String message;
  private boolean handled = false;
  /**
   * Set at class load, so the very first message measures its gap from that moment.
   */
  public static long lastActionTime = System.currentTimeMillis();
  /**
   * Stays -1, as does action, when the message is null or matches none of the strings.
   */
  public int keyCode = -1;
  public int action = -1;

  public RemoteKeyEvent(String msg) {
    message = msg;
    reportKey(message);
    if (message != null) {
      if ("P\n50".equalsIgnoreCase(message)) {
        keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
        action = KeyEvent.ACTION_UP;
      } else if ("O\n4F".equalsIgnoreCase(message)) {
        keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
        action = KeyEvent.ACTION_UP;
      } else if ("R\n52".equalsIgnoreCase(message)) {
        keyCode = KeyEvent.KEYCODE_DPAD_UP;
        action = KeyEvent.ACTION_DOWN;
      } else if ("(\n28".equalsIgnoreCase(message)) {
        keyCode = KeyEvent.KEYCODE_ENTER;
        action = KeyEvent.ACTION_MULTIPLE;
      } else if ("Q\n51".equalsIgnoreCase(message)) {
        keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
        action = KeyEvent.ACTION_DOWN;
      }
    }
  }

  @Override
  public String toString() {
    return "[msg:" + message + ",keycode:" + keyCode + ",action:" + action + "]";
  }

  private void reportKey(String msg) {
    if (msg != null) {
      if ("P\n50".equalsIgnoreCase(msg)) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "leftKey"));
      } else if ("O\n4F".equalsIgnoreCase(msg)) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "rightKey"));

      } else if ("R\n52".equalsIgnoreCase(msg)) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "backKey"));
      } else if ("(\n28".equalsIgnoreCase(msg)) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "okKey"));
      } else if ("Q\n51".equalsIgnoreCase(msg)) {
        // this key is not reported
      }
      // Buckets are tested longest first, so each gap reports exactly one event; a 45 s gap fails
      // the 60 s test and lands in "31_60Sec", while exactly 30 s lands in "1_30Sec". A zero gap
      // reports nothing.
      if (System.currentTimeMillis() - lastActionTime > 2 * 60 * 1000) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "afer120Sec"));
      } else if (System.currentTimeMillis() - lastActionTime > 90 * 1000) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "91_120Sec"));
      } else if (System.currentTimeMillis() - lastActionTime > 60 * 1000) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "61_90Sec"));
      } else if (System.currentTimeMillis() - lastActionTime > 30 * 1000) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "31_60Sec"));
      } else if (System.currentTimeMillis() - lastActionTime > 0) {
        CountlyTracker.reportEvent(EventNameMapper.buildEvent("remoteController", "1_30Sec"));
      }
      // Runs for every non-null message, matched or not, so unmatched messages also reset the gap.
      lastActionTime = System.currentTimeMillis();
    }
  }
}
