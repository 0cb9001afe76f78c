package com.synera.api.type;

/**
 * Easing for pan and rotation animations: starts fast and slows down, from 0 at t=0 to 1 at t=1.
 */
public class CustomInterpolatorPan {
	public float getInterpolation(float t) {
		return 1.0f - (1.0f - t) * (1.0f - t);
	}
}
