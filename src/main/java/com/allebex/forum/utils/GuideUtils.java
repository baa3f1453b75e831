/*
 * Decides, for each guide screen, whether it counts as opened for the first time, using a private
 * preferences file. A screen counts as new on its first check ever, and once more after each rise
 * in the app's version name.
 */
package com.allebex.forum.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class GuideUtils {

    private static final String CONFIG_APP = "config.data";

    public static boolean isFirstOpenHome(Context ctx) {
        SharedPreferences setting = ctx.getSharedPreferences(CONFIG_APP, Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("isFirstOpenHome", true);
        float version = setting.getFloat("versionHome", 1.0f);

        // The version name must parse as a float, so "1.2.3" throws NumberFormatException. The
        // stored version defaults to 1.0: with version "1.0" only the first call returns true, and
        // a later "1.2" returns true once and stores 1.2.
        float currentversion = Float.parseFloat(ApplicationUtils.getVerName(ctx));
        if (user_first) {
            setting.edit().putBoolean("isFirstOpenHome", false).commit();
        }
        if (currentversion > version) {
            user_first = true;
            setting.edit().putFloat("versionHome", currentversion).commit();
        }
        return user_first;
    }

    /**
     * Same rule as isFirstOpenHome, but with its own flag and version keys, so each screen is
     * tracked separately.
     */
    public static boolean isFirstOpenDiscover(Context ctx) {
        SharedPreferences setting = ctx.getSharedPreferences(CONFIG_APP, Context.MODE_PRIVATE);
        Boolean user_first = setting.getBoolean("isFirstOpenDiscover", true);
        float version = setting.getFloat("versionDescover", 1.0f);
        float currentversion = Float.parseFloat(ApplicationUtils.getVerName(ctx));
        if (user_first) {
            setting.edit().putBoolean("isFirstOpenDiscover", false).commit();
        }
        if (currentversion > version) {
            user_first = true;
            setting.edit().putFloat("versionDescover", currentversion).commit();
        }
        return user_first;
    }
}
