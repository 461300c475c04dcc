/*
 * Mutable holder of a road name and an int length, which TrafficStatus.addSegment sums when it
 * merges neighbours.
 */
package com.dorbevan.ailbs.bean;

public class RoadSegment {
	private String name;
	private int length;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

}
