/*
 * Callbacks for scale changes and for map status updates carrying location, zoom, rotation and
 * mode.
 */
package com.synera.api;

import com.synera.api.type.MapLocation;

public interface IStatusListener {
	public void onScale(float currentFactor);
	public void onMapStatusUpdated(MapLocation loc, int zoom, float rot, String mode, boolean isSet);
}
