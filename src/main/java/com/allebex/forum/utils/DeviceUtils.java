/*
 * Reads the screen density and pixel size from the context's current DisplayMetrics.
 */
package com.allebex.forum.utils;

import android.content.Context;

public class DeviceUtils {

	public static float getScreenDensity(Context context) {
		// The scale factor relative to 160 dpi, e.g. 2.0 on a 320 dpi screen.
		return context.getResources().getDisplayMetrics().density;
	}

	/** 屏幕宽度，像素 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度，像素 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
