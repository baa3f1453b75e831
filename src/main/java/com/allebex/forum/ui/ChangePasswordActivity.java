/*
 * Sets a new password for a mobile number, using the verification code passed in the Intent. A
 * submit tap runs findPasswordByMobile, which checks that both entries are non-empty after
 * trimming, that they match and that the network is up, then sends mobile, both passwords and
 * code. Warnings go to mWarnView and success to mInfoView, and mHandler hides both views
 * DELAY_TIME ms later; on success it also returns RESULT_OK and closes the screen.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.TipDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
	/**
	 * what values for mHandler, posted after DELAY_TIME milliseconds.
	 */
	private static final int HIDE_VIEW_ERROR = 999;
	private static final int HIDE_VIEW_SUCCESS = 1000;
	@ViewInject(R.id.title)
	private TextView topbarTitle;
	@ViewInject(R.id.input_password)
	private EditText mPasswordText;
	@ViewInject(R.id.input_password1)
	private EditText mPassword1Text;
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	@ViewInject(R.id.info_view)
	private TextView mInfoView;
	private TipDialog mTipDialog;
	private static final int DELAY_TIME = 2000;
	/**
	 * Both come from Intent extras and are null when the extra is absent; they are sent unchanged.
	 */
	private String mobile;
	private String code;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		ViewUtils.inject(this);
		mobile = getIntent().getStringExtra("mobile");
		code = getIntent().getStringExtra("code");
		initContentView();
	}

	private void initContentView() {
		topbarTitle.setText("找回密码");
	}

	public void finish(View view){
		finish();
	}
	
	/**
	 * 完成重置密码
	 * 
	 * @param view
	 */
	@OnClick(R.id.submit)
	public void onClick(View view) {
		findPasswordByMobile();
	}

	/**
	 * Both codes hide both message views; only HIDE_VIEW_SUCCESS also sets RESULT_OK and finishes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_VIEW_ERROR:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;
			case HIDE_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a reset request still pending in httpHandler.
		if (httpHandler != null)
			httpHandler.cancel();
	}

	/**
	 * 重置密码
	 * 
	 */
	private void findPasswordByMobile() {
		// trim drops leading and trailing spaces, so " abc " is sent as "abc"; a field of only
		// spaces counts as empty.
		String input_password = mPasswordText.getText().toString().trim();
		if (TextUtils.isEmpty(input_password)) {
			mWarnView.setText("请输入新密码");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		String input_password1 = mPassword1Text.getText().toString().trim();
		if (TextUtils.isEmpty(input_password1)) {
			mWarnView.setText("请输入确认密码");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		// The comparison uses the trimmed values, so "abc" and "abc " count as equal.
		if (!input_password.equals(input_password1)) {
			mWarnView.setText("两次密码不一致");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		if (!Helper.isNetworkAvailable(this)) {
			mWarnView.setText(R.string.network_noconnect);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		// The dialog is reused; with auto-hide off it stays up until a callback hides it.
		if (mTipDialog == null) {
			mTipDialog = new TipDialog(this);
			mTipDialog.getTxt().setText("请稍候...");
			mTipDialog.setAutoHide(false);
		} else {
			mTipDialog.getTxt().setText("请稍候...");
		}
		mTipDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0055");
		params.addQueryStringParameter("mobile", mobile);
		params.addQueryStringParameter("password", input_password);
		params.addQueryStringParameter("password1", input_password1);
		params.addQueryStringParameter("code", code);
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mTipDialog.hide();
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								if (status == 1) {
									mInfoView.setText("密码重置成功");
									Helper.showView(mInfoView);
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
								} else {
									// getString throws when message is missing, which sends
									// control to the catch and its generic warning.
									String message = json.getString("message");
									if (!TextUtils.isEmpty(message)) {
										mWarnView.setText(message);
									} else {
										mWarnView.setText("设置密码失败,请重试");
									}
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
								}
							} catch (JSONException e) {
								mWarnView.setText("设置密码失败,请重试");
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
							}
						} else {
							mWarnView.setText("设置密码失败,请重试");
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mTipDialog.hide();
						mWarnView.setText("设置密码失败,请重试");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}
				});
	}
}
