/*
 * Shows the user's current gender and lets them pick secret, male or female, submitting the choice
 * to the server at once. The starting value comes from the stored user, or 0 when there is none,
 * and setSelector maps it to a label. A tap stores the new value in gender and calls submit; the
 * reply is shown as a banner. A success reply schedules HIDE_VIEW_SUCCESS, which writes gender
 * into the stored user, returns RESULT_OK and closes the screen.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.allebex.forum.model.User;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingGenderActivity extends BaseActivity {
	
	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	
	@ViewInject(R.id.left)
	private ImageView mTopbarLeft;
	
	@ViewInject(R.id.gender)
	private TextView mGenderView;
	
	@ViewInject(R.id.gender_isselector)
	private TextView mGenderLabel;
	
	@ViewInject(R.id.secret)
	private RelativeLayout mSecretLayout;
	
	@ViewInject(R.id.male)
	private RelativeLayout mMaleLayout;
	
	@ViewInject(R.id.female)
	private RelativeLayout mFemaleLayout;
	
	@ViewInject(R.id.info_view)
	private TextView mInfoView;
	
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	
	/**
	 * Holds the value being submitted; every tap overwrites it before the request, so after a
	 * failure it no longer matches the label until the next success.
	 */
	private int gender = 0;
	private LoadingDialog mLoadingDialog;
	
	private static final int HIDE_VIEW_SUCCESS = 1000;
	private static final int HIDE_VIEW_ERROR = 999;
	private static final int DELAY_TIME = 2000;
	/**
	 * The success case does not hide the dialog, because onSuccess already hid it before
	 * scheduling.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				// The local copy changes only after the server accepted the value; without a
				// stored user the screen still closes with RESULT_OK.
				User user = mApp.getAccessTokenManager().getUser();
				if (user != null) {
					user.setGender(gender);
					mApp.getAccessTokenManager().storeAccessToken(user);
				}
				setResult(RESULT_OK);
				finish();
				break;
			case HIDE_VIEW_ERROR:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gender_selector);
		ViewUtils.inject(this);
		mTopbarTitle.setText(R.string.gender_selector);
		User user = mApp.getAccessTokenManager().getUser();
		// Defaults to 0, which setSelector shows as secret.
		gender = (user != null ? user.getGender() : 0);
		initContentView();
	}

	private void setSelector(int pGender) {
		// Example: a stored gender of 2 shows female, while 0, 3 or any negative value shows
		// secret.
		if (pGender == 1) {
			mGenderView.setText(R.string.male);
		} else if (pGender == 2) {
			mGenderView.setText(R.string.female);
		} else {
			mGenderView.setText(R.string.secret);
		}
	}
	
	private void initContentView() {
		setSelector(gender);
		mGenderLabel.setText(R.string.gender_check);
	}
	
	/**
	 * xUtils binds this method to the three layouts during ViewUtils.inject, so onCreate sets up
	 * no listeners.
	 */
	@OnClick({R.id.secret,R.id.male,R.id.female})
	public void onClick(View view) {
		switch (view.getId()) {
			// Each of the three layouts needs a numeric tag; a missing tag becomes the string
			// "null", and parseInt then throws NumberFormatException.
			case R.id.secret:
			case R.id.male:
			case R.id.female:
				// the selected gender value is stored in the view's tag
				gender = Integer.parseInt(String.valueOf(view.getTag()));
				submit();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpHandler != null)
			httpHandler.cancel();
	}

	private void submit() {
		if (!Helper.isNetworkAvailable(getApplicationContext())) {
			mWarnView.setText(R.string.network_noconnect);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return ;
		}
		if (null == mLoadingDialog)
			mLoadingDialog = new LoadingDialog(this);
		mLoadingDialog.setTxt("正在提交...");
		mLoadingDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0044");
		// Unlike the district screen, the token is sent without first checking the login state.
		params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		params.addQueryStringParameter("gender", String.valueOf(gender));
		params.addQueryStringParameter("type", "gender");
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/app/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != mLoadingDialog)
							mLoadingDialog.hide();
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.getInt("status") == 1) {
									// The label is refreshed only on success, so a failed change
									// leaves the old gender displayed.
									setSelector(gender);
									mInfoView.setText(R.string.modify_gender_success);
									Helper.showView(mInfoView);
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
								} else {
									String message = json.getString("message");
									// An empty server message falls back to the generic failure
									// text; a missing message key throws and reaches the catch,
									// which shows the same text.
									if(TextUtils.isEmpty(message))
										mWarnView.setText(R.string.modify_gender_fail);
									else
										mWarnView.setText(message);
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,DELAY_TIME);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mWarnView.setText(R.string.modify_gender_fail);
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,DELAY_TIME);
							}
						} else {
							mWarnView.setText(R.string.modify_gender_fail);
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,DELAY_TIME);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != mLoadingDialog)
							mLoadingDialog.hide();
						mWarnView.setText(R.string.modify_gender_fail);
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,DELAY_TIME);
					}
				});
	}

	/**
	 * Takes a View so the layout can call it directly as a click handler.
	 */
	public void finish(View view) {
		finish();
	}
}
