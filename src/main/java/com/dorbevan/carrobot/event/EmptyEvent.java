/*
 * Holds no fields, so its type alone carries the meaning.
 */
package com.dorbevan.carrobot.event;

public class EmptyEvent {
}
