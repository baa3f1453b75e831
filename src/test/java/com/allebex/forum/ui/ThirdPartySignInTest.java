/*
 * Covers QQ and WeChat sign-in from the login screen. Each test sets a system property naming the
 * openid before tapping. When the identity is new, the login screen asks whether to register or to
 * link an existing account; once linked, a later attempt signs straight in. choiceShown recognises
 * that question as the latest dialog still showing with a btn_pos button. The WeChat answers
 * arrive through WXEntryActivity, and the second test also covers a cancelled answer and one that
 * never comes.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.follow;
import static com.allebex.forum.ui.Ui.returnResult;
import static com.allebex.forum.ui.Ui.tap;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.allebex.forum.AccessTokenManager;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.wxapi.WXEntryActivity;
import com.allebex.forum.wxapi.WeiXinAPIFactory;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// the app registers with WeChat once per process
		WeiXinAPIFactory.wxApi = null;
	}

	private AccessTokenManager tokens() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager();
	}

	/**
	 * True only while the latest dialog is showing and holds btn_pos, so a closed or different
	 * dialog does not count.
	 */
	private static boolean choiceShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_pos) != null;
	}

	@Test
	public void newQqIdentityIsLinkedToAnAccountThenSignsStraightIn() throws Exception {
		// kate's account exists before the QQ identity is tied to it.
		TestServer.signUp("kate", "13900000041", "kate1234");
		System.setProperty("signin.qq.openid", "qq-kate");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.qq);
		await(ThirdPartySignInTest::choiceShown);

		Ui.tapInDialog(R.id.btn_neg); // link an existing account
		AccountBandingActivity banding = follow(login, AccountBandingActivity.class);
		assertEquals("您已通过QQ授权，请输入论坛账号完成绑定", text(banding, R.id.label1));
		type(banding, R.id.input_username, "kate");
		type(banding, R.id.input_password, "kate1234");
		tap(banding, R.id.bind);
		await(() -> "绑定账号成功".equals(text(banding, R.id.info_view)));
		// Lets 2 s pass so the binding screen can set its result.
		TestServer.later(2);
		returnResult(login, banding);
		assertTrue(login.isFinishing());
		assertEquals("kate", tokens().getUser().getUsername());

		// Clearing the token logs out on the device only; the QQ link stays on the server, so the
		// next tap signs in without the question.
		tokens().clearAccessToken();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(again, R.id.qq);
		await(() -> again.isFinishing());
		assertEquals("kate", tokens().getUser().getUsername());
		TestServer.assertSecure("0069"); // the password and the QQ token
	}

	@Test
	public void newWeChatIdentityRegistersANewAccountThenSignsStraightIn() throws Exception {
		// No account exists for this identity, so the question leads to sign-up.
		System.setProperty("signin.wechat.openid", "wx-leo");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(login, R.id.weixin);
		follow(login, WXEntryActivity.class); // WeChat answers through the app's callback screen
		await(ThirdPartySignInTest::choiceShown);

		Ui.tapInDialog(R.id.btn_pos); // register a new account
		RegistStep1Activity step1 = follow(login, RegistStep1Activity.class);
		type(step1, R.id.input_mobile, "13900000042");
		tap(step1, R.id.get_indetify);
		// The code is recorded in the background, so the test waits for it.
		await(() -> TestServer.smsCode("13900000042", "create") != null);
		type(step1, R.id.input_identify, TestServer.smsCode("13900000042", "create"));
		tap(step1, R.id.next_step);
		RegistStep2Activity step2 = follow(step1, RegistStep2Activity.class);
		type(step2, R.id.username, "leo");
		type(step2, R.id.password, "leo12345");
		type(step2, R.id.repassword, "leo12345");
		tap(step2, R.id.regist);
		await(() -> "注册成功".equals(text(step2, R.id.info_view)));
		TestServer.later(2);
		returnResult(step1, step2);
		returnResult(login, step1); // the login screen links the identity to the new account
		// Each poll lets 2 s pass, because the closing is delayed and the server's answer comes at
		// an unknown moment.
		await(() -> {
			TestServer.later(2); // it closes 2 s after the server's answer
			return login.isFinishing();
		});
		assertEquals("leo", tokens().getUser().getUsername());
		TestServer.assertSecure("0070");

		tokens().clearAccessToken();
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		tap(again, R.id.weixin);
		// The started intent is reused to build the callback screen with the cancel code, so the
		// login screen receives a cancelled answer.
		Intent cancelled = shadowOf(again).getNextStartedActivity(); // the user backs out of WeChat
		Robolectric.buildActivity(WXEntryActivity.class, cancelled.putExtra("wx.answer.errCode", BaseResp.ErrCode.ERR_USER_CANCEL)).setup();
		// Counted after the cancel, so the check at the end covers only the two later taps.
		int asked = TestServer.lines("mzid=0068").size();
		tap(again, R.id.weixin);
		shadowOf(again).getNextStartedActivity(); // the user comes back from WeChat without an answer
		// The third tap is followed through to a normal answer.
		tap(again, R.id.weixin);
		follow(again, WXEntryActivity.class);
		await(() -> again.isFinishing());
		assertEquals("leo", tokens().getUser().getUsername());
		// One new request: the attempt that got no answer sent nothing.
		assertEquals(asked + 1, TestServer.lines("mzid=0068").size());
	}
}
