/*
 * Opens threads, topics, events and auctions in PostActivity and TopicDetailActivity against
 * TestServer and drives their rows, buttons and dialogs. Rows are built through the adapter's
 * getView instead of being read from the laid-out list. rows() leaves footer views out, so row 0
 * is the head, row 1 is the thread's own content and replies start at row 2. openThread waits
 * until either replies or the failure view appear, so it serves both a real thread and an unknown
 * one. Server effects are checked through its log lines and through direct calls made with the
 * user's token.
 */
package com.allebex.forum.ui;

import static android.app.Activity.RESULT_OK;
import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.text;
import static com.allebex.forum.ui.Ui.follow;
import static com.allebex.forum.ui.Ui.returnResult;
import static com.allebex.forum.ui.Ui.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.User;
import com.allebex.forum.wxapi.WXEntryActivity;
import com.allebex.forum.wxapi.WeiXinAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThreadTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	private static User newUser() throws Exception {
		String mobile = TestServer.newMobile();
		// Signs in a new account named "rea" plus a new mobile and returns the User, whose token
		// and name later tests use.
		return TestServer.signIn("rea" + mobile, mobile, "rea12345");
	}

	private static PostActivity openThread(String tid) throws Exception {
		PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("tid", tid)).setup().get();
		ListView list = (ListView) post.findViewById(R.id.list_view);
		// More than two rows means replies have loaded beyond the head and content rows; the
		// second condition covers an unknown thread.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() > 2
				|| post.findViewById(R.id.loadableFailed).isShown());
		return post;
	}

	private static int rows(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		// The loading footer is not a row, so it is taken off the adapter's count.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** A row of the list as the adapter builds it. */
	private static View row(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(R.id.list_view);
		// A fresh view with nothing to recycle, so it can be built for positions that are not on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** A thread of the user's own, with no replies yet; returns its tid. */
	private static int ownThread(User me) throws Exception {
		// A new thread on board 2 with type 1 and no replies, made straight through the server.
		return TestServer.call("0016", "token", me.getToken(), "action", "new", "fid", "2", "typeId", "1",
				"title", "求助", "content0", "有人知道吗").getJSONObject("data").getInt("tid");
	}

	@Test
	public void readsAThreadWithItsRepliesPageByPage() throws Exception {
		PostActivity post = openThread("1001");
		// Two fixed rows plus a first page of 20 replies.
		assertEquals(2 + 20, rows(post));
		// The first reply, at row 2, is labelled 沙发. Row 5 is the fourth reply and is labelled 5楼,
		// since the floor number is one more than the reply's place.
		assertEquals("沙发", text(row(post, 2), R.id.floot));
		assertEquals("5楼", text(row(post, 5), R.id.floot));

		ListView list = (ListView) post.findViewById(R.id.list_view);
		// Scrolling to the end asks for the next page; 25 replies in all means that page brings 5.
		Ui.scrollToEnd(list);
		await(() -> rows(post) == 2 + 25);
		assertEquals("26楼", text(row(post, 26), R.id.floot));
		// Counted after the last page arrived, so any further request would raise the count.
		int asked = TestServer.lines("mzid=0013").size();
		Ui.scrollToEnd(list);
		assertEquals("the last page asks for no more", asked, TestServer.lines("mzid=0013").size());
		TestServer.assertSecure("0013");
	}

	@Test
	public void opensPicturesVideoAndVoiceOfAThread() throws Exception {
		// Thread 1007's content row holds pictures, a video and two voice clips.
		PostActivity post = openThread("1007");
		ViewGroup content = (ViewGroup) row(post, 1).findViewById(R.id.content);

		ImageView picture = null;
		View video = null;
		View voice = null;
		View secondVoice = null;
		// The first ImageView child is kept as the picture; children holding video_play_btn or
		// control_btn are the video and the voices, and any voice found after the first becomes
		// secondVoice.
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			if (child instanceof ImageView && picture == null) {
				picture = (ImageView) child;
			} else if (child.findViewById(R.id.video_play_btn) != null) {
				video = child;
			} else if (child.findViewById(R.id.control_btn) != null) {
				secondVoice = voice == null ? null : child.findViewById(R.id.control_btn);
				voice = voice == null ? child.findViewById(R.id.control_btn) : voice;
			}
		}
		picture.performClick();
		GalleryActivity gallery = follow(post, GalleryActivity.class);
		// The gallery pages through two pictures.
		assertEquals(2, ((android.support.v4.view.ViewPager) gallery.findViewById(R.id.gallery)).getAdapter().getCount());
		tap(gallery, R.id.gallery_back);
		assertTrue(gallery.isFinishing());

		video.performClick();
		WebViewActivity page = follow(post, WebViewActivity.class);
		// The video opens the web view on the video page, not a player.
		assertTrue(shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("/page/video.html"));

		// the device plays any sound as a 1.5 s clip, and refuses calls in a wrong state as a device does
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		final ImageView control = (ImageView) voice;
		control.performClick();
		// Playback starts asynchronously, so the test waits for the animation to run.
		await(() -> playing(control));
		final ImageView other = (ImageView) secondVoice;
		other.performClick(); // the other clip of the post takes over
		await(() -> playing(other));
		// Starting the other clip stops the first one's animation.
		assertFalse(control.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);
		other.performClick(); // a second tap stops it
		assertFalse(other.getDrawable() instanceof android.graphics.drawable.AnimationDrawable);

		control.performClick();
		await(() -> playing(control));
		// Two seconds outlast the 1.5 s clip, so it has ended by the check below.
		TestServer.later(2); // it plays to its end
		assertFalse(playing(control));
		other.performClick();
		await(() -> playing(other));
		control.performClick(); // the finished clip takes over from the playing one
		await(() -> playing(control));
	}

	/**
	 * True only while the control shows an AnimationDrawable that is running; a stopped animation
	 * or any other drawable counts as not playing.
	 */
	private static boolean playing(ImageView control) {
		return control.getDrawable() instanceof android.graphics.drawable.AnimationDrawable
				&& ((android.graphics.drawable.AnimationDrawable) control.getDrawable()).isRunning();
	}

	@Test
	public void favouritesLikesFollowsAndReportsThenUndoes() throws Exception {
		newUser();
		PostActivity post = openThread("1001");
		View head = row(post, 0);
		// Each toggle is tapped twice, so the user ends where they began; the text changes only
		// after the server answers.
		head.findViewById(R.id.fav_layout).performClick();
		await(() -> "取消收藏".equals(text(head, R.id.fav)));
		head.findViewById(R.id.fav_layout).performClick();
		await(() -> "收藏".equals(text(head, R.id.fav)));

		tap(post, R.id.btn_zan);
		// The toast texts come from the app's string resources.
		await(() -> post.getString(R.string.zan_thread_success).equals(ShadowToast.getTextOfLatestToast()));
		tap(post, R.id.btn_zan);
		await(() -> post.getString(R.string.unzan_thread_success).equals(ShadowToast.getTextOfLatestToast()));

		View content = row(post, 1);
		content.findViewById(R.id.add_follow).performClick();
		await(() -> post.getString(R.string.del_follow).equals(text(content, R.id.add_follow)));
		// The server confirms the follow for uid 2 with the user's token: 1 after following, then
		// 0 after undoing.
		assertEquals(1, TestServer.call("0030", "uid", "2", "token", tokenOf()).getJSONObject("data").getInt("isFollow"));
		content.findViewById(R.id.add_follow).performClick();
		await(() -> post.getString(R.string.follow_floor_host).equals(text(content, R.id.add_follow)));
		assertEquals(0, TestServer.call("0030", "uid", "2", "token", tokenOf()).getJSONObject("data").getInt("isFollow"));

		// Counted before the report, so exactly one new REPORT line must follow.
		int reports = TestServer.lines("REPORT").size();
		content.findViewById(R.id.report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
		await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reports + 1, TestServer.lines("REPORT").size());

		// then a reply: the report names the reply's post
		ShadowToast.reset();
		row(post, 2).findViewById(R.id.report).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
		await(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
		// postList's first entry is the first reply, shown at row 2; the pid is matched with
		// spaces around it so a longer pid cannot match.
		int replyPid = TestServer.call("0013", "tid", "1001").getJSONArray("postList").getJSONObject(0).getInt("pid");
		assertTrue(lastLine("REPORT").contains(" pid=" + replyPid + " "));
		TestServer.assertSecure("0014", "0015", "0035", "0053"); // each sends the token
	}

	private static String tokenOf() {
		return ((com.allebex.forum.BaseApplication) org.robolectric.RuntimeEnvironment.getApplication())
				.getAccessTokenManager().getAccessToken();
	}

	@Test
	public void repliesAndQuotesAndTheReplyShows() throws Exception {
		User me = newUser();
		String tid = String.valueOf(ownThread(me));
		PostActivity post = Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("tid", tid)).setup().get();
		// Exactly the head and content rows, with the subject filled, show the new thread has
		// loaded.
		await(() -> rows(post) == 2 && !text(row(post, 0), R.id.subject).isEmpty());

		tap(post, R.id.btn_reply);
		PublicViewActivity reply = follow(post, PublicViewActivity.class);
		Ui.type(reply, R.id.et_comment, "我也想知道{:1_1:}");
		tap(reply, R.id.comment_btn);
		await(() -> reply.isFinishing());
		assertEquals(RESULT_OK, shadowOf(reply).getResultCode());
		returnResult(post, reply);
		// The reply comes back as a third row.
		await(() -> rows(post) == 3);
		// Only the start is compared, since the emoticon code after it need not stay as typed
		// text.
		assertTrue(((TextView) ((ViewGroup) row(post, 2).findViewById(R.id.content)).getChildAt(0)).getText().toString().startsWith("我也想知道"));

		// The reply icon on a reply row opens the same composer as a quote of that row.
		row(post, 2).findViewById(R.id.ic_reply).performClick();
		PublicViewActivity quote = follow(post, PublicViewActivity.class);
		Ui.type(quote, R.id.et_comment, "同问");
		tap(quote, R.id.comment_btn);
		await(() -> quote.isFinishing());
		returnResult(post, quote);
		await(() -> rows(post) == 4);
		View quoted = row(post, 3);
		// The quote box shows the quoted reply's author, the user who wrote it.
		assertTrue(quoted.findViewById(R.id.sub_quote).getVisibility() == View.VISIBLE);
		assertEquals(me.getUsername(), text(quoted, R.id.quoteName));
		TestServer.assertSecure("0016");
	}

	@Test
	public void eventSignUpOpensItsPageAndABidShowsItsResult() throws Exception {
		// alice is an account already on the server.
		TestServer.logIn("alice", "alice123");
		PostActivity event = openThread("1003");
		row(event, 1).findViewById(R.id.take_part_btn).performClick();
		WebViewActivity form = follow(event, WebViewActivity.class);
		String url = shadowOf((android.webkit.WebView) form.findViewById(R.id.webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://") && url.contains("topicactivityview") && url.contains("tid=1003")); // it holds the token

		// goldNums 120 gives the user 120 to bid with.
		PostActivity auction = Robolectric.buildActivity(PostActivity.class,
				new Intent().putExtra("tid", "1004").putExtra("goldNums", 120)).setup().get();
		await(() -> rows(auction) >= 2 && !text(row(auction, 0), R.id.subject).isEmpty());
		row(auction, 1).findViewById(R.id.exchange).performClick();
		Dialog low = ShadowDialog.getLatestDialog();
		low.findViewById(R.id.minus_btn).performClick(); // below the lowest bid: refused
		low.findViewById(R.id.submit).performClick();
		await(() -> ((TextView) low.findViewById(R.id.offer_result)).getText().toString().startsWith("出价不能低于"));
		// Dismissed so the next getLatestDialog returns the new bid dialog.
		low.dismiss();

		row(auction, 1).findViewById(R.id.exchange).performClick(); // offered again, up to the user's 120
		Dialog bid = ShadowDialog.getLatestDialog();
		assertTrue(bid.findViewById(R.id.offer_msg_layout).isShown());
		// Sixty taps on add raise the price; the price sent is whatever the dialog shows
		// afterwards, read before submitting.
		for (int i = 0; i < 60; i++) {
			bid.findViewById(R.id.add_btn).performClick();
		}
		String shown = ((TextView) bid.findViewById(R.id.price)).getText().toString();
		bid.findViewById(R.id.submit).performClick();
		await(() -> bid.findViewById(R.id.offer_result_layout).getVisibility() == View.VISIBLE
				&& !((TextView) bid.findViewById(R.id.offer_result)).getText().toString().isEmpty());
		// The stored bid must carry exactly the shown price; uid 1 is the signed-in alice, as the
		// applyList check below confirms.
		assertTrue(lastLine("BID tid=1004").endsWith(" uid=1 price=" + shown + " ctype=3"));
		assertTrue(TestServer.call("0013", "tid", "1004").getJSONObject("threadInfo").getJSONObject("auctionInfo")
				.getJSONArray("applyList").toString().contains("alice"));
		TestServer.assertSecure("0065");
	}

	/**
	 * The last log line containing the text, trimmed; with no match, get(-1) throws.
	 */
	private static String lastLine(String text) throws Exception {
		java.util.List<String> lines = TestServer.lines(text);
		return lines.get(lines.size() - 1).trim();
	}

	@Test
	public void shareOpensTheShareSheet() throws Exception {
		// Cleared so the static does not carry over from an earlier test.
		WeiXinAPIFactory.wxApi = null;
		PostActivity post = openThread("1001");
		tap(post, R.id.btn_share);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(R.id.btn_weixin).performClick();
		follow(post, WXEntryActivity.class); // WeChat takes the share
		// The first log line under the WeChat tag ends with the thread's address for tid 1001.
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("WeChat").get(0).msg.endsWith("mod=viewthread&tid=1001"));
	}

	@Test
	public void readsATopicAndOpensItsType() throws Exception {
		TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class, new Intent().putExtra("tid", 1002)).setup().get();
		// One header row plus three rows.
		await(() -> rows(topic) == 1 + 3);
		View header = row(topic, 0);
		assertEquals("随手拍", text(header, R.id.type));
		header.findViewById(R.id.type).performClick();
		Intent list = shadowOf(topic).getNextStartedActivity();
		assertEquals(TopicListActivity.class.getName(), list.getComponent().getClassName());
		// The type's id, 3, goes to the list screen as typeid; 0 would mean the extra is missing.
		assertEquals(3, list.getIntExtra("typeid", 0));
	}

	@Test
	public void guestsAreSentToLoginAndUnknownThreadsFail() throws Exception {
		// No sign-in happens first, so this runs as a guest.
		PostActivity post = openThread("1001");
		row(post, 0).findViewById(R.id.fav_layout).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		// Favouriting as a guest raises a question dialog; its btn_neg leads to the login screen.
		ask.findViewById(R.id.btn_neg).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());

		// An unknown tid ends in the failure view, not in rows.
		PostActivity missing = openThread("999999");
		assertTrue(missing.findViewById(R.id.loadableFailed).isShown());

		// Signed in now, yet an unknown topic still fails.
		newUser();
		TopicDetailActivity refused = Robolectric.buildActivity(TopicDetailActivity.class, new Intent().putExtra("tid", 999999)).setup().get();
		await(() -> refused.findViewById(R.id.loadableFailed).isShown());
		// Tapping like and the right button on a failed screen must not throw; the test passes by
		// reaching its end.
		tap(refused, R.id.btn_zan); // nothing to like or keep
		tap(refused, R.id.right);
	}
}
