/*
 * A thread as listed in the followed, favorite and member-page lists, held as a plain bean. Almost
 * every field, ids and counters included, is a String, so callers must parse tid, fid, authorid,
 * views and replies before numeric use. dateline is a separate display text, while dbdateline
 * carries the raw seconds as a long.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 帖子列表里的一条帖子（关注、收藏、会员主页）
 */
public class Post {
	private String tid;
	private String fid;
	private String forumname;
	private String author;
	private String authorid;
	private String avatar;
	private String subject;
	private String dateline;
	/**
	 * Seconds, not milliseconds: multiply by 1000L before building a Date, so 1500000000 becomes
	 * 1500000000000L. The long type keeps that product from overflowing, which it would do in int.
	 */
	private long dbdateline; // 时间戳（秒）
	private String tag;
	private String views;
	private String replies;
	/**
	 * Because "no images" is null rather than an empty list, check covers != null before calling
	 * size() or get().
	 */
	private List<String> covers; // 图片地址，没有时为 null

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getForumname() {
		return forumname;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorid() {
		return authorid;
	}

	public void setAuthorid(String authorid) {
		this.authorid = authorid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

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

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getViews() {
		return views;
	}

	public void setViews(String views) {
		this.views = views;
	}

	public String getReplies() {
		return replies;
	}

	public void setReplies(String replies) {
		this.replies = replies;
	}

	public List<String> getCovers() {
		return covers;
	}

	public void setCovers(List<String> covers) {
		this.covers = covers;
	}
}
