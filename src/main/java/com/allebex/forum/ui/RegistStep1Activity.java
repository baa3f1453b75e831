/*
 * Runs the first registration step: the user enters a mobile number, requests an SMS verification
 * code and types it in, then the number and code go to RegistStep2Activity. The access_token,
 * openid and type extras received at launch pass through to step two. When step two returns
 * RESULT_OK, its extras go back to this screen's caller and this screen closes. Errors appear in
 * mWarnView and are hidden by a delayed HIDE_VIEW_ERROR message on mHandler. A CountDownTimer
 * shows the code's remaining time on the request button, and leftTime carries that time from one
 * timer to the next.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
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
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.dialog.TipDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistStep1Activity extends BaseActivity {

	/**
	 * Milliseconds a warning stays visible before HIDE_VIEW_ERROR hides it.
	 */
	private static final int DELAY_TIME = 2000;
	private static final int HIDE_VIEW_ERROR = 999;
	private static final int HIDE_VIEW_SUCCESS = 1000;
	/**
	 * Request code for the step-two activity, matched in onActivityResult.
	 */
	private static final int REGIST_STEP_2 = 600;
	
	@ViewInject(R.id.left)
	private Button mTitlebarLeft;

	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;

	@ViewInject(R.id.right)
	private Button mTitlebarRight;

	@ViewInject(R.id.input_mobile)
	private EditText mMoboleEditText;

	@ViewInject(R.id.get_indetify)
	private Button mGetIndetifyBtn;

	@ViewInject(R.id.input_identify)
	private EditText mIdentifyEditText;

	@ViewInject(R.id.next_step)
	private Button mNextBtn;

	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	
	@ViewInject(R.id.info_view)
	private TextView mInfoView;

	private TipDialog mTipDialog;

	private CountDownTimer mTimer; // 获取验证码倒计时
	private String code; // 验证码
	/**
	 * Seconds the next countdown starts from. onTick lowers it and only onFinish sets it back to
	 * 60, so a timer cancelled at 37 seconds leaves the next one starting at 37.
	 */
	private long leftTime = 60; // 验证码有效期长度
	
	private String access_token;

	private String openid;
	
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step1);

		ViewUtils.inject(this);

		// Each may be null if the launching intent lacks it; all three are forwarded unchanged.
		access_token = getIntent().getStringExtra("access_token");
		openid = getIntent().getStringExtra("openid");
		type = getIntent().getStringExtra("type");
		
		initContentView();
	}

	/**
	 * Cancels an in-flight code request when the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	private void initContentView() {
		mTitlebarTitle.setText(R.string.regist);

		mMoboleEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enables the button only at exactly 11 characters after trimming the ends; for
				// example, " 13800000000 " trims to 11 and enables it. The click handlers then
				// check the untrimmed text with StringUtils.isMobile.
				String mobileInput = s.toString().trim();
				if (mobileInput.length() != 11) {
					mGetIndetifyBtn.setEnabled(false);
					mGetIndetifyBtn
							.setBackgroundResource(R.drawable.selector_btn_indetify_disable);
					mGetIndetifyBtn.setTextColor(getResources().getColor(
							R.color.color_8d8d8d));
				} else {
					mGetIndetifyBtn.setEnabled(true);
					mGetIndetifyBtn
							.setBackgroundResource(R.drawable.selector_btn_indetify_enable);
					mGetIndetifyBtn.setTextColor(getResources().getColor(
							R.color.white_ffffff));
				}
			}
		});

	}

	@OnClick({ R.id.get_indetify, R.id.next_step })
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.get_indetify:
			onGetIdentifyClick();
			break;

		case R.id.next_step:
			nextStep();
			break;

		}
	}

	/**
	 * 获取手机验证码
	 */
	public void onGetIdentifyClick() {
		// The checks run in order: empty, format, then network. The first failure shows its
		// warning, schedules the hide and returns without sending a request.
		final String mobileInput = mMoboleEditText.getEditableText().toString();
		if (TextUtils.isEmpty(mobileInput)) {
			mWarnView.setText(R.string.input_mobile);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}

		if (!StringUtils.isMobile(mobileInput)) {
			mWarnView.setText("请填写正确的手机号码");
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

		// The dialog is built once and reused; auto-hide is off, so it stays up until a callback
		// hides it.
		if (mTipDialog == null) {
			mTipDialog = new TipDialog(this);
			mTipDialog.getTxt().setText(R.string.get_code_loading);
			mTipDialog.setAutoHide(false);
		}
		mTipDialog.show();

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0042");
		params.addQueryStringParameter("mobile", mobileInput);
		params.addQueryStringParameter("type", "create");
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://bbs.forum.example/app/index.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						if (mTipDialog != null) {
							mTipDialog.hide();
						}

						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// "message" is read before "status", so a reply without it throws
								// JSONException and ends in message 17 even when status is 1.
								String msg = json.getString("message");
								
								int status = json.getInt("status");
								if (status == 1) {
									// The data object only has to exist; a status-1 reply without
									// it also ends in message 17 and starts no timer.
									json.getJSONObject("data");
									
									// Cancelling first keeps two timers from writing to the button
									// at once.
									if (mTimer != null) {
										mTimer.cancel();
									}
									// Counts down from leftTime seconds in one-second ticks; for
									// example, 60 gives 60000 ms.
									mTimer = new CountDownTimer(leftTime * 1000,
											1000) {

										@Override
										public void onTick(long millisUntilFinished) {
											// Integer division floors, so 59400 ms left shows 59;
											// storing it lets a later timer resume from this
											// value.
											leftTime = millisUntilFinished / 1000;
											mGetIndetifyBtn.setText("剩余"
													+ leftTime + "秒");
										}

										@Override
										public void onFinish() {
											// On expiry it shows a timeout warning, resets
											// leftTime to 60 and restores the button label.
											mWarnView.setText("验证码超时，请重试");
											leftTime = 60;
											Helper.showView(mWarnView);
											mHandler.sendEmptyMessageDelayed(
													HIDE_VIEW_ERROR, DELAY_TIME);
											mGetIndetifyBtn
													.setText(R.string.get_identify);

										}
									};
									mTimer.start();

								} else {
									// For any status other than 1, the server's message is shown
									// as a toast instead of in the warning view.
									Helper.showLongToast(RegistStep1Activity.this, msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// Code 17 marks a parse failure; 19 below marks an empty body, and
								// mHandler treats both the same way.
								mHandler.sendEmptyMessage(17);
							}
						} else {
							mHandler.sendEmptyMessage(19);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

						if (mTipDialog != null) {
							mTipDialog.hide();
						}
						// An HTTP failure also reports 17 after hiding the dialog.
						mHandler.sendEmptyMessage(17);
					}
				});
	}

	/**
	 * 下一步
	 */
	private void nextStep() {
		// Validates the number again, since it may have changed after the code was requested.
		String mobileInput = mMoboleEditText.getEditableText().toString();
		if (TextUtils.isEmpty(mobileInput)) {
			mWarnView.setText(R.string.input_mobile);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}

		if (!StringUtils.isMobile(mobileInput)) {
			mWarnView.setText("请填写正确的手机号码");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		String codeInput = mIdentifyEditText.getEditableText().toString();

		if (TextUtils.isEmpty(codeInput)) {
			mWarnView.setText(R.string.input_identify);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		} else if (codeInput.length() != 6) {
			mWarnView.setText("验证码不正确");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}

		// Stops the countdown but leaves leftTime at its current value for the next request.
		if (mTimer != null) {
			mTimer.cancel();
			mGetIndetifyBtn.setText(R.string.get_identify);
		}
		Intent intent = new Intent(this, RegistStep2Activity.class);
		intent.putExtra("mobile", mobileInput);
		intent.putExtra("code", codeInput);
		intent.putExtra("access_token", access_token);
		intent.putExtra("openid", openid);
		intent.putExtra("type", type);
		// Started for a result so that onActivityResult can close this screen once step two
		// succeeds.
		startActivityForResult(intent, REGIST_STEP_2);
	}

	private Handler mHandler = new Handler() {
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
				break;
			// Both request-failure codes show the same retry warning and post the delayed hide
			// through this handler.
			case 17:
			case 19:
				mWarnView.setText("获取验证码失败，请重试");
				Helper.showView(mWarnView);
				sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}

		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 equals RESULT_OK, so cancelled or other results leave this screen open. On success it
		// forwards step two's three extras to this screen's caller, and it still reports RESULT_OK
		// when there is no data.
		if (resultCode == -1) {
			switch (requestCode) {
			case REGIST_STEP_2:
				if (data != null) {
					Intent intent = new Intent();
					intent.putExtra("access_token", data.getStringExtra("access_token"));
					intent.putExtra("openid", data.getStringExtra("openid"));
					intent.putExtra("type", data.getStringExtra("type"));
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_OK);
				}

				finish();
				break;
			}
		}
	}
	
	/**
	 * Takes a View argument so a view click can close the screen.
	 */
	public void finish(View view) {
		finish();
	}

}
