/*
 * Builds a login request that sends an asset id with a page number and a line number, and parses
 * the reply as LoginResp, one page of persons plus the total page count. The constructor is
 * private, so getRequest is the only way to get one.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class LoginReq extends GsonRequest<LoginResp> {

	private LoginReq(String url, Object params, Class<LoginResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static LoginReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new LoginReq("http://203.0.113.10:8080/helloapp/login", params,
				LoginResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * Every field is a String, so a numeric page has to be converted before setPageNo. For
	 * example, page 2 is set as "2".
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -278890086618821674L;
		private String assetId;
		private String pageNo;
		private String lineNumber;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

		public String getPageNo() {
			return pageNo;
		}

		public void setPageNo(String pageNo) {
			this.pageNo = pageNo;
		}

		public String getLineNumber() {
			return lineNumber;
		}

		public void setLineNumber(String lineNumber) {
			this.lineNumber = lineNumber;
		}

	}

}
