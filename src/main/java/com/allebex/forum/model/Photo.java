/*
 * Serializable holder for one image in two sizes: the display copy with its width and height, and
 * the original with its own dimensions. The two pairs are independent, so take an aspect ratio
 * from the pair that matches the address in use.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 图集里的一张图片
 */
public class Photo implements Serializable {
	private String infor; // 缩略图地址
	private int width;
	private int height;
	private String originalInfo; // 原图地址
	private int owidth; // 原图宽
	private int oheight; // 原图高

	public String getInfor() {
		return infor;
	}

	public void setInfor(String infor) {
		this.infor = infor;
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

	public String getOriginalInfo() {
		return originalInfo;
	}

	public void setOriginalInfo(String originalInfo) {
		this.originalInfo = originalInfo;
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
