/*
 * Builds the bottom share sheet for a thread. One listener serves all four buttons: it always
 * dismisses first, and cancel stops there. Copy link puts the thread's web address on the
 * clipboard. Both WeiXin buttons send the subject plus the address.
 */
package com.allebex.forum.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.allebex.forum.R;
import com.allebex.forum.model.ThreadInfo;
import com.allebex.forum.wxapi.WeiXinAPIFactory;

/**
 * 分享面板（vw_share_dialog）：微信好友、朋友圈、复制链接。
 */
public class DialogUtils {

	/** 帖子的网页地址 */
	private static final String THREAD_URL = "http://bbs.forum.example/forum.php?mod=viewthread&tid=";

	/**
	 * The thread may still be loading (null); the sheet then shares nothing and says so.
	 */
	public static void showShareDialog(final Activity activity, final ThreadInfo thread) {
		// The style, bottom gravity and full-width layout make the dialog appear as a sheet across
		// the bottom of the screen.
		final Dialog dialog = new Dialog(activity, R.style.ActionSheetDialogStyle);
		dialog.setContentView(R.layout.vw_share_dialog);
		dialog.getWindow().setGravity(Gravity.BOTTOM);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (v.getId() == R.id.btn_cancel) {
					return;
				}
				// Checked after the cancel test, so cancelling a null thread shows no toast.
				if (thread == null) {
					Helper.showShortToast(activity, "无法找到帖子");
					return;
				}
				String url = THREAD_URL + thread.getTid();
				if (v.getId() == R.id.btn_copy_link) {
					ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					// The subject is used as the clip label; the text is the address only.
					clipboard.setPrimaryClip(ClipData.newPlainText(thread.getSubject(), url));
					Helper.showShortToast(activity, "链接已复制");
				} else {
					if (WeiXinAPIFactory.wxApi == null) {
						WeiXinAPIFactory.registToWeiXin(activity);
					}
					// btn_weixin maps to 0; btn_weixin_circle, the only other button left, maps to
					// 1.
					new WeiXinAPIFactory().wxShareRequest(v.getId() == R.id.btn_weixin ? 0 : 1,
							thread.getSubject() + " " + url, null, thread.getSubject());
				}
			}
		};
		dialog.findViewById(R.id.btn_weixin).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_weixin_circle).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_copy_link).setOnClickListener(listener);
		dialog.findViewById(R.id.btn_cancel).setOnClickListener(listener);
		dialog.show();
	}
}
