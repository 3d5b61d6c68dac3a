/*
 * Builds a request that sends an asset id with a longitude and latitude to the send-nvi endpoint,
 * parsing the reply as PraiseResp, so only BaseResponse fields come back. Unlike the NviDataBean
 * records returned by GetNviDataReq, no time is sent with the position.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class SendNviReq extends GsonRequest<PraiseResp> {

	private SendNviReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static SendNviReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new SendNviReq("http://203.0.113.10:8080/helloapp/sendnvi", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The coordinates are strings, so numeric values must be turned into text before they are set.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -100287833877272708L;
		private String assetId;
		private String longtitude;
		private String latitude;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

		public String getLongtitude() {
			return longtitude;
		}

		public void setLongtitude(String longtitude) {
			this.longtitude = longtitude;
		}

		public String getLatitude() {
			return latitude;
		}

		public void setLatitude(String latitude) {
			this.latitude = latitude;
		}

	}

}
