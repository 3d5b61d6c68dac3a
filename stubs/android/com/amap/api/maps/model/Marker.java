/* Stand-in for the AMap map SDK: a marker on the map. */
package com.amap.api.maps.model;

public final class Marker {

	private LatLng mPosition;
	private String mTitle;

	public Marker(MarkerOptions options) {
		mPosition = options.getPosition();
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}

	public LatLng getPosition() {
		return mPosition;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Nothing is drawn, so there is no info window to open. */
	public void showInfoWindow() {
	}
}
