/* Stand-in for the AMap map SDK: a marker icon, either a default marker of a hue or a drawable. */
package com.amap.api.maps.model;

public final class BitmapDescriptor {

	private final float mHue;
	private final int mResourceId;

	BitmapDescriptor(float hue, int resourceId) {
		mHue = hue;
		mResourceId = resourceId;
	}

	public float getHue() {
		return mHue;
	}

	/** The drawable's id, or 0 for a default marker. */
	public int getResourceId() {
		return mResourceId;
	}
}
