/*
 * Stand-in for the AutoNavi map SDK (com.autonavi.mapapi), which can't be had here: a geocoder
 * that answers from the small list of places in places.txt beside it (stubs/resources), forwards
 * by any part of the full address and backwards by the nearest places.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.location.Address;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class Geocoder {

	public Geocoder(Context context) {
	}

	public Geocoder(Context context, String key) {
	}

	public List<Address> getFromLocationName(String name, int maxResults) throws IOException {
		List<Address> found = new ArrayList<Address>();
		for (Address place : places()) {
			if (found.size() < maxResults && place.getAddressLine(0).contains(name)) {
				found.add(place);
			}
		}
		return found;
	}

	public List<Address> getFromLocation(final double lat, final double lon, int maxResults)
			throws IOException {
		List<Address> places = places();
		final double scale = Math.cos(Math.toRadians(lat));
		places.sort(Comparator.comparingDouble(place -> Math.pow(place.getLatitude() - lat, 2)
				+ Math.pow((place.getLongitude() - lon) * scale, 2)));
		return new ArrayList<Address>(places.subList(0, Math.min(maxResults, places.size())));
	}

	public List<Address> getFromRawGpsLocation(double lat, double lon, int maxResults)
			throws IOException {
		return getFromLocation(lat, lon, maxResults);
	}

	private static List<Address> places() throws IOException {
		List<Address> places = new ArrayList<Address>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				Geocoder.class.getResourceAsStream("places.txt"), "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#")) {
				continue;
			}
			String[] part = line.split("\\|");
			Address place = new Address(Locale.CHINA);
			place.setAdminArea(part[0]);
			place.setLocality(part[1].isEmpty() ? part[0] : part[1]);
			place.setSubLocality(part[2]);
			place.setFeatureName(part[3]);
			place.setAddressLine(0, part[0] + part[1] + part[2] + part[3]);
			place.setLatitude(Double.parseDouble(part[4]));
			place.setLongitude(Double.parseDouble(part[5]));
			places.add(place);
		}
		reader.close();
		return places;
	}
}
