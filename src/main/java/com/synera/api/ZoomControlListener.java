package com.synera.api;

/**
 * Runs animated zooms for the map; each returns false when the map cannot zoom that way.
 */
public interface ZoomControlListener {
	public boolean setZoom(int zoomLevel, IZoomListener listener);
	public boolean zoomIn();
	public boolean zoomOut();
}
