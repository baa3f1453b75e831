/*
 * Shows a text and an optional image in a Dialog created as soon as the object is made. show opens
 * it and, while autoHide is on, posts hide through a new Handler to run hideTime seconds later;
 * hide cancels the dialog.
 */
package com.allebex.forum.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allebex.forum.R;

/**
 * Tip box built from view_tipdialog: a text and an optional picture. Unless setAutoHide(false)
 * is called it closes itself hideTime seconds after show, like LoadingDialog with auto hide on.
 */
public class TipDialog {

	private Dialog dialog;
	private ImageView mImg;
	private TextView mTxt;
	private boolean autoHide = true;
	/**
	 * In seconds; it is multiplied by 1000 for postDelayed, so 2 gives 2000 ms.
	 */
	private int hideTime = 2;

	public TipDialog(Activity context) {
		View view = LayoutInflater.from(context).inflate(R.layout.view_tipdialog, null);
		mImg = (ImageView) view.findViewById(R.id.tipdialog_img);
		mTxt = (TextView) view.findViewById(R.id.tipdialog_txt);
		dialog = new Dialog(context, R.style.TipDialogStyle);
		dialog.setContentView(view);
	}

	/**
	 * The text is set through this view; there is no separate setter for it.
	 */
	public TextView getTxt() {
		return mTxt;
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
	}

	/**
	 * Shows the drawable above the text.
	 */
	public void setPicURL(int drawableRes) {
		mImg.setImageResource(drawableRes);
		mImg.setVisibility(View.VISIBLE);
	}

	public void hide() {
		dialog.cancel();
	}

	public void show() {
		dialog.show();
		if (autoHide) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Any exception thrown by hide is caught and dropped, so the delayed task
					// never fails.
					try {
						hide();
					} catch (Exception e) {
					}
				}
			}, hideTime * 1000);
		}
	}
}
