/*
 * One row of the private-message conversation list, pairing the latest message of a conversation
 * (plid, pmid, last sender, summary and time) with the profile of the other side. It is a plain
 * holder with setters and getters only.
 */
package com.allebex.forum.model;

/**
 * 私信会话：与一位用户的最后一条私信
 */
public class Pmessage {
	private int plid;
	private int pmid;
	/**
	 * lastUserId is stored apart from toUserId, so when the two are equal the latest message came
	 * from the other side.
	 */
	private int lastUserId;
	private String lastUserName;
	private String lastSummary;
	/**
	 * Stored as text, not a number; a caller must parse it before doing date arithmetic.
	 */
	private String lastDateline;
	private int toUserId; // 对方
	private String toUserAvatar;
	private String toUserName;
	private int toUserIsBlack;
	private int isNew; // 1 未读

	public int getPlid() {
		return plid;
	}

	public void setPlid(int plid) {
		this.plid = plid;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getLastUserId() {
		return lastUserId;
	}

	public void setLastUserId(int lastUserId) {
		this.lastUserId = lastUserId;
	}

	public String getLastUserName() {
		return lastUserName;
	}

	public void setLastUserName(String lastUserName) {
		this.lastUserName = lastUserName;
	}

	public String getLastSummary() {
		return lastSummary;
	}

	public void setLastSummary(String lastSummary) {
		this.lastSummary = lastSummary;
	}

	public String getLastDateline() {
		return lastDateline;
	}

	public void setLastDateline(String lastDateline) {
		this.lastDateline = lastDateline;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public String getToUserAvatar() {
		return toUserAvatar;
	}

	public void setToUserAvatar(String toUserAvatar) {
		this.toUserAvatar = toUserAvatar;
	}

	public String getToUserName() {
		return toUserName;
	}

	public void setToUserName(String toUserName) {
		this.toUserName = toUserName;
	}

	public int getToUserIsBlack() {
		return toUserIsBlack;
	}

	public void setToUserIsBlack(int toUserIsBlack) {
		this.toUserIsBlack = toUserIsBlack;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}
}
