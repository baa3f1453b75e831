/*
 * Holds a titled applicant list for an activity; ActivityInfoApplyListVerified reuses every field
 * by extending this class.
 */
package com.allebex.forum.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 活动的报名名单
 */
public class ActivityInfoApplyList implements Serializable {
	private String title;
	/**
	 * nums is a String, not an int, so parse it before doing any arithmetic with it.
	 */
	private String nums;
	private LinkedHashMap<String, String> summary; // 用户名 -> 申请时间

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNums() {
		return nums;
	}

	public void setNums(String nums) {
		this.nums = nums;
	}

	public LinkedHashMap<String, String> getSummary() {
		return summary;
	}

	public void setSummary(LinkedHashMap<String, String> summary) {
		this.summary = summary;
	}
}
