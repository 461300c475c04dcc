package com.dorbevan.carrobot.server;

import com.dorbevan.carrobot.tts.bean.TTSInfo;

/**
 * TTS text spoken as a tip.
 */
public class TipTtsInfo extends TTSInfo{

    public TipTtsInfo(String refText) {
        super(null,refText,null);
        setType(TTSInfo.TTSType.TipType);
    }

}
