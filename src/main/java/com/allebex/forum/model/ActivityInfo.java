/*
 * Groups an activity's image, its ordered summary, its action button and two applicant lists;
 * every nested type it holds is also Serializable, so Java serialization covers the whole tree.
 */
package com.allebex.forum.model;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * 帖子里的活动：说明、报名按钮、报名名单
 */
public class ActivityInfo implements Serializable {
	private String image;
	/**
	 * A LinkedHashMap iterates in insertion order, which keeps the rows in the order they were
	 * added; because the field's type is the concrete class, a plain Map cannot be assigned to it.
	 */
	private LinkedHashMap<String, String> summary; // 活动说明，按顺序的 key/value
	private ActivityInfoAction action; // 报名按钮
	private ActivityInfoApplyList applyList; // 报名名单
	private ActivityInfoApplyListVerified applyListVerified; // 已审核名单

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public LinkedHashMap<String, String> getSummary() {
		return summary;
	}

	public void setSummary(LinkedHashMap<String, String> summary) {
		this.summary = summary;
	}

	public ActivityInfoAction getAction() {
		return action;
	}

	public void setAction(ActivityInfoAction action) {
		this.action = action;
	}

	public ActivityInfoApplyList getApplyList() {
		return applyList;
	}

	public void setApplyList(ActivityInfoApplyList applyList) {
		this.applyList = applyList;
	}

	public ActivityInfoApplyListVerified getApplyListVerified() {
		return applyListVerified;
	}

	public void setApplyListVerified(ActivityInfoApplyListVerified applyListVerified) {
		this.applyListVerified = applyListVerified;
	}
}
