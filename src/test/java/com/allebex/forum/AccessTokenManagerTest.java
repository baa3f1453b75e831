/*
 * Robolectric tests for AccessTokenManager, which holds the signed-in user. Each test stores a
 * User built by the user helper, then checks what the same manager reports and what a newly
 * constructed manager on the same application context reports. Building that second manager is how
 * the tests show the state outlives the instance and does not live only in its fields.
 */
package com.allebex.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.allebex.forum.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessTokenManagerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Fills every field the tests read back. The positive gold count and the non-ASCII city make a
	 * round trip that lost numbers or text encoding fail visibly.
	 */
	private User user(int uid, String username, String token) {
		User user = new User();
		user.setUid(uid);
		user.setUsername(username);
		user.setToken(token);
		user.setMood("hello");
		user.setCity("杭州");
		user.setGoldNum(12);
		return user;
	}

	@Test
	public void storedUserIsLoggedInAndSurvivesNewManager() {
		new AccessTokenManager(context).storeAccessToken(user(7, "alice", "tok-7"));

		AccessTokenManager manager = new AccessTokenManager(context);
		assertTrue(manager.isLogin());
		assertTrue(manager.isAccessTokenExist());
		assertEquals("tok-7", manager.getAccessToken());
		assertEquals(7, manager.getUser().getUid());
		assertEquals("alice", manager.getUser().getUsername());
		assertEquals("杭州", manager.getUser().getCity());
		assertEquals(12, manager.getUser().getGoldNum());
	}

	@Test
	public void clearedUserIsLoggedOutForThisAndNextManager() {
		AccessTokenManager manager = new AccessTokenManager(context);
		manager.storeAccessToken(user(7, "alice", "tok-7"));
		manager.clearAccessToken();

		assertFalse(manager.isLogin());
		assertFalse(manager.isAccessTokenExist());
		assertNull(manager.getUser());
		// Once cleared, the token reads back as an empty string rather than null while the user
		// reads as null, and a manager built afterwards agrees.
		assertEquals("", manager.getAccessToken());
		AccessTokenManager next = new AccessTokenManager(context);
		assertFalse(next.isLogin());
		assertEquals("", next.getAccessToken());
	}

	@Test
	public void loginNeedsUidAndUsernameNotToken() {
		AccessTokenManager manager = new AccessTokenManager(context);
		assertFalse("nothing stored", manager.isLogin());

		// Each store replaces the previous user, so these checks depend on their order. A uid of 0
		// or an empty username reads as logged out.
		manager.storeAccessToken(user(7, "", "tok-7"));
		assertFalse("no username", manager.isLogin());
		assertTrue(manager.isAccessTokenExist());

		manager.storeAccessToken(user(0, "alice", "tok-7"));
		assertFalse("no uid", manager.isLogin());

		manager.storeAccessToken(user(7, "alice", ""));
		// An empty token still counts as logged in, but it makes isAccessTokenExist false, so the
		// two checks are independent.
		assertTrue("token is not part of login", manager.isLogin());
		assertFalse(manager.isAccessTokenExist());
	}

	@Test
	public void genderAndSignAreStoredForTheNextManager() {
		AccessTokenManager manager = new AccessTokenManager(context);
		manager.storeAccessToken(user(7, "alice", "tok-7"));
		// Gender and sign are stored on top of the already stored user. A later manager returns
		// the stored sign as the user's mood.
		manager.storeGender(2);
		manager.storeSign("新签名");

		assertEquals(2, manager.getUser().getGender());
		User next = new AccessTokenManager(context).getUser();
		assertEquals(2, next.getGender());
		assertEquals("新签名", next.getMood());
	}
}
