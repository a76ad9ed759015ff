package com.bratania.newscollect.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.Geocoder;
import com.bratania.android.utils.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * 定位和地址解析
 */
public class LocationUtil {

	/**
	 * 手机最后一次定位的位置(GPS优先, 其次网络), 没有位置时返回 null
	 */
	public static GeoPoint getLocationInfo(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return null;
		}
		return new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
	}

	/**
	 * 经纬度(度)转换为地址, 找不到时返回空字符串
	 */
	public static String geocodeAddr(String lat, String lng, Context context) {
		try {
			List<android.location.Address> addresses = new Geocoder(context)
					.getFromLocation(Double.parseDouble(lat),
							Double.parseDouble(lng), 1);
			if (!addresses.isEmpty()) {
				return addresses.get(0).getAddressLine(0);
			}
		} catch (IOException e) {
			LogUtil.error("Geocode address", e);
		}
		return "";
	}

	/**
	 * 地址转换为坐标, 找不到时返回 null
	 */
	public static GeoPoint getGeoByAddress(String address, Context context) {
		try {
			List<android.location.Address> addresses = new Geocoder(context)
					.getFromLocationName(address, 1);
			if (!addresses.isEmpty()) {
				return new GeoPoint(
						(int) (addresses.get(0).getLatitude() * 1E6),
						(int) (addresses.get(0).getLongitude() * 1E6));
			}
		} catch (IOException e) {
			LogUtil.error("Geocode name", e);
		}
		return null;
	}
}
