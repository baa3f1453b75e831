/*
 * Covers the screens under the user's own area: own topics, favourites, posts, fans, the shake
 * raffle and its claim form, nearby people, and app sharing. Each test arranges server state
 * through TestServer, often as a second account, then builds the activity under Robolectric and
 * waits for its lists. pages collects one ListView per pager fragment, and openedTid reads the
 * topic a click opened. tokenOf reads the token of whoever is signed in at the moment it is
 * called.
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
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allebex.forum.BaseApplication;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.User;
import com.allebex.forum.service.BDLocationService;
import com.allebex.forum.wxapi.WXEntryActivity;
import com.allebex.forum.wxapi.WeiXinAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	/** The lists of the pager's pages, in page order. */
	private static List<ListView> pages(FragmentActivity screen) {
		TestServer.later(0);
		List<ListView> lists = new ArrayList<ListView>();
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			lists.add((ListView) f.getView().findViewById(R.id.list_view));
		}
		return lists;
	}

	/**
	 * Takes the next started intent and returns its tid extra as text. This works whether the
	 * extra was put as a number or a string; an absent tid gives "null".
	 */
	private static String openedTid(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Object tid = intent.getExtras().get("tid");
		return String.valueOf(tid);
	}

	@Test
	public void listsOwnTopicsFavouritesAndPosts() throws Exception {
		User bob = TestServer.logIn("bob", "bob12345");
		MyTopicsActivity topics = Robolectric.buildActivity(MyTopicsActivity.class).setup().get();
		ListView topicList = (ListView) topics.findViewById(R.id.list_view);
		await(() -> rows(topicList) > 0);
		// performItemClick goes through the list's item listener rather than a listener on the row
		// view itself.
		topicList.performItemClick(row(topicList, 0), 0, 0);
		// 1002 is the topic this test expects first in the bob account's own topics.
		assertEquals("1002", openedTid(topics));

		String alice = TestServer.call("0041", "username", "alice", "password", "alice123").getString("token");
		// A reply in topic 1001 that mentions bob, so that the mentions page later has a row
		// leading to 1001.
		TestServer.call("0016", "token", alice, "action", "reply", "tid", "1001", "fid", "2", "content0", "@bob 看这里");
		// Favouriting topic 1007 as bob makes it the row the favourites list must open.
		TestServer.call("0014", "token", bob.getToken(), "tid", "1007", "action", "favorite");
		MyFavsActivity favs = Robolectric.buildActivity(MyFavsActivity.class).setup().get();
		ListView favList = (ListView) favs.findViewById(R.id.list_view);
		await(() -> rows(favList) > 0);
		row(favList, 0).performClick();
		assertEquals("1007", openedTid(favs));

		MyPostActivity posts = Robolectric.buildActivity(MyPostActivity.class).setup().get();
		List<ListView> tabs = pages(posts);
		// The posts pager must have three pages; the mentions page is taken by index 2 below.
		assertEquals(3, tabs.size());
		for (ListView tab : tabs) {
			await(() -> rows(tab) > 0);
		}
		ListView mentions = tabs.get(2);
		mentions.performItemClick(row(mentions, 0), 0, 0);
		assertEquals("1001", openedTid(posts));
		TestServer.assertSecure("0038", "0039", "0048", "0049"); // each list sends the token
	}

	@Test
	public void fansReachTheirSecondPageAfterAPullToRefresh() throws Exception {
		String mobile = TestServer.newMobile();
		int star = TestServer.signUp("xing" + mobile, mobile, "xing1234").getJSONObject("data").getInt("uid");
		// Twenty-five new accounts each follow the star, which is more than one page of fans.
		for (int i = 0; i < 25; i++) {
			String fan = TestServer.newMobile();
			String token = TestServer.signUp("fan" + fan, fan, "fan12345").getString("token");
			TestServer.call("0035", "token", token, "uid", String.valueOf(star), "type", "follow");
		}
		TestServer.logIn("xing" + mobile, "xing1234");
		MyFansActivity fans = Robolectric.buildActivity(MyFansActivity.class).setup().get();
		ListView list = (ListView) fans.findViewById(R.id.list_view);
		// The first page holds 20 fans; after the pull and the scroll to the end, the second
		// page's 5 bring the total to 25.
		await(() -> rows(list) == 20);
		Ui.pullToRefresh((in.srain.cube.views.ptr.PtrFrameLayout) fans.findViewById(R.id.ptr_frame));
		Ui.scrollToEnd(list);
		await(() -> rows(list) == 25);
	}

	/** Shakes the device hard enough for a shake. */
	private static void shake(android.hardware.Sensor accelerometer) {
		android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
				.newBuilder(accelerometer, new float[] {30f, 0f, 9.8f}).build());
	}

	@Test
	public void aShakeDrawsAPrizeThatIsClaimedOrMisses() throws Exception {
		// Registers an accelerometer with the shadow SensorManager so the shake screen has a
		// sensor to listen to.
		android.hardware.Sensor accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER);
		shadowOf((android.hardware.SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE)).addSensor(accelerometer);
		org.robolectric.android.controller.ActivityController<ShakeActivity> screen = Robolectric.buildActivity(ShakeActivity.class).setup();
		ShakeActivity shake = screen.get();
		// Four readings of one shake while signed out.
		for (int reading = 0; reading < 4; reading++) {
			shake(accelerometer); // one shake, several readings
		}
		// The first started activity must be the login screen, and the queue must then be empty,
		// so repeated readings start it only once.
		assertEquals("signed out", LoginActivity.class.getName(), shadowOf(shake).getNextStartedActivity().getComponent().getClassName());
		assertNull("one login screen", shadowOf(shake).getNextStartedActivity());

		String mobile = TestServer.newMobile();
		TestServer.signIn("yao" + mobile, mobile, "yao12345");
		// Pausing and resuming stands for coming back from login, now signed in.
		screen.pause().resume(); // back from the login screen
		shake(accelerometer); // a new user's first draw wins (the seed's draw order)
		// Right after the shake the result shows the raffling text, before the server answers.
		assertEquals(shake.getString(R.string.raffleing), Ui.text(shake, R.id.shake_result));
		await(() -> "论坛定制钥匙扣".equals(Ui.text(shake, R.id.shake_result)));
		// After the first draw the tip is formatted with 2.
		assertEquals(shake.getString(R.string.shake_nums, 2), Ui.text(shake, R.id.shake_tip));
		shake(accelerometer); // and the second misses
		await(() -> shake.getString(R.string.try_your_luck).equals(Ui.text(shake, R.id.shake_result)));

		tap(shake, R.id.partake);
		ShakeRecordsActivity records = follow(shake, ShakeRecordsActivity.class);
		List<ListView> tabs = pages(records);
		// Waits until any records page has rows; the first page with rows is taken as the
		// unclaimed one.
		await(() -> tabs.stream().anyMatch(tab -> rows(tab) > 0));
		ListView unclaimed = tabs.stream().filter(tab -> rows(tab) > 0).findFirst().get();
		assertEquals("立即领取", text(row(unclaimed, 0), R.id.type));
		row(unclaimed, 0).performClick();
		PrizeDengjiActivity claim = follow(records, PrizeDengjiActivity.class);
		tap(claim, R.id.dengji);
		// An empty name is refused before the phone is checked; the phone is then the next field
		// the form asks for.
		assertEquals("请输入姓名", Ui.text(claim, R.id.warn_view));
		type(claim, R.id.dengji_name, "王 丽");
		tap(claim, R.id.dengji);
		assertEquals("请输入电话", Ui.text(claim, R.id.warn_view));
		type(claim, R.id.dengji_phone, "13800000001");
		type(claim, R.id.dengji_qq, "12345");
		tap(claim, R.id.dengji);
		await(() -> "登记成功".equals(Ui.text(claim, R.id.info_view)));
		// After the claim, the type 0 list is empty and the type 1 list holds the prize, so
		// registering moved it.
		assertEquals(0, TestServer.call("0063", "token", tokenOf(), "type", "0", "pg", "1").getInt("nums"));
		assertEquals("论坛定制钥匙扣", TestServer.call("0063", "token", tokenOf(), "type", "1", "pg", "1")
				.getJSONArray("data").getJSONObject(0).getString("name"));
		TestServer.assertSecure("0061", "0062", "0063"); // the token; the winner's name, phone and QQ
	}

	private static String tokenOf() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager().getAccessToken();
	}

	@Test
	public void nearbyPeopleByGenderAroundTheDevice() throws Exception {
		String mobile = TestServer.newMobile();
		TestServer.signIn("wen" + mobile, mobile, "wen12345");
		// Clearing the stored location lets the wait below see the fix the service delivers.
		Datas.mBDLocation = null;
		BDLocationService.getInstance().startLocationService((BaseApplication) RuntimeEnvironment.getApplication());
		await(() -> Datas.mBDLocation != null);

		MineNearbyFriendsActivity nearby = Robolectric.buildActivity(MineNearbyFriendsActivity.class).setup().get();
		List<ListView> tabs = pages(nearby);
		// The same position the screen uses, so direct server calls give the counts the tabs
		// should show.
		String lng = String.valueOf(Datas.mBDLocation.getLongitude());
		String lat = String.valueOf(Datas.mBDLocation.getLatitude());
		// Gender 0, 1 and 2 map to tabs 0, 1 and 2. Each tab shows the server's count capped at
		// one page of 20; for example, 27 nearby people give 20 rows.
		for (int gender = 0; gender < 3; gender++) {
			ListView tab = tabs.get(gender);
			int expected = TestServer.call("0052", "token", tokenOf(), "pg", "1", "longitude", lng, "latitude", lat,
					"gender", String.valueOf(gender)).getInt("nums");
			assertTrue(expected > 0);
			await(() -> rows(tab) == Math.min(expected, 20));
		}
		assertTrue("all holds the boys and the girls", rows(tabs.get(0)) >= rows(tabs.get(1)) + rows(tabs.get(2)));
		org.json.JSONArray all = TestServer.call("0052", "token", tokenOf(), "pg", "1", "longitude", lng, "latitude", lat,
				"gender", "0").getJSONArray("data");
		// Finds the index of the last row with a mood and the last row without one. Each stays -1
		// if no such row exists.
		int withMood = -1, withoutMood = -1;
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("mood").isEmpty()) withoutMood = i; else withMood = i;
		}
		// The view drawn for a row with a mood is handed back for a row without one; its mood must
		// be cleared to "" rather than keep the old text.
		android.view.View reused = row(tabs.get(0), withMood);
		tabs.get(0).getAdapter().getView(withoutMood, reused, tabs.get(0)); // the list reuses a row scrolled away
		assertEquals("", text(reused, R.id.mood));
		TestServer.assertSecure("0052"); // the token with the position
	}

	@Test
	public void noLocationGivesTheCodesMessage() throws Exception {
		String mobile = TestServer.newMobile();
		TestServer.signIn("xia" + mobile, mobile, "xia12345");
		// With no location at all, the screen must show the failure text.
		Datas.mBDLocation = null;
		MineNearbyFriendsActivity nearby = Robolectric.buildActivity(MineNearbyFriendsActivity.class).setup().get();
		TestServer.later(0);
		assertEquals("获取不到当前位置", Ui.text(nearby, R.id.textFailed));
		assertTrue(nearby.findViewById(R.id.textFailed).isShown());
	}

	@Test
	public void shareAppOpensTheShareChoices() throws Exception {
		// Clearing the factory's wxApi makes the share start from no client.
		WeiXinAPIFactory.wxApi = null;
		ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
		tap(share, R.id.share_btn);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
		follow(share, WXEntryActivity.class);
		// The first line logged under the WeChat tag must carry the app's download page.
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("WeChat").get(0).msg.endsWith("/app/download.html"));
	}
}
