/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: converts
 * between screen pixels and points around the map's centre, 256 << zoom pixels to 360 degrees.
 */
package com.autonavi.mapapi;

import android.graphics.Point;

public class Projection {

	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double degreesPerPixel() {
		return 360.0 / (256L << map.zoom);
	}

	/** x and y are on the screen */
	public GeoPoint fromPixels(int x, int y) {
		int[] origin = new int[2];
		map.getLocationOnScreen(origin);
		double dx = x - origin[0] - map.getWidth() / 2.0;
		double dy = y - origin[1] - map.getHeight() / 2.0;
		return new GeoPoint(
				(int) Math.round(map.center.getLatitudeE6() - dy * degreesPerPixel() * 1E6),
				(int) Math.round(map.center.getLongitudeE6() + dx * degreesPerPixel() * 1E6));
	}

	/** the point's place within the map view */
	public Point toPixels(GeoPoint point, Point out) {
		out.x = (int) Math.round(map.getWidth() / 2.0
				+ (point.getLongitudeE6() - map.center.getLongitudeE6()) / 1E6 / degreesPerPixel());
		out.y = (int) Math.round(map.getHeight() / 2.0
				- (point.getLatitudeE6() - map.center.getLatitudeE6()) / 1E6 / degreesPerPixel());
		return out;
	}
}
