/*
 * Holds an auction's image, its Summary and the list of ApplyList bid records.
 */
package com.allebex.forum.model;

import java.io.Serializable;
import java.util.List;

/**
 * 帖子里的竞拍/兑换
 */
public class AuctionInfo implements Serializable {
	private String image;
	private Summary summary;
	/**
	 * Stays null until it is set, so check for null before iterating over it.
	 */
	private List<ApplyList> applyList; // 出价记录

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Summary getSummary() {
		return summary;
	}

	public void setSummary(Summary summary) {
		this.summary = summary;
	}

	public List<ApplyList> getApplyList() {
		return applyList;
	}

	public void setApplyList(List<ApplyList> applyList) {
		this.applyList = applyList;
	}
}
