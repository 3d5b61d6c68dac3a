/*
 * Builds a search request from name, nick name, province, city, county and a line number. The
 * reply is parsed as LoginResp, the same page-of-persons shape a login returns, so search results
 * carry a page count as well. The constructor is private, and getRequest is the only way to get
 * one.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class SendSearchReq extends GsonRequest<LoginResp> {

	private SendSearchReq(String url, Object params, Class<LoginResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked to the superclass's type.
	 */
	@SuppressWarnings("unchecked")
	public static SendSearchReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new SendSearchReq("http://203.0.113.10:8080/helloapp/search", params,
				LoginResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * Every criterion is an optional String that is simply sent as set. lineNumber has the same
	 * name and type as the field in LoginReq's params, and no page number is sent here.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -7729883412270542229L;
		private String name;
		private String nickName;
		private String province;
		private String city;
		private String county;
		private String lineNumber;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getNickName() {
			return nickName;
		}

		public void setNickName(String nickName) {
			this.nickName = nickName;
		}

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public String getCounty() {
			return county;
		}

		public void setCounty(String county) {
			this.county = county;
		}

		public String getLineNumber() {
			return lineNumber;
		}

		public void setLineNumber(String lineNumber) {
			this.lineNumber = lineNumber;
		}

	}

}
