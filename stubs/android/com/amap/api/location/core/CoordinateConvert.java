/*
 * Stand-in for the AMap location SDK: converts GPS (WGS-84) coordinates to the map's GCJ-02
 * coordinates with the public offset formula. Points outside China are returned unchanged.
 */
package com.amap.api.location.core;

public class CoordinateConvert {

	/** Semi-major axis of the Krasovsky 1940 ellipsoid. */
	private static final double A = 6378245.0;
	/** Its first eccentricity squared. */
	private static final double EE = 0.00669342162296594323;

	private CoordinateConvert() {
	}

	public static GeoPoint fromGpsToAMap(double latitude, double longitude) {
		double lat = latitude;
		double lng = longitude;
		if (!outOfChina(latitude, longitude)) {
			double dLat = transformLat(longitude - 105.0, latitude - 35.0);
			double dLng = transformLon(longitude - 105.0, latitude - 35.0);
			double radLat = latitude / 180.0 * Math.PI;
			double magic = Math.sin(radLat);
			magic = 1 - EE * magic * magic;
			double sqrtMagic = Math.sqrt(magic);
			dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
			dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
			lat = latitude + dLat;
			lng = longitude + dLng;
		}
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
	}

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
				+ 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
