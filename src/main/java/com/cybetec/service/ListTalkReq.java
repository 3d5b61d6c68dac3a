/*
 * Builds a request carrying one asset id to the list-talk endpoint. The reply is parsed as
 * ListTalkResp, a list of PersonTalkBean entries, and the constructor is private.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class ListTalkReq extends GsonRequest<ListTalkResp> {

	private ListTalkReq(String url, Object params, Class<ListTalkResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static ListTalkReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new ListTalkReq("http://203.0.113.10:8080/helloapp/listtalk", params,
				ListTalkResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The only field sent is the asset id.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 5207602715383977941L;
		private String assetId;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

	}

}
