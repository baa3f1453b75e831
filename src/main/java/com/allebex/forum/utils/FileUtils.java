/*
 * Checks whether external storage is currently mounted read-write.
 */
package com.allebex.forum.utils;

import android.os.Environment;

public class FileUtils {

	/**
	 * Whether external storage (the SD card) is mounted and writable.
	 */
	public static boolean sdAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
