/*
 * Builds a request carrying one asset id to the praise endpoint. The reply is parsed as
 * PraiseResp, so only BaseResponse fields come back, and instances come only from getRequest.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class PraiseReq extends GsonRequest<PraiseResp> {

	private PraiseReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static PraiseReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new PraiseReq("http://203.0.113.10:8080/helloapp/praise", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 8913882674936630941L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
