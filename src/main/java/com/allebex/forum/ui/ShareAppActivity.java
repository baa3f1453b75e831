/*
 * Shows a share screen whose one button opens an action sheet with two WeiXin targets. Either item
 * calls share with a target code. share registers the WeiXin API on first use and then sends the
 * app name followed by the download page as plain text.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.widget.dialog.ActionSheetDialog;
import com.allebex.forum.wxapi.WeiXinAPIFactory;

/**
 * 分享应用：显示应用的二维码，分享按钮把下载地址分享到微信好友或朋友圈。
 */
public class ShareAppActivity extends BaseActivity {

	/** 应用的下载页 */
	private static final String APP_URL = "http://bbs.forum.example/app/download.html";

	@ViewInject(R.id.title)
	private TextView mTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_app);
		ViewUtils.inject(this);
		mTitle.setText(R.string.share_app);
	}

	@OnClick(R.id.share_btn)
	public void onClick(View view) {
		new ActionSheetDialog(this).builder()
				.addSheetItem("微信好友", ActionSheetDialog.SheetItemColor.Grey, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// Code 0 goes with the 微信好友 item and 1 with 朋友圈. The which argument is
						// ignored because each item has its own listener.
						share(0);
					}
				})
				.addSheetItem("朋友圈", ActionSheetDialog.SheetItemColor.Grey, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						share(1);
					}
				}).show();
	}

	private void share(int towhere) {
		// wxApi is static and filled by registToWeiXin, so whichever screen shares first does the
		// registration and later shares reuse it.
		if (WeiXinAPIFactory.wxApi == null) {
			WeiXinAPIFactory.registToWeiXin(this);
		}
		String text = getString(R.string.app_name) + " " + APP_URL;
		new WeiXinAPIFactory().wxShareRequest(towhere, text, null, text);
	}

	/**
	 * The View parameter gives this the signature a layout's android:onClick needs.
	 */
	public void finish(View view) {
		finish();
	}
}
