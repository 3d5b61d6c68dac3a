/*
 * Builds a Gson-backed request that posts a talk, meaning an asset id and its text, to the
 * helloapp sendtalk endpoint and parses the reply as PraiseResp. Callers get instances only
 * through getRequest, because the constructor is private.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class SendTalkReq extends GsonRequest<PraiseResp> {

	private SendTalkReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Fails fast with a RuntimeException on null params, before any request object exists. The
	 * unchecked cast lets a listener of any declared type be handed to the superclass, which takes
	 * Listener<Object>.
	 */
	@SuppressWarnings("unchecked")
	public static SendTalkReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new SendTalkReq("http://203.0.113.10:8080/helloapp/sendtalk", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * Passed whole to GsonRequest as the request's params object, so its two fields travel
	 * alongside whatever AuthBean carries.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -9181404862076339930L;
		private String assetId;
		private String content;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

	}

}
