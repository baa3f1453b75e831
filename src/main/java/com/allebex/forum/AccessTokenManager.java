/*
 * Keeps the signed-in user's session and profile in a private SharedPreferences file and mirrors
 * it in one cached User object. The constructor reads each key into that object, falling back to
 * "", 0 or 0L when a key is absent, so a fresh install yields a User with uid 0 and an empty
 * token. storeAccessToken writes a whole User and then makes it the cache, and clearAccessToken
 * removes the stored keys and drops the cache. The two single-field setters change one key, and
 * the cache when one exists, while isLogin and getUser read only the cache.
 */
package com.allebex.forum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.allebex.forum.model.User;

public class AccessTokenManager {
	/**
	 * Opened in initAccessToken; the methods that write reopen it themselves if it is still null.
	 */
	private SharedPreferences sp;
	private Context mContext;
	/**
	 * In-memory copy of the stored user; null after clearAccessToken, and also null if the
	 * constructor got a null context.
	 */
	private User mUser; // 登录用户
	private static final String USER_CONF = "user.conf";
	// key
	private static final String ACCESSTOKEN = "accessToken"; // 登陆标识令牌
	private static final String UID = "uid"; // 用户uid
	private static final String AVATAR = "avatar"; // 用户头像
	private static final String USERNAME = "username"; // 用户名
	private static final String ADMINID = "adminid"; // 管理员标识
	private static final String GROUPID = "groupid"; // 用户群组id
	private static final String LEVEL = "level"; // 用户等级
	private static final String ISMODERATOR = "ismoderator"; // 版主标识
	private static final String READACCESS = "readaccess"; // 用户阅读权限
	private static final String GENDER = "gender"; // 用户性别
	// - 用户信息
	private static final String MOBILE = "mobile"; // 手机号
	private static final String PROVINCE = "province"; // 所在省
	private static final String CITY = "city"; // 所在市
	private static final String DIST = "dist"; // 所在区
	private static final String COMMUNITY = "community"; // 所在小区
	// - 用户动态
	private static final String FOLLOWNUM = "followNum"; // 关注数
	private static final String FANSNUM = "FansNum"; // 粉丝数
	private static final String THREADNUM = "threadNum"; // 发表主题数
	private static final String POSTNUM = "postNum"; // 发表帖子数
	private static final String GOLDNUM = "goldNum"; // 金币数
	private static final String MOOD = "mood"; // 心情
	// - 记录时间
	private static final String TIMESTAMP = "timestamp";

	public AccessTokenManager(Context context) {
		this.mContext = context;
		// Loading at construction means the cached user holds whatever an earlier run committed.
		initAccessToken();
	}

	private void initAccessToken() {
		// With a null context nothing is loaded, and both sp and mUser stay null.
		if (mContext != null) {
			sp = mContext.getSharedPreferences(USER_CONF, Activity.MODE_PRIVATE);
			mUser = new User();
			mUser.setToken(sp.getString(ACCESSTOKEN, ""));
			mUser.setUid(sp.getInt(UID, 0));
			mUser.setAvatar(sp.getString(AVATAR, ""));
			mUser.setUsername(sp.getString(USERNAME, ""));
			mUser.setAdminid(sp.getInt(ADMINID, 0));
			mUser.setGroupid(sp.getInt(GROUPID, 0));
			mUser.setLevel(sp.getString(LEVEL, ""));
			mUser.setGender(sp.getInt(GENDER, 0));

			mUser.setIsmoderator(sp.getInt(ISMODERATOR, 0));
			mUser.setReadaccess(sp.getInt(READACCESS, 0));

			mUser.setMobile(sp.getString(MOBILE, ""));
			mUser.setProvince(sp.getString(PROVINCE, ""));
			mUser.setCity(sp.getString(CITY, ""));
			mUser.setDist(sp.getString(DIST, ""));
			mUser.setCommunity(sp.getString(COMMUNITY, ""));
			
			mUser.setFollowNum(sp.getInt(FOLLOWNUM, 0));
			mUser.setFansNum(sp.getInt(FANSNUM, 0));
			mUser.setThreadNum(sp.getInt(THREADNUM, 0));
			mUser.setPostNum(sp.getInt(POSTNUM, 0));
			
			mUser.setGoldNum(sp.getInt(GOLDNUM, 0));
			mUser.setMood(sp.getString(MOOD, ""));
			mUser.setTimestamp(sp.getLong(TIMESTAMP, 0));
		}
	}

