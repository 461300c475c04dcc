/*
 * A PushMessage made from a type and text only, so its coordinates stay 0.
 */
package com.dorbevan.carrobot.notification.registry;

import com.dorbevan.carrobot.notification.PushMessage;

public class TypedMessage extends PushMessage {

	public TypedMessage(MsgType type, String value) {
        super(type, value);
    }
}
