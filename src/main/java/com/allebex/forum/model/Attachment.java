/*
 * Pairs an uploaded image's numeric aid with its url; it has no logic.
 */
package com.allebex.forum.model;

/**
 * 上传后的图片附件
 */
public class Attachment {
	private int aid;
	private String url;

	public int getAid() {
		return aid;
	}

	public void setAid(int aid) {
		this.aid = aid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
