/*
 * Runs one start of the app on Robolectric's Android. The server process has to be up before the
 * launcher activity starts, because the splash's requests are answered by it on other threads. The
 * launcher class is taken from the package manager's launch intent rather than named. The splash
 * is left to finish by advancing the main looper one second at a time, and the activity it asked
 * for is then built from the intent it recorded. The resulting decor view is drawn into a bitmap,
 * and the visible text tree is printed.
 */
package com.allebex.forum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): Robolectric stands in for the device. It starts the forum server
 * stand-in, launches the manifest's launcher activity, lets the splash run on to the next screen,
 * writes that screen to target/start-screen.png and prints the texts on it. Not part of the test
 * run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestServer.start();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launch intent carries only a class name, so the class is loaded reflectively. The
		// unchecked cast holds as long as the manifest's launcher is an Activity.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> first = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(first, launcher).setup().get();
		// Each poll advances the looper clock by one second so the splash's delayed steps run.
		// await gives up after ten seconds of wall time.
		TestServer.await(() -> {
			TestServer.later(1);
			return splash.isFinishing();
		});
		// Robolectric only records the activity the splash started. Its intent is taken from the
		// shadow and the activity is built here by hand.
		Intent next = shadowOf(splash).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(nextClass, next).setup().get();
		TestServer.later(3); // its first lists load

		View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and with the class's NATIVE graphics
		// mode the canvas drawing produces real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + nextClass.getSimpleName() + "; screen written to " + png.getAbsolutePath());
		printTexts(root);
	}

	/**
	 * Depth-first walk that prints every non-empty TextView text. A view that is not shown ends
	 * the walk for its whole subtree.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
