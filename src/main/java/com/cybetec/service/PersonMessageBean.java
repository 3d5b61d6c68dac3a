/*
 * A message entry returned by both ListCommentResp and ListMessageResp, with sender and receiver
 * ids, the sender's nick, the body and a send time. Its field names, except fromNick, match those
 * sent by SendCommentReq.
 */
package com.cybetec.service;

import java.io.Serializable;

public class PersonMessageBean implements Serializable {

	private static final long serialVersionUID = 6983885102923041804L;

	private String fromId;
	private String toId;
	private String fromNick;
	private String contentBody;
	private String sendTime;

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

	public String getFromNick() {
		return fromNick;
	}

	public void setFromNick(String fromNick) {
		this.fromNick = fromNick;
	}

	public String getContentBody() {
		return contentBody;
	}

	public void setContentBody(String contentBody) {
		this.contentBody = contentBody;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

}
