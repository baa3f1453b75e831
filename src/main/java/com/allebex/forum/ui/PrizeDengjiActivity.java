/*
 * Registration form that checks that name, phone and qq are filled in, then submits them with the
 * remark, the access token and the lid from the launching intent. A progress dialog covers the
 * request. The result is shown in the info or warning text view, and mHandler hides it after
 * DELAY_TIME. On success the handler also returns RESULT_OK and closes the page.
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

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description 抽奖活动登记页面
 *
 */
public class PrizeDengjiActivity extends BaseActivity {

	/**
	 * Milliseconds a warning or result message stays visible before mHandler hides it.
	 */
	private static final int DELAY_TIME = 2000;
	/**
	 * HIDE_VIEW_ERROR only hides the messages; HIDE_VIEW_SUCCESS also returns RESULT_OK and closes
	 * the page.
	 */
	private static final int HIDE_VIEW_ERROR = 999;
	private static final int HIDE_VIEW_SUCCESS = 1000;

	/** 页面顶部栏 标题栏 */
	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;

	/** 输入姓名 */
	@ViewInject(R.id.dengji_name)
	private EditText mEtDengjiName;
	/** 输入电话 */
	@ViewInject(R.id.dengji_phone)
	private EditText mEtDengjiPhone;
	/** 输入qq */
	@ViewInject(R.id.dengji_qq)
	private EditText mEtDengjiQQ;
	/** 输入备注 */
	@ViewInject(R.id.dengji_remark)
	private EditText mEtDengjiRemark;

	/** 提示 网络请求 */
	private TipDialog mTipDialog;
	/** 登记结果 */
	private TipDialog mResultDialog;
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	@ViewInject(R.id.info_view)
	private TextView mInfoView;
	/**
	 * lid comes from the launching intent, defaults to 0 when the extra is absent, and is sent
	 * with the registration.
	 */
	private int lid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prize_dengji);
		ViewUtils.inject(this);
		lid = getIntent().getIntExtra("lid", 0);
		initContentView();
	}

	private void initContentView() {
		mTitlebarTitle.setText("登记");
	}

	/**
	 * 页面顶部栏 标题栏，返回按钮点击
	 * 
	 * @param view
	 */
	public void finish(View view) {
		finish();
	}

	/**
	 * Checks name, phone and qq in that order. The first empty field shows its warning, schedules
	 * the hide and stops via break, so only one warning shows at a time. The remark may be empty.
	 */
	@OnClick(R.id.dengji)
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.dengji:
			// 点击登记
			String input_name = mEtDengjiName.getText().toString().trim();
			if (TextUtils.isEmpty(input_name)) {
				mWarnView.setText("请输入姓名");
				
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}
			String input_phone = mEtDengjiPhone.getText().toString().trim();
			if (TextUtils.isEmpty(input_phone)) {
				mWarnView.setText("请输入电话");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}
			String input_qq = mEtDengjiQQ.getText().toString().trim();
			if (TextUtils.isEmpty(input_qq)) {
				mWarnView.setText("请输入qq信息");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}
			String input_remark = mEtDengjiRemark.getText().toString().trim();

			// Sends only when a network is available; otherwise a short toast is shown and the
			// form stays as it is.
			if (Helper.isNetworkAvailable(getApplicationContext())) {
				dengji(input_name, input_phone, input_qq, input_remark);
			} else {
				Helper.showShortToast(getApplicationContext(),
						R.string.network_noconnect);
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a request still in progress when the page is destroyed.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * 登记
	 */
	private void dengji(String name, String phone, String qq, String remark) {
		// The progress dialog is built once and reused on later taps; auto-hide is off, so it
		// stays until a callback hides it.
		if (mTipDialog == null) {
			mTipDialog = new TipDialog(this);
			mTipDialog.getTxt().setText("登记中...");
			mTipDialog.setAutoHide(false);
		}
		mTipDialog.show();

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0062");
		// The access token is sent on every registration.
		params.addQueryStringParameter("token", mApp.getAccessTokenManager()
				.getAccessToken());
		params.addQueryStringParameter("lid", String.valueOf(lid));
		// name and remark pass through URLEncoder before being added, while qq and phone are added
		// as typed.
		params.addQueryStringParameter("name", URLEncoder.encode(name));
		params.addQueryStringParameter("qq", qq);
		params.addQueryStringParameter("phone", phone);
		params.addQueryStringParameter("remark", URLEncoder.encode(remark)); 
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://forum.example/app/index.php", params, new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						mTipDialog.hide();
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");
								// Status 1 shows the success text and schedules HIDE_VIEW_SUCCESS,
								// which closes the page after DELAY_TIME. Any other status shows
								// the server's message, or a fixed failure text when that message
								// is empty.
								if (status == 1) {
									// success
									mInfoView.setText("登记成功");
									Helper.showView(mInfoView);
									mHandler.sendEmptyMessageDelayed(
											HIDE_VIEW_SUCCESS, DELAY_TIME);
									
								} else {
									String message = json.getString("message");
									if (TextUtils.isEmpty(message)) {
										mWarnView.setText("登记失败,请重试");
									} else {
										mWarnView.setText(message);
									}
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
											DELAY_TIME);
								}
							} catch (JSONException e) {
								// Malformed JSON, or a missing status or message key, shows the
								// same fixed failure text.
								e.printStackTrace();
								
								mWarnView.setText("登记失败,请重试");
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
										DELAY_TIME);
							}
						} else {
							mWarnView.setText("登记失败,请重试");
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
									DELAY_TIME);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mTipDialog.hide();
						mWarnView.setText("登记失败,请重试");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
								DELAY_TIME);
					}
				});
	}
	
	
	/**
	 * Delayed messages from the form and the request callbacks end here; both cases hide both text
	 * views.
	 */
	private Handler mHandler = new Handler(){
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
			}
		};
	};

}
