/*
 * One bid record inside the applyList of an AuctionInfo, with a user, a time, an int price and a
 * status.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 竞拍/兑换的一条出价记录
 */
public class ApplyList implements Serializable {
	private int uid;
	private String username;
	private String dateline; // 出价时间（秒）
	private int price; // 出价（金币）
	/**
	 * Compare with the literal on the left, as in "成功".equals(status), so that a null status gives
	 * false instead of a NullPointerException.
	 */
	private String status; // “成功”为中标

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
