/*
 * Exercises the message screens against TestServer under Robolectric. Each test signs in before
 * building an activity, waits for its lists to fill from the server, clicks a row and checks the
 * intent that was started or the screen that follows. tab finds the ListView of one fragment kind
 * inside MessageActivity, and notices keeps only NoticeService's broadcasts.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.rows;
import static com.allebex.forum.ui.Ui.row;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.follow;
import static com.allebex.forum.ui.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.Notice;
import com.allebex.forum.model.User;
import com.allebex.forum.service.NoticeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	/**
	 * Returns the list of the first fragment that is an instance of kind. The activity must be set
	 * up first so the fragment's view exists. If no fragment matches, the test fails with an
	 * AssertionError naming the kind.
	 */
	private static ListView tab(MessageActivity messages, Class<? extends Fragment> kind) {
		for (Fragment f : messages.getSupportFragmentManager().getFragments()) {
			if (kind.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.list_view);
			}
		}
		throw new AssertionError("no tab " + kind.getSimpleName());
	}

	@Test
	public void listsConversationsAndNoticesAndOpensThem() throws Exception {
		TestServer.logIn("bob", "bob12345");
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView conversations = tab(messages, MyMessageFragment.class);
		// Both conversations must be loaded before the scan, because the rows are read only once
		// afterwards.
		await(() -> rows(conversations) >= 2);
		View alice = null;
		// Checks each row's sender; if several rows come from alice, the last one is kept.
		for (int i = 0; i < rows(conversations); i++) {
			if ("alice".equals(text(row(conversations, i), R.id.from))) {
				alice = row(conversations, i);
			}
		}
		alice.performClick();
		// Takes the started intent off the shadow's queue, so a later call does not see it again.
		Intent chat = shadowOf(messages).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing uid fails the same way as a wrong one.
		assertEquals(1, chat.getIntExtra("uid", 0));

		ListView notices = tab(messages, MyPublicMessageFragment.class);
		// Waits for exactly three notices, so a list that loads twice fails too.
		await(() -> rows(notices) == 3);
		row(notices, 0).performClick();
		PublicMessageActivity notice = follow(messages, PublicMessageActivity.class);
		assertEquals("周末服务器维护通知", ((TextView) notice.findViewById(R.id.subject)).getText().toString());
		TestServer.assertSecure("0040");
	}

	@Test
	public void writesToSomeoneFromTheFollowsList() throws Exception {
		TestServer.logIn("alice", "alice123");
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		tap(messages, R.id.right);
		MyFollowsActivity follows = follow(messages, MyFollowsActivity.class);
		ListView people = (ListView) follows.findViewById(R.id.list_view);
		await(() -> rows(people) > 0);
		row(people, 0).performClick();
		assertEquals(ChatActivity.class.getName(), shadowOf(follows).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noConversationsYetAndARefusedListShowEmpty() throws Exception {
		String mobile = TestServer.newMobile();
		User me = TestServer.signIn("tom" + mobile, mobile, "tom12345");
		// Counts the earlier mzid=0040 requests first, so the wait below counts only the two the
		// new screen's tabs send: with 5 earlier requests it waits for 7.
		int asked = TestServer.lines("mzid=0040").size();
		MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView conversations = tab(messages, MyMessageFragment.class);
		await(() -> TestServer.lines("mzid=0040").size() >= asked + 2); // both tabs asked
		TestServer.later(0);
		// A new account has no conversations, yet the list itself stays visible.
		assertEquals(0, rows(conversations));
		assertTrue(conversations.isShown());

		TestServer.call("0045", "token", me.getToken()); // signed out elsewhere: the server refuses the token
		MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView refused = tab(again, MyMessageFragment.class);
		// Once the token is refused, the list hides and the loadableEmpty view shows instead.
		await(() -> !refused.isShown() && again.findViewById(R.id.loadableEmpty).isShown());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void noticeServiceTellsOfANewMessage() throws Exception {
		String mobile = TestServer.newMobile();
		User me = TestServer.signIn("una" + mobile, mobile, "una12345");
		String bob = TestServer.call("0041", "username", "bob", "password", "bob12345").getString("token");
		// The other account sends one message to the new user, so the poll has exactly one to
		// report.
		TestServer.call("0036", "token", bob, "toUid", String.valueOf(me.getUid()), "msg", "你好");

		Robolectric.buildService(NoticeService.class).create();
		await(() -> !notices().isEmpty());
		Notice notice = (Notice) notices().get(0).getSerializableExtra(NoticeService.NOTICE);
		assertEquals(1, notice.getPmInfos().size());
		// 2 is the uid this test expects for the account that sent the message.
		assertEquals(2, notice.getPmInfos().get(0).getFromUid());
		TestServer.assertSecure("0031"); // the poll sends the token
	}

	/**
	 * Filters the application's broadcast intents down to those with NoticeService.noticeAction,
	 * removing the rest from the list the shadow returns.
	 */
	private static List<Intent> notices() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		sent.removeIf(i -> !NoticeService.noticeAction.equals(i.getAction()));
		return sent;
	}
}
