package com.dorbevan.carrobot.bean;

/**
 * A missed call waiting in CallEventManager's queue.
 */
public class MissCallInfo {
}
