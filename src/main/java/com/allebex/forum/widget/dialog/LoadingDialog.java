/*
 * Shows a dialog built from a loading layout with one message line, and can close it after a
 * delay. The constructor inflates the layout and creates the dialog once. setTxt changes or hides
 * the message, and show displays the dialog; when autoHide is on, show also schedules hide after
 * hideTime seconds.
 */
package com.allebex.forum.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.allebex.forum.R;

public class LoadingDialog {

	private Activity context;
	private Dialog dialog;
	private Display display;

	private double density;
	private TextView mTxt;
	private boolean autoHide = false;
	/**
	 * Counted in seconds: show multiplies it by 1000, so the default of 2 gives a 2000 ms delay.
	 */
	private int hideTime = 2;

	public LoadingDialog(Activity context) {
		this.context = context;

		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.vw_loading_dialog, null);
		mTxt = (TextView) view.findViewById(R.id.tv_loadingmsg);
		dialog = new Dialog(context, R.style.TipDialogStyle);
		dialog.setContentView(view);
	}

	public boolean isAutoHide() {
		return autoHide;
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}

	public int getHideTime() {
		return hideTime;
	}

	public void setHideTime(int hideTime) {
		this.hideTime = hideTime;
	}

	public void setTxt(int source) {
		// A resource id of 0 is treated as no text and hides the message line instead of looking
		// up a string.
		if (source == 0) {
			mTxt.setVisibility(View.GONE);
		} else {
			mTxt.setText(source);
			mTxt.setVisibility(View.VISIBLE);
		}
	}

	public void setTxt(String text) {
		if (TextUtils.isEmpty(text)) {
			mTxt.setVisibility(View.GONE);
		} else {
			mTxt.setText(text);
			mTxt.setVisibility(View.VISIBLE);
		}
	}

	public void hide() {
		dialog.cancel();
	}

	public void show() {
		dialog.show();
		if (isAutoHide()) {
			// 延迟关闭
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					// Any exception thrown while cancelling the dialog is caught and ignored, so
					// the delayed close never propagates an error.
					try {
						hide();
					} catch (Exception e) {
					}
				}
			};
			handler.postDelayed(runnable, hideTime * 1000);// 打开定时器
		}
	}
}
