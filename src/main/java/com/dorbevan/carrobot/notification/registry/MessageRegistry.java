/*
 * Keeps one process-wide list of TypedMessage entries that callers register, look up by type and
 * remove. Lookups scan in registration order and return the first match, so among duplicates of
 * one type the earliest registered wins. Every list access synchronises on the list itself.
 */
package com.dorbevan.carrobot.notification.registry;

import com.dorbevan.carrobot.notification.PushMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageRegistry {
    private List<TypedMessage> messages = new ArrayList<TypedMessage>();

    private static MessageRegistry instance;

    public static synchronized MessageRegistry getInstance() {
        if (instance == null) {
            instance = new MessageRegistry();
        }
        return instance;
    }

    private MessageRegistry(){

    }

    public void register(TypedMessage message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    /**
     * Null entries are skipped; returns null when no entry has the type.
     */
    public synchronized TypedMessage findByType(PushMessage.MsgType type) {
        synchronized (messages) {
            for (TypedMessage message : messages) {
                if (message != null && message.getType() == type) {
                    return message;
                }
            }
        }
        return null;
    }

    /**
     * The earliest registered entry of the message's type, or null.
     */
    public TypedMessage findByType(TypedMessage message) {
        // A null message throws NullPointerException here.
        return findByType(message.getType());
    }

    public  void unregister(TypedMessage message) {
        synchronized (messages) {
            // Neither PushMessage nor TypedMessage overrides equals, so only the same instance is
            // removed, and only its first occurrence.
            messages.remove(message);
        }
    }
}
