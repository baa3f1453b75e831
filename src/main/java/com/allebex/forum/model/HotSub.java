/*
 * One recommended post, with a String tid, a subject and a cover url.
 */
package com.allebex.forum.model;

/**
 * 首页推荐一期里的一条帖子（图片帖进轮播，文字帖进列表）
 */
public class HotSub {
	private int ispics; // 1 图片帖
	private String tid;
	private String subject;
	private String cover; // 封面图地址

	/**
	 * Returns the int flag itself, not a boolean, so callers compare it with 1, as in isIspics()
	 * == 1 for a picture post.
	 */
	public int isIspics() {
		return ispics;
	}

	public void setIspics(int ispics) {
		this.ispics = ispics;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}
}
