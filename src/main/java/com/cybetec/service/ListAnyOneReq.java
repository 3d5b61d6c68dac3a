/*
 * Builds a request carrying one asset id to the list-anyone endpoint. The reply is parsed as
 * LoginResp, so it yields the same person list and page count as a login.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class ListAnyOneReq extends GsonRequest<LoginResp> {

	private ListAnyOneReq(String url, Object params, Class<LoginResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. The endpoint and reply type are fixed; only the params and
	 * listeners vary.
	 */
	@SuppressWarnings("unchecked")
	public static ListAnyOneReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new ListAnyOneReq("http://203.0.113.10:8080/helloapp/listanyone", params,
				LoginResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -3332801023218371614L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
