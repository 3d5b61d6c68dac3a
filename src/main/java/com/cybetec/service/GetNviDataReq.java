/*
 * Builds a request that sends an asset id with a password and parses the reply as GetNviDataResp,
 * a list of position records. The constructor is private, so getRequest is the only way to get
 * one.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class GetNviDataReq extends GsonRequest<GetNviDataResp> {

	private GetNviDataReq(String url, Object params, Class<GetNviDataResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise the fixed endpoint and reply type are used, and the
	 * listener is cast unchecked to the superclass's type.
	 */
	@SuppressWarnings("unchecked")
	public static GetNviDataReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new GetNviDataReq("http://203.0.113.10:8080/helloapp/getnvidata", params,
				GetNviDataResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * Both fields are sent as plain strings in the parameter object.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 160401233943737929L;
		private String assetId;
		private String password;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

	}

}
