/*
 * Builds a request that sends one message to the send-comment endpoint and parses the reply as
 * PraiseResp, with only BaseResponse fields. The message fields mirror PersonMessageBean, the
 * shape in which comment and message lists return entries, so what is sent here can be read back
 * in that form.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.GsonRequest;
import com.cjtx.framework.net.volley.Response;

public class SendCommentReq extends GsonRequest<PraiseResp> {

	private SendCommentReq(String url, Object params, Class<PraiseResp> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(url, params, clazz, listener, errorListener);

	}

	/**
	 * Null params throw at once. Otherwise it uses the fixed endpoint and reply type and casts the
	 * listener unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static SendCommentReq getRequest(RequestParams params,
			Response.Listener<?> listener, Response.ErrorListener errorListener) {
		if (params == null) {
			throw new RuntimeException("RequestParams is null");
		}
		return new SendCommentReq("http://203.0.113.10:8080/helloapp/sendcomment", params,
				PraiseResp.class, (Response.Listener<Object>) listener, errorListener);
	}

	/**
	 * fromId, toId, sendTime and contentBody share names with PersonMessageBean fields. type has
	 * no counterpart there, and every field, including the time, is a String.
	 */
	public static class RequestParams extends AuthBean {
		private static final long serialVersionUID = 1922585342192892046L;
		private String fromId;
		private String toId;
		private String sendTime;
		private String contentBody;
		private String type;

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

		public String getSendTime() {
			return sendTime;
		}

		public void setSendTime(String sendTime) {
			this.sendTime = sendTime;
		}

		public String getContentBody() {
			return contentBody;
		}

		public void setContentBody(String contentBody) {
			this.contentBody = contentBody;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

	}

}
