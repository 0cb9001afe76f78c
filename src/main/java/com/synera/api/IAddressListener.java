package com.synera.api;

/**
 * Receives the address service's answer for a location.
 */
public interface IAddressListener {
	public void onGetAddress(String address);
}
