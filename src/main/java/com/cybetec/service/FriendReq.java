/*
 * Builds a request carrying one asset id to the friend endpoint. The reply is parsed as LoginResp,
 * a person list with a page count. The constructor is private, so getRequest is the only way in.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class FriendReq extends GsonRequest<LoginResp> {

	private FriendReq(String url, Object params, Class<LoginResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Only the params and listeners vary; the endpoint and reply type
	 * are fixed.
	 */
	@SuppressWarnings("unchecked")
	public static FriendReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new FriendReq("http://203.0.113.10:8080/helloapp/friend", params,
				LoginResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 8606986518227412831L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
