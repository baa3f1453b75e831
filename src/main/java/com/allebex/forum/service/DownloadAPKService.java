/*
 * Shows the progress of an app update download in an ongoing notification. onStartCommand builds
 * the notification's custom view and builder, then starts mUpdate on the main-thread handler.
 * mUpdate reads the shared static CheckUpdate.progress every 500 ms, redraws the text and bar, and
 * reposts itself. Once progress reaches 100 it cancels the notification and stops the service, and
 * onDestroy removes any pending post so the loop ends with the service.
 */
package com.allebex.forum.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.allebex.forum.R;
import com.allebex.forum.utils.CheckUpdate;

/**
 * 后台下载：CheckUpdate 的下载在后台继续时，用通知栏显示它的进度（CheckUpdate.progress），下载完成后关闭通知并停止服务。
 */
public class DownloadAPKService extends Service {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "download";

	/**
	 * Created when the service is constructed, so it posts to the main thread's looper.
	 */
	private final Handler mHandler = new Handler();
	private NotificationManager mNotificationManager;
	private RemoteViews mViews;
	private Notification.Builder mBuilder;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mViews = new RemoteViews(getPackageName(), R.layout.notification_version);
		mViews.setTextViewText(R.id.n_title, getString(R.string.app_name));
		// Notification channels exist from API 26, where the builder must name a channel; older
		// releases use the channel-less constructor.
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.updateDownloadMessage), NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			mBuilder = new Notification.Builder(this);
		}
		mBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setContent(mViews).setOngoing(true);
		mHandler.post(mUpdate);
		// Not recreated after the process is killed, so polling stops with it.
		return START_NOT_STICKY;
	}

	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			int progress = CheckUpdate.progress;
			// Example: progress 42 shows the message followed by "42%", with the bar at 42 of 100,
			// and polls again in 500 ms. Any value of 100 or more ends the loop.
			if (progress >= 100) {
				mNotificationManager.cancel(NOTIFICATION_ID);
				stopSelf();
				return;
			}
			mViews.setTextViewText(R.id.n_text, getString(R.string.updateDownloadMessage) + " " + progress + "%");
			mViews.setProgressBar(R.id.n_progress, 100, progress, false);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			mHandler.postDelayed(this, 500);
		}
	};

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mUpdate);
		super.onDestroy();
	}
}
