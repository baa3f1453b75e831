/*
 * Drives the app under Robolectric from the manifest's launcher activity, through the splash, into
 * MainActivity, with TestServer answering every request, and checks the update offer, the tabs,
 * the home, discover and mine pages, the badges, and a walk to a thread reply. setUp starts the
 * server and resets the static state in Datas and the image loader. Every MainActivity a test
 * builds is recorded in started, so close can end one early and tearDown ends the rest. The main
 * loop only moves when TestServer.later is called, and await polls a condition, so each step is an
 * action, then later or await, then the assertions.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static com.allebex.forum.ui.Ui.rows;
import static com.allebex.forum.ui.Ui.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.service.DownloadAPKService;
import com.allebex.forum.service.NoticeService;
import com.allebex.forum.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Holds the controllers of the MainActivity screens a test has built; close removes the one it
	 * ends, so tearDown never destroys a screen twice.
	 */
	private final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		// a new process: nothing left over from screens of earlier tests, and the image loader
		// set up on this run's cache folder
		com.allebex.forum.Datas.needTopicFresh = false;
		com.allebex.forum.Datas.needHomeFresh = false;
		// aUserWhoFollowsABoard... waits for homeIsFav to become 1, so a 1 left by an earlier test
		// would let that wait pass before this start has loaded anything.
		com.allebex.forum.Datas.homeIsFav = 0;
		// ImageLoader is a singleton, and init keeps an existing configuration, so it is destroyed
		// first; otherwise the call below would not take this run's application.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
		com.allebex.forum.BaseApplication.initImageLoader(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// the tabs are app-wide fragments: they go with the screen that holds them
		for (ActivityController<MainActivity> main : started) {
			// Runs the lifecycle steps in the order the system would; only screens that close has
			// not already ended are still in the list.
			main.pause().stop().destroy();
		}
	}

	/** Starts the manifest's launcher activity and returns it. */
	private static Activity startLauncher() throws Exception {
		// Asks the package manager for the MAIN/LAUNCHER entry of the manifest, so the test
		// follows whichever activity the manifest names and not a fixed class; if no launcher is
		// declared, getComponent() below throws a NullPointerException.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		// setup() takes the activity through create, start, resume and visible, and passing the
		// launch intent lets the activity read it as if the system had started it.
		return Robolectric.buildActivity(first, launcher).setup().get();
	}

	/** Follows the splash on to the main screen, as the system would. */
	private MainActivity mainAfter(Activity splash) throws Exception {
		// Each poll moves the clock one second, so the splash's delayed finish is reached after a
		// few polls; only then has the splash recorded the MainActivity intent read below.
		await(() -> {
			TestServer.later(1); // the splash stays 2 s after the version check
			return splash.isFinishing();
		});
		// getNextStartedActivity consumes the splash's intent, so MainActivity gets the same
		// extras the splash gave it; the controller is recorded for close and tearDown.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		started.add(main);
		return main.get();
	}

	/** Leaves the main screen for good, as the back key's confirm would. */
	private void close(MainActivity main) {
		// Matches the screen by identity. The method returns straight after remove because going
		// on with the for-each after changing the list would throw
		// ConcurrentModificationException; a screen not in the list is ignored.
		for (ActivityController<MainActivity> c : started) {
			if (c.get() == main) {
				c.pause().stop().destroy();
				started.remove(c);
				return;
			}
		}
	}

	private MainActivity launch() throws Exception {
		return mainAfter(startLauncher());
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.list_view);
	}

	/**
	 * later(0) first runs pending main-loop work, so fragment transactions committed by a click or
	 * a start are applied before the list is read; the first fragment of the kind wins, and none
	 * at all fails the test.
	 */
	private static <T extends Fragment> T fragment(android.support.v4.app.FragmentManager fm, Class<T> kind) {
		TestServer.later(0);
		for (Fragment f : fm.getFragments()) {
			if (kind.isInstance(f)) {
				return kind.cast(f);
			}
		}
		throw new AssertionError("no " + kind.getSimpleName());
	}

	/**
	 * The click only posts the fragment switch, so later(0) runs it before the caller looks for
	 * the shown fragment.
	 */
	private static void tab(MainActivity main, int id) {
		main.findViewById(id).performClick();
		TestServer.later(0);
	}

	@Test
	public void startsOnHomeAndOffersAnUpdateOnlyWhenTheServerHasANewerVersion() throws Exception {
		// On this first start no update dialog appears, so the splash goes on to the main screen
		// by itself.
		MainActivity main = launch(); // the server holds this app's version: straight on
		assertTrue(((android.widget.RadioButton) main.findViewById(R.id.tab_home)).isChecked());
		assertTrue("the guide shows on the first open", main.findViewById(R.id.home_guide).isShown());
		// On the first open, back only hides the guide; the exit question is checked in
		// tabsSwitchAndBackAsksBeforeLeaving once the guides are gone.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse("back first hides the guide", main.findViewById(R.id.home_guide).isShown());

		close(main);
		// an older app: the server's version is newer
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		Activity splash = startLauncher();
		// The version check answers asynchronously, so the dialog is polled for rather than
		// expected right after the start.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog offer = ShadowDialog.getLatestDialog();
		offer.findViewById(R.id.btn_neg).performClick(); // later
		// Choosing later still lets the splash finish and start the main screen, and the guide
		// already seen on the first start stays hidden.
		MainActivity later = mainAfter(splash);
		assertFalse("the guide shows once", later.findViewById(R.id.home_guide).isShown());
		TestServer.assertSecure("0999"); // the answer names the apk to install
	}

	@Test
	public void updateDownloadsToTheEndInTheBackground() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		Activity splash = startLauncher();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The first dialog's positive button leads to an AlertDialog whose positive button
		// continues the download in the background, which is why the test waits for that dialog
		// type.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick(); // update now
		await(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick(); // in the background
		TestServer.later(0);
		// Robolectric records started services without running them, so the test checks the
		// recorded intent and then builds and starts the service itself; startCommand(0, 1) passes
		// flags 0 and start id 1.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadAPKService.class.getName(), service.getComponent().getClassName());
		ServiceController<DownloadAPKService> download = Robolectric.buildService(DownloadAPKService.class, service).create().startCommand(0, 1);
		// The download finishes in the background; stopping itself is the service's end, so each
		// poll advances the clock a second until then.
		await(() -> {
			TestServer.later(1);
			return shadowOf(download.get()).isStoppedBySelf();
		});
		// the file is no package signed like this app: it is dropped and the app goes on
		mainAfter(splash);
	}

	@Test
	public void aFailedUpdateDownloadGoesOnToTheMainScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "0.9";
		// A directory under the apk's own name blocks the file; mkdirs leaves it empty, so
		// delete() in finally can remove it for the tests after this one.
		java.io.File blocked = new java.io.File(com.allebex.forum.utils.FileHelper.getApkPath(RuntimeEnvironment.getApplication()), "mzqz.apk");
		blocked.mkdirs(); // the apk cannot be written there: the download fails
		try {
			Activity splash = startLauncher();
			await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick(); // update now
			// The failure is reported only through a toast with downloadApkError, so the wait
			// compares its text against that resource.
			await(() -> splash.getString(R.string.downloadApkError).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
			// After the failure the progress dialog is closed, and the splash still goes on to the
			// main screen.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			mainAfter(splash);
		} finally {
			blocked.delete();
		}
	}

	@Test
	public void tabsSwitchAndBackAsksBeforeLeaving() throws Exception {
		MainActivity main = launch();
		tab(main, R.id.tab_forum);
		// Each tab is checked by finding its fragment after the click and asking whether it is
		// visible, so a tab that does not switch fails here.
		assertTrue(fragment(main.getSupportFragmentManager(), CategoryFragment.class).isVisible());
		boardPages(main);
		TestServer.assertSecure("0005");
		tab(main, R.id.tab_bianmin);
		BianMinFragment bianmin = fragment(main.getSupportFragmentManager(), BianMinFragment.class);
		assertTrue(bianmin.isVisible());
		assertEquals("http://m.portal.example/bianmin.html?from=app",
				shadowOf((android.webkit.WebView) bianmin.getView().findViewById(R.id.webview)).getLastLoadedUrl());
		// a video there goes full screen and stays so until the app closes below
		shadowOf((android.webkit.WebView) bianmin.getView().findViewById(R.id.webview)).getWebChromeClient()
				.onShowCustomView(new View(main), () -> { });
		tab(main, R.id.tab_discover);
		DiscoverFragment discover = fragment(main.getSupportFragmentManager(), DiscoverFragment.class);
		assertTrue(discover.isVisible());
		// The discover and home guides are hidden so the back key below goes straight to the exit
		// question instead of hiding a guide.
		discover.hideGuideView();
		tab(main, R.id.tab_mine);
		assertTrue(fragment(main.getSupportFragmentManager(), MineFragment.class).isVisible());
		tab(main, R.id.tab_home);
		HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
		assertTrue(home.isVisible());
		home.hideGuideView();

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出吗？", ((TextView) ask.findViewById(R.id.txt_msg)).getText().toString());
		// btn_neg dismisses the question without finishing the screen.
		ask.findViewById(R.id.btn_neg).performClick(); // stay
		assertFalse(main.isFinishing());

		close(main);
		// boardPages asserts that the pager has as many pages as the title bar has titles, so a
		// second start that added the board groups again on only one side fails there.
		MainActivity again = launch(); // a later start shows each board group once
		tab(again, R.id.tab_forum);
		boardPages(again);
	}

	@Test
	public void theStartWithThePublishChoiceShowsThePostTypesOfItsBoard() throws Exception {
		// Built directly with the loginIntent extra set to 2, without the splash, so MainActivity
		// opens on PublishStep2Fragment.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("loginIntent", 2)).setup();
		started.add(main);
		PublishStep2Fragment publish = fragment(main.get().getSupportFragmentManager(), PublishStep2Fragment.class);
		assertTrue(publish.isVisible());
		android.widget.GridView types = (android.widget.GridView) publish.getView().findViewById(R.id.grid_view);
		// The post types come from the server, so the grid is polled until it has two entries.
		await(() -> types.getAdapter().getCount() == 2); // 二手市场 (fid 70): 出售, 求购
		types.getAdapter().getView(0, null, types).performClick();
		Intent post = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), post.getComponent().getClassName());
		// The first type starts PublishActivity with the board and type ids as int extras; 0 is
		// the default if an extra is missing.
		assertEquals(70, post.getIntExtra("fid", 0));
		assertEquals(11, post.getIntExtra("typeid", 0));
	}

	/** Waits for the forum tab's pages and checks there is one for each tab title. */
	private static void boardPages(MainActivity main) throws Exception {
		View forum = fragment(main.getSupportFragmentManager(), CategoryFragment.class).getView();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) forum.findViewById(R.id.vPager);
		// The pager's adapter is set only once the server has answered, so its presence marks that
		// the pages are built.
		await(() -> pager.getAdapter() != null);
		assertEquals(((android.view.ViewGroup) forum.findViewById(R.id.tabTitle)).getChildCount(), pager.getAdapter().getCount());
	}

	@Test
	public void homeListsFollowedPostsPicksAndActivities() throws Exception {
		TestServer.logIn("alice", "alice123");
		MainActivity main = launch();
		HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
		ListView attention = list(fragment(home.getChildFragmentManager(), HomeAttentionFragment.class));
		ListView picks = list(fragment(home.getChildFragmentManager(), HomeRecomFragment.class));
		ListView activities = list(fragment(home.getChildFragmentManager(), HomeActiveFragment.class));
		// All three child lists fill from separate requests, so a single wait covers them; the
		// counts come from the test server's data for alice.
		await(() -> rows(attention) >= 20 && rows(picks) == 3 && rows(activities) == 2);

		// getView builds a fresh row from the adapter, so the click runs the row's own listener
		// without the list being laid out.
		View post = attention.getAdapter().getView(0, null, attention);
		post.performClick();
		Intent thread = shadowOf(main).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());
		activities.getAdapter().getView(0, null, activities).performClick();
		assertEquals(PostActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		TestServer.assertSecure("0002");
	}

	@Test
	public void aUserWhoFollowsABoardStartsOnItsPostsThenGoesToTheBoards() throws Exception {
		// A new mobile gives a new account, so the board it follows and the one post it writes are
		// the only content its home can show.
		String mobile = TestServer.newMobile();
		User me = TestServer.signIn("quan" + mobile, mobile, "quan1234");
		TestServer.call("0011", "token", me.getToken(), "fid", "42", "action", "favorite"); // a board without threads
		TestServer.call("0016", "token", me.getToken(), "action", "new", "fid", "42", "typeId", "0", "title", "今天出发", "content0", "去海边");
		MainActivity main = launch();
		HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
		ListView attention = list(fragment(home.getChildFragmentManager(), HomeAttentionFragment.class));
		// the header row of the first layout gives way to the one post, frame after frame
		await(() -> {
			TestServer.later(1);
			// The wait needs the favorite flag to be set, one row in the list, and a laid-out
			// child that has a subject view; that child is the post row, not the header row of the
			// first layout.
			return com.allebex.forum.Datas.homeIsFav == 1 && rows(attention) == 1 && attention.getChildCount() > 0
					&& attention.getChildAt(0).findViewById(R.id.subject) != null;
		});
		tab(main, R.id.tab_forum);
		assertTrue(fragment(main.getSupportFragmentManager(), CategoryFragment.class).isVisible());
	}

	@Test
	public void discoverListsLikesSharesAndCommentsOnTopics() throws Exception {
		TestServer.logIn("alice", "alice123");
		MainActivity main = launch();
		tab(main, R.id.tab_discover);
		DiscoverFragment discover = fragment(main.getSupportFragmentManager(), DiscoverFragment.class);
		discover.hideGuideView();
		DiscoverFragmentNew newestPage = fragment(discover.getChildFragmentManager(), DiscoverFragmentNew.class);
		ListView newest = list(newestPage);
		ListView hot = list(fragment(discover.getChildFragmentManager(), DiscoverFragmentHot.class));
		// the tab's fragment is kept from earlier starts, with its rows: wait for this start's list
		await(() -> rows(newest) > 0 && rows(hot) > 0
				&& newestPage.getView().findViewById(R.id.loadableLoading).getVisibility() != View.VISIBLE);

		View topic = newest.getAdapter().getView(0, null, newest);
		String likes = ((TextView) topic.findViewById(R.id.zan_count)).getText().toString();
		topic.findViewById(R.id.zan).performClick();
		// The expected count is the shown count plus one, for example 4 becomes 5; a non-number in
		// zan_count makes parseInt throw.
		String liked = String.valueOf(Integer.parseInt(likes) + 1);
		// The row is rebuilt through getView on each poll, because topic is a view made before the
		// like and does not change.
		await(() -> liked.equals(((TextView) newest.getAdapter().getView(0, null, newest).findViewById(R.id.zan_count)).getText().toString()));

		topic.findViewById(R.id.share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_weixin) != null);
		ShadowDialog.getLatestDialog().dismiss();
		topic.findViewById(R.id.comment).performClick();
		assertEquals(PublicViewActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The header's left and right buttons open the topic types and a new topic.
		discover.getView().findViewById(R.id.left).performClick();
		assertEquals(TopicTypeListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		discover.getView().findViewById(R.id.right).performClick();
		assertEquals(TopicPublishActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		ListView followed = list(fragment(discover.getChildFragmentManager(), DiscoverFragmentFollow.class));
		await(() -> rows(followed) > 0);
		TestServer.assertSecure("0015", "0023"); // each sends the token
	}

	@Test
	public void mineShowsTheCardAndEveryEntryOpensItsScreen() throws Exception {
		User alice = TestServer.logIn("alice", "alice123");
		MainActivity main = launch();
		tab(main, R.id.tab_mine);
		View mine = fragment(main.getSupportFragmentManager(), MineFragment.class).getView();
		await(() -> "alice".equals(((TextView) mine.findViewById(R.id.username)).getText().toString()));
		TestServer.assertSecure("0030");

		// entries and screens are paired by index, so both arrays must keep the same length and
		// order; each pass consumes one started intent, so each assertion sees only its own
		// click's screen.
		int[] entries = {R.id.my_messages, R.id.my_post, R.id.my_topic, R.id.my_favor, R.id.nearby_friends, R.id.shake,
				R.id.myCredits, R.id.myFollows, R.id.myFans, R.id.info, R.id.my_search, R.id.share_app, R.id.right};
		Class<?>[] screens = {MessageActivity.class, MyPostActivity.class, MyTopicsActivity.class, MyFavsActivity.class,
				MineNearbyFriendsActivity.class, ShakeActivity.class, CreditInfoActivity.class, MyFollowsActivity.class,
				MyFansActivity.class, MemberHomeActivity.class, WebViewActivity.class, ShareAppActivity.class, AppSettingActivity.class};
		for (int i = 0; i < entries.length; i++) {
			mine.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}

		((com.allebex.forum.BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager().clearAccessToken();
		mine.findViewById(R.id.my_post).performClick();
		assertEquals("signed out", LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aNewMessageShowsTheMineBadgeAndTodaysHotTheHomeBadge() throws Exception {
		String mobile = TestServer.newMobile();
		User me = TestServer.signIn("yan" + mobile, mobile, "yan12345");
		// The reply's token field lets bob act as a second user for the calls below.
		String bob = TestServer.call("0041", "username", "bob", "password", "bob12345").getString("token");
		TestServer.call("0016", "token", bob, "action", "new", "fid", "2", "typeId", "1", "title", "今天的新帖", "content0", "大家好");
		MainActivity main = launch();
		// Nothing addressed to the new user exists yet, so the mine badge starts hidden.
		assertFalse(main.findViewById(R.id.badge_mine).isShown());
		TestServer.call("0036", "token", bob, "toUid", String.valueOf(me.getUid()), "msg", "在吗");

		// Robolectric does not run services the activity starts, so the test builds NoticeService
		// itself; create() runs its onCreate only.
		Robolectric.buildService(NoticeService.class).create(); // the service MainActivity starts
		await(() -> main.findViewById(R.id.badge_mine).isShown());
		HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
		// The home badge shows because of bob's post made earlier today, checked after the message
		// check has let the service run.
		assertTrue(home.getView().findViewById(R.id.badge).isShown());
	}

	@Test
	public void walksFromTheLauncherToAThreadAReplyAndTheAuthorsPage() throws Exception {
		TestServer.logIn("alice", "alice123");
		MainActivity main = launch();
		HomeFragment home = fragment(main.getSupportFragmentManager(), HomeFragment.class);
		ListView attention = list(fragment(home.getChildFragmentManager(), HomeAttentionFragment.class));
		await(() -> rows(attention) >= 20); // the posts of the boards she follows
		attention.getAdapter().getView(0, null, attention).performClick();
		PostActivity thread = follow(main, PostActivity.class);
		ListView replies = (ListView) thread.findViewById(R.id.list_view);
		// The first row's subject is filled only after the thread's data arrives, so the wait also
		// needs it to be non-empty.
		await(() -> rows(replies) >= 2 && !((TextView) replies.getAdapter().getView(0, null, replies).findViewById(R.id.subject)).getText().toString().isEmpty());
		int before = rows(replies);

		thread.findViewById(R.id.btn_reply).performClick();
		PublicViewActivity reply = follow(thread, PublicViewActivity.class);
		Ui.type(reply, R.id.et_comment, "从首页一路走来");
		reply.findViewById(R.id.comment_btn).performClick();
		await(() -> reply.isFinishing());
		// Ui.returnResult hands the finished reply screen's result back to the thread, as the
		// system would when the reply closes.
		Ui.returnResult(thread, reply);
		// The wait takes either one row more than before or at least 22 rows; with 21 rows before,
		// both mean 22.
		await(() -> rows(replies) == before + 1 || rows(replies) >= 22);

		// The author view of row 1 opens the member page, whose uid extra must be a real id and
		// not the 0 default.
		replies.getAdapter().getView(1, null, replies).findViewById(R.id.author).performClick();
		MemberHomeActivity author = follow(thread, MemberHomeActivity.class);
		assertTrue(author.getIntent().getIntExtra("uid", 0) > 0);
	}
}
