package com.synera.api.type;

/**
 * A rectangle in double precision, e.g. a bound in longitude and latitude.
 */
public class RectD {
	public double left;
	public double top;
	public double right;
	public double bottom;
}
