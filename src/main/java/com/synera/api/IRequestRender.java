package com.synera.api;

/**
 * Asks the map for a new frame, giving the reason for debugging.
 */
public interface IRequestRender {
	public void requestRender(String reason);
}
