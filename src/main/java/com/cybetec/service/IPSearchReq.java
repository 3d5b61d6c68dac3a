/*
 * Creates a request that sends nickName, lineNumber and assetId, plus the AuthBean fields, to a
 * fixed endpoint and reads the reply as GetNviDataResp. The constructor is private, so
 * construction goes through getRequest, and the returned object still has to be submitted by the
 * caller.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class IPSearchReq extends GsonRequest<GetNviDataResp> {

	private IPSearchReq(String url, Object params, Class<GetNviDataResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw immediately. The listener is cast to Listener<Object> without a check, so
	 * its type is not matched to GetNviDataResp at compile time.
	 */
	@SuppressWarnings("unchecked")
	public static IPSearchReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new IPSearchReq("http://203.0.113.10:8080/helloapp/ipsearch", params,
				GetNviDataResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	public static class RequestParams extends AuthBean {
		/**
		 * Other RequestParams classes share this serialVersionUID value, which causes no conflict
		 * because the value only needs to stay stable within its own class.
		 */
		private static final long serialVersionUID = -2643516169204820705L;
		private String nickName;
		private String lineNumber;
		private String assetId;

		/**
		 * @return the lineNumber
		 */
		public String getLineNumber() {
			return lineNumber;
		}

		/**
		 * @param lineNumber
		 *            the lineNumber to set
		 */
		public void setLineNumber(String lineNumber) {
			this.lineNumber = lineNumber;
		}

		/**
		 * @return the nickName
		 */
		public String getNickName() {
			return nickName;
		}

		/**
		 * @param nickName
		 *            the nickName to set
		 */
		public void setNickName(String nickName) {
			this.nickName = nickName;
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
