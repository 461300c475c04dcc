// Stand-in for the AMap search SDK class of this name, written from this project's callers.
package com.amap.api.services.route;

import java.util.List;

public class DrivePath {
	private final float distance;
	private final long duration;
	private final float tolls;
	private final List<DriveStep> steps;

	DrivePath(float distance, long duration, float tolls, List<DriveStep> steps) {
		this.distance = distance;
		this.duration = duration;
		this.tolls = tolls;
		this.steps = steps;
	}

	/** Metres. */
	public float getDistance() {
		return distance;
	}

	/** Seconds. */
	public long getDuration() {
		return duration;
	}

	/** Yuan. */
	public float getTolls() {
		return tolls;
	}

	public List<DriveStep> getSteps() {
		return steps;
	}
}
