/*
 * Mutable point value that holds a latitude and longitude together with a route step index and the
 * point's index within that step. Equality compares all four fields, while the text form shows
 * only the coordinates.
 */
package com.dorbevan.carrobot.amap;

public class LatLonPoint2 {
	public double latitude;
	public double longitude;
	public int stepIndex;
	public int stepPointIndex;
	
	public LatLonPoint2(double latitude, double longitude, int stepIndex,
			int stepPointIndex) {
		super();
		this.latitude = latitude;
		this.longitude = longitude;
		this.stepIndex = stepIndex;
		this.stepPointIndex = stepPointIndex;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(" latitude").append(":").append(latitude).append(" ,")
				.append("longitude").append(":").append(longitude);
		return b.toString();
	}
	
	public boolean equals(Object object) {
		// Each field check can only clear the flag, so the result is true only when latitude,
		// longitude and both indexes all match exactly.
		boolean result = true;
		if (this == object) {
			return true;
		}
		if (object == null) {
			return false;
		}
		if (!(object instanceof LatLonPoint2)) {
			return false;
		}
		LatLonPoint2 point = (LatLonPoint2) object;
		if(latitude != point.latitude) {
			result = false;
		}
		if(longitude != point.longitude) {
			result = false;
		}
		if(stepIndex != point.stepIndex) {
			result = false;
		}
		if(stepPointIndex != point.stepPointIndex) {
			result = false;
		}
		return result;
	}
}
