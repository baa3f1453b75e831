/*
 * Tests LoginActivity, built fresh in setUp against TestServer: signing in by username and by
 * mobile number, a wrong password showing the server's message for a while, and empty fields
 * caught before any request. Server traffic is checked by counting TestServer.lines before and
 * after an action, so lines left by earlier tests do not count.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.shown;
import static com.allebex.forum.ui.Ui.tap;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allebex.forum.AccessTokenManager;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private AccessTokenManager tokens() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager();
	}

	@Test
	public void logsInWithUsernameOrMobileAndReportsLocation() throws Exception {
		// Only reports added after this count are caused by this sign-in.
		int reports = TestServer.lines("mzid=0071").size();
		type(login, R.id.username, "alice");
		type(login, R.id.password, "alice123");
		tap(login, R.id.login);

		await(() -> login.isFinishing());
		assertTrue(tokens().isLogin());
		assertEquals(1, tokens().getUser().getUid());
		assertEquals("alice", tokens().getUser().getUsername());
		// A sign-in sets needHomeFresh so the home page loads again for the new user.
		assertTrue(Datas.needHomeFresh);
		// the sign-in starts the location report
		await(() -> TestServer.lines("mzid=0071").size() > reports);
		TestServer.assertSecure("0041", "0071"); // the password; the token with the position

		// The second screen shares the application's token manager, so the user changing to bob
		// shows that the new sign-in replaced the old one.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(again, R.id.username, "13800000002");
		type(again, R.id.password, "bob12345");
		tap(again, R.id.login);
		await(() -> again.isFinishing());
		assertEquals("bob", tokens().getUser().getUsername());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		type(login, R.id.username, "alice");
		type(login, R.id.password, "wrong-one");
		tap(login, R.id.login);

		await(() -> shown(login, R.id.warn_view));
		assertEquals("用户名或密码错误", text(login, R.id.warn_view));
		assertFalse(login.isFinishing());
		assertFalse(tokens().isLogin());
		// Advances the clock two seconds, by which time the warning has hidden again.
		TestServer.later(2);
		assertFalse("the warning hides again", shown(login, R.id.warn_view));
	}

	@Test
	public void emptyFieldsAreNotSent() throws Exception {
		int logins = TestServer.lines("mzid=0041").size();
		type(login, R.id.password, "alice123");
		tap(login, R.id.login);
		assertEquals("请输入用户名/手机/邮箱", text(login, R.id.warn_view));

		type(login, R.id.username, "alice");
		// Two spaces count as empty, so the password is trimmed before the check.
		type(login, R.id.password, "  ");
		tap(login, R.id.login);
		assertEquals("请输入密码", text(login, R.id.warn_view));
		assertTrue(shown(login, R.id.warn_view));
		// The unchanged count shows that neither tap sent a sign-in request.
		assertEquals(logins, TestServer.lines("mzid=0041").size());
	}
}
