/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: moves and
 * zooms a MapView (at once, without animation).
 */
package com.autonavi.mapapi;

public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setZoom(int zoom) {
		map.zoom = zoom;
		map.requestLayout();
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.requestLayout();
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