	/**
	 * Logged in needs both a positive uid and a non-empty name, so the fresh-install defaults (uid
	 * 0, name "") give false; the token is checked separately by isAccessTokenExist.
	 */
	public boolean isLogin() {
		return mUser != null && mUser.getUid() > 0 && !TextUtils.isEmpty(mUser.getUsername());
	}

	public boolean isAccessTokenExist() {
		return mUser != null && !TextUtils.isEmpty(mUser.getToken());
	}

	/**
	 * Prefers the cached token; only when the cache was dropped, as after clearAccessToken, does
	 * it read the key from storage, which by then yields "".
	 */
	public String getAccessToken() {
		String token;
		if (mUser != null) {
			token = mUser.getToken();
		} else {
			if (sp == null) {
				sp = mContext.getSharedPreferences(USER_CONF, Activity.MODE_PRIVATE);
			}
			token = sp.getString(ACCESSTOKEN, "");
		}
		return token;
	}

	public void storeAccessToken(User pUser) {
		if (sp == null) {
			sp = mContext.getSharedPreferences(USER_CONF, Activity.MODE_PRIVATE);
		}
		// commit writes synchronously, so the values are on disk before mUser is replaced below.
		sp.edit()
				.putString(ACCESSTOKEN, pUser.getToken())
				.putInt(UID, pUser.getUid())
				.putString(AVATAR, pUser.getAvatar())
				.putString(USERNAME, pUser.getUsername())
				.putInt(ADMINID, pUser.getAdminid())
				.putInt(GROUPID, pUser.getGroupid())
				.putString(LEVEL, pUser.getLevel())
				.putInt(ISMODERATOR, pUser.getIsmoderator())
				.putInt(READACCESS, pUser.getReadaccess())
				.putInt(GENDER, pUser.getGender())
				.putString(MOBILE, pUser.getMobile())
				.putString(PROVINCE, pUser.getProvince())
				.putString(CITY, pUser.getCity())
				.putString(DIST, pUser.getDist())
				.putString(COMMUNITY, pUser.getCommunity())
				.putInt(FOLLOWNUM, pUser.getFollowNum())
				.putInt(FANSNUM, pUser.getFansNum())
				.putInt(THREADNUM, pUser.getThreadNum())
				.putInt(POSTNUM, pUser.getPostNum())
				.putInt(GOLDNUM, pUser.getGoldNum())
				.putString(MOOD, pUser.getMood())
				.putLong(TIMESTAMP, pUser.getTimestamp()).commit();
		// The caller's object itself becomes the cache, so later changes to it show through
		// getUser without being saved.
		mUser = pUser;
	}

	public void clearAccessToken() {
		if (sp == null) {
			sp = mContext.getSharedPreferences(USER_CONF, Activity.MODE_PRIVATE);
		}
		sp.edit()
				.remove(ACCESSTOKEN)
				.remove(UID)
				.remove(AVATAR)
				.remove(USERNAME)
				.remove(ADMINID)
				.remove(GROUPID)
				.remove(LEVEL)
				.remove(ISMODERATOR)
				.remove(READACCESS)
				.remove(MOBILE)
				.remove(PROVINCE)
				.remove(CITY)
				.remove(DIST)
				.remove(COMMUNITY)
				.remove(FOLLOWNUM)
				.remove(FANSNUM)
				.remove(THREADNUM)
				.remove(POSTNUM)
				.remove(GOLDNUM)
				.remove(MOOD)
				.remove(TIMESTAMP).commit();
		// With the cache gone, isLogin and isAccessTokenExist return false until the next
		// storeAccessToken.
		mUser = null;
	}

	/**
	 * Returns null after clearAccessToken, so callers must check.
	 */
	public User getUser() {
		return mUser;
	}
	
	/**
	 * 存储性别
	 * @param gender
	 */
	public void storeGender(int gender) {
		if (sp == null) {
			sp = mContext.getSharedPreferences(USER_CONF, Activity.MODE_PRIVATE);
		}
		// The value is written even when no user is cached, so a later AccessTokenManager will
		// load it.
		sp.edit().putInt(GENDER, gender).commit();
		if (mUser != null) {
			mUser.setGender(gender);
		}
	}
	
	/**
	 * 存储个性签名
	 * @param sign
	 */
	public void storeSign(String sign) {
		if (sp == null) {
			sp = mContext.getSharedPreferences(USER_CONF, Activity.MODE_PRIVATE);
		}
		// The signature is stored under the MOOD key and mirrored into the user's mood field.
		sp.edit().putString(MOOD, sign).commit();
		if (mUser != null) {
			mUser.setMood(sign);
		}
	}
}
