/* Stand-in for the AMap location SDK: an Android location fix with the SDK's error state. */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private final AMapLocException mException;

	public AMapLocation(Location location) {
		this(location, AMapLocException.ERROR_CODE_NONE);
	}

	public AMapLocation(Location location, int errorCode) {
		super(location);
		mException = new AMapLocException(errorCode);
	}

	public AMapLocException getAMapException() {
		return mException;
	}
}
