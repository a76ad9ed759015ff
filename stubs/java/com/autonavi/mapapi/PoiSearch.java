/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: a POI search
 * by name over the stand-in's list of places (see Geocoder).
 */
package com.autonavi.mapapi;

import android.content.Context;

import java.io.IOException;

public class PoiSearch {

	public static class Query {
		private final String query;

		public Query(String query, String category) {
			this.query = query;
		}
	}

	private final Geocoder geocoder;
	private final Query query;

	public PoiSearch(Context context, Query query) {
		this.geocoder = new Geocoder(context);
		this.query = query;
	}

	public PoiPagedResult searchPOI() throws IOException {
		return new PoiPagedResult(geocoder.getFromLocationName(query.query, 20));
	}
}
