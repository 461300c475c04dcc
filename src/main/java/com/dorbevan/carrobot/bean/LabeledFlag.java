/*
 * Pairs a text label with an on/off flag, both plain mutable fields set and read through
 * accessors.
 */
package com.dorbevan.carrobot.bean;

public class LabeledFlag {
    private String text; // flag文字说明
    private boolean flag; // flag开关状态

    public String getText() {
        return text;
    }

    public void setText(final String des) {
        this.text = des;
    }

    public boolean getFlag() {
        return flag;
    }

    public void setFlag(final boolean flag) {
    	this.flag = flag;
    }
}
