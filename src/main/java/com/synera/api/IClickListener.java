package com.synera.api;

import android.os.Bundle;

import com.synera.api.type.MapLocation;

/**
 * Receives taps, double taps and long presses on the map itself, not on a pin or a line.
 */
public interface IClickListener {
	public void onClick(MapLocation location, int type);
	public void onDoubleClick(MapLocation location, int type);
	public void onLongClick(Bundle data);
}
