/*
 * Tests the member screens, each built directly with Robolectric against TestServer: the member
 * page with its tabs, following, follows and fans, row reuse in the topic list, chat history
 * paging and sending, the credits tabs with the exchange list, and topic types. Lists are read
 * through Ui.rows, Ui.row and Ui.text. Tab fragments are added on a later pass of the main loop,
 * so tabList and visibleList run TestServer.later(0) before searching. Tests that need fresh
 * content sign up an account from newMobile, so other tests' posts and messages do not change
 * their counts.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.rows;
import static com.allebex.forum.ui.Ui.row;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.follow;
import static com.allebex.forum.ui.Ui.tap;
import static com.allebex.forum.ui.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.TestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(R.id.list_view);
	}

	/** The list of the member page's tab that is showing. */
	private static ListView tabList(MemberHomeActivity home, Class<? extends Fragment> tab) {
		TestServer.later(0); // the tab's fragment is added on the next pass of the main loop
		for (Fragment f : home.getSupportFragmentManager().getFragments()) {
			if (tab.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.list_view);
			}
		}
		throw new AssertionError("no tab " + tab.getSimpleName());
	}

	@Test
	public void memberPageShowsProfileThreadsTopicsAndFollows() throws Exception {
		String mobile = TestServer.newMobile();
		TestServer.signIn("sam" + mobile, mobile, "sam12345");
		MemberHomeActivity home = Robolectric.buildActivity(MemberHomeActivity.class, new Intent().putExtra("uid", 2)).setup().get();
		ListView threads = tabList(home, MemberThreadsFragment.class);
		await(() -> rows(threads) > 2);
		View header = row(threads, 0);
		assertEquals("bob", text(header, R.id.name));
		// Row 1 holds the tab buttons; clicking the row itself must not open any screen.
		threads.performItemClick(row(threads, 1), 1, 1); // the tab row, outside its buttons
		assertNull(shadowOf(home).getNextStartedActivity());

		header.findViewById(R.id.btn_follow).performClick();
		await(() -> home.member.getIsFollow() == 1);
		// After the screen shows the follow, the server is asked directly with the current token,
		// to confirm the change was stored and not only shown.
		assertEquals(1, TestServer.call("0030", "uid", "2", "token", tokenOf()).getJSONObject("data").getInt("isFollow"));
		row(threads, 0).findViewById(R.id.btn_follow).performClick();
		await(() -> home.member.getIsFollow() == 0);

		// The tab buttons live in list row 1, so switching to topics is a click inside that row.
		row(threads, 1).findViewById(R.id.tab_btn_topics).performClick();
		ListView topics = tabList(home, MemberTopicsFragment.class);
		await(() -> rows(topics) > 2);

		row(threads, 0).findViewById(R.id.follows_layer).performClick();
		MyFollowsActivity follows = follow(home, MyFollowsActivity.class);
		await(() -> rows(list(follows)) > 0);
		assertEquals("alice", text(row(list(follows), 0), R.id.name));
		row(threads, 0).findViewById(R.id.fans_layer).performClick();
		MyFansActivity fans = follow(home, MyFansActivity.class);
		await(() -> rows(list(fans)) >= 2);
		TestServer.assertSecure("0030", "0032", "0033", "0035", "0050", "0051"); // each sends the token
	}

	@Test
	public void aTopicWithoutPicturesShowsNoCoverInARowThatShowedOne() throws Exception {
		String mobile = TestServer.newMobile();
		com.allebex.forum.model.User author = TestServer.signIn("tu" + mobile, mobile, "tu123456");
		// The first topic carries a picture through content1 and the second has none.
		TestServer.call("0024", "token", author.getToken(), "fid", "290", "typeId", "3", "title", "lake", "content1", "/uploads/forum_290.png");
		TestServer.call("0024", "token", author.getToken(), "fid", "290", "typeId", "3", "title", "plain");
		MemberHomeActivity home = Robolectric.buildActivity(MemberHomeActivity.class, new Intent().putExtra("uid", author.getUid())).setup().get();
		row(tabList(home, MemberThreadsFragment.class), 1).findViewById(R.id.tab_btn_topics).performClick();
		ListView topics = tabList(home, MemberTopicsFragment.class);
		// Rows 0 and 1 are the header and tab rows, so two topics give four rows; newest first
		// puts plain at 2 and lake at 3.
		await(() -> rows(topics) == 2 + 2);
		View reused = row(topics, 3); // the older topic, with its picture
		topics.getAdapter().getView(2, reused, topics); // the list reuses a row scrolled away
		assertEquals("plain", text(reused, R.id.subject));
		// Rebinding the picture row with the plain topic must clear its cover, so a stale picture
		// from reuse fails here.
		assertNull(((android.widget.ImageView) reused.findViewById(R.id.cover)).getDrawable());
	}

	/**
	 * Reads the signed-in user's token from the application's token manager.
	 */
	private static String tokenOf() {
		return ((com.allebex.forum.BaseApplication) org.robolectric.RuntimeEnvironment.getApplication())
				.getAccessTokenManager().getAccessToken();
	}

	@Test
	public void chatShowsHistoryAndSendsAMessage() throws Exception {
		TestServer.logIn("alice", "alice123");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("uid", 2)).setup().get();
		ListView history = (ListView) chat.findViewById(R.id.listview);
		await(() -> history.getAdapter() != null && history.getAdapter().getCount() > 0);
		type(chat, R.id.et_sendmessage, "周末一起去拍照吗");
		tap(chat, R.id.send_btn);
		// the sent message is the last row, and the server took it
		await(() -> "周末一起去拍照吗".equals(text(row(history, history.getAdapter().getCount() - 1), R.id.tv_chatcontent))
				&& !sending(row(history, history.getAdapter().getCount() - 1)));

		// two more sent before either answer: both leave the sending state
		int sent = rows(history);
		type(chat, R.id.et_sendmessage, "几点？");
		tap(chat, R.id.send_btn);
		type(chat, R.id.et_sendmessage, "九点");
		tap(chat, R.id.send_btn);
		await(() -> rows(history) == sent + 2 && !sending(row(history, sent)) && !sending(row(history, sent + 1)));

		// bob finds it in the conversation
		String bob = TestServer.call("0041", "username", "bob", "password", "bob12345").getString("token");
		// The conversation is asked for as bob from uid 1, the user alice signs in as.
		JSONArray messages = TestServer.call("0037", "token", bob, "fromUid", "1", "pg", "1").getJSONArray("data");
		// Two messages followed the first, so with the list oldest first it is third from the end.
		assertEquals("周末一起去拍照吗", messages.getJSONObject(messages.length() - 3).getString("content"));
		TestServer.assertSecure("0036", "0037");
	}

	private static boolean sending(View row) {
		return row.findViewById(R.id.pb_sending).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aPartnersMessageReachesAnOpenChatAfterOlderHistory() throws Exception {
		String mobile = TestServer.newMobile();
		JSONObject partner = TestServer.signUp("ban" + mobile, mobile, "ban12345");
		String reader = TestServer.newMobile();
		int readerUid = TestServer.signUp("du" + reader, reader, "du123456").getJSONObject("data").getInt("uid");
		for (int i = 1; i <= 25; i++) {
			TestServer.call("0036", "token", partner.getString("token"), "toUid", String.valueOf(readerUid), "msg", "第" + i + "条");
		}
		TestServer.logIn("du" + reader, "du123456");
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent().putExtra("uid", partner.getJSONObject("data").getInt("uid"))).setup().get();
		ListView history = (ListView) chat.findViewById(R.id.listview);
		// The newest page shows 20 of the 25 messages.
		await(() -> rows(history) == 20);
		history.setSelection(0); // scrolled to the top: the older page comes
		TestServer.later(1);
		// setSelection fires no scroll-state callback under Robolectric, so the test calls the
		// list's listener with IDLE itself.
		shadowOf(history).getOnScrollListener().onScrollStateChanged(history, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The older page adds the remaining 5 messages, giving 20 + 5 = 25 rows.
		await(() -> rows(history) == 25);

		TestServer.call("0036", "token", partner.getString("token"), "toUid", String.valueOf(readerUid), "msg", "新消息");
		chat.task.run(); // the timer's tick
		await(() -> "新消息".equals(text(row(history, rows(history) - 1), R.id.tv_chatcontent)));
		// The timer's tick reloads only the newest page: 20 rows, ending with the new message.
		assertEquals(20, rows(history)); // the newest page again; older pages come as before
		history.setSelection(0);
		TestServer.later(1);
		shadowOf(history).getOnScrollListener().onScrollStateChanged(history, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Scrolling up again adds the 6 older messages, so 20 + 6 = 26.
		await(() -> rows(history) == 26);
	}

	@Test
	public void creditsShowRulesFaqHistoryAndTheExchangeOpensItsThread() throws Exception {
		TestServer.logIn("alice", "alice123");
		JSONObject mine = TestServer.call("0064", "token", tokenOf()).getJSONObject("data");
		CreditInfoActivity credits = Robolectric.buildActivity(CreditInfoActivity.class).setup().get();
		await(() -> String.valueOf(mine.getInt("goldNums")).equals(((TextView) credits.findViewById(R.id.my_credits)).getText().toString()));
		// Each tab's row count must equal the length of the matching array in the server's credit
		// data.
		assertEquals(mine.getJSONArray("rule").length(), rows(visibleList(credits)));
		tap(credits, R.id.tab_center);
		assertEquals(mine.getJSONArray("faqs").length(), rows(visibleList(credits)));
		tap(credits, R.id.tab_right);
		assertEquals(mine.getJSONArray("creditsList").length(), rows(visibleList(credits)));

		tap(credits, R.id.exchange);
		ExchangeListActivity exchange = follow(credits, ExchangeListActivity.class);
		await(() -> rows(list(exchange)) == 20);
		Ui.scrollToEnd(list(exchange));
		// Scrolling to the end loads the next page: 20 rows become 27.
		await(() -> rows(list(exchange)) == 27);
		row(list(exchange), 0).performClick();
		Intent thread = shadowOf(exchange).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());
		// The tid extra is a string, so it is parsed to check that it is a positive id.
		assertTrue(Integer.parseInt(thread.getStringExtra("tid")) > 0);
	}

	/** The list of the credits tab that is showing. */
	private static ListView visibleList(CreditInfoActivity credits) {
		TestServer.later(0); // tabs are switched on the next pass of the main loop
		for (Fragment f : credits.getSupportFragmentManager().getFragments()) {
			if (f.isVisible()) {
				return (ListView) f.getView().findViewById(R.id.list_view);
			}
		}
		throw new AssertionError("no tab shows");
	}

	@Test
	public void topicTypesLeadToTheirTopics() throws Exception {
		TopicTypeListActivity types = Robolectric.buildActivity(TopicTypeListActivity.class).setup().get();
		await(() -> rows(list(types)) > 0);
		int which = -1;
		// The loop keeps the last row named 随手拍.
		for (int i = 0; i < rows(list(types)); i++) {
			if ("随手拍".equals(text(row(list(types), i), R.id.name))) {
				which = i;
			}
		}
		row(list(types), which).performClick();
		TopicListActivity topics = follow(types, TopicListActivity.class);
		assertEquals("随手拍", ((TextView) topics.findViewById(R.id.title)).getText().toString());
		await(() -> rows(list(topics)) > 0);
		list(topics).performItemClick(null, 0, 0);
		Intent detail = shadowOf(topics).getNextStartedActivity();
		assertEquals(TopicDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail's tid is looked up on the server to check that the topic belongs to the
		// chosen type.
		JSONObject topic = TestServer.call("0013", "tid", String.valueOf(detail.getIntExtra("tid", 0))).getJSONObject("threadInfo");
		assertEquals(3, topic.getJSONObject("topicInfo").getInt("typeid"));
	}
}
