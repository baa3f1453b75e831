/*
 * Only position and address are kept here, and the setters are package-private in this stub, where
 * the Baidu SDK's are public.
 */
package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix, written for this app: the position and address the
 * app reads.
 */
public class BDLocation {
	private double longitude;
	private double latitude;
	private String addrStr;

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	void setAddrStr(String addrStr) {
		this.addrStr = addrStr;
	}
}
