/*
 * Holds one entry of the user's activity feed as plain fields; isRead is the only field with a
 * non-default starting value, so an entry built without it counts as read.
 */
package com.allebex.forum.model;

/**
 * 我的动态消息
 */
public class ActiveMessage {
	/**
	 * Kept as a String even though it holds seconds, so parse it to a long and multiply by 1000
	 * before using it as milliseconds.
	 */
	private String dateline; // 时间戳（秒）
	private String type;
	private String note;
	private int fromId;
	private String fromIdType;
	private String author;
	private int authorId;
	private String authorAvatar;
	/**
	 * tid is a String here, unlike the int authorId and fromId, so matching it against an int
	 * thread id needs a parse first.
	 */
	private String tid;
	private String title;
	private int isRead = 1; // 服务端不给时按已读处理，0 未读

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getFromId() {
		return fromId;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public String getFromIdType() {
		return fromIdType;
	}

	public void setFromIdType(String fromIdType) {
		this.fromIdType = fromIdType;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getAuthorId() {
		return authorId;
	}

	public void setAuthorId(int authorId) {
		this.authorId = authorId;
	}

	public String getAuthorAvatar() {
		return authorAvatar;
	}

	public void setAuthorAvatar(String authorAvatar) {
		this.authorAvatar = authorAvatar;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
