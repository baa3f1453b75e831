/*
 * Checks under Robolectric that GuideUtils reports a first open once for each screen, with a
 * separate flag per screen. It must report one more first open after the version stored for that
 * screen is set lower than the app's.
 */
package com.allebex.forum.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void guideShowsOnFirstOpenOnly() {
		assertTrue(GuideUtils.isFirstOpenHome(context));
		assertFalse(GuideUtils.isFirstOpenHome(context));
		assertTrue("each screen has its own flag", GuideUtils.isFirstOpenDiscover(context));
		assertFalse(GuideUtils.isFirstOpenDiscover(context));
	}

	@Test
	public void guideShowsOnceMoreAfterAnUpdate() {
		// Uses up the home flag, so the true that follows can come only from the lowered version.
		GuideUtils.isFirstOpenHome(context);
		// as left by an older version of the app than this one (1.0)
		context.getSharedPreferences("config.data", Context.MODE_PRIVATE).edit().putFloat("versionHome", 0.9f).commit();

		assertTrue(GuideUtils.isFirstOpenHome(context));
		assertFalse(GuideUtils.isFirstOpenHome(context));
	}
}
