/*
 * Holds a nested ItemState enum with four constants: NONE, LOAD, PLAY and PAUS.
 */
package com.dorbevan.carrobot.ui.fm;

public class ViewItemBeanV2{
    public static enum ItemState{
        NONE,LOAD,PLAY,PAUS
    }
}
