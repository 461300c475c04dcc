/*
 * Callback contract through which EDog alerts, text prompts, tips and GPS locations reach
 * consumers.
 */
package com.dorbevan.ailbs.edog;

import com.dorbevan.ailbs.location.data.AILocation;

/**
 * describe: EDog监听
 */
public interface EDogListener {
    void onEDogEvent(EDogEvent event);

    void onEDogText(String text);

    void onTip();

    void onGpsLocationChange(AILocation location);
}
