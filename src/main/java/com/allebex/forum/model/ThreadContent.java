/*
 * One segment of a thread or reply body; a list of these, read in order, rebuilds the whole body.
 * type selects how infor is read: as text for type 0, or as a media address for images, video and
 * voice. Image segments also carry a display size plus the original's address and size, and video
 * segments add videoType and videoId.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 帖子内容的一段：文字、图片、视频或语音
 */
public class ThreadContent implements Serializable {
	private int aid; // 附件id
	private String infor; // 文字，或图片、视频、语音的地址
	private String originalInfo; // 原图地址
	private int type; // 0 文字，1 图片，2 视频，3 语音
	private String videoType;
	private String videoId;
	/**
	 * width and height belong to infor, while owidth and oheight belong to originalInfo. Compute
	 * an aspect ratio from the pair that matches the address shown; for example, 400 by 300 gives
	 * 0.75.
	 */
	private int width;
	private int height;
	private int owidth; // 原图宽
	private int oheight; // 原图高

	public int getAid() {
		return aid;
	}

	public void setAid(int aid) {
		this.aid = aid;
	}

	public String getInfor() {
		return infor;
	}

	public void setInfor(String infor) {
		this.infor = infor;
	}

	public String getOriginalInfo() {
		return originalInfo;
	}

	public void setOriginalInfo(String originalInfo) {
		this.originalInfo = originalInfo;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getOwidth() {
		return owidth;
	}

	public void setOwidth(int owidth) {
		this.owidth = owidth;
	}

	public int getOheight() {
		return oheight;
	}

	public void setOheight(int oheight) {
		this.oheight = oheight;
	}
}
