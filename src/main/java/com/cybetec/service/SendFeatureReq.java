/*
 * Creates a request that sends fromId, toId, feature and a like value, plus the AuthBean fields,
 * to a fixed endpoint and reads the reply as SendFeatureResp. Only getRequest can build it,
 * because the constructor is private.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class SendFeatureReq extends GsonRequest<SendFeatureResp> {

	private SendFeatureReq(String url, Object params, Class<SendFeatureResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw. The listener is cast unchecked, so nothing ties its type to
	 * SendFeatureResp.
	 */
	@SuppressWarnings("unchecked")
	public static SendFeatureReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new SendFeatureReq("http://203.0.113.10:8080/helloapp/adder3", params,
				SendFeatureResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	public static class RequestParams extends AuthBean {
		private String fromId;
		private String toId;
		private String feature;
		private String like;

		public String getFromId() {
			return fromId;
		}

		public void setFromId(String fromId) {
			this.fromId = fromId;
		}

		public String getToId() {
			return toId;
		}

		public void setToId(String toId) {
			this.toId = toId;
		}

		public String getFeature() {
			return feature;
		}

		public void setFeature(String feature) {
			this.feature = feature;
		}

		/**
		 * The accessors for field like are named getLikeWho and setLikeWho. Code that reads bean
		 * accessors sees likeWho, while code that reads fields sees like.
		 */
		public String getLikeWho() {
			return like;
		}

		public void setLikeWho(String like) {
			this.like = like;
		}

	}

}
