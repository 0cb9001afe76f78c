/*
 * Holds a longitude/latitude pair with an optional zoom level. Every setter stores the raw value
 * in the public fields. Only values inside the valid ranges are also copied into pLat and pLon,
 * which the getters return, while equals, hashCode and toString use the raw fields.
 */
package com.synera.api.type;

import android.util.Log;

import com.synera.api.logging.LDLog;

import java.util.Arrays;

public class MapLocation {

	public double lat;
	public double lon;

	private double pLon;
	private double pLat;

	/**
	 * Stays -1 until setZoom is called.
	 */
	private int zoom = -1;

	public MapLocation(double lon, double lat) {
		if (!setLocation(lon, lat)) {
			LDLog.log(Log.INFO, getClass().getSimpleName(), "Invalid location: lon=" + lon + ",lat=" + lat);
		}
	}

	public boolean setLocation(double lon, double lat) {
		if (this.isValidValue(lon, lat)) {
			this.setLon(lon);
			this.setLat(lat);
			return true;
		}

		// If either coordinate is out of range, neither setter runs, so pLat and pLon both keep
		// their earlier values; for example, lon=200, lat=45 leaves pLat unchanged.
		this.lat = lat;
		this.lon = lon;
		return false;
	}

	private boolean isValidValue(double lon, double lat) {
		// The bounds are exclusive, so lat=90 or lon=-180 fails.
		return lat > -90 && lat < 90 && lon > -180 && lon < 180;
	}

	public boolean setLat(double lat) {
		this.lat = lat;
		if (this.isValidValue(0, lat)) {
			this.pLat = lat;
			return true;
		}
		return false;
	}

	public boolean setLon(double lon) {
		this.lon = lon;
		if (this.isValidValue(lon, 0)) {
			this.pLon = lon;
			return true;
		}
		return false;
	}

	public double getLat() {
		return pLat;
	}

	public double getLon() {
		return pLon;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MapLocation) {
			return (((MapLocation) o).lat == this.lat && ((MapLocation) o).lon == this.lon);
		}
		return super.equals(o);
	}

	/** Equal locations give equal hash codes. */
	@Override
	public int hashCode() {
		return Arrays.hashCode(new double[] { lat, lon });
	}

	@Override
	public String toString() {
		return "lat=" + lat + ",lon=" + lon;
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		this.zoom = zoom;
	}
}
