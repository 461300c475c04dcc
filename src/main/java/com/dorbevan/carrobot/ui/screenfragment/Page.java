/*
 * Lists the app's pages; each constant holds a string key that PageConstants.getPageDesc turns
 * into the name the fragments return from getPageName.
 */
package com.dorbevan.carrobot.ui.screenfragment;

import com.dorbevan.carrobot.PageConstants;

public enum Page {
    Main("Main"),
    Navi("Navi"),
    Call("Call"),
    Fm("Fm"),
    WeChat("WeChat"),
    Prompt("Prompt"),
    ErrorTip("ErrorTip"),
    Setting("Setting"),
    Traffic("Traffic"),
    Help("Help"),
    /**
     * Nearby uses the key "Navi", so it gives the same page description as Navi.
     */
    Nearby("Navi");
    private String value;

    private Page(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getPageDesc() {
        return PageConstants.getPageDesc(value);
    }
}
