/*
 * Process-wide setup that runs when the app starts: it builds the AccessTokenManager that loads
 * the saved user, configures the shared ImageLoader, and fills the emoticon database when needed.
 * The instance goes into the static field last, so getInstance returns null until onCreate has
 * finished.
 */
package com.allebex.forum;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.keyboard.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.allebex.forum.utils.EmoticonsUtils;

import java.io.File;

public class BaseApplication extends Application {
	private static BaseApplication instance;
	private AccessTokenManager mAccessTokenManager;
	
	public static BaseApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAccessTokenManager = new AccessTokenManager(this);
		initImageLoader(getApplicationContext());
		// The emoticon database is filled only when Utils.isInitDb returns false.
		if (!Utils.isInitDb(this)) {
			EmoticonsUtils.initEmoticonsDB(getApplicationContext());
		}
		instance = this;
	}

	public AccessTokenManager getAccessTokenManager() {
		return mAccessTokenManager;
	}

	public void setAccessTokenManager(AccessTokenManager mAccessTokenManager) {
		this.mAccessTokenManager = mAccessTokenManager;
	}

	public static final boolean DEVELOPER_MODE = false;

	public static void initImageLoader(Context context) {
		// external storage may be unavailable; fall back to the internal cache dir
		File externalCacheDir = context.getExternalCacheDir();
		File mCacheDir = new File((externalCacheDir != null ? externalCacheDir : context.getCacheDir()).toString());
		// Defaults for each display: no memory cache, disk cache on, the loading drawable for
		// loading, empty and failed images, and RGB_565 bitmaps at 2 bytes per pixel instead of 4
		// for ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false).cacheOnDisk(true)
				.showImageOnLoading(R.drawable.ic_loading)
				.showImageForEmptyUri(R.drawable.ic_loading)
				.showImageOnFail(R.drawable.ic_loading)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2), the newest request is served
		// first (LIFO), and cached files go into mCacheDir under MD5 names; 50 * 1024 * 1024 is
		// 52,428,800 bytes.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCache(new UnlimitedDiscCache(mCacheDir))
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.memoryCache(new WeakMemoryCache()).diskCacheSize(50 * 1024 * 1024)
				.tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
				.defaultDisplayImageOptions(options).build();
		// ImageLoader is a singleton and must be initialised this way before use.
		ImageLoader.getInstance().init(config);
	}
}
