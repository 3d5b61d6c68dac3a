/*
 * Creates a request that carries an assetId, plus the AuthBean fields, to a fixed endpoint and
 * reads the reply as PraiseResp. The private constructor leaves getRequest as the only way to
 * build one.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class GetHideStateReq extends GsonRequest<PraiseResp> {

	private GetHideStateReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * A null params argument throws at once instead of producing a request with no body.
	 */
	@SuppressWarnings("unchecked")
	public static GetHideStateReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new GetHideStateReq("http://203.0.113.10:8080/helloapp/hideState", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -2643516169204820705L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
