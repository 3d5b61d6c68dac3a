/*
 * Stand-in for the AMap map SDK: the map controller. Nothing is drawn; markers, polylines and the
 * camera are kept so they can be read back.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private int mMapType = MAP_TYPE_NORMAL;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<Polyline> mPolylines = new ArrayList<Polyline>();
	private LatLng mCameraTarget;
	private OnMarkerClickListener mOnMarkerClickListener;

	AMap() {
	}

	public void setMapType(int type) {
		mMapType = type;
	}

	public int getMapType() {
		return mMapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		mPolylines.add(polyline);
		return polyline;
	}

	public void animateCamera(CameraUpdate update) {
		if (update == null) {
			return;
		}
		mCameraTarget = update.getTarget();
	}

	/** Drops all markers and polylines; the camera stays where it is. */
	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mOnMarkerClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(mMarkers);
	}

	public List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(mPolylines);
	}

	public LatLng getCameraTarget() {
		return mCameraTarget;
	}

	/** Hands marker to the click listener as a tap would; returns the listener's answer. */
	public boolean clickMarker(Marker marker) {
		return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
	}
}
