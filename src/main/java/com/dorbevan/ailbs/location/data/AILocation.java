/*
 * Holds one position fix, filled either from an Android Location or built from just a provider
 * name with coordinates set later, and moves between components as a Parcelable. The Parcel
 * constructor and writeToParcel must list fields in the same order and types, since the parcel
 * carries no field names. Each optional value travels with a has-flag. toString shows only the
 * flagged values and marks unset times.
 */
package com.dorbevan.ailbs.location.data;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevan.ailbs.location.listener.ParcelableConvertListener;

public class AILocation implements ParcelableConvertListener<AILocation> {
	
	public static boolean debugEnabled = false;


	/**
	 * Free text that only the setters fill; fillFromLocation leaves it untouched, and toString
	 * prints it, or null, after the coordinates.
	 */
	private String description;
	private String provider;
	/**
	 * Zero means no time is known; toString then prints t=?!? instead of a value.
	 */
	private long time = 0;
	/**
	 * Stays 0 below API 17, where fillFromLocation cannot read it; toString marks that as et=?!?.
	 */
	private long elapsedRealtimeNanos = 0;
	private double latitude = 0.0;
	private double longitude = 0.0;
	/**
	 * Each has-flag says whether the value after it is meaningful; fillFromLocation copies the
	 * value either way, and toString prints it only when the flag is set.
	 */
	private boolean hasAltitude = false;
	private double altitude = 0.0;
	private boolean hasSpeed = false;
	private float speed = 0;
	private boolean hasBearing = false;
	private float bearing = 0;
	private boolean hasAccuracy = false;
	private float accuracy = 0;
	private Bundle extras = null;
	private boolean fromMockProvider = false;

	public AILocation(Location location) {
		fillFromLocation(location);
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; booleans arrive as bytes, where
	 * any nonzero byte means true.
	 */
	protected AILocation(Parcel in) {
		description = in.readString();
		provider = in.readString();
		time = in.readLong();
		elapsedRealtimeNanos = in.readLong();
		latitude = in.readDouble();
		longitude = in.readDouble();
		hasAltitude = in.readByte() != 0;
		altitude = in.readDouble();
		hasSpeed = in.readByte() != 0;
		speed = in.readFloat();
		hasBearing = in.readByte() != 0;
		bearing = in.readFloat();
		hasAccuracy = in.readByte() != 0;
		accuracy = in.readFloat();
		extras = in.readBundle();
		fromMockProvider = in.readByte() != 0;
	}

	public static final Creator<AILocation> CREATOR = new Creator<AILocation>() {
		@Override
		public AILocation createFromParcel(Parcel in) {
			return new AILocation(in);
		}

		@Override
		public AILocation[] newArray(int size) {
			return new AILocation[size];
		}
	};

	/**
	 * Leaves every other field at its default: zero numbers, false flags, and null description and
	 * extras.
	 */
	public AILocation(String provider) {
		this.provider = provider;
	}

	/**
	 * Takes longitude first: setLatLng(116.4, 39.9) sets latitude 39.9 and longitude 116.4.
	 */
	public void setLatLng(double longitude, double latitude) {
		setLatitude(latitude);
		setLongitude(longitude);
	}

	public void setLatLngDescription(double lon, double lat, String desc) {
		setLatLng(lon, lat);
		description = desc;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public String getProvider() {
		return provider;
	}

	public long getTime() {
		return time;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public float getSpeed() {
		return speed;
	}

	public float getBearing() {
		return bearing;
	}

	public void setBearing(float bearing) {
		this.bearing = bearing;
	}

	public float getAccuracy() {
		return accuracy;
	}

	/**
	 * Overwrites every field except description, so the location must be non-null.
	 */
	public void fillFromLocation(Location location) {
		provider = location.getProvider();
		time = location.getTime();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			elapsedRealtimeNanos = location.getElapsedRealtimeNanos();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		hasAltitude = location.hasAltitude();
		altitude = location.getAltitude();
		hasSpeed = location.hasSpeed();
		speed = location.getSpeed();
		hasBearing = location.hasBearing();
		bearing = location.getBearing();
		hasAccuracy = location.hasAccuracy();
		accuracy = location.getAccuracy();
		// Copies the source bundle so keys added to or removed from it later do not show up here.
		extras = location.getExtras() == null ? null : new Bundle(location.getExtras());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			fromMockProvider = location.isFromMockProvider();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AILocation[");
		sb.append(provider);
		// Coordinates print with six decimals, so 39.9 becomes 39.900000.
		sb.append(String.format(" %.6f,%.6f,%s", latitude, longitude, description));
		if(hasAccuracy) {
			// Accuracy is rounded to whole units: 4.6 prints as acc=5.
			sb.append(String.format(" acc=%.0f", accuracy));
		} else {
			sb.append(" acc=???");
		}
		if(time == 0) {
			sb.append(" t=?!?");
		} else {
			sb.append(" t=").append(time);
		}
		if(elapsedRealtimeNanos == 0) {
			sb.append(" et=?!?");
		} else {
			sb.append(" et=").append(elapsedRealtimeNanos);
		}
		if(hasAltitude) {
			sb.append(" alt=").append(altitude);
		}
		if(hasSpeed) {
			sb.append(" vel=").append(speed);
		}
		if(hasBearing) {
			sb.append(" bear=").append(bearing);
		}
		if(fromMockProvider) {
			sb.append(" mock");
		}
		if(extras != null) {
			sb.append(" {").append(extras).append('}');
		}
		sb.append(']');
		return sb.toString();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(description);
		dest.writeString(provider);
		dest.writeLong(time);
		dest.writeLong(elapsedRealtimeNanos);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeByte((byte) (hasAltitude ? 1 : 0));
		dest.writeDouble(altitude);
		dest.writeByte((byte) (hasSpeed ? 1 : 0));
		dest.writeFloat(speed);
		dest.writeByte((byte) (hasBearing ? 1 : 0));
		dest.writeFloat(bearing);
		dest.writeByte((byte) (hasAccuracy ? 1 : 0));
		dest.writeFloat(accuracy);
		dest.writeBundle(extras);
		dest.writeByte((byte) (fromMockProvider ? 1 : 0));
	}
}
