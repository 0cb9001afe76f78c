package com.synera.api;

/**
 * Receives touches on a pin; each returns true when it consumed the event.
 */
public interface IPinListener {
	public boolean onPinClick(Pin pin, Pin[] otherPins);
	public boolean onPinLongClick(Pin pin, Pin[] otherPins);
	public boolean onPinDoubleClick(Pin pin, Pin[] otherPins);
}
