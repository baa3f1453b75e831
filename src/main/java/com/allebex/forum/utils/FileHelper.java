/*
 * Resolves the app's storage folders and falls back to internal cache when external storage is
 * unavailable. It also measures and empties the cache folder. getImagePath, getApkPath and
 * getTempPath build on getCachePath.
 */
package com.allebex.forum.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files. The cache folder is the one BaseApplication gives the image
 * loader, so clearing it clears the cached pictures too.
 */
public class FileHelper {

	public static File getCachePath(Context context) {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is not available.
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * 拍照图片目录：外部存储的图片目录下，没有外部存储时在缓存目录下
	 */
	public static File getImagePath(Context context) {
		File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File dir = pictures != null ? pictures : new File(getCachePath(context), "images");
		// Called on every call; the folder is returned even if mkdirs fails.
		dir.mkdirs();
		return dir;
	}

	/**
	 * 下载的安装包所在目录
	 */
	public static File getApkPath(Context context) {
		File downloads = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File dir = downloads != null ? downloads : new File(getCachePath(context), "apk");
		dir.mkdirs();
		return dir;
	}

	/**
	 * 临时文件目录（拍照、裁剪、压缩的图片），在缓存目录下
	 */
	public static File getTempPath(Context context) {
		File dir = new File(getCachePath(context), "temp");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Size of everything under the folder, in MB.
	 */
	public static float getFolderSize(File folder) {
		// Example: 1572864 bytes / 1024 / 1024 = 1.5.
		return sizeOf(folder) / 1024f / 1024f;
	}

	private static long sizeOf(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		// listFiles is null for an unreadable folder, which then adds 0.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += sizeOf(child);
			}
		}
		return size;
	}

	/**
	 * Deletes what the cache folder holds; the folder itself stays.
	 */
	public static void cleanCache(Context context) {
		File[] children = getCachePath(context).listFiles();
		if (children != null) {
			for (File child : children) {
				// Failures are ignored, so files that cannot be deleted stay behind silently.
				delete(child);
			}
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because File.delete fails on a non-empty folder.
				delete(child);
			}
		}
		file.delete();
	}
}
