/*
 * One followed user in the contacts list; sorting the list on sortLetters keeps the contacts under
 * each letter together, with # as its own group.
 */
package com.allebex.forum.model;

/**
 * 通讯录联系人（关注的人）
 */
public class Contact {
	private int uid;
	private String name;
	private String sortLetters; // 分组字母，A-Z 或 #

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
