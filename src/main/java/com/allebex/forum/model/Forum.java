package com.allebex.forum.model;

/**
 * 话题
 */
public class Forum {
	private int replies; // 评论数

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}
}
