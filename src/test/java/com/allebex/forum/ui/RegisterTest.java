/*
 * Walks the two sign-up steps against TestServer under Robolectric. Step 1 takes a mobile number
 * and the SMS code the server records, and step 2 takes a name, a password and its repeat. Each
 * screen hands its result back to the one that opened it. requestCode reads the code from the
 * server's record rather than from a message, so a test can type the right code or a wrong one.
 * The tests check the server's answers shown in the views and the checks each step makes before it
 * sends anything.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.allebex.forum.AccessTokenManager;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	/**
	 * The application's token manager, where a successful sign-up leaves the logged-in user.
	 */
	private AccessTokenManager tokens() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager();
	}

	/** Step 1 up to the SMS code the server sent; returns the code. */
	private String requestCode(RegistStep1Activity step1, String mobile) throws Exception {
		type(step1, R.id.input_mobile, mobile);
		assertTrue("11 digits enable the button", step1.findViewById(R.id.get_indetify).isEnabled());
		tap(step1, R.id.get_indetify);
		// The code is sent in the background, so the test polls the server's record for this
		// number and the create purpose until it appears.
		await(() -> TestServer.smsCode(mobile, "create") != null);
		return TestServer.smsCode(mobile, "create");
	}

	@Test
	public void registersWithMobileAndSmsCodeAndIsLoggedIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.regist);
		RegistStep1Activity step1 = follow(login, RegistStep1Activity.class);
		String code = requestCode(step1, "13900000011");
		type(step1, R.id.input_identify, code);
		tap(step1, R.id.next_step);

		RegistStep2Activity step2 = follow(step1, RegistStep2Activity.class);
		type(step2, R.id.username, "olga");
		type(step2, R.id.password, "olga1234");
		type(step2, R.id.repassword, "olga1234");
		// Picks the female option before registering.
		tap(step2, R.id.female);
		tap(step2, R.id.regist);
		await(() -> shown(step2, R.id.info_view));
		assertEquals("注册成功", text(step2, R.id.info_view));
		// Lets 2 s pass so the step can close after its message.
		TestServer.later(2);

		assertTrue(step2.isFinishing());
		assertEquals(RESULT_OK, shadowOf(step2).getResultCode());
		assertTrue(tokens().isLogin());
		assertEquals("olga", tokens().getUser().getUsername());
		assertEquals("13900000011", tokens().getUser().getMobile());
		// Results pass back down the chain: step 2 to step 1, then step 1 to the login screen, and
		// each finishes in turn.
		returnResult(step1, step2);
		assertTrue(step1.isFinishing());
		returnResult(login, step1);
		assertTrue(login.isFinishing());

		// the new account signs in with its password
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(again, R.id.username, "olga");
		type(again, R.id.password, "olga1234");
		tap(again, R.id.login);
		await(() -> again.isFinishing());
		TestServer.assertSecure("0043"); // the new account's password
	}

	@Test
	public void wrongSmsCodeShowsTheServersMessage() throws Exception {
		RegistStep1Activity step1 = Robolectric.buildActivity(RegistStep1Activity.class).setup().get();
		String code = requestCode(step1, "13900000012");
		// Picks a code certain to differ from the real one: 000000, or 111111 when the real code
		// is 000000.
		type(step1, R.id.input_identify, code.equals("000000") ? "111111" : "000000");
		// Step 1 moves on without asking the server, so the wrong code is only refused by step 2's
		// register call.
		tap(step1, R.id.next_step);

		RegistStep2Activity step2 = follow(step1, RegistStep2Activity.class);
		type(step2, R.id.username, "dave");
		type(step2, R.id.password, "dave1234");
		type(step2, R.id.repassword, "dave1234");
		tap(step2, R.id.regist);
		await(() -> shown(step2, R.id.warn_view));
		assertEquals("验证码错误", text(step2, R.id.warn_view));
		assertFalse(step2.isFinishing());
		// A refused code leaves nobody logged in.
		assertFalse(tokens().isLogin());
	}

	@Test
	public void stepsCheckTheirFieldsBeforeSending() throws Exception {
		RegistStep1Activity step1 = Robolectric.buildActivity(RegistStep1Activity.class).setup().get();
		type(step1, R.id.input_mobile, "1380000000");
		assertFalse("10 digits keep the button off", step1.findViewById(R.id.get_indetify).isEnabled());
		// Eleven digits starting with 2 pass the length check that enables the button, then fail
		// the number check on tap.
		type(step1, R.id.input_mobile, "23800000000");
		tap(step1, R.id.get_indetify);
		assertEquals("请填写正确的手机号码", text(step1, R.id.warn_view));
		type(step1, R.id.input_mobile, "13900000013");
		// A five-digit code is refused on the spot, and no screen is started.
		type(step1, R.id.input_identify, "12345");
		tap(step1, R.id.next_step);
		assertEquals("验证码不正确", text(step1, R.id.warn_view));
		assertEquals(null, shadowOf(step1).peekNextStartedActivity());

		// Step 2 built alone, without anything from step 1, still checks its own fields before
		// sending.
		RegistStep2Activity step2 = Robolectric.buildActivity(RegistStep2Activity.class).setup().get();
		type(step2, R.id.username, "erin");
		type(step2, R.id.password, "erin1234");
		type(step2, R.id.repassword, "erin12345");
		tap(step2, R.id.regist);
		assertEquals("两次输入的密码不一致", text(step2, R.id.warn_view));
		// The passwords still differ, so the name warning showing here means the name is checked
		// before the passwords.
		type(step2, R.id.username, "");
		tap(step2, R.id.regist);
		assertEquals("请输入用户名", text(step2, R.id.warn_view));
	}
}
