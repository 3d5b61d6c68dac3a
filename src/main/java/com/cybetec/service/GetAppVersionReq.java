/*
 * Builds a request carrying one asset id to the app version endpoint. The reply is parsed as
 * PraiseResp, so only BaseResponse fields are read from it.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class GetAppVersionReq extends GsonRequest<PraiseResp> {

	private GetAppVersionReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it wraps the params with the fixed endpoint and reply
	 * type, and casts the listener unchecked to the superclass's type.
	 */
	@SuppressWarnings("unchecked")
	public static GetAppVersionReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new GetAppVersionReq("http://203.0.113.10:8080/helloapp/appversion", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 4862331405374978759L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
