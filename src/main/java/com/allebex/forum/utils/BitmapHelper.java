/*
 * Returns the shared BitmapUtils held by XBitmapUtils, whatever context is passed.
 */
package com.allebex.forum.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * Hands out the app's one shared BitmapUtils (XBitmapUtils holds it).
 */
public class BitmapHelper {

	public static BitmapUtils getBitmapUtils(Context context) {
		return XBitmapUtils.getInstance();
	}
}
