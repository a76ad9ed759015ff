/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: the places a
 * POI search found, as an overlay.
 */
package com.autonavi.mapapi;

import android.graphics.drawable.Drawable;
import android.location.Address;

import java.util.List;

public class PoiOverlay extends Overlay {

	public PoiOverlay(Drawable marker, List<Address> items) {
	}
}
