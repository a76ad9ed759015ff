/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: a POI
 * search's result, one page holding every match.
 */
package com.autonavi.mapapi;

import android.location.Address;

import java.util.Collections;
import java.util.List;

public class PoiPagedResult {

	private final List<Address> matches;

	PoiPagedResult(List<Address> matches) {
		this.matches = matches;
	}

	/** pages count from 1 */
	public List<Address> getPage(int page) {
		return page == 1 ? matches : Collections.<Address> emptyList();
	}
}
