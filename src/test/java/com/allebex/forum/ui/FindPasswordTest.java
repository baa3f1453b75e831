/*
 * Robolectric tests of password recovery, each started from the login screen's forgot link. They
 * cover resetting by mobile number and SMS code and then choosing a new password, the change
 * screen's local checks and its handling of a wrong code, and resetting by username and email. SMS
 * codes and mail are read from the test server's shared log.
 */
package com.allebex.forum.ui;

import static android.app.Activity.RESULT_OK;
import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.follow;
import static com.allebex.forum.ui.Ui.returnResult;
import static com.allebex.forum.ui.Ui.shown;
import static com.allebex.forum.ui.Ui.tap;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;

import com.allebex.forum.R;
import com.allebex.forum.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {

	private FindPasswordActivity find;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// Going through the login screen's forget button means every test also exercises that
		// navigation.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.forget);
		find = follow(login, FindPasswordActivity.class);
	}

	/** The page of the tab with that kind of fragment. */
	private View page(Class<? extends Fragment> kind) {
		// The page is found by fragment class rather than by index, so the tab order can change
		// without breaking the lookup; a missing page fails the test.
		for (Fragment f : find.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no page " + kind.getSimpleName());
	}

	@Test
	public void resetsByMobileAndSmsCode() throws Exception {
		TestServer.signUp("grace", "13900000021", "grace123");
		View mobile = page(FindPasswordMobileFragment.class);
		Ui.type(mobile, R.id.input_mobile, "13900000021");
		mobile.findViewById(R.id.get_indetify).performClick();
		// the server logs the code before the app has its answer: wait for both
		await(() -> TestServer.smsCode("13900000021", "findpwd") != null
				&& "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		// smsCode returns the last matching log line, so this is the newest code sent for that
		// mobile and type.
		Ui.type(mobile, R.id.input_identify, TestServer.smsCode("13900000021", "findpwd"));
		mobile.findViewById(R.id.next_step).performClick();

		ChangePasswordActivity change = follow(find, ChangePasswordActivity.class);
		type(change, R.id.input_password, "grace456");
		type(change, R.id.input_password1, "grace456");
		tap(change, R.id.submit);
		await(() -> shown(change, R.id.info_view));
		assertEquals("密码重置成功", text(change, R.id.info_view));
		TestServer.assertSecure("0042", "0055"); // mobile, code and new password
		TestServer.later(2);
		// The result code is set before the screen closes; returnResult then hands it to the
		// recovery screen, which finishes on RESULT_OK.
		assertEquals(RESULT_OK, shadowOf(change).getResultCode());
		returnResult(find, change);
		assertTrue(find.isFinishing());

		// After the reset the old password gets status 2 and the new one status 1, so only the new
		// password logs in.
		assertEquals(2, TestServer.call("0041", "username", "grace", "password", "grace123").getInt("status"));
		assertEquals(1, TestServer.call("0041", "username", "grace", "password", "grace456").getInt("status"));
	}

	@Test
	public void changeScreenChecksBothPasswordsAndShowsAWrongCode() throws Exception {
		TestServer.signUp("heidi", "13900000022", "heidi123");
		// Requesting a findpwd code through the API makes a real code exist for this mobile
		// without using the mobile page.
		TestServer.call("0042", "mobile", "13900000022", "type", "findpwd");
		String code = TestServer.smsCode("13900000022", "findpwd");
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class,
				new android.content.Intent().putExtra("mobile", "13900000022")
						.putExtra("code", code.equals("000000") ? "111111" : "000000")).setup().get();
		type(change, R.id.input_password, "heidi456");
		// With only the first password filled in, the warning comes from the local check and no
		// request is awaited.
		tap(change, R.id.submit);
		assertEquals("请输入确认密码", text(change, R.id.warn_view));
		type(change, R.id.input_password1, "heidi789");
		tap(change, R.id.submit);
		assertEquals("两次密码不一致", text(change, R.id.warn_view));

		type(change, R.id.input_password1, "heidi456");
		tap(change, R.id.submit);
		// The wrong-code warning comes from the server's answer, so it must be awaited.
		await(() -> "验证码错误".equals(text(change, R.id.warn_view)));
		// After a wrong code the screen stays open, so the user can retry.
		assertFalse(change.isFinishing());
	}

	@Test
	public void resetsByEmailAndShowsTheServersAnswer() throws Exception {
		View email = page(FindPasswordEmailFragment.class);
		// An empty username is rejected with a toast before anything is sent or started.
		email.findViewById(R.id.next_step).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(find).peekNextStartedActivity());

		Ui.type(email, R.id.input_find_username, "alice");
		Ui.type(email, R.id.input_email, "alice@example.com");
		email.findViewById(R.id.next_step).performClick();
		await(() -> shadowOf(find).peekNextStartedActivity() != null);
		FindPasswordResultActivity result = follow(find, FindPasswordResultActivity.class);
		assertTrue(text(result, R.id.findpassword_result).contains("alice@example.com"));
		// The server log is shared by every test in the JVM, so the count of one assumes no other
		// test mails this address.
		assertEquals(1, TestServer.lines("MAIL to=alice@example.com").size());
		tap(result, R.id.back);
		assertTrue(result.isFinishing());
	}
}
