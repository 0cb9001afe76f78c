package com.synera.api;

/**
 * Receives the map's status lines (density, tile grid, tile count, pin count) joined by new lines.
 */
public interface IMessageListener {
	public void onMessage(String message);
}
