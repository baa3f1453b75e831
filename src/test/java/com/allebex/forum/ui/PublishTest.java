/*
 * Drives the thread composers against TestServer under Robolectric. The type picker leads to the
 * composer, which takes emoticons from the keyboard bar, pictures from MultiImageSelectorActivity
 * and mentions from ContactActivity before it sends. The tests then read the server's log lines,
 * or call it directly, to see what was stored. setUp starts the server and writes two small PNG
 * files into the device's public pictures folder so the selector has something to list. It then
 * waits for the emoticon database, which the face button needs. Each test that checks a stored
 * line takes the log count before sending, so it reads only the line its own send adds.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.ThreadContent;
import com.keyboard.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The runner builds real activities inside a simulated Android environment in the JVM, so taps,
 * dialogs and started intents can be inspected through shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {

	/**
	 * Absolute paths of the pictures setUp writes, photo0 first.
	 */
	private final List<String> pictures = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		// Started first so that screens built later in each test reach it.
		TestServer.start();
		// two pictures on the device
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// mkdirs returns false when the folder already exists; the result is ignored because only
		// the folder's presence matters.
		dir.mkdirs();
		// Two files, so a test can pick grid positions 0 and 1.
		for (int i = 0; i < 2; i++) {
			File file = new File(dir, "photo" + i + ".png");
			// A small 40 by 30 bitmap filled with one opaque colour, red for the first file and
			// blue for the second, so the two files differ in content.
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(i == 0 ? 0xFFCC3333 : 0xFF3333CC);
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// Fixed times of 1,000,000 ms and 2,000,000 ms keep the files distinct by date and
			// stable between runs, whatever order the selector lists them in.
			file.setLastModified(1_000_000L * (i + 1));
			pictures.add(file.getAbsolutePath());
		}
		// the emoticon sets are seeded at the application's start, on a thread of their own
		for (int i = 0; i < 100 && !Utils.isInitDb(RuntimeEnvironment.getApplication()); i++) {
			// At most 100 polls of 50 ms, about 5 s; the loop then ends without failing.
			Thread.sleep(50);
		}
	}

	/**
	 * Signs in a new account on a mobile number from TestServer. The user name is "pat" followed
	 * by that number, and it is returned.
	 */
	private static String newUser() throws Exception {
		String mobile = TestServer.newMobile();
		TestServer.signIn("pat" + mobile, mobile, "pat12345");
		return "pat" + mobile;
	}

	/** Picks pictures (grid positions) in the selector that the screen opened and hands them back. */
	private static void pickPictures(Activity screen, int... positions) {
		// The selector is the screen the composer started; its grid lists the pictures on the
		// device.
		MultiImageSelectorActivity selector = follow(screen, MultiImageSelectorActivity.class);
		GridView grid = (GridView) selector.findViewById(R.id.grid);
		for (int position : positions) {
			// Each position is clicked in turn with a null view, passing the position as the item
			// id.
			grid.performItemClick(null, position, position);
		}
		// The right title button confirms the picks; returnResult then delivers the selector's
		// result to the screen that opened it.
		tap(selector, R.id.right);
		returnResult(screen, selector);
	}

	/**
	 * Lines matched by "THREAD " plus the action, for example "new" or "edit tid=" with a tid.
	 */
	private static List<String> threadLog(String action) throws Exception {
		return TestServer.lines("THREAD " + action);
	}

	@Test
	public void publishesAThreadWithTypeEmoticonAndTwoPictures() throws Exception {
		newUser();
		// Board 2 with from=0; the grid is filled from the server, so the test waits for all three
		// types before tapping the first.
		PublishStep2Activity types = Robolectric.buildActivity(PublishStep2Activity.class,
				new Intent().putExtra("fid", 2).putExtra("from", 0)).setup().get();
		GridView grid = (GridView) types.findViewById(R.id.grid_view);
		await(() -> grid.getAdapter().getCount() == 3);
		grid.performItemClick(null, 0, 0); // 闲聊
		// Tapping a type starts the composer, which shows the chosen type name as its title.
		PublishActivity publish = follow(types, PublishActivity.class);
		assertEquals("闲聊", text(publish, R.id.title));

		type(publish, R.id.et_title, "周末去西湖");
		type(publish, R.id.et_content, "风景很好");
		// The face button opens the emoticon bar; the emoticon is then found by its content
		// description, which is the code it inserts.
		tap(publish, R.id.face);
		ArrayList<View> smile = new ArrayList<View>();
		publish.findViewById(R.id.emoticonsKeyBoardBar).findViewsWithText(smile, "{:1_1:}", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		smile.get(0).performClick();
		// The code goes in after the text already typed.
		assertEquals("风景很好{:1_1:}", text(publish, R.id.et_content));

		tap(publish, R.id.photo);
		ViewGroup board = (ViewGroup) publish.findViewById(R.id.select_pic_content);
		// The last child of the picture board is always the add tile; clicking its image starts
		// the selector.
		board.getChildAt(board.getChildCount() - 1).findViewById(R.id.item_image).performClick(); // the add tile
		// Positions 0 and 1 pick both pictures setUp wrote.
		pickPictures(publish, 0, 1);
		assertEquals(3, board.getChildCount()); // two pictures and the add tile

		// Counting first lets get(published) below read exactly the line this send adds.
		int published = threadLog("new").size();
		tap(publish, R.id.right);
		await(() -> "发布成功".equals(text(publish, R.id.info_view)));
		// Lets 2 s pass, after which the composer has set its result.
		TestServer.later(2);
		assertEquals(RESULT_OK, shadowOf(publish).getResultCode());
		assertTrue(Datas.needHomeFresh);
		// Handing the composer's result back makes the type picker finish with RESULT_OK too.
		returnResult(types, publish);
		assertTrue(types.isFinishing());
		assertEquals(RESULT_OK, shadowOf(types).getResultCode());

		String stored = threadLog("new").get(published);
		// Fields are separated by spaces, so matching " fid=2 " with both spaces cannot match a
		// value such as fid=21.
		assertTrue(stored, stored.contains(" fid=2 ") && stored.contains(" typeid=1 "));
		assertTrue(stored, stored.endsWith("title=周末去西湖 content=风景很好{:1_1:}"));
		// The regex keeps only the pictures value; two names joined by one comma split into 2.
		assertEquals(stored, 2, stored.replaceAll(".* pictures=(\\S*) .*", "$1").split(",").length);
		TestServer.assertSecure("0016", "0017"); // the token with the thread and its pictures
	}

	@Test
	public void mentionsSomeoneTheUserFollows() throws Exception {
		// alice is an account already on the server, followed by the four names checked below.
		TestServer.logIn("alice", "alice123");
		// Opened on the composer directly with the type given, skipping the type picker.
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class,
				new Intent().putExtra("fid", 2).putExtra("typeid", 1).putExtra("typename", "闲聊")).setup().get();
		type(publish, R.id.et_title, "周末");
		type(publish, R.id.et_content, "你好");
		tap(publish, R.id.at);
		ContactActivity contacts = follow(publish, ContactActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.list_view);
		await(() -> list.getAdapter().getCount() == 4);

		// sorted by the first letter of the name's pinyin
		String[] order = {"bob", "carol", "李四", "张三"};
		for (int i = 0; i < order.length; i++) {
			assertEquals(order[i], ((ContactAdapter) list.getAdapter()).getItem(i).getName());
		}
		// Position 3 is 张三, the last in that order.
		list.performItemClick(null, 3, 3);
		assertTrue(contacts.isFinishing());
		returnResult(publish, contacts);
		// The mention is added after the existing text as @, the name and a trailing space.
		assertEquals("你好@张三 ", text(publish, R.id.et_content));

		// the text goes on after the name, and 张三 finds the mention
		String zhang = TestServer.call("0041", "username", "张三", "password", "zhang333").getString("token");
		int mentioned = TestServer.call("0038", "token", zhang, "type", "at", "pg", "1").getInt("nums");
		// Typing puts the old text back with more after it, so the mention stays in the content.
		type(publish, R.id.et_content, text(publish, R.id.et_content) + "记得带水");
		tap(publish, R.id.right);
		await(() -> "发布成功".equals(text(publish, R.id.info_view)));
		// Exactly one new mention shows that the @name went out with the post.
		assertEquals(mentioned + 1, TestServer.call("0038", "token", zhang, "type", "at", "pg", "1").getInt("nums"));
	}

	@Test
	public void editsOwnThreadKeepingTextAndPictures() throws Exception {
		newUser();
		// The token newUser left in the application's token manager.
		String token = ((com.allebex.forum.BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager().getAccessToken();
		// The thread is made straight through the server with a text part and a picture part,
		// content0 and content1, so the edit screen has a real thread to change.
		JSONObject created = TestServer.call("0016", "token", token, "action", "new", "fid", "2", "typeId", "1",
				"title", "旧标题", "content0", "旧的内容{:1_1:}", "content1", "http://bbs.forum.example/uploads/forum_2.png", "aid", "0");
		int tid = created.getJSONObject("data").getInt("tid");

		// EditActivity takes the thread's parts as an extra, in the same order as content0 and
		// content1: the text part leaves its type unset, and the picture part sets type 1.
		ArrayList<ThreadContent> contents = new ArrayList<ThreadContent>();
		ThreadContent words = new ThreadContent();
		words.setInfor("旧的内容{:1_1:}");
		contents.add(words);
		ThreadContent picture = new ThreadContent();
		picture.setType(1);
		picture.setInfor("http://bbs.forum.example/uploads/forum_2.png");
		contents.add(picture);
		// subject fills the title field and the contents fill the body and the picture board, as
		// the checks below show.
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("tag", 0).putExtra("fid", 2)
				.putExtra("tid", tid).putExtra("typeid", 1).putExtra("typename", "闲聊").putExtra("subject", "旧标题")
				.putExtra("contents", contents)).setup().get();

		assertEquals("旧标题", text(edit, R.id.et_title));
		assertEquals("旧的内容{:1_1:}", text(edit, R.id.et_content));
		ViewGroup board = (ViewGroup) edit.findViewById(R.id.select_pic_content);
		assertEquals(2, board.getChildCount()); // the old picture and the add tile

		((android.widget.EditText) edit.findViewById(R.id.et_content)).append("，补充一句");
		tap(edit, R.id.right);
		await(() -> "发布成功".equals(text(edit, R.id.info_view)));
		TestServer.later(2);
		assertTrue(edit.isFinishing());
		assertEquals(RESULT_OK, shadowOf(edit).getResultCode());
		// Only lines for this tid are read, so get(0) is this edit.
		List<String> edits = threadLog("edit tid=" + tid);
		// The old picture goes back by its address, ahead of the title and content.
		assertTrue(edits.toString(), edits.get(0).endsWith("pictures=http://bbs.forum.example/uploads/forum_2.png title=旧标题 content=旧的内容{:1_1:}，补充一句"));
		TestServer.assertSecure("0046", "0016");
	}

	@Test
	public void editsAThreadOfABoardWithoutTypes() throws Exception {
		newUser();
		String token = ((com.allebex.forum.BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager().getAccessToken();
		// Board 6 takes typeId 0, and the edit screen gets neither typeid nor typename, so it has
		// to load the board's types itself.
		int tid = TestServer.call("0016", "token", token, "action", "new", "fid", "6", "typeId", "0",
				"title", "游记", "content0", "去了西湖").getJSONObject("data").getInt("tid");
		ArrayList<ThreadContent> contents = new ArrayList<ThreadContent>();
		ThreadContent words = new ThreadContent();
		words.setInfor("去了西湖");
		contents.add(words);
		EditActivity edit = Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("tag", 0).putExtra("fid", 6)
				.putExtra("tid", tid).putExtra("subject", "游记").putExtra("contents", contents)).setup().get();
		await(() -> edit.findViewById(R.id.et_title).isShown()); // the board's types (none) have come

		((android.widget.EditText) edit.findViewById(R.id.et_content)).append("，还去了灵隐寺");
		tap(edit, R.id.right);
		await(() -> "发布成功".equals(text(edit, R.id.info_view)));
		// The new text is added after the old text in the stored content.
		assertTrue(threadLog("edit tid=" + tid).get(0).endsWith("content=去了西湖，还去了灵隐寺"));
	}

	@Test
	public void publishesATopicWithTypeAndPicture() throws Exception {
		newUser();
		// The topic composer needs no extras; it fills type_box with one text view per type from
		// the server.
		TopicPublishActivity topic = Robolectric.buildActivity(TopicPublishActivity.class).setup().get();
		ViewGroup types = (ViewGroup) topic.findViewById(R.id.type_box);
		await(() -> types.getChildCount() > 0);
		View chosen = null;
		// Looks the type up by its label; if none matches, chosen stays null and the click below
		// throws.
		for (int i = 0; i < types.getChildCount(); i++) {
			if ("随手拍".equals(((android.widget.TextView) types.getChildAt(i)).getText().toString())) {
				chosen = types.getChildAt(i);
			}
		}
		chosen.performClick();
		type(topic, R.id.et_content, "今天的晚霞");

		GridView grid = (GridView) topic.findViewById(R.id.noScrollgridview);
		// populateItems makes the shadow grid create its child views, which the layout does not do
		// without a real draw.
		shadowOf(grid).populateItems();
		grid.getChildAt(0).findViewById(R.id.item_grid_image).performClick(); // the add cell
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(1).performClick();
		pickPictures(topic, 0);
		// One picked picture plus the add cell makes 2.
		assertEquals(2, grid.getAdapter().getCount());

		tap(topic, R.id.right);
		// startsWith, because the success text may have more after it.
		await(() -> text(topic, R.id.info_view).startsWith("发布成功"));
		TestServer.later(2);
		assertTrue(topic.isFinishing());
		assertTrue(Datas.needTopicFresh);
		// The topic types list reports each type's latest thread, so the new post must be the one
		// under 随手拍.
		JSONArray topicTypes = TestServer.call("0022").getJSONArray("data");
		for (int i = 0; i < topicTypes.length(); i++) {
			if ("随手拍".equals(topicTypes.getJSONObject(i).getString("typename"))) {
				assertEquals("今天的晚霞", topicTypes.getJSONObject(i).getString("lastThread"));
			}
		}
		TestServer.assertSecure("0022", "0024", "0017");
	}

	@Test
	public void composerChecksBeforeSending() throws Exception {
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, new Intent().putExtra("fid", 2)).setup().get();
		// Nothing here signs in, so the at button sends the guest to the login screen instead of
		// the contacts.
		tap(publish, R.id.at);
		assertEquals("not signed in: the login screen opens", LoginActivity.class.getName(),
				shadowOf(publish).getNextStartedActivity().getComponent().getClassName());

		// The count of requests before the two tries; the same count after shows that neither was
		// sent.
		int sent = TestServer.lines("mzid=0016").size();
		type(publish, R.id.et_content, "只有内容");
		tap(publish, R.id.right);
		assertEquals("请输入标题", text(publish, R.id.warn_view));
		type(publish, R.id.et_title, "只有标题");
		// A title with only spaces as content counts as no content, so the warning changes to the
		// content one.
		type(publish, R.id.et_content, "  ");
		tap(publish, R.id.right);
		assertEquals("请输入内容", text(publish, R.id.warn_view));
		assertTrue(shown(publish, R.id.warn_view));
		assertEquals(sent, TestServer.lines("mzid=0016").size());

		// the selector keeps to the number the composer allows
		MultiImageSelectorActivity selector = Robolectric.buildActivity(MultiImageSelectorActivity.class,
				new Intent().putExtra("max_select_count", 1)).setup().get();
		GridView grid = (GridView) selector.findViewById(R.id.grid);
		grid.performItemClick(null, 0, 0);
		// The second pick is refused with a toast and is not added.
		grid.performItemClick(null, 1, 1);
		assertEquals("最多只能选择1张图片", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		tap(selector, R.id.right);
		// Only the first pick comes back in select_result.
		assertEquals(1, ((ArrayList<?>) shadowOf(selector).getResultIntent().getSerializableExtra("select_result")).size());
	}
}
