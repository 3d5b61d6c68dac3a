/*
 * Holds a result record made up of an ip, a position given as lng and lat, an address, a
 * resultCode and related fields. Every field is a String behind a plain getter and setter, and the
 * class is Serializable.
 */
package com.cybetec.service;

import java.io.Serializable;

public class IPSearchReturnDataBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 4754943122383711350L;

	private String resultCode;
	/**
	 * lng and lat, like radius and confidence, are strings, so no number format is enforced here.
	 * Callers must parse them and handle null or malformed text.
	 */
	private String lng;
	private String lat;
	private String ip;
	private String service;
	private String radius;
	private String confidence;
	private String address;
	private String loc_Time;
	private String remark;
	public String getResultCode() {
		return resultCode;
	}
	public String getLng() {
		return lng;
	}
	public String getLat() {
		return lat;
	}
	public String getIp() {
		return ip;
	}
	public String getService() {
		return service;
	}
	public String getRadius() {
		return radius;
	}
	public String getConfidence() {
		return confidence;
	}
	public String getAddress() {
		return address;
	}
	public String getLoc_Time() {
		return loc_Time;
	}
	public String getRemark() {
		return remark;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setService(String service) {
		this.service = service;
	}
	public void setRadius(String radius) {
		this.radius = radius;
	}
	public void setConfidence(String confidence) {
		this.confidence = confidence;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public void setLoc_Time(String loc_Time) {
		this.loc_Time = loc_Time;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}

}
