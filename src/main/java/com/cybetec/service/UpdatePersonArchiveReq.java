/*
 * Builds a Gson-backed request that posts a person's archive to the helloapp updatearchive
 * endpoint and reads the reply as PraiseResp. A caller fills a RequestParams with the asset id and
 * whichever profile fields it wants to change, then obtains the request from getRequest and queues
 * it. The private constructor leaves getRequest as the only way in.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class UpdatePersonArchiveReq extends GsonRequest<PraiseResp> {

	private UpdatePersonArchiveReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params raise a RuntimeException at once, so a request is never built without a body.
	 * The listener is cast unchecked to Listener<Object> because that is what the superclass
	 * constructor takes, whatever type the caller declared.
	 */
	@SuppressWarnings("unchecked")
	public static UpdatePersonArchiveReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new UpdatePersonArchiveReq("http://203.0.113.10:8080/helloapp/updatearchive", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * The parameter object handed to GsonRequest. Every field is a String, including
	 * commentCounts, and any field left unset stays null. It extends AuthBean, so whatever
	 * AuthBean holds is part of the same object.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -6436417032174555028L;
		private String assetId;
		private String name;
		private String nickName;
		private String province;
		private String city;
		private String county;
		private String wantFind;
		private String commentCounts;
		private String sex;

		public String getAssetId() {
			return assetId;
		}

		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}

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

		public String getWantFind() {
			return wantFind;
		}

		public void setWantFind(String wantFind) {
			this.wantFind = wantFind;
		}

		public String getCommentCounts() {
			return commentCounts;
		}

		public void setCommentCounts(String commentCounts) {
			this.commentCounts = commentCounts;
		}

		public String getSex() {
			return sex;
		}

		public void setSex(String sex) {
			this.sex = sex;
		}

	}

}
