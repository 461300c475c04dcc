/*
 * Pairs a speech type with a silent flag; only the silent flag has a getter.
 */
package com.dorbevan.carrobot.event;

import com.dorbevan.carrobot.tts.bean.TTSInfo;

/**
 * @Description: Tts Event
 */
public class TtsEvent {
  private boolean silent;

  private TTSInfo.TTSType ttsType = null;

  public TtsEvent(TTSInfo.TTSType type, boolean silent) {
    this.silent = silent;
    this.ttsType = type;
  }

  public boolean isSilent() {
    return silent;
  }


}
