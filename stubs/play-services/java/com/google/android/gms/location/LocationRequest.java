// Stand-in for Google Play services' LocationRequest, which needs the Play services app of a
// device. Only what the SDK uses is here.
package com.google.android.gms.location;

/**
 * How often and how precisely location updates are wanted.
 */
public final class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	private int priority;
	private long interval;
	private long fastestInterval;

	/**
	 * Here every field starts at zero, while Play services' create() defaults to balanced-power
	 * priority and nonzero intervals.
	 */
	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis) {
		this.interval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		this.fastestInterval = millis;
		return this;
	}

	public int getPriority() {
		return priority;
	}

	public long getInterval() {
		return interval;
	}

	public long getFastestInterval() {
		return fastestInterval;
	}
}
