/*
 * The person entry in LoginResp lists. The list screen shows the nick, or the asset id when the
 * nick is empty, and passes both to the comment screen on a tap. The other three fields are
 * carried as received.
 */
package com.cybetec.service;

import java.io.Serializable;

public class PersonInfoBean implements Serializable {

	private static final long serialVersionUID = -7459671235719589202L;

	private String assetId;
	private String nick;
	private String videoUrl;
	private String imgeUrl;
	private String feature;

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

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getImgeUrl() {
		return imgeUrl;
	}

	public void setImgeUrl(String imgeUrl) {
		this.imgeUrl = imgeUrl;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

}
