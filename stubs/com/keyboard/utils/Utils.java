// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/** Keyboard helpers and the "emoticon database is filled" flag. */
public final class Utils {

	private static final String PREFS = "com.keyboard.prefs";
	private static final String KEY_INIT_DB = "is_init_db";

	private Utils() {
	}

	public static boolean isInitDb(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_INIT_DB, false);
	}

	public static void setIsInitDb(Context context, boolean isInitDb) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_INIT_DB, isInitDb).apply();
	}

	/** Focuses the edit text and shows the soft keyboard for it. */
	public static void openSoftKeyboard(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/** Hides the soft keyboard of the given activity's window; other contexts have no window to hide it from. */
	public static void closeSoftKeyboard(Context context) {
		if (!(context instanceof Activity)) {
			return;
		}
		Activity activity = (Activity) context;
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
