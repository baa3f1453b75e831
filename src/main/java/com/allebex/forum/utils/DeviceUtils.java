package com.allebex.forum.utils;

import android.content.Context;

public class DeviceUtils {

	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
