package com.synera.api;

/**
 * A tile projection: its SRS name and the square world that tiles are cut from.
 */
public class Projections {
	public String srs;
	public double minX;
	public double maxY;
	public double normSize;

	/**
	 * Spherical Mercator, in metres.
	 */
	public static class EPSG3857 extends Projections {
		public EPSG3857() {
			srs = "EPSG:3857";
			minX = -20037508.342789244;
			maxY = 20037508.342789244;
			normSize = 40075016.68557849;
		}
	}

	/**
	 * Longitude and latitude, in degrees.
	 */
	public static class EPSG4326 extends Projections {
		public EPSG4326() {
			srs = "EPSG:4326";
			minX = -180;
			maxY = 180;
			normSize = 360;
		}
	}
}
