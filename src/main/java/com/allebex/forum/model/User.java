/*
 * The signed-in user, built by parseUserData from the server's login or register answer and then
 * kept as a plain bean. parseUserData takes the session token separately and copies fields from
 * the data object in a fixed order. The setters let callers change counters or profile fields
 * later without parsing again.
 */
package com.allebex.forum.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户
 */
public class User {
	private String token;
	private int uid;
	private String avatar;
	private String username;
	private int adminid;
	private int groupid;
	private String level;
	private int gender;
	private int ismoderator;
	private int readaccess;
	private String mobile;
	private String province;
	private String city;
	private String dist;
	private String community;
	private int followNum;
	private int fansNum;
	private int threadNum;
	private int postNum;
	private int goldNum;
	private String mood;
	private long timestamp;

	/**
	 * Builds the user from the "data" object of a login or register answer. A key that is missing
	 * stops the parse there, and the fields read so far are kept.
	 */
	public static User parseUserData(String token, JSONObject data) {
		// A User is always returned, even when parsing fails partway. A caller can only tell a
		// complete parse from a partial one by checking fields; for example, uid is still 0 when
		// the "uid" key was missing.
		User user = new User();
		try {
			// The token is set first, and no JSON read is involved, so it survives even when the
			// very first key is missing.
			user.setToken(token);
			user.setUid(data.getInt("uid"));
			user.setAvatar(data.getString("avatar"));
			user.setUsername(data.getString("username"));
			user.setAdminid(data.getInt("adminid"));
			user.setGroupid(data.getInt("groupid"));
			user.setLevel(data.getString("level"));
			user.setReadaccess(data.getInt("readaccess"));

			// mobile is optional: it is stored only when the key exists and its text is not the
			// literal "null". A missing or null number therefore leaves the field null rather than
			// holding the four-letter string.
			if (data.has("mobile") && data.getString("mobile") != null && !"null".equals(data.getString("mobile"))) {
				user.setMobile(data.getString("mobile"));
			}

			// When "city" is present, it must be an object holding all four keys. One missing key
			// throws and stops the parse; for example, without "dist" only province and city are
			// set, and every counter after it stays 0.
			if (data.has("city")) {
				user.setProvince(data.getJSONObject("city").getString("province"));
				user.setCity(data.getJSONObject("city").getString("city"));
				user.setDist(data.getJSONObject("city").getString("dist"));
				user.setCommunity(data.getJSONObject("city").getString("community"));
			}
			user.setFollowNum(data.getInt("followNum"));
			// The key is read with a capital F, as written; JSONObject keys are case-sensitive, so
			// a key spelled "fansNum" would not match.
			user.setFansNum(data.getInt("FansNum"));
			user.setThreadNum(data.getInt("threadNum"));
			user.setPostNum(data.getInt("postNum"));
			user.setGoldNum(data.getInt("goldNum"));
			user.setMood(data.getString("mood"));
			// This method never reads gender or ismoderator, so after parsing they stay 0 until
			// their setters are called.
			user.setTimestamp(data.getLong("timestamp"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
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

	public int getAdminid() {
		return adminid;
	}

	public void setAdminid(int adminid) {
		this.adminid = adminid;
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

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getIsmoderator() {
		return ismoderator;
	}

	public void setIsmoderator(int ismoderator) {
		this.ismoderator = ismoderator;
	}

	public int getReadaccess() {
		return readaccess;
	}

	public void setReadaccess(int readaccess) {
		this.readaccess = readaccess;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	public String getCommunity() {
		return community;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public int getFollowNum() {
		return followNum;
	}

	public void setFollowNum(int followNum) {
		this.followNum = followNum;
	}

	public int getFansNum() {
		return fansNum;
	}

	public void setFansNum(int fansNum) {
		this.fansNum = fansNum;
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

	public int getGoldNum() {
		return goldNum;
	}

	public void setGoldNum(int goldNum) {
		this.goldNum = goldNum;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
