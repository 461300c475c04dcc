/*
 * Carries one push notification: a type and its text, plus a latitude/longitude pair that only the
 * four-argument constructor sets and that stays 0 otherwise.
 */
package com.dorbevan.carrobot.notification;

public class PushMessage {
    private MsgType type;
    private String message;

    public double getLatitude() {
		return latitude;
	}

	private double latitude;
    private double longitude;

    public double getLongitude() {
		return longitude;
	}

	/**
	 * No constructor assigns this field, so getExtra returns null.
	 */
	private String extra;

    public enum MsgType {
        WC_ADDRESS,
        WC_LOCATION,
        VER_UPGRADE,
        MAX,
    }

    public PushMessage(MsgType type, String message) {
        this.message = message;
        this.type = type;
    }

    public PushMessage(MsgType type, String message, double latitude, double longitude) {
        this.message = message;
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MsgType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public String getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        // Omits the coordinates and extra.
        return "type:" + type + ", value:" + message;
    }

}
