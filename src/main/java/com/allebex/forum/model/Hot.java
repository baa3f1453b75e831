/*
 * One batch of home recommendations, with a display dateline, a timestamp in seconds and the
 * HotSub entries, where picNums and textNums count the two kinds of post.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 首页推荐里的一期（一组轮播图和文字帖子）
 */
public class Hot {
	private String dateline;
	private long dbdateline; // 时间戳（秒）
	/**
	 * picNums and textNums are set separately from hotSubs, so nothing here keeps their sum equal
	 * to hotSubs.size().
	 */
	private int picNums; // 图片帖数
	private int textNums; // 文字帖数
	private List<HotSub> hotSubs;

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public long getDbdateline() {
		return dbdateline;
	}

	public void setDbdateline(long dbdateline) {
		this.dbdateline = dbdateline;
	}

	public int getPicNums() {
		return picNums;
	}

	public void setPicNums(int picNums) {
		this.picNums = picNums;
	}

	public int getTextNums() {
		return textNums;
	}

	public void setTextNums(int textNums) {
		this.textNums = textNums;
	}

	public List<HotSub> getHotSubs() {
		return hotSubs;
	}

	public void setHotSubs(List<HotSub> hotSubs) {
		this.hotSubs = hotSubs;
	}
}
