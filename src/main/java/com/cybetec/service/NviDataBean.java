/*
 * A position record from GetNviDataResp: an asset id, two coordinates and a time. All four are
 * strings exactly as received, so any numeric use needs parsing first.
 */
package com.cybetec.service;

import java.io.Serializable;

public class NviDataBean implements Serializable {

	private static final long serialVersionUID = 2806351219169253942L;

	private String assetId;
	private String latitude;
	private String longtitude;
	private String time;

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongtitude() {
		return longtitude;
	}

	public void setLongtitude(String longtitude) {
		this.longtitude = longtitude;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
