/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: the activity
 * that holds a MapView.
 */
package com.autonavi.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
