/*
 * Robolectric tests of the board screens, run against the local test server. They cover the board
 * directory and its group tabs, following and unfollowing boards there and on a board page, a
 * board page's header, tabs and paging, leaving a board page while it loads, the publish chooser,
 * and keyword search with its saved history. Each test signs in a fresh user. The helpers find a
 * group page or a board row by its visible text, and followsBoard reads the follow flag from the
 * server, so the tests check server state as well as the screens.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumTest {

	private User me;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		String mobile = TestServer.newMobile();
		me = TestServer.signIn("vic" + mobile, mobile, "vic12345");
	}

	/** The board list of the directory page for the group. */
	private static ListView groupPage(PublishSelectAllCategoryActivity all, String group) throws Exception {
		// The group titles are added after a request answers, so the helper waits until more than
		// one exists.
		ViewGroup titles = (ViewGroup) all.findViewById(R.id.tabTitle);
		await(() -> titles.getChildCount() > 1);
		for (int i = 0; i < titles.getChildCount(); i++) {
			if (group.equals(((TextView) titles.getChildAt(i)).getText().toString())) {
				titles.getChildAt(i).performClick();
				// Runs pending main-looper work so the tab switch is done before the fragments are
				// read.
				TestServer.later(0);
				// The fragment at index i is taken as the page of tab i, so the tab order and the
				// fragment manager's order must agree.
				Fragment page = all.getSupportFragmentManager().getFragments().get(i);
				return (ListView) page.getView().findViewById(R.id.listview);
			}
		}
		throw new AssertionError("no group " + group);
	}

	private static View boardRow(ListView list, String name) {
		for (int i = 0; i < rows(list); i++) {
			View row = row(list, i);
			// Rows with no name view are skipped rather than read.
			if (row.findViewById(R.id.name) != null && name.equals(text(row, R.id.name))) {
				return row;
			}
		}
		throw new AssertionError("no board " + name);
	}

	private boolean followsBoard(int fid) throws Exception {
		// Walks every group's subdata array, which optJSONArray lets be absent. The first board
		// with the fid decides, with isFav equal to 1 meaning followed, and a board not listed
		// anywhere counts as not followed.
		JSONArray groups = TestServer.call("0005", "token", me.getToken()).getJSONArray("data");
		for (int g = 0; g < groups.length(); g++) {
			JSONArray boards = groups.getJSONObject(g).optJSONArray("subdata");
			for (int b = 0; boards != null && b < boards.length(); b++) {
				if (boards.getJSONObject(b).getInt("fid") == fid) {
					return boards.getJSONObject(b).getInt("isFav") == 1;
				}
			}
		}
		return false;
	}

	@Test
	public void directoryListsGroupsAndTheirBoards() throws Exception {
		PublishSelectAllCategoryActivity all = Robolectric.buildActivity(PublishSelectAllCategoryActivity.class).setup().get();
		ListView general = groupPage(all, "综合交流");
		await(() -> rows(general) == 3);
		assertEquals("灌水区", text(row(general, 0), R.id.name));
		ListView hobbies = groupPage(all, "生活兴趣");
		await(() -> rows(hobbies) == 3);
		assertEquals("摄影", text(row(hobbies, 0), R.id.name));
	}

	@Test
	public void followsABoardFromTheListAndUnfollowsItOnTheBoardPage() throws Exception {
		ActivityController<PublishSelectAllCategoryActivity> controller =
				Robolectric.buildActivity(PublishSelectAllCategoryActivity.class).setup();
		ListView general = groupPage(controller.get(), "综合交流");
		await(() -> rows(general) == 3);
		// Once followed, the button shows the fav string; once unfollowed, it shows unfav. The
		// waits below watch for that change.
		boardRow(general, "二手市场").findViewById(R.id.fav).performClick();
		await(() -> controller.get().getString(R.string.fav).equals(text(boardRow(general, "二手市场"), R.id.fav)));
		assertTrue(followsBoard(70));

		// Pausing the directory here lets the later resume show the change made on the board page.
		controller.pause();
		ForumActivity board = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("fid", 70)).setup().get();
		ListView latest = (ListView) board.findViewById(R.id.footerlistview);
		await(() -> rows(latest) > 0 && "二手市场".equals(((TextView) board.findViewById(R.id.title)).getText().toString()));
		View header = row(latest, 0);
		assertEquals(board.getString(R.string.fav), text(header, R.id.fav));
		header.findViewById(R.id.fav).performClick();
		// The board page records the unfollow as fid 70 mapped to 0 in Datas.circleFavMap, which
		// the test waits for because the request answers on another thread.
		await(() -> Integer.valueOf(0).equals(com.allebex.forum.Datas.circleFavMap.get(70)));
		assertTrue(!followsBoard(70));
		controller.resume(); // back on the directory the board shows unfollowed
		await(() -> controller.get().getString(R.string.unfav).equals(text(boardRow(general, "二手市场"), R.id.fav)));
		TestServer.assertSecure("0008", "0011", "0047"); // the board page and its follow send the token
	}

	@Test
	public void boardPageShowsInfoStickyThreadsAndPagedTabs() throws Exception {
		ActivityController<ForumActivity> controller = Robolectric.buildActivity(ForumActivity.class,
				new Intent().putExtra("fid", 2).putExtra("hasType", 1)).setup();
		ForumActivity board = controller.get();
		ListView latest = (ListView) board.findViewById(R.id.footerlistview);
		// One header row plus a first page of 20 threads.
		await(() -> rows(latest) == 1 + 20);
		View header = row(latest, 0);
		assertEquals("灌水区", text(header, R.id.name));
		// The header's own list holds the board's two sticky threads.
		assertEquals(2, ((ListView) header.findViewById(R.id.headerlistview)).getAdapter().getCount());
		Ui.loadMoreFailsThenRetry(latest, controller); // the retry asks for page 2 again
		// The second page adds 6 threads, giving 20 + 6 = 26 below the header.
		await(() -> rows(latest) == 1 + 26);

		row(latest, 1).performClick();
		Intent thread = shadowOf(board).getNextStartedActivity();
		assertEquals(PostActivity.class.getName(), thread.getComponent().getClassName());
		// Row 1 is the first thread after the header, so its tid must match the first thread the
		// server lists on page 1 sorted by new.
		JSONObject newest = TestServer.call("0009", "fid", "2", "sortby", "new", "pg", "1").getJSONArray("list").getJSONObject(0);
		assertEquals(String.valueOf(newest.getInt("tid")), thread.getStringExtra("tid"));

		ListView hot = (ListView) board.findViewById(R.id.list_view);
		// The hot list has no header row, so a full first page is exactly 20 rows.
		await(() -> rows(hot) == 20);
		JSONObject hotPage = TestServer.call("0009", "fid", "2", "sortby", "hot", "pg", "1");
		assertEquals(hotPage.getJSONArray("list").getJSONObject(0).getString("subject"), text(row(hot, 0), R.id.subject));
		Ui.loadMoreFailsThenRetry(hot, controller);
		// After the retried second page, the row count equals the server's total nums.
		await(() -> rows(hot) == hotPage.getInt("nums"));

		ForumActivity photos = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("fid", 4)).setup().get();
		ListView photoList = (ListView) photos.findViewById(R.id.footerlistview);
		// Board 4's header lists its two sub-boards.
		await(() -> rows(photoList) > 0 && ((ViewGroup) row(photoList, 0).findViewById(R.id.sub_forum)).getChildCount() == 2);
		TestServer.assertSecure("0009");
	}

	@Test
	public void aBoardLeftWhileItsInfoLoadsShowsItsThreadsOnReturn() throws Exception {
		ActivityController<ForumActivity> controller = Ui.leaveWhileStalled("forum.example", // the hot tab's host answers
				() -> Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("fid", 2)).setup());
		ListView latest = (ListView) controller.get().findViewById(R.id.footerlistview);
		await(() -> rows(latest) == 1 + 20);
	}

	@Test
	public void publishButtonLeadsToTheComposer() throws Exception {
		// Following board 2 through the API first sets up the state the publish button is tested
		// with.
		TestServer.call("0011", "token", me.getToken(), "fid", "2", "action", "favorite");
		ForumActivity board = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("fid", 2).putExtra("hasType", 1)).setup().get();
		await(() -> rows((ListView) board.findViewById(R.id.footerlistview)) > 0);
		tap(board, R.id.right);
		PublishStep2Activity types = follow(board, PublishStep2Activity.class);
		assertEquals(2, types.getIntent().getIntExtra("fid", 0));
	}

	@Test
	public void choosesABoardThenTheTypeForANewThread() throws Exception {
		// Following board 4 first puts it among the followed boards that step 1 shows.
		TestServer.call("0011", "token", me.getToken(), "fid", "4", "action", "favorite");
		PublishStep1Activity step1 = Robolectric.buildActivity(PublishStep1Activity.class, new Intent().putExtra("from", 0)).setup().get();
		GridView boards = (GridView) step1.findViewById(R.id.grid_view);
		await(() -> boards.getAdapter() != null && boards.getAdapter().getCount() > 0);
		for (int i = 0; i < boards.getAdapter().getCount(); i++) {
			// Each cell is built straight from the adapter, and the click relies on the listener
			// the adapter attaches to that cell.
			View cell = boards.getAdapter().getView(i, null, boards);
			if ("摄影".equals(text(cell, R.id.name))) {
				cell.performClick();
			}
		}
		PublishStep2Activity types = follow(step1, PublishStep2Activity.class);
		assertEquals(4, types.getIntent().getIntExtra("fid", 0));
		TestServer.assertSecure("0007"); // the followed boards come with the token

		// a board not followed yet asks first, from "all boards"
		tap(step1, R.id.circle_layer);
		PublishSelectAllCategoryActivity all = follow(step1, PublishSelectAllCategoryActivity.class);
		ListView hobbies = groupPage(all, "生活兴趣");
		await(() -> rows(hobbies) == 3);
		boardRow(hobbies, "美食").performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_neg).performClick(); // 去关注
		// The follow is confirmed on the server before the chooser is expected to open.
		await(() -> followsBoard(5));
		await(() -> shadowOf(all).peekNextStartedActivity() != null);
		assertEquals(PublishStep2Activity.class.getName(), shadowOf(all).getNextStartedActivity().getComponent().getClassName());

		// unfollowing it there opens nothing
		boardRow(hobbies, "美食").findViewById(R.id.fav).performClick();
		await(() -> all.getString(R.string.unfav).equals(text(boardRow(hobbies, "美食"), R.id.fav)));
		assertTrue(!followsBoard(5));
		// No screen is queued after an unfollow.
		assertEquals(null, shadowOf(all).getNextStartedActivity());

		// and on the first page, a recommended board is followed there
		boardRow(groupPage(all, "推荐"), "灌水区").findViewById(R.id.fav).performClick();
		await(() -> followsBoard(2));
		TestServer.assertSecure("0011"); // the token with each follow
	}

	@Test
	public void aSubBoardVisitLeavesTheParentBoardsFollowRight() throws Exception {
		TestServer.call("0011", "token", me.getToken(), "fid", "4", "action", "favorite");
		ForumActivity photos = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("fid", 4)).setup().get();
		ListView photoList = (ListView) photos.findViewById(R.id.footerlistview);
		await(() -> rows(photoList) > 0 && "摄影".equals(text(row(photoList, 0), R.id.name)));
		ForumActivity phones = Robolectric.buildActivity(ForumActivity.class, new Intent().putExtra("fid", 41)).setup().get();
		ListView phoneList = (ListView) phones.findViewById(R.id.footerlistview);
		await(() -> rows(phoneList) > 0 && "手机摄影".equals(text(row(phoneList, 0), R.id.name)));
		// Emptied so that only entries written by the click below are seen.
		com.allebex.forum.Datas.circleFavMap.clear();

		row(photoList, 0).findViewById(R.id.fav).performClick(); // back on 摄影: unfollow it
		await(() -> !com.allebex.forum.Datas.circleFavMap.isEmpty());
		assertTrue(!followsBoard(4));
		// Only the unfollowed board 4 gets an entry, as 0; the sub-board 41 opened just before
		// stays absent.
		assertEquals(Integer.valueOf(0), com.allebex.forum.Datas.circleFavMap.get(4));
		assertEquals(null, com.allebex.forum.Datas.circleFavMap.get(41));
	}

	@Test
	public void searchesKeepsHistoryAndClearsIt() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		type(search, R.id.etSearch, "西湖");
		tap(search, R.id.search);
		ListView results = (ListView) search.findViewById(R.id.searchResultListView);
		await(() -> rows(results) > 0);
		assertTrue(text(row(results, 0), R.id.title).contains("西湖"));
		TestServer.assertSecure("0010");

		type(search, R.id.etSearch, "晚霞");
		tap(search, R.id.search);
		await(() -> rows(results) > 0 && text(row(results, 0), R.id.title).contains("晚霞"));

		// A new search screen loads the saved history, which holds the two words searched above.
		SearchActivity deleting = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView words = (ListView) deleting.findViewById(R.id.searchKeyHistoryListView);
		assertEquals(2, rows(words));
		for (int i = 0; i < rows(words); i++) {
			View row = row(words, i);
			if ("晚霞".equals(text(row, R.id.fItemKey))) {
				row.findViewById(R.id.fItemDel).performClick();
			}
		}

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView history = (ListView) again.findViewById(R.id.searchKeyHistoryListView);
		assertEquals(1, rows(history)); // the deleted word stays deleted
		assertEquals("西湖", text(row(history, 0), R.id.fItemKey));
		history.getAdapter().getView(history.getAdapter().getCount() - 1, null, history).performClick(); // the footer
		assertEquals(0, rows(history));
		// A screen built after clearing also shows no words, so the clearing was saved.
		assertEquals(0, rows((ListView) Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.searchKeyHistoryListView)));
	}

	@Test
	public void emptyKeywordWarnsAndAnUnknownWordFindsNothing() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Counting the 0010 log lines before and after proves a tap with an empty keyword sends no
		// request.
		int asked = TestServer.lines("mzid=0010").size();
		tap(search, R.id.search);
		assertEquals(asked, TestServer.lines("mzid=0010").size());
		((in.srain.cube.views.ptr.PtrFrameLayout) search.findViewById(R.id.ptr_frame)).autoRefresh();
		await(() -> "请输入搜索关键字".equals(ShadowToast.getTextOfLatestToast()));

		type(search, R.id.etSearch, "没有这样的词语xyz");
		tap(search, R.id.search);
		// A word with no matches shows the empty view rather than rows.
		await(() -> search.findViewById(R.id.loadableEmpty).isShown());
	}
}
