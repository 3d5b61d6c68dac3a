/*
 * Stand-in for the AMap location SDK: location requests handed on to Android's LocationManager.
 * Provider "lbs" is the network provider, plus GPS once setGpsEnable(true) was called.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {

	private static final String LBS_PROVIDER = "lbs";

	private static LocationManagerProxy mInstance;

	private final Context mContext;
	private final LocationManager mLocationManager;
	private boolean mGpsEnable;
	private final Map<AMapLocationListener, List<LocationListener>> mListeners =
			new HashMap<AMapLocationListener, List<LocationListener>>();

	private LocationManagerProxy(Context context) {
		mContext = context;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** The proxy of the context's application; a new one after the last was destroyed. */
	public static synchronized LocationManagerProxy getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		if (mInstance == null || mInstance.mContext != appContext) {
			mInstance = new LocationManagerProxy(appContext);
		}
		return mInstance;
	}

	public synchronized void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	/**
	 * Asks for fixes from provider for listener, replacing its earlier request. A negative
	 * minTime or minDistance counts as 0. Missing providers and missing permission are ignored.
	 */
	public synchronized void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		if (listener == null || mLocationManager == null) {
			return;
		}
		removeUpdates(listener);
		List<String> providers = new ArrayList<String>();
		if (LBS_PROVIDER.equals(provider)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		} else if (provider != null) {
			providers.add(provider);
		}
		if (mGpsEnable && !providers.contains(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		List<LocationListener> wrappers = new ArrayList<LocationListener>();
		for (String name : providers) {
			LocationListener wrapper = new ListenerWrapper(listener);
			try {
				mLocationManager.requestLocationUpdates(name, Math.max(0L, minTime),
						Math.max(0f, minDistance), wrapper, Looper.getMainLooper());
				wrappers.add(wrapper);
			} catch (IllegalArgumentException e) {
				// no such provider
			} catch (SecurityException e) {
				// no location permission
			}
		}
		if (!wrappers.isEmpty()) {
			mListeners.put(listener, wrappers);
		}
	}

	public synchronized void removeUpdates(AMapLocationListener listener) {
		List<LocationListener> wrappers = mListeners.remove(listener);
		if (wrappers == null || mLocationManager == null) {
			return;
		}
		for (LocationListener wrapper : wrappers) {
			try {
				mLocationManager.removeUpdates(wrapper);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Stops every request of this proxy; getInstance then gives a new proxy. */
	public void destroy() {
		synchronized (this) {
			List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>(mListeners.keySet());
			for (AMapLocationListener listener : listeners) {
				removeUpdates(listener);
			}
		}
		synchronized (LocationManagerProxy.class) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
	}

	/** Hands each Android fix on as an AMapLocation without error. */
	private static class ListenerWrapper implements LocationListener {

		private final AMapLocationListener mListener;

		ListenerWrapper(AMapLocationListener listener) {
			mListener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			mListener.onLocationChanged(new AMapLocation(location));
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mListener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mListener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			mListener.onProviderDisabled(provider);
		}
	}
}
