/*
 * Lets the user edit their signature (the stored user's mood field), check it, post it to the
 * forum server and, on success, save it locally and close the screen. onCreate fills the edit box
 * from the stored user. The right top-bar button calls postSign, which either shows a warning or
 * starts PostSignTask. The task parses the JSON reply and shows an info or warning view, and
 * mHandler hides that view after DELAY_TIME. Only the success message saves signText into the
 * stored user, sets RESULT_OK and finishes. signText is written by postSign and read later by both
 * the task and the handler.
 */
package com.allebex.forum.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 
 * 签名修改界面
 *
 */
public class SettingSignActivity extends BaseActivity {

	/**
	 * Upper bound on the trimmed signature, counted in Java chars: 120 chars are accepted and 121
	 * are rejected.
	 */
	private final static int MAX_SIGN_LENGTH=120;
	/**
	 * Milliseconds a warning or info message stays visible before mHandler hides it.
	 */
	private static final int DELAY_TIME = 2000;

	/**
	 * Message codes for mHandler. The success code also saves the signature and closes the screen,
	 * while the error code only hides the messages.
	 */
	private static final int HIDE_VIEW_SUCCESS=1000;
	private static final int HIDE_VIEW_ERROR=999;
	
	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	@ViewInject(R.id.left)
	private Button mTopbarLeft;
	@ViewInject(R.id.right)
	private Button mTopbarRight;
	
	@ViewInject(R.id.info_view)
	private TextView mInfoView;
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	
	@ViewInject(R.id.sign)
	private EditText mSignEditText;
	
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Set by postSign before the task starts, because the background request encodes it and the
	 * success handler stores it.
	 */
	private String signText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_sign);
		ViewUtils.inject(this);
		
		// Pre-fills the box only when a user is stored and their mood is non-empty, so otherwise
		// the field keeps its layout default.
		if (mApp.getAccessTokenManager().getUser()!=null&&!TextUtils.isEmpty(mApp.getAccessTokenManager().getUser().getMood())) {
			mSignEditText.setText(mApp.getAccessTokenManager().getUser().getMood());
		}
		
		mTopbarTitle.setText(R.string.your_sign);
	}
	
	@OnClick({ R.id.left, R.id.right })
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			postSign();
			break;

		default:
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the inherited request handle when the screen leaves the foreground, if one was
		// set.
		if(httpHandler!=null){
			httpHandler.cancel();
		}
	}
	
	private void postSign(){
		// Trimming first makes whitespace-only input count as empty, and the length check then
		// sees the trimmed length.
		signText=mSignEditText.getText().toString().trim();
		if (TextUtils.isEmpty(signText)) {
			mWarnView.setText("\u8bf7\u8f93\u5165\u4f60\u7684\u7b7e\u540d");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		} else if (signText.length() > MAX_SIGN_LENGTH) {
			mWarnView.setText("\u4f60\u7684\u7b7e\u540d\u8d85\u8fc7"+MAX_SIGN_LENGTH+"\u4e2a\u5b57");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		}else if(!Helper.isNetworkAvailable(getApplicationContext())){
			mWarnView.setText(R.string.network_noconnect);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		} else {
			// doInBackground ignores the argument, since everything it needs is read from fields.
			new PostSignTask().execute("");
		}
	}
	
	private Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_VIEW_ERROR:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;
			case HIDE_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				// Guards against a missing stored user; the screen still returns RESULT_OK and
				// finishes even when none is stored.
				if(mApp.getAccessTokenManager().getUser()!=null){
					mApp.getAccessTokenManager().getUser().setMood(signText);
					mApp.getAccessTokenManager().storeAccessToken(mApp.getAccessTokenManager().getUser());
				}
				
				setResult(RESULT_OK);
				finish();
				break;
			}
		};
	};
	
	class PostSignTask extends AsyncTask<String, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mLoadingDialog==null) {
				mLoadingDialog=new LoadingDialog(SettingSignActivity.this);
			}
			mLoadingDialog.setTxt("\u6b63\u5728\u8bbe\u7f6e...");
			mLoadingDialog.show();
		}
		
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
			postParameters.add(new BasicNameValuePair("mzid", "0044"));
			// The token is added only for a logged-in user, and the request is sent without it
			// otherwise.
			if(mApp.getAccessTokenManager().isLogin()){
				postParameters.add(new BasicNameValuePair("token", mApp.getAccessTokenManager().getAccessToken()));
			}
			postParameters.add(new BasicNameValuePair("type", "mood"));
			// URLEncoder.encode(String) uses the platform default charset before the value is
			// placed in the form parameters.
			postParameters.add(new BasicNameValuePair("mood", URLEncoder.encode(signText)));
			String response = Helper.executePost("https://forum.example/mzapp/index.php",postParameters);
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mLoadingDialog!=null) {
				mLoadingDialog.hide();
			}
			if(!TextUtils.isEmpty(result)){
				try {
					JSONObject json=new JSONObject(result);
					// A status of 1 means success. Any other value shows the server's message, or
					// the generic failure text when that message is empty. A missing key or
					// malformed JSON falls through to the catch below.
					if(json.getInt("status")==1){
						mInfoView.setText(R.string.modify_sign_success);
						Helper.showView(mInfoView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
					} else {
						String message=json.getString("message");
						if (TextUtils.isEmpty(message)) {
							mWarnView.setText(R.string.modify_sign_fail);
						}else{
							mWarnView.setText(message);
						}
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}
				} catch (Exception e) {
					mWarnView.setText(R.string.modify_sign_fail);
					Helper.showView(mWarnView);
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				}
			} else {
				// A null or empty reply is treated as a failure and shows the generic failure
				// text.
				mWarnView.setText(R.string.modify_sign_fail);
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			}
		}
	}
}
