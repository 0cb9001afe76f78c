package com.synera.api;

/**
 * Receives a tap on an open popup; returns true when it consumed the event.
 */
public interface IPopupListener {
	public boolean onPopupClick(Popup popup, Pin pin);
}
