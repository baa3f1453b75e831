/*
 * Drives the phone-number step of password recovery. The user enters a number and requests a
 * verification code, then the number and the typed code are passed to the change-password screen.
 * A text watcher enables the request button only when the trimmed input is eleven characters long,
 * and both click paths check again for emptiness and StringUtils.isMobile before acting. The code
 * request goes through the inherited http client, and its callback hides the tip dialog, starts a
 * resend countdown on success and reports the other outcomes with toasts, mostly through mHandler
 * codes. When the change-password screen returns RESULT_OK, the hosting activity is finished.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.dialog.TipDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordMobileFragment extends BaseFragment {

	/**
	 * Request code for the change-password launch in nextStep, matched again in onActivityResult.
	 */
	public static final int INTENT_TO_CHANGE_PASSWORD = 0x01;

	private static FindPasswordMobileFragment fragment;

	private static final int MOBILE_LENGTH = 11;

	/**
	 * onTick overwrites this with the whole seconds remaining and onFinish resets it to 60, so
	 * each new timer starts from the value it holds when it is created.
	 */
	private long leftTime = 60;// 重新获取验证码等待时间
	private CountDownTimer mTimer;// 倒计时
	private String code;

	private FindPasswordActivity parentActivity;
	private TipDialog mTipDialog;

	@ViewInject(R.id.input_mobile)
	private EditText mInputMobile;
	@ViewInject(R.id.input_identify)
	private EditText mInputIdentify;
	@ViewInject(R.id.get_indetify)
	private Button mGetIndetifyBtn;
	@ViewInject(R.id.next_step)
	private Button mNetStepBtn;

	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_findpassword_mobile, container, false);
		// Injection must run before initContentView, because the watcher is attached to
		// mInputMobile, which stays null until ViewUtils fills the @ViewInject fields from this
		// layout.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels an in-flight code request when the screen leaves the foreground; the null check
		// covers the case where no request has been started.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	private void initContentView(View v) {
		// The cast needs the host to be FindPasswordActivity; any other host throws
		// ClassCastException here.
		parentActivity = (FindPasswordActivity) getActivity();
		mInputMobile.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only leading and trailing whitespace is trimmed, so " 13800000000 " enables the
				// button, while the click handler reads the untrimmed text and validates it again.
				String input_mobile = s.toString().trim();
				if (input_mobile.length() != MOBILE_LENGTH) {
					mGetIndetifyBtn.setEnabled(false);
					mGetIndetifyBtn.setBackgroundResource(R.drawable.selector_btn_indetify_disable);
					mGetIndetifyBtn.setTextColor(getResources().getColor(R.color.color_8d8d8d));
				} else {
					mGetIndetifyBtn.setEnabled(true);
					mGetIndetifyBtn.setBackgroundResource(R.drawable.selector_btn_indetify_enable);
					mGetIndetifyBtn.setTextColor(getResources().getColor(R.color.white_ffffff));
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

	public void onGetIdentifyClick() {
		// Checks run in order (empty, format, network), and only when all pass is the dialog shown
		// and the request sent.
		String mobileInput = mInputMobile.getEditableText().toString();
		if (TextUtils.isEmpty(mobileInput)) {
			Helper.showShortToast(parentActivity, R.string.input_mobile);
		} else if (!StringUtils.isMobile(mobileInput)) {
			Helper.showShortToast(parentActivity, "请填写正确的手机号码");
		} else if (!Helper.isNetworkAvailable(parentActivity)) {
			mHandler.sendEmptyMessage(-1);
		} else {
			// The dialog is built once and reused on later taps; auto-hide is off so it stays
			// until a callback hides it.
			if (mTipDialog == null) {
				mTipDialog = new TipDialog(parentActivity);
				mTipDialog.getTxt().setText(R.string.get_code_loading);
				mTipDialog.setAutoHide(false);
			}
			mTipDialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mzid", "0042");
			params.addQueryStringParameter("mobile", mobileInput);
			params.addQueryStringParameter("type", "findpwd");
			// The handle is kept in httpHandler so onPause can cancel this request.
			httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params, new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (mTipDialog != null) {
						mTipDialog.hide();
					}
					String response = responseInfo.result;
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							// The message is read before status is checked, so a response without
							// "message" throws into the catch and posts 17 even when status is 1.
							String message = json.getString("message");
							if (json.getInt("status") == 1) {
								// Uses the current leftTime as the total: with 60, the timer runs
								// 60000 ms and ticks every 1000 ms; 45500 ms left shows 45 because
								// the division truncates.
								mTimer = new CountDownTimer(leftTime * 1000, 1000) {

									@Override
									public void onTick(long millisUntilFinished) {
										leftTime = millisUntilFinished / 1000;
										mGetIndetifyBtn.setText("剩余" + leftTime + "秒");
										// Disabling on every tick keeps the button off during the
										// countdown, even if editing the number lets the text
										// watcher re-enable it.
										mGetIndetifyBtn.setEnabled(false);
									}

									@Override
									public void onFinish() {
										// Resetting here makes the next successful request count
										// down from a full minute.
										leftTime = 60;
										mGetIndetifyBtn.setText(R.string.get_identify);
										mGetIndetifyBtn.setEnabled(true);
									}
								};
								mTimer.start();
								mHandler.sendEmptyMessage(16);
							} else {
								// Any status other than 1 shows the server's own message directly,
								// not through mHandler.
								Helper.showLongToast(parentActivity, message);
							}
						} catch (JSONException e) {
							e.printStackTrace();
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
					mHandler.sendEmptyMessage(17);
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {

				}
			});
		}
	}

	private void nextStep() {
		// Same phone validation as the code request but without the network check; the code field
		// only has to be non-empty.
		String mobileInput = mInputMobile.getEditableText().toString();
		if (TextUtils.isEmpty(mobileInput)) {
			Helper.showShortToast(parentActivity, R.string.input_mobile);
		} else if (!StringUtils.isMobile(mobileInput)) {
			Helper.showShortToast(parentActivity, "请填写正确的手机号码");
		} else {
			String codeInput = mInputIdentify.getEditableText().toString();
			if (TextUtils.isEmpty(codeInput)) {
				Helper.showShortToast(parentActivity, R.string.input_identify);
			} else {
				Intent intent = new Intent(parentActivity, ChangePasswordActivity.class);
				intent.putExtra("mobile", mobileInput);
				intent.putExtra("code", codeInput);
				// Launched from the fragment so that the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(intent, INTENT_TO_CHANGE_PASSWORD);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both values must match; a cancelled or failed change leaves the recovery screen open.
		if (resultCode == Activity.RESULT_OK && requestCode == INTENT_TO_CHANGE_PASSWORD) {
			parentActivity.finish();
		}
	}

	// -1: no network, 16: code sent, 17: request or parse failed, 19: empty response
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 17 and 19 fall through to the same failure toast.
			case 17:
			case 19:
				Helper.showLongToast(parentActivity, R.string.get_code_fail);
				break;
			case -1:
				Helper.showLongToast(parentActivity, R.string.network_noconnect);
				break;
			case 16:
				Helper.showShortToast(parentActivity, R.string.get_code_success);
				break;
			}
		}
	};
}
