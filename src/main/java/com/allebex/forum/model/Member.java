/*
 * Profile data for one user's home page, with relation flags, identity, counts and level held as
 * plain fields and no logic.
 */
package com.allebex.forum.model;

/**
 * 会员主页上的用户资料
 */
public class Member {
	private int isBlack; // 1 已拉黑
	private int isFollow; // 1 已关注
	private String avatar;
	private String username;
	private String email;
	/**
	 * status and groupid are ints with no legend here, and they read as 0 when unset.
	 */
	private int status;
	/**
	 * This 1/2 coding differs from Friends, where 0 is male and 1 is female, so a Member gender
	 * needs mapping before it is compared with Friends values; an unset field reads as 0, which
	 * matches neither code.
	 */
	private int gender; // 1 男，2 女
	/**
	 * score, goldNum and the four count fields are ints that default to 0, so a profile built
	 * without them reads as zeros rather than null.
	 */
	private int score;
	private int goldNum;
	private int threadNum;
	private int postNum;
	private int fansNum;
	private int followNum;
	private int groupid;
	/**
	 * level is a String that starts as null, unlike the level in Follow, which starts empty, so
	 * check for null before calling methods on it.
	 */
	private String level;
	private String mood; // 签名

	public int getIsBlack() {
		return isBlack;
	}

	public void setIsBlack(int isBlack) {
		this.isBlack = isBlack;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getGoldNum() {
		return goldNum;
	}

	public void setGoldNum(int goldNum) {
		this.goldNum = goldNum;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	public int getPostNum() {
		return postNum;
	}

	public void setPostNum(int postNum) {
		this.postNum = postNum;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
	}

	public int getFollowNum() {
		return followNum;
	}

	public void setFollowNum(int followNum) {
		this.followNum = followNum;
	}

	public int getGroupid() {
		return groupid;
	}

	public void setGroupid(int groupid) {
		this.groupid = groupid;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}
}
