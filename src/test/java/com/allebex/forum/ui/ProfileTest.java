/*
 * Checks the profile screen of a newly signed-up account and the screens it opens: avatar via
 * gallery and crop, gender, signature, and region down to the community. setUp signs in and waits
 * until the title shows the username, so every test starts from a loaded profile. After each
 * change the test returns the child screens' results to their parents and compares the shown value
 * with serverProfile. tapRow picks a row by its visible name in the region lists.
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

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allebex.forum.AccessTokenManager;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.R;
import com.allebex.forum.TestServer;
import com.allebex.forum.model.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * The newly signed-up account of the current test.
	 */
	private User me;
	private SettingActivity profile;

	@Before
	public void setUp() throws Exception {
		TestServer.start();
		String mobile = TestServer.newMobile();
		me = TestServer.signIn("mia" + mobile, mobile, "mia12345");
		profile = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The title matches the username only once the profile has loaded from the server.
		await(() -> me.getUsername().equals(text(profile, R.id.title)));
	}

	private AccessTokenManager tokens() {
		return ((BaseApplication) RuntimeEnvironment.getApplication()).getAccessTokenManager();
	}

	private JSONObject serverProfile() throws Exception {
		return TestServer.call("0030", "uid", String.valueOf(me.getUid())).getJSONObject("data");
	}

	/** Taps the row of a list screen whose text is the name. */
	private static void tapRow(android.app.Activity screen, String name) throws Exception {
		// Waits for the adapter to have items, then populates the child views so they can be
		// searched. Rows are compared by the text of their name view. If name.performClick returns
		// false, the name has no click listener, so the row is clicked instead. No match fails the
		// test.
		ListView list = (ListView) screen.findViewById(R.id.listview);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			android.widget.TextView row = (android.widget.TextView) list.getChildAt(i).findViewById(R.id.name);
			if (name.equals(row.getText().toString())) {
				// the community list listens on the name, the others on the row
				if (!row.performClick()) {
					list.getChildAt(i).performClick();
				}
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void showsWhatTheServerHolds() throws Exception {
		assertEquals(me.getMobile(), text(profile, R.id.mobile));
		assertEquals("已绑定手机", text(profile, R.id.mobile_label));
		// A new account with no gender set shows 保密.
		assertEquals("保密", text(profile, R.id.gender));
		assertEquals(String.valueOf(me.getUid()), text(profile, R.id.uid));
		assertFalse(text(profile, R.id.register_time).isEmpty());
	}

	@Test
	public void changesTheAvatarFromTheGallery() throws Exception {
		tap(profile, R.id.my_avator);
		ViewGroup items = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		items.getChildAt(1).performClick(); // 从手机相册选择
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Feeds the gallery pick back as a media content Uri, which should lead the screen to
		// start a crop.
		shadowOf(profile).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		Intent crop = shadowOf(profile).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// Supplies a 300 by 300 bitmap filled with a single colour as the crop result's data
		// extra.
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF2080C0);
		shadowOf(profile).receiveResult(crop, RESULT_OK, new Intent().putExtra("data", cropped));

		await(() -> "头像上传成功".equals(text(profile, R.id.info_view)));
		String avatar = tokens().getUser().getAvatar();
		// The avatar address stored locally must equal the one the server holds.
		assertEquals(avatar, serverProfile().getString("avatar"));
		try (InputStream in = new URL(avatar).openStream()) {
			assertTrue("the server serves the uploaded picture", in.readAllBytes().length > 0);
		}
		// the profile loads the new picture from that address
		String path = new URL(avatar).getPath();
		// Waits until the server has logged a GET for the avatar's host and path.
		await(() -> !TestServer.lines("GET " + new URL(avatar).getHost() + " " + path).isEmpty());
		TestServer.assertSecure("0030", "0058");
	}

	@Test
	public void setsGenderAndSignature() throws Exception {
		tap(profile, R.id.my_gender);
		SettingGenderActivity gender = follow(profile, SettingGenderActivity.class);
		tap(gender, R.id.male);
		await(() -> shown(gender, R.id.info_view));
		TestServer.later(2);
		returnResult(profile, gender);
		assertEquals("男", text(profile, R.id.gender));
		// Choosing male shows 男 on the profile, and the server holds gender 1.
		assertEquals(1, serverProfile().getInt("gender"));

		tap(profile, R.id.my_sign);
		SettingSignActivity sign = follow(profile, SettingSignActivity.class);
		// The %, & and + have meaning in URL-encoded forms, so an exact round trip shows they were
		// encoded.
		type(sign, R.id.sign, "天天开心 100% & a+b");
		tap(sign, R.id.right);
		await(() -> shown(sign, R.id.info_view));
		TestServer.later(2);
		returnResult(profile, sign);
		assertEquals("天天开心 100% & a+b", text(profile, R.id.sign));
		assertEquals("天天开心 100% & a+b", serverProfile().getString("mood"));
		TestServer.assertSecure("0044"); // the token with the profile's fields
	}

	@Test
	public void setsTheRegionDownToTheCommunity() throws Exception {
		tap(profile, R.id.my_city);
		SettingProvinceActivity province = follow(profile, SettingProvinceActivity.class);
		tapRow(province, "浙江省");
		SettingCityActivity city = follow(province, SettingCityActivity.class);
		tapRow(city, "杭州市");
		SettingDistActivity dist = follow(city, SettingDistActivity.class);
		tapRow(dist, "西湖区");
		await(() -> "设置城市信息成功".equals(text(dist, R.id.info_view)));
		// TestServer.later(2) is called before the results are returned.
		TestServer.later(2);

		// The district screen goes on to the community choice. Results are then returned innermost
		// first: district to city, city to province, province to profile.
		SettingCommunityActivity community = follow(dist, SettingCommunityActivity.class);
		returnResult(city, dist);
		returnResult(province, city);
		returnResult(profile, province);
		// The profile joins province, city and district with single spaces.
		assertEquals("浙江省 杭州市 西湖区", text(profile, R.id.city));

		JSONObject where = serverProfile().getJSONObject("city");
		assertEquals("西湖区", where.getString("dist"));
		ListView communities = (ListView) community.findViewById(R.id.listview);
		await(() -> communities.getAdapter().getCount() > 0);
		shadowOf(communities).populateItems();
		// The first community listed is chosen, whatever its name.
		String chosen = ((android.widget.TextView) communities.getChildAt(0).findViewById(R.id.name)).getText().toString();
		tapRow(community, chosen);
		await(() -> community.getString(R.string.setting_location_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(chosen, serverProfile().getJSONObject("city").getString("community"));
		TestServer.assertSecure("0044");
		assertEquals("选择社区", text(community, R.id.title));
		assertEquals("西湖区", text(community, R.id.setting_dist));

		// again through the rows of the current choice: the screens close and the row follows
		tap(profile, R.id.my_city);
		SettingProvinceActivity sameProvince = follow(profile, SettingProvinceActivity.class);
		tapRow(sameProvince, "浙江省"); // the list has loaded
		// Discards the intent started by tapping the province row, so that follow picks up the
		// screen started by the current-choice row.
		shadowOf(sameProvince).getNextStartedActivity();
		tap(sameProvince, R.id.setting_province_layout);
		SettingCityActivity sameCity = follow(sameProvince, SettingCityActivity.class);
		tapRow(sameCity, "杭州市");
		shadowOf(sameCity).getNextStartedActivity();
		tap(sameCity, R.id.setting_city_layout);
		SettingDistActivity otherDist = follow(sameCity, SettingDistActivity.class);
		tapRow(otherDist, "上城区");
		await(() -> "设置城市信息成功".equals(text(otherDist, R.id.info_view)));
		TestServer.later(2);
		returnResult(sameCity, otherDist);
		returnResult(sameProvince, sameCity);
		// The province screen finishes once the city screen returns its result.
		assertTrue(sameProvince.isFinishing());
		returnResult(profile, sameProvince);
		assertEquals("浙江省 杭州市 上城区", text(profile, R.id.city));
	}

	@Test
	public void checksBeforeSending() throws Exception {
		// signature: empty is refused, the screen stays
		tap(profile, R.id.my_sign);
		SettingSignActivity sign = follow(profile, SettingSignActivity.class);
		// Only spaces count as empty: the warning shows and the screen stays.
		type(sign, R.id.sign, "   ");
		tap(sign, R.id.right);
		assertTrue(shown(sign, R.id.warn_view));
		assertFalse(sign.isFinishing());

		// camera without an SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tap(profile, R.id.my_avator);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
		assertEquals("SD卡不存在，不能拍照", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tap(profile, R.id.my_avator);
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content)).getChildAt(0).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(profile).getNextStartedActivity().getAction());

		// no network: gender is not sent
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// No active network makes the gender screen warn instead of sending, so the server still
		// holds 0.
		shadowOf(cm).setActiveNetworkInfo(null);
		SettingGenderActivity gender = Robolectric.buildActivity(SettingGenderActivity.class).setup().get();
		tap(gender, R.id.female);
		assertEquals("网络不可用，请检查网络", text(gender, R.id.warn_view));
		assertEquals(0, serverProfile().getInt("gender"));
	}
}
