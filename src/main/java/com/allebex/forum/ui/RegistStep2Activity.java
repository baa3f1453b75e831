/*
 * Second step of a quick registration screen: it takes the mobile number, code, access_token,
 * openid and type passed in by the launching Intent, checks the username and the two password
 * fields, and sends them with a sex choice to the server. Every outcome is shown in a warning or
 * info view, and mHandler hides that view DELAY_TIME ms later. On success the response callback
 * first stores the parsed user in user. The handler's success case then saves that user, returns
 * access_token, openid and type as the result, and finishes the activity.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.TipDialog;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 快速注册Step2
 * @ClassName: RegistStep2Activity
 */
public class RegistStep2Activity extends BaseActivity{
	
	/**
	 * These view fields are bound by ViewUtils.inject in onCreate and are null until that call.
	 */
	@ViewInject(R.id.left)
	private Button mTitlebarLeft;
	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;
	@ViewInject(R.id.right)
	private Button mTitlebarRight;
	@ViewInject(R.id.username)
	private EditText mUsernameEditText;
	@ViewInject(R.id.password)
	private EditText mPasswordEditText;
	@ViewInject(R.id.repassword)
	private EditText mRepasswordEditText;
	@ViewInject(R.id.gender)
	private RadioGroup mRadioGroup;
	@ViewInject(R.id.male)
	private RadioButton mMaleRadioBtn;
	@ViewInject(R.id.female)
	private RadioButton mFemaleRadioBtn;
	@ViewInject(R.id.secret)
	private RadioButton mSecretRadioBtn;
	@ViewInject(R.id.regist)
	private Button mRegistBtn;
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	@ViewInject(R.id.info_view)
	private TextView mInfoView;
	/**
	 * Created on the first regist call and reused by later calls.
	 */
	private TipDialog mTipDialog;
	/**
	 * Assigned only when the server reports status 1; the success message that reads it is sent
	 * only after that assignment.
	 */
	private User user;
	private static final int DELAY_TIME = 2000;
	private final static int HIDE_VIEW_ERROR = 999;
	private final static int HIDE_VIEW_SUCCESS = 1000;
	/**
	 * mobile and code come from the previous step's Intent and are sent unchanged; either is null
	 * if the extra was absent.
	 */
	private String mobile;
	private String code;
	/**
	 * These three values are not sent in the request; they are only handed back in the result
	 * Intent.
	 */
	private String access_token;
	private String openid;
	private String type;
	/**
	 * Runs the delayed hide messages that follow every warning or success notice.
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
				// The user is saved before the result is set, so the caller receives RESULT_OK
				// only after the login data has been stored.
				mApp.getAccessTokenManager().storeAccessToken(user);
				Datas.needHomeFresh = true;
				Intent intent = new Intent();
				intent.putExtra("access_token", access_token);
				intent.putExtra("openid", openid);
				intent.putExtra("type", type);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist_step2);
		// Must run before initContentView, which uses mTitlebarTitle.
		ViewUtils.inject(this);
		mobile = getIntent().getStringExtra("mobile");
		code = getIntent().getStringExtra("code");
		access_token = getIntent().getStringExtra("access_token");
		openid = getIntent().getStringExtra("openid");
		type = getIntent().getStringExtra("type");
		initContentView();
	}

	private void initContentView() {
		mTitlebarTitle.setText(R.string.regist);
		
	}

	@OnClick( { R.id.regist })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.regist:
			regist();
			break;
		}
	}
	
	/**
	 * Cancels a running request so its callback does not update an activity that is being
	 * destroyed.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}
	
	/**
	 * @description: 快速注册Step2
	 * @Title: regist 
	 * @Return: void
	 */
	public void regist() {
		final String username = mUsernameEditText.getEditableText().toString();
		String password = mPasswordEditText.getEditableText().toString();
		String repassword = mRepasswordEditText.getEditableText().toString();
		// Checks run in order: username, password, confirmation, match, then network. The first
		// one that fails shows its warning, schedules the hide and returns before any request is
		// sent.
		if (TextUtils.isEmpty(username)) {
			mWarnView.setText(getResources().getString(R.string.please_input) + "用户名");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			mWarnView.setText(getResources().getString(R.string.please_input) + "密码");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		if (TextUtils.isEmpty(repassword)) {
			mWarnView.setText(getResources().getString(R.string.please_input) + "确认密码");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		// This is an exact comparison, so "abc" and "abc " count as a mismatch.
		if (!password.equals(repassword)) {
			mWarnView.setText("两次输入的密码不一致");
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
		if (mTipDialog == null) {
			mTipDialog = new TipDialog(this);
			mTipDialog.getTxt().setText("请稍候...");
			mTipDialog.setAutoHide(false);
		} else {
			mTipDialog.getTxt().setText("请稍候...");
		}
		mTipDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0043");
		// Only the username is URL-encoded; the other values are added as they are.
		params.addQueryStringParameter("username", URLEncoder.encode(username));
		params.addQueryStringParameter("mobile", mobile);
		params.addQueryStringParameter("password", password);
		// Sex is coded male=1 and female=2. When the secret option is checked or nothing is
		// checked, it stays 0.
		int sexChoice = 0;
		if (mMaleRadioBtn.isChecked()) {
			sexChoice = 1;
		} else if(mFemaleRadioBtn.isChecked()) {
			sexChoice = 2;
		}
		params.addQueryStringParameter("sex", String.valueOf(sexChoice));
		params.addQueryStringParameter("code", code);
		// The handle is kept so that onDestroy can cancel the request.
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException arg0, String arg1) {
						// The wait dialog stays open until one of the callbacks hides it.
						mTipDialog.hide();
						mWarnView.setText("注册失败,请重试");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}

					public void onSuccess(ResponseInfo<String> responseInfo) {
						mTipDialog.hide();
						String result = responseInfo.result;
						// An empty body is treated like a failed request.
						if (!TextUtils.isEmpty(result)) {
							try {
								JSONObject resultObj = new JSONObject(result);
								// A missing or non-integer status throws JSONException, which
								// leads to the generic failure message in the catch block.
								int status = resultObj.getInt("status");
								// On status 1 both token and data must be present; if either is
								// missing, the catch block reports failure and user stays
								// unchanged.
								if (status == 1) {
									String token = resultObj.getString("token");
									JSONObject jsonObject = resultObj.getJSONObject("data");
									user = User.parseUserData(token, jsonObject);
									mInfoView.setText("注册成功");
									Helper.showView(mInfoView);
									// The finish is delayed by DELAY_TIME (2000 ms) so that the
									// success text stays visible.
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
								} else {
									// The server's message is shown when it is non-empty; if the
									// key is missing, getString throws and the catch block shows
									// the generic text.
									String message = resultObj.getString("message");
									if(!TextUtils.isEmpty(message)){
										mWarnView.setText(message);
									}else{
										mWarnView.setText("注册失败,请重试");
									}
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
								}
							} catch (JSONException e) {
								mWarnView.setText("注册失败,请重试");
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
							}
						} else {
							mWarnView.setText("注册失败,请重试");
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
						}
					}
				});
	}
	
	/**
	 * Takes a View parameter so it can serve as a click handler that closes the screen.
	 */
	public void finish(View view){
		finish();
	}
	
}
