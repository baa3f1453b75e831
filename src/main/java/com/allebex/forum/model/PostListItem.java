/*
 * One floor, or reply, of a thread, held as a plain bean. Its body is an ordered list of
 * ThreadContent segments, so one reply can mix text, images, video and voice. When isQuote is 1,
 * quotePid, quoteContent and quoteUsername are the fields that describe the quoted reply.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 帖子的一条回复（楼层）
 */
public class PostListItem {
	private int pid;
	private int authorid;
	private String author;
	private String authorAvatar;
	private int authorGender;
	private String authorGroup;
	private String dateline; // 显示用的时间，可能带 HTML
	/**
	 * Unlike the long in Post, this is a String, so it must be parsed before date arithmetic; it
	 * is the raw value that sits beside the display text in dateline.
	 */
	private String dbdateline;
	/**
	 * The segments keep their order, so rendering them in list order rebuilds the reply body. A
	 * null list means that no segments were set.
	 */
	private List<ThreadContent> content;
	private int position; // 楼层
	private int isQuote; // 1 引用了别的回复
	private int quotePid;
	private String quoteContent;
	private String quoteUsername;

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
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

	public String getAuthorAvatar() {
		return authorAvatar;
	}

	public void setAuthorAvatar(String authorAvatar) {
		this.authorAvatar = authorAvatar;
	}

	public int getAuthorGender() {
		return authorGender;
	}

	public void setAuthorGender(int authorGender) {
		this.authorGender = authorGender;
	}

	public String getAuthorGroup() {
		return authorGroup;
	}

	public void setAuthorGroup(String authorGroup) {
		this.authorGroup = authorGroup;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getDbdateline() {
		return dbdateline;
	}

	public void setDbdateline(String dbdateline) {
		this.dbdateline = dbdateline;
	}

	public List<ThreadContent> getContent() {
		return content;
	}

	public void setContent(List<ThreadContent> content) {
		this.content = content;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getIsQuote() {
		return isQuote;
	}

	public void setIsQuote(int isQuote) {
		this.isQuote = isQuote;
	}

	public int getQuotePid() {
		return quotePid;
	}

	public void setQuotePid(int quotePid) {
		this.quotePid = quotePid;
	}

	public String getQuoteContent() {
		return quoteContent;
	}

	public void setQuoteContent(String quoteContent) {
		this.quoteContent = quoteContent;
	}

	public String getQuoteUsername() {
		return quoteUsername;
	}

	public void setQuoteUsername(String quoteUsername) {
		this.quoteUsername = quoteUsername;
	}
}
