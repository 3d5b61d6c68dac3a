/*
 * Builds a request carrying one asset id to the list-message endpoint. The reply is parsed as
 * ListMessageResp, a list of PersonMessageBean entries, and instances come only from getRequest.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class ListMessageReq extends GsonRequest<ListMessageResp> {

	private ListMessageReq(String url, Object params, Class<ListMessageResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static ListMessageReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new ListMessageReq("http://203.0.113.10:8080/helloapp/listmessage", params,
				ListMessageResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 8438801622418779417L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
