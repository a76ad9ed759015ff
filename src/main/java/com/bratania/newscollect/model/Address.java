package com.bratania.newscollect.model;

import java.io.Serializable;

/**
 * 新闻发生的地点(tbl_address)
 */
public class Address implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int newsID;
	private String address = "";
	private double lat;
	private double lon;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNewsID(int newsID) {
		this.newsID = newsID;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
