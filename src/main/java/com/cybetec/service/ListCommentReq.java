/*
 * Builds a request carrying one asset id to the list-comment endpoint. The reply is parsed as
 * ListCommentResp, a list of PersonMessageBean entries, and instances come only from getRequest.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class ListCommentReq extends GsonRequest<ListCommentResp> {

	private ListCommentReq(String url, Object params, Class<ListCommentResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static ListCommentReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new ListCommentReq("http://203.0.113.10:8080/helloapp/listcomment", params,
				ListCommentResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 7281574073434817715L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
