/*
 * Reads the app's version name from PackageManager and returns "" when the lookup fails.
 */
package com.allebex.forum.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApplicationUtils {

	/**
	 * The manifest's versionName, or "" when the package cannot be read.
	 */
	public static String getVerName(Context context) {
		try {
			// Flag 0 requests the basic PackageInfo, which includes versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}
}
