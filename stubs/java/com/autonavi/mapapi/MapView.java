/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here. It draws no
 * map tiles: a plain sheet that keeps its centre and zoom and lays out its children at their
 * geo points.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

	/** a child's size and the geo point that it is anchored to, aligned with Gravity values */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		final GeoPoint point;
		final int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
	}

	public void setStreetView(boolean on) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point at = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			getProjection().toPixels(params.point, at);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int left = (params.alignment & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
					? at.x - width / 2 : at.x;
			int top = (params.alignment & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
					? at.y - height : at.y;
			child.layout(left, top, left + width, top + height);
		}
	}
}
