package com.synera.api;

/**
 * Called when a fade in or fade out has finished.
 */
public interface IOnfade {
	public void onFinishFading();
}
