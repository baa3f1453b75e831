/*
 * Shrinks photos to a size bound that depends on the network and saves them as JPEG. The
 * compression path calls saveBitmap and recycles the bitmap whether or not the save succeeds.
 */
package com.allebex.forum.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * Scales the picture down so its longer side is at most 1280 px on Wi-Fi (800 px otherwise)
	 * and writes it to dest as JPEG. False when the picture cannot be read or written.
	 */
	public static boolean compressImageBySizeToFile(String srcPath, File dest, boolean isWifi) {
		int maxSide = isWifi ? 1280 : 800;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions, so no pixel memory is used.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return false;
		}
		int sample = 1;
		// Doubles the sample until the longest side fits. Example: 4000x3000 with max 1280 gives
		// sample 2 and then 4, and decodes to about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) > maxSide * sample) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return false;
		}
		try {
			saveBitmap(dest, bitmap);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Recycled in every outcome; callers only get the file.
			bitmap.recycle();
		}
	}

	/**
	 * Writes the bitmap to the file as JPEG, replacing what the file held.
	 */
	public static void saveBitmap(File file, Bitmap bitmap) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Quality 90; the stream is closed in finally even if writing fails.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
