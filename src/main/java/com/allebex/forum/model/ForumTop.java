/*
 * One pinned post in a forum, with the same id, author and time fields as Forum plus the top
 * value, but without Forum's counters or flags.
 */
package com.allebex.forum.model;

/**
 * 版块里的置顶帖
 */
public class ForumTop {
	private int tid;
	/**
	 * readperm is an int with the same reading-permission role as in Forum, and it defaults to 0
	 * when unset.
	 */
	private int readperm; // 阅读权限
	private String subject;
	private int authorid;
	private String author;
	private String avatar;
	private String dateline;
	private String lastpost;
	private String dbdateline;
	private String dblastpost;
	/**
	 * No fixed set of values is listed here, and a field that is never set reads as 0, so a
	 * mapping from top to a badge needs a case for 0.
	 */
	private int top; // 置顶类型，决定列表里显示的标签图

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getReadperm() {
		return readperm;
	}

	public void setReadperm(int readperm) {
		this.readperm = readperm;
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

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getLastpost() {
		return lastpost;
	}

	public void setLastpost(String lastpost) {
		this.lastpost = lastpost;
	}

	public String getDbdateline() {
		return dbdateline;
	}

	public void setDbdateline(String dbdateline) {
		this.dbdateline = dbdateline;
	}

	public String getDblastpost() {
		return dblastpost;
	}

	public void setDblastpost(String dblastpost) {
		this.dblastpost = dblastpost;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}
}
