/*
 * Changes the bound mobile through the settings screens against TestServer. Each flow types a
 * number, asks for an SMS code, reads that code back from the server with smsCode using the
 * purpose the screen sends ("unbind" or "binding"), submits it and waits for the result text. The
 * account is signed in before each screen is built. tokens reads the application's
 * AccessTokenManager to see what the app stored.
 */
package com.allebex.forum.ui;

import static android.app.Activity.RESULT_OK;
import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.tap;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MobileBindingTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	private AccessTokenManager tokens() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager();
	}

	@Test
	public void unbindsThenBindsAnotherMobileWithSmsCodes() throws Exception {
		TestServer.signIn("ivan", "13900000031", "ivan1234");

		SettingUnbindMobileActivity unbind = Robolectric.buildActivity(SettingUnbindMobileActivity.class).setup().get();
		type(unbind, R.id.input_mobile, "13900000031");
		tap(unbind, R.id.get_indetify);
		await(() -> "验证码已发送".equals(text(unbind, R.id.info_view)));
		type(unbind, R.id.input_identify, TestServer.smsCode("13900000031", "unbind"));
		tap(unbind, R.id.unbind);
		await(() -> "解绑手机成功".equals(text(unbind, R.id.info_view)));
		// The result code is checked only after TestServer.later(2).
		TestServer.later(2);
		assertEquals(RESULT_OK, shadowOf(unbind).getResultCode());
		// After unbinding, the stored user's mobile is the empty string.
		assertEquals("", tokens().getUser().getMobile());

		SettingBindMobileActivity bind = Robolectric.buildActivity(SettingBindMobileActivity.class).setup().get();
		type(bind, R.id.input_mobile, "13900000032");
		tap(bind, R.id.get_indetify);
		await(() -> "验证码已发送".equals(text(bind, R.id.info_view)));
		type(bind, R.id.input_identify, TestServer.smsCode("13900000032", "binding"));
		tap(bind, R.id.bind);
		await(() -> "绑定手机成功".equals(text(bind, R.id.info_view)));
		TestServer.later(2);
		assertEquals(RESULT_OK, shadowOf(bind).getResultCode());
		// A newly constructed AccessTokenManager, not the application's instance, must also see
		// the new mobile.
		assertEquals("13900000032", new AccessTokenManager(RuntimeEnvironment.getApplication()).getUser().getMobile());
		TestServer.assertSecure("0042", "0057"); // the token, the mobile and its code
		// Logging in with the new mobile as the username gives status 1.
		assertEquals(1, TestServer.call("0041", "username", "13900000032", "password", "ivan1234").getInt("status"));
	}

	@Test
	public void bindNeedsTheRightCode() throws Exception {
		TestServer.signIn("judy", "13900000033", "judy1234");
		SettingBindMobileActivity bind = Robolectric.buildActivity(SettingBindMobileActivity.class).setup().get();
		type(bind, R.id.input_mobile, "13900000034");
		// Binding without a code is stopped on the device with a toast.
		tap(bind, R.id.bind);
		assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());

		tap(bind, R.id.get_indetify);
		await(() -> "验证码已发送".equals(text(bind, R.id.info_view)));
		String code = TestServer.smsCode("13900000034", "binding");
		// Chooses a code that surely differs from the real one: if the server sent 000000, type
		// 111111; otherwise type 000000.
		type(bind, R.id.input_identify, code.equals("000000") ? "111111" : "000000");
		tap(bind, R.id.bind);
		await(() -> "验证码错误".equals(text(bind, R.id.warn_view)));
		// A wrong code keeps the screen open and leaves the stored mobile unchanged.
		assertFalse(bind.isFinishing());
		assertEquals("13900000033", tokens().getUser().getMobile());
	}
}
