/*
 * Holds the text and the kind of an activity's action button.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 活动的报名按钮
 */
public class ActivityInfoAction implements Serializable {
	private String title; // 按钮文字
	/**
	 * This is a String, so compare it with equals, not ==; any value other than the three listed
	 * ones is the non-clickable case.
	 */
	private String type; // login、apply、cancel 或其他（不可点）
	private String description;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
