/* Stand-in for the AMap map SDK: a camera move; only its target is kept. */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

	private final LatLng mTarget;

	CameraUpdate(LatLng target) {
		mTarget = target;
	}

	public LatLng getTarget() {
		return mTarget;
	}
}
