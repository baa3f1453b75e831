/*
 * Robolectric tests for the settings screen, run against the local test server. Each test first
 * registers and signs in a fresh user with a mobile number no other test uses, writes a 3 MiB file
 * into the app's cache directory, and then builds the settings activity. The tests check the shown
 * cache size before and after clearing, the web pages opened by the about and feedback entries,
 * and that logging out ends the session on the server, in a freshly built token manager and on
 * screen.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.follow;
import static com.allebex.forum.ui.Ui.shown;
import static com.allebex.forum.ui.Ui.tap;
import static com.allebex.forum.ui.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.allebex.forum.AccessTokenManager;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppSettingTest {

	private AppSettingActivity settings;
	private User me;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		String mobile = TestServer.newMobile();
		me = TestServer.signIn("nina" + mobile, mobile, "nina1234");
		// The file is written before the activity is built, so the size the screen shows on
		// creation includes it.
		File cached = new File(FileHelper.getCachePath(RuntimeEnvironment.getApplication()), "picture.jpg");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// 3 * 1024 * 1024 = 3145728 bytes, which is the 3.00M the first test expects.
			out.write(new byte[3 * 1024 * 1024]);
		}
		settings = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
	}

	private AccessTokenManager tokens() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager();
	}

	@Test
	public void showsAndClearsTheCache() {
		assertEquals("3.00M", text(settings, R.id.cache_size));
		tap(settings, R.id.setting_clear);
		assertEquals("0.00M", text(settings, R.id.cache_size));
	}

	@Test
	public void opensAboutAndFeedbackPages() {
		tap(settings, R.id.setting_about);
		WebViewActivity about = follow(settings, WebViewActivity.class);
		assertEquals("关于我们", text(about, R.id.title));
		assertEquals("http://forum.example/app/page/about.html", shadowOf(about.<android.webkit.WebView>findViewById(R.id.webview)).getLastLoadedUrl());

		tap(settings, R.id.setting_feedback);
		WebViewActivity feedback = follow(settings, WebViewActivity.class);
		assertEquals("意见反馈", text(feedback, R.id.title));
		assertEquals("http://forum.example/app/page/feedback.html", shadowOf(feedback.<android.webkit.WebView>findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void logsOutOnTheServerAndHere() throws Exception {
		assertTrue(shown(settings, R.id.logout));
		tap(settings, R.id.logout);
		// The logout answer arrives on another thread, so the test drives the main looper until
		// the info text appears.
		await(() -> "退出登陆成功".equals(text(settings, R.id.info_view)));
		assertFalse(shown(settings, R.id.logout));
		assertTrue(Datas.cleanNotice);
		TestServer.assertSecure("0045");
		// Runs the delayed messages queued after success, which include closing the screen.
		TestServer.later(2);

		assertFalse(tokens().isLogin());
		// A newly constructed manager reads the stored state again rather than the application's
		// instance, so the empty name shows the sign-out reached storage.
		assertEquals("", new AccessTokenManager(RuntimeEnvironment.getApplication()).getUser().getUsername());
		assertTrue(settings.isFinishing());
		// the server has forgotten the token
		assertEquals(0, TestServer.call("0044", "token", me.getToken(), "type", "gender", "gender", "1").getInt("status"));

		// A settings screen built after logout must open in its signed-out form.
		AppSettingActivity again = Robolectric.buildActivity(AppSettingActivity.class).setup().get();
		assertFalse("signed out: no logout button", shown(again, R.id.logout));
	}
}
