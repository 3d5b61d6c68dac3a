/*
 * Builds a request that sends an asset id and a friend id to the add-to-friend endpoint and parses
 * the reply as PraiseResp, which has only BaseResponse fields. Instances come only from
 * getRequest, because the constructor is private.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class AddToFriendReq extends GsonRequest<PraiseResp> {

	private AddToFriendReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise the endpoint and reply type are fixed here, and the
	 * wildcard listener is cast to the type the superclass constructor takes.
	 */
	@SuppressWarnings("unchecked")
	public static AddToFriendReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new AddToFriendReq("http://203.0.113.10:8080/helloapp/addtofriend", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * Fields sent with the request: the sender's asset id and the friend's id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 7153092950211698374L;
		private String assetId;
		private String friend;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

		public String getFriend() {
			return friend;
		}

		public void setFriend(String friend) {
			this.friend = friend;
		}

	}

}
