package com.allebex.forum.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Drives screens as a user would: types, taps, reads, and follows the screens the app opens. */
final class Ui {

	private Ui() {
	}

	static void type(Activity activity, int id, String text) {
		type(activity.getWindow().getDecorView(), id, text);
	}

	/** Sets the field's text with the cursor after it, as typing leaves it. */
	static void type(View root, int id, String text) {
		TextView field = (TextView) root.findViewById(id);
		field.setText(text);
		if (field instanceof EditText) {
			((EditText) field).setSelection(field.length());
		}
	}

	static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Rows of a list, its load-more footer left out. */
	static int rows(android.widget.ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	static View row(android.widget.ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Opens the screen that the activity started last, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("did not open " + screen.getSimpleName() + ": " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Hands the closed screen's result back to the screen that started it. */
	static void returnResult(Activity from, Activity closed) {
		shadowOf(from).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
	}

	/** Scrolls the list to its last row and lets a frame draw, as a user's fling would. */
	static void scrollToEnd(android.widget.ListView list) {
		// the footer cannot be selected: select the last data row
		list.setSelection(list.getCount() - 1 - list.getFooterViewsCount());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/**
	 * Runs the step while the app's https connections, but those to the hosts left direct, go to a
	 * port that takes them and never answers; once one is out, the user leaves the screen that the
	 * step gives and comes back, and the network drops that connection.
	 */
	static <T extends org.robolectric.android.controller.ActivityController<?>> T leaveWhileStalled(String direct,
			java.util.concurrent.Callable<T> step) throws Exception {
		try (java.net.ServerSocket stalled = new java.net.ServerSocket(0)) {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(stalled.getLocalPort()));
			System.setProperty("http.nonProxyHosts", direct);
			stalled.setSoTimeout(5000);
			T screen = null;
			try {
				screen = step.call();
				stalled.accept().close(); // the request is out; the answer fails once the screen is back
			} finally {
				if (screen != null) {
					screen.pause().resume();
				}
				System.clearProperty("https.proxyHost");
				System.clearProperty("https.proxyPort");
				System.clearProperty("http.nonProxyHosts");
			}
			return screen;
		}
	}

	/**
	 * Scrolls to the list's end, leaves the screen while the page is on its way, comes back to the
	 * footer showing the failure, and taps it to try again with the network back.
	 */
	static void loadMoreFailsThenRetry(android.widget.ListView list,
			org.robolectric.android.controller.ActivityController<?> screen) throws Exception {
		View footer = row(list, list.getAdapter().getCount() - 1);
		leaveWhileStalled("", () -> {
			scrollToEnd(list);
			return screen;
		});
		com.allebex.forum.TestServer.await(() -> "获取数据失败，请重试".equals(((TextView) ((android.view.ViewGroup) footer).getChildAt(0)).getText().toString()));
		footer.performClick();
	}

	/**
	 * Pulls the list down to refresh and lets it run until the header is back. The pull's scroll
	 * checker posts itself again with no delay until its scroll ends, so the clock goes on in 16 ms
	 * frames and each frame runs a bounded number of the tasks that are due.
	 */
	static void pullToRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame) throws InterruptedException {
		org.robolectric.shadows.ShadowLooper looper = shadowOf(android.os.Looper.getMainLooper());
		frame.autoRefresh();
		long end = System.currentTimeMillis() + 10000;
		while ((frame.isRefreshing() || !looper.isIdle()) && System.currentTimeMillis() < end) {
			org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
			for (int i = 0; i < 100 && !looper.isIdle(); i++) {
				looper.runOneTask();
			}
			Thread.sleep(5); // the answer comes on another thread
		}
	}

	/** Taps a button of the dialog shown last. */
	static void tapInDialog(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(id).performClick();
	}
}
