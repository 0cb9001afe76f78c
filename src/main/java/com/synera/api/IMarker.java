package com.synera.api;

import com.synera.api.type.MapLocation;

/**
 * A map object with a bound of four corners: top-left, top-right, bottom-right, bottom-left.
 */
public interface IMarker {
	public MapLocation[] getBound();
}
