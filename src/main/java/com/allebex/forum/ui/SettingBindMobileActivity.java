/*
 * Binds a phone number to the signed-in account in two network steps: request a verification code,
 * then submit it. Typing an 11-character number enables the code button. onGetIdentifyClick
 * validates the number, requests a code and, on success, starts a countdown that keeps the button
 * disabled. bindMobile sends the number, the entered code and the access token. On success,
 * mHandler waits DELAY_TIME, stores the number on the cached user, sets RESULT_OK and finishes.
 * Every outcome shows the warning or info view, and a delayed message to mHandler hides it again.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingBindMobileActivity extends BaseActivity {
	/**
	 * Milliseconds a warning or info message stays visible before mHandler hides it. It is also
	 * how long the bind-success message shows before the screen closes.
	 */
	private static final int DELAY_TIME = 2000;

	/**
	 * Message codes for mHandler. All three hide both message views, and only HIDE_VIEW_SUCCESS
	 * also saves the number and closes the screen.
	 */
	private static final int HIDE_VIEW_ERROR = 999;
	private static final int HIDE_VIEW_SUCCESS = 1000;
	private static final int HIDE_INDETIGY_VIEW_SUCCESS = 1001;

	@ViewInject(R.id.left)
	private Button mTitlebarLeft;
	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;
	@ViewInject(R.id.right)
	private Button mTitlebarRight;

	@ViewInject(R.id.warn_view)
	private TextView mWarnView;

	@ViewInject(R.id.info_view)
	private TextView mInfoView;

	@ViewInject(R.id.input_mobile)
	private EditText mMoboleEditText;
	@ViewInject(R.id.input_identify)
	private EditText mIdentifyEditText;
	@ViewInject(R.id.get_indetify)
	private Button mGetIndetifyBtn;

	private LoadingDialog mLoadingDialog;
	private CountDownTimer mTimer;
	/**
	 * Seconds left on the code countdown. Each tick overwrites it and onFinish resets it to 60, so
	 * a new timer starts from whatever value it holds when a code is sent.
	 */
	private long leftTime = 60;
	private String code;
	/**
	 * Set in bindMobile and read later by mHandler on success to update the stored user, so it
	 * holds the number that was actually submitted.
	 */
	private String mobile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_mobile);
		// Must run after setContentView so the @ViewInject fields resolve against the inflated
		// layout and the @OnClick method is wired; until then every view field is null.
		ViewUtils.inject(this);

		initContentView();
	}

	private void initContentView() {
		mTitlebarTitle.setText(R.string.bind_mobile);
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
				String mobileInput = s.toString().trim();
				// Only the length of the trimmed text is checked here, so "1380013800 " counts as
				// 11 but "138 0013 8000" does not. The real format check is StringUtils.isMobile
				// on click, which receives the untrimmed text.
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

	/**
	 * One handler for both buttons, dispatched by view id. Binding checks connectivity first;
	 * requesting a code does not.
	 */
	@OnClick({ R.id.bind, R.id.get_indetify })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bind:
			if (Helper.isNetworkAvailable(getApplicationContext())) {
				bindMobile();
			} else {
				mWarnView.setText(R.string.network_noconnect);
				Helper.showView(mWarnView);
				// Same pattern used throughout: set the text, show the view, then schedule
				// HIDE_VIEW_ERROR after DELAY_TIME.
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			}
			break;
		case R.id.get_indetify:
			onGetIdentifyClick();
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels the most recent request, whichever of the two it was, because both assign their
		// handle to the same inherited httpHandler field.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The timer exists only after a successful code request, hence the null check. Cancelling
		// keeps onTick and onFinish from touching the button after destroy.
		if (null != mTimer) {
			mTimer.cancel();
		}
	}

	/**
	 * Rejects an empty or badly formed number with a toast before any request is made. Otherwise
	 * it shows the loading dialog and sends the code request.
	 */
	public void onGetIdentifyClick() {
		String mobileInput = mMoboleEditText.getEditableText().toString();
		if (TextUtils.isEmpty(mobileInput)) {
			Helper.showShortToast(getApplicationContext(), "请填写要绑定的手机号码");
			return;
		}

		if (!StringUtils.isMobile(mobileInput)) {
			Helper.showShortToast(getApplicationContext(), "请填写正确的手机号码");
			return;
		}

		// Created lazily and shared by both requests; each request only changes its text.
		if (null == mLoadingDialog) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setTxt("正在发送验证码...");
		mLoadingDialog.show();

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0042");
		params.addQueryStringParameter("mobile", mobileInput);
		params.addQueryStringParameter("type", "binding");
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/api/index.php",
				params, new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mLoadingDialog.hide();
						String response = responseInfo.result;

						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								// Status 1 means the code was sent. Any other value reads
								// "message", and a missing key throws JSONException, which ends in
								// the same catch as malformed JSON.
								if (status == 1) {
									mInfoView.setText("验证码已发送");
									Helper.showView(mInfoView);
									mHandler.sendEmptyMessageDelayed(
											HIDE_INDETIGY_VIEW_SUCCESS,
											DELAY_TIME);

									// Counts down leftTime seconds in 1-second ticks. For example,
									// leftTime 60 gives 60000 ms; a tick at 59000 ms left sets
									// leftTime to 59 and shows that count on the button.
									mTimer = new CountDownTimer(
											leftTime *1000, 1000) {
										@Override
										public void onTick(
												long millisUntilFinished) {
											leftTime = (millisUntilFinished / 1000);
											mGetIndetifyBtn.setText("剩余"
													+ leftTime + "秒");
											// Re-disabled on every tick because the text watcher
											// enables the button again whenever the number field
											// holds 11 characters.
											mGetIndetifyBtn.setEnabled(false);
										}

										@Override
										public void onFinish() {
											// Restores the button label and its enabled state, and
											// resets leftTime to 60 so the next request counts a
											// full minute.
											mWarnView.setText("验证码超时，请重试");
											leftTime = 60;
											Helper.showView(mWarnView);
											mHandler.sendEmptyMessageDelayed(
													HIDE_VIEW_ERROR, DELAY_TIME);

											mGetIndetifyBtn
													.setText(R.string.get_identify);
											mGetIndetifyBtn.setEnabled(true);
										}
									};
									mTimer.start();
								} else {
									String message = json.getString("message");
									if (TextUtils.isEmpty(message)) {
										// An empty server message falls back to the generic
										// failure string.
										mWarnView.setText(R.string.get_code_fail);
									} else {
										mWarnView.setText(message);
									}
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(
											HIDE_VIEW_ERROR, DELAY_TIME);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mWarnView.setText(R.string.get_code_fail);
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(
										HIDE_VIEW_ERROR, DELAY_TIME);
							}
						} else {
							mWarnView.setText(R.string.get_code_fail);
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
									DELAY_TIME);
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mLoadingDialog != null) {
							mLoadingDialog.hide();
						}

						mWarnView.setText(R.string.get_code_fail);
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
								DELAY_TIME);
					}
				});
	}

	/**
	 * Validates the number and the code, then submits both with the access token. The captured
	 * number stays in the mobile field for mHandler to use after success.
	 */
	private void bindMobile() {
		mobile = mMoboleEditText.getEditableText().toString();
		if (TextUtils.isEmpty(mobile)) {
			Helper.showShortToast(getApplicationContext(), "请填写要绑定的手机号码");
			return;
		}

		if (!StringUtils.isMobile(mobile)) {
			Helper.showShortToast(getApplicationContext(), "请填写正确的手机号码");
			return;
		}

		String codeInput = mIdentifyEditText.getEditableText().toString();
		if (TextUtils.isEmpty(codeInput)) {
			Helper.showShortToast(getApplicationContext(), "请填写验证码");
			return;
		}

		if (null == mLoadingDialog) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setTxt("");
		mLoadingDialog.show();

		Log.e("sefsef", "!111");

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0057");
		// The server ties the binding to the signed-in account through this token.
		params.addQueryStringParameter("token", mApp.getAccessTokenManager()
				.getAccessToken());
		params.addQueryStringParameter("mobile", mobile);
		params.addQueryStringParameter("code", codeInput);
		params.addQueryStringParameter("type", "binding");
		Log.e("sefsef", mobile);
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/api/index.php",
				params, new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (mLoadingDialog != null) {
							mLoadingDialog.hide();
						}

						String response = responseInfo.result;
						Log.e("response", response);
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								// Success shows the info view and defers the save-and-close to
								// HIDE_VIEW_SUCCESS, so the user sees the message for DELAY_TIME
								// first.
								if (status == 1) {
									mInfoView.setText("绑定手机成功");
									Helper.showView(mInfoView);
									mHandler.sendEmptyMessageDelayed(
											HIDE_VIEW_SUCCESS, DELAY_TIME);
								} else {
									String message = json.getString("message");
									if (TextUtils.isEmpty(message)) {
										mWarnView.setText("绑定手机失败");
									} else {
										mWarnView.setText(message);
									}
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(
											HIDE_VIEW_ERROR, DELAY_TIME);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mWarnView.setText("绑定手机失败");
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(
										HIDE_VIEW_ERROR, DELAY_TIME);
							}
						} else {
							mWarnView.setText("绑定手机失败");
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
									DELAY_TIME);
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (mLoadingDialog != null) {
							mLoadingDialog.hide();
						}

						mWarnView.setText("绑定手机失败");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
								DELAY_TIME);
					}
				});
	}

	/**
	 * Created on the main thread, so its delayed messages run there and may touch views. Pending
	 * messages are not removed in onDestroy.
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

			case HIDE_INDETIGY_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;

			case HIDE_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);

				// The number is written to the cached user and persisted through storeAccessToken
				// only when a user is cached. RESULT_OK is set either way.
				if (null != mApp.getAccessTokenManager().getUser()) {
					mApp.getAccessTokenManager().getUser().setMobile(mobile);

					mApp.getAccessTokenManager().storeAccessToken(
							mApp.getAccessTokenManager().getUser());
				}

				setResult(RESULT_OK);

				finish();
				break;
			}
		}
	};

	/**
	 * Takes a View so it matches a click callback signature; it simply closes the screen without
	 * setting a result.
	 */
	public void finish(View view) {
		finish();
	}

}
