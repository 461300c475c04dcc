package com.dorbevan.carrobot.event;

/**
 * @Description: Wakeup Event
 */
public class WakeupEvent {
}
