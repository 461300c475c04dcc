package com.dorbevan.util;

/**
 * Plays the tip the dialog engine asks for (SdsTipTask): its beeps are the 100N codes
 * that ResourceManager holds. Nothing plays while a phone call is up.
 */
public class TipsManager {

    private static volatile TipsManager instance;

    private TipsManager() {
    }

    public static TipsManager getInstance() {
        if (instance == null) {
            synchronized (TipsManager.class) {
                if (instance == null) {
                    instance = new TipsManager();
                }
            }
        }
        return instance;
    }

    public void showTips(int code) {
        if (ResourceManager.getInstance().isPromptEnabled()) {
            ResourceManager.getInstance().playPrompt(code);
        }
    }
}
