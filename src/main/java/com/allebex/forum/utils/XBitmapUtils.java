/*
 * Lazily builds one xUtils BitmapUtils on the application context at the first getInstance call
 * and returns that same object afterwards.
 */
package com.allebex.forum.utils;

import com.lidroid.xutils.BitmapUtils;
import com.allebex.forum.BaseApplication;

/**
 * xUtils加载图片的BitmapUtils获取实例的工具类
 */
public class XBitmapUtils {

	private static BitmapUtils bitmapUtils;

	/**
	 * 获取BitmapUtils的实例
	 */
	public static BitmapUtils getInstance() {
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(BaseApplication.getInstance());
		}
		return bitmapUtils;

	}
}
