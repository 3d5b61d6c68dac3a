/*
 * A talk entry returned in ListTalkResp lists, holding an asset id, a nick and the content, all as
 * strings.
 */
package com.cybetec.service;

import java.io.Serializable;

public class PersonTalkBean implements Serializable {

	private static final long serialVersionUID = -158092847045414605L;

	private String assetId;
	private String nick;
	private String content;

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
