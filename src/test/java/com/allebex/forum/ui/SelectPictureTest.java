/*
 * Checks that the picture picker shows images from the device media store and toggles a shared
 * selection on each tap. MediaStoreOnDevice is registered under the "media" authority and answers
 * every query with three file paths, and the grid is expected to show two of them. The selection
 * is kept in the static SelectPictureActivity.mSelectedImage, so it is cleared before the screen
 * is built.
 */
package com.allebex.forum.ui;

import static com.allebex.forum.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import com.allebex.forum.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectPictureTest {

	/** The device's media store, holding two pictures and a video. */
	public static class MediaStoreOnDevice extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The provider returns the same three rows, with only the DATA column, whatever the
			// uri, projection, selection or order. The grid still shows only two, so the cut is
			// made by the screen.
			MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[]{"/sdcard/DCIM/a.jpg"});
			cursor.addRow(new Object[]{"/sdcard/DCIM/b.png"});
			cursor.addRow(new Object[]{"/sdcard/DCIM/c.gif"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The remaining operations answer with null or zero.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void picksPicturesFromTheMediaStore() throws Exception {
		// MediaStore uris use the "media" authority, so the screen's queries land in this
		// provider.
		Robolectric.setupContentProvider(MediaStoreOnDevice.class, "media");
		// External storage is reported as mounted before the screen is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The set is static and outlives any screen, so entries left by another test would change
		// the counts.
		SelectPictureActivity.mSelectedImage.clear();
		SelectPictureActivity select = Robolectric.buildActivity(SelectPictureActivity.class).setup().get();
		GridView grid = (GridView) select.findViewById(R.id.grid_view);
		// Loading is asynchronous; waiting for exactly 2 of the 3 rows shows that one path was
		// dropped.
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

		// The grid gets child views only once its items are laid out; without this, getChildAt
		// would find nothing to click.
		shadowOf(grid).populateItems();
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(grid.getChildAt(i), i, i); // one tap selects
		}
		assertEquals(2, SelectPictureActivity.mSelectedImage.size());
		assertTrue(SelectPictureActivity.mSelectedImage.contains("/sdcard/DCIM/b.png"));
		// Tapping position 0 again toggles a.jpg back out of the set, leaving one path.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("a second tap takes it back", 1, SelectPictureActivity.mSelectedImage.size());
	}
}
