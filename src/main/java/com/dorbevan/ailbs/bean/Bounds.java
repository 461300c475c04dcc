/*
 * Holds a rectangle as its north-east and south-west corner points, set once in the constructor
 * since there are no setters.
 */
package com.dorbevan.ailbs.bean;

public class Bounds {

	private GeoPoint northEast;
	private GeoPoint southWest;
	
	public Bounds(GeoPoint northEast, GeoPoint southWest) {
		this.northEast = northEast;
		this.southWest = southWest;
	}
	
	public GeoPoint getNorthEast() {
		return northEast;
	}
	
	public GeoPoint getSouthWest() {
		return southWest;
	}
}
