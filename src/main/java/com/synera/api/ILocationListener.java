package com.synera.api;

import android.location.Location;

import com.synera.api.type.MapLocation;

/**
 * Receives the device's current location.
 */
public interface ILocationListener {
	public void onGetCurrentLocation(MapLocation location, Location rawLocation);
}
