/*
 * A topic on a member page, held as a plain bean. Its date comes in two forms: month and day as
 * separate display strings in data_m and data_d, and the raw value in dbdateline. Images come as a
 * list of addresses plus a separate count.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 会员主页的话题
 */
public class Topic {
	private int tid;
	private int fid;
	private String forumname;
	private String subject;
	private int authorid;
	private String author;
	private String data_m; // 月
	private String data_d; // 日
	/**
	 * This is a String, so parse it before comparing dates; text order differs from number order
	 * when lengths differ, and "99" sorts after "100".
	 */
	private String dbdateline;
	private int views;
	private int replies;
	/**
	 * Nothing here keeps coverNums equal to covers.size(). Read the count from coverNums and the
	 * addresses from covers, and null-check covers before use.
	 */
	private List<String> covers; // 图片地址
	private int coverNums; // 图片张数

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getForumname() {
		return forumname;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public int getAuthorid() {
		return authorid;
	}

	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getData_m() {
		return data_m;
	}

	public void setData_m(String data_m) {
		this.data_m = data_m;
	}

	public String getData_d() {
		return data_d;
	}

	public void setData_d(String data_d) {
		this.data_d = data_d;
	}

	public String getDbdateline() {
		return dbdateline;
	}

	public void setDbdateline(String dbdateline) {
		this.dbdateline = dbdateline;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public List<String> getCovers() {
		return covers;
	}

	public void setCovers(List<String> covers) {
		this.covers = covers;
	}

	public int getCoverNums() {
		return coverNums;
	}

	public void setCoverNums(int coverNums) {
		this.coverNums = coverNums;
	}
}
