/*
 * Builds a network request that sends a RequestParams bean to a fixed endpoint and reads the reply
 * as PraiseResp. The constructor is private, so getRequest is the only way to create one, and the
 * caller must submit the returned object.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class DeleteFriendReq extends GsonRequest<PraiseResp> {

	private DeleteFriendReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw a RuntimeException before any request exists. The wildcard listener is
	 * cast unchecked to Listener<Object>, so the compiler never matches its type against
	 * PraiseResp.
	 */
	@SuppressWarnings("unchecked")
	public static DeleteFriendReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new DeleteFriendReq("http://203.0.113.10:8080/helloapp/deletefriend", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	public static class RequestParams extends AuthBean {
		/**
		 * traget and assetId go out alongside the AuthBean fields and stay null until set.
		 */
		private String traget;
		private String assetId;

		public String getTraget() {
			return traget;
		}

		public void setTraget(String traget) {
			this.traget = traget;
		}

		/**
		 * @return the assetId
		 */
		public String getAssetId() {
			return assetId;
		}

		/**
		 * @param assetId
		 *            the assetId to set
		 */
		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
