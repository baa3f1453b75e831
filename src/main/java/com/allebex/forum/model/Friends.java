/*
 * Plain mutable holder for one entry in a list of nearby users. It only stores and returns values
 * through its getters and setters, with no checks or conversions. Distance, location, level and
 * both time fields are kept as the strings they were set with, so any formatting or parsing
 * happens outside this class.
 */
package com.allebex.forum.model;

/**
 * 附近的人
 */
public class Friends {
	private String distance;
	private String location;
	/**
	 * isFriend, isFollow and isBlack are plain ints with no range check here, so whatever value a
	 * caller sets is returned unchanged by the matching getter.
	 */
	private int isFriend;
	private int isFollow;
	private int uid;
	private String name;
	private int isBlack;
	private int gender; // 0 男，1 女
	private String avatar;
	private String level;
	private String lastLogin;
	private String dateline;
	private String mood;
	private int credits;

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getIsFriend() {
		return isFriend;
	}

	public void setIsFriend(int isFriend) {
		this.isFriend = isFriend;
	}

	public int getIsFollow() {
		return isFollow;
	}

	public void setIsFollow(int isFollow) {
		this.isFollow = isFollow;
	}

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

	public int getIsBlack() {
		return isBlack;
	}

	public void setIsBlack(int isBlack) {
		this.isBlack = isBlack;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(String lastLogin) {
		this.lastLogin = lastLogin;
	}

	public String getDateline() {
		return dateline;
	}

	public void setDateline(String dateline) {
		this.dateline = dateline;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public void setCredits(int credits) {
		this.credits = credits;
	}
}
