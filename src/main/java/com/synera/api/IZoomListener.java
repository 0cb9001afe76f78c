/*
 * Callbacks before a zoom, after it, and when the zoom animation to the destination level ends.
 */
package com.synera.api;

public interface IZoomListener {
	public void preZoom(int destZoomLevel);
	public void postZoom(int destZoomLevel);
	public void finishZoomAnimation(int destZoomLevel);
}
