/*
 * Creates a request that sends an assetId, a dbName and a dbZhiduanKey with its dbZhiduanValue,
 * plus the AuthBean fields, to a fixed endpoint and reads the reply as GetDBKeyResp. The private
 * constructor makes getRequest the one entry point, and the caller submits the result.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class WxUpdateUserInfoReq extends GsonRequest<GetDBKeyResp> {

	private WxUpdateUserInfoReq(String url, Object params, Class<GetDBKeyResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. The wildcard listener is cast to Listener<Object> unchecked, so
	 * its type is not checked against GetDBKeyResp.
	 */
	@SuppressWarnings("unchecked")
	public static WxUpdateUserInfoReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new WxUpdateUserInfoReq("http://203.0.113.10:8080/helloapp/wxupdateinfo", params,
				GetDBKeyResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = -2643516169204820705L;
		private String assetId;
		private String dbName;
		/**
		 * dbZhiduanKey and dbZhiduanValue are set separately and nothing here checks that both are
		 * present, so either may be sent as null.
		 */
		private String dbZhiduanKey;
		private String dbZhiduanValue;

		public String getDbName() {
			return dbName;
		}
		public void setDbName(String dbName) {
			this.dbName = dbName;
		}
		public String getAssetId() {
			return assetId;
		}
		public void setAssetId(String assetId) {
			this.assetId = assetId;
		}
		public String getDbZhiduanKey() {
			return dbZhiduanKey;
		}
		public void setDbZhiduanKey(String dbZhiduanKey) {
			this.dbZhiduanKey = dbZhiduanKey;
		}
		public String getDbZhiduanValue() {
			return dbZhiduanValue;
		}
		public void setDbZhiduanValue(String dbZhiduanValue) {
			this.dbZhiduanValue = dbZhiduanValue;
		}

	}

}
