/*
 * Carries one site announcement as plain fields; it is Serializable, so the whole object can go
 * through Java serialization.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 公共消息（站内公告）
 */
public class Announce implements Serializable {
	private String title;
	private int authorid;
	private String author;
	private String message;
	/**
	 * dateline and dbdateline are both Strings with no parsing here; the class keeps them side by
	 * side and leaves any conversion to its callers.
	 */
	private String dateline;
	private String dbdateline;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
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
}
