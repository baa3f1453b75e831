// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.http.HttpHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images (http(s) URLs, file:// URIs or file paths) on background threads and shows them on a
 * view: setImageBitmap for an ImageView, the background for any other view.
 */
public class BitmapUtils {
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BitmapUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Latest request per view (touched on the main thread only), so stale loads are dropped. */
	private final Map<View, Object> pending = new WeakHashMap<View, Object>();
	/**
	 * This stub keeps only this 8 MB in-memory cache per BitmapUtils object, so a new object
	 * fetches every image again; xUtils BitmapUtils also keeps a disk cache by default.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void display(final View container, final String uri) {
		if (container == null || uri == null || uri.isEmpty()) {
			return;
		}
		Bitmap cached = cache.get(uri);
		if (cached != null) {
			pending.remove(container);
			show(container, cached);
			return;
		}
		final Object token = new Object();
		pending.put(container, token);
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		final int maxSide = Math.max(Math.max(dm.widthPixels, dm.heightPixels), 480);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(uri, maxSide);
				if (bitmap == null) {
					return;
				}
				cache.put(uri, bitmap);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (pending.get(container) == token) {
							pending.remove(container);
							show(container, bitmap);
						}
					}
				});
			}
		});
	}

	private void show(View view, Bitmap bitmap) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bitmap);
		} else {
			view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
		}
	}

	private static Bitmap load(String uri, int maxSide) {
		try {
			byte[] data;
			String lower = uri.toLowerCase();
			if (lower.startsWith("http://") || lower.startsWith("https://")) {
				HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				try {
					if (conn.getResponseCode() / 100 != 2) {
						return null;
					}
					data = HttpHandler.readAll(conn.getInputStream());
				} finally {
					conn.disconnect();
				}
			} else {
				String path = lower.startsWith("file://") ? uri.substring(7) : uri;
				data = HttpHandler.readAll(new FileInputStream(path));
			}
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int sample = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxSide) {
				sample *= 2;
			}
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (IOException | RuntimeException | OutOfMemoryError e) {
			return null;
		}
	}
}
