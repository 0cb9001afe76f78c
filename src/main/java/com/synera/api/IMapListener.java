package com.synera.api;

/**
 * Called once a new map is created and its surface size is known.
 */
public interface IMapListener {
	public void onMapCreated(Map map);
}
