/*
 * Runs the forum login screen: password login, QQ and WeChat sign-in, and linking a third-party
 * identity to a forum account. onClick checks input and calls AsyncRequestData, or starts qqLogin
 * or loginToWeixin. Third-party tokens reach openLoginHandler, which either logs the user in or
 * offers binding or registration; the activities it opens report back through onActivityResult,
 * which may call bindAccountByUid. Network callbacks fill the shared user field and then post
 * codes to mHandler, which shows warnings, stores the token and finishes the screen. The receiver
 * field is set only while a WeChat authorization code is awaited.
 */
package com.allebex.forum.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.BaseApplication;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.User;
import com.allebex.forum.service.BDLocationService;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.MD5;
import com.allebex.forum.widget.dialog.AlertDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;
import com.allebex.forum.wxapi.WeiXinAPIFactory;

import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements IUiListener {

	/**
	 * Milliseconds a warning stays visible: a warning is shown, then HIDE_VIEW_ERROR is posted to
	 * fire 2000 ms later and hide it.
	 */
	private static final int DELAY_TIME = 2000;

	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ACCOUNT_BIND = 100;

	private static final int REGISTER_NEW_ACCOUNT = 200;

	/**
	 * Handler codes for delayed hiding; they stay clear of the result codes -1, 0, 1, 2 and 3 that
	 * the network callbacks post.
	 */
	private static final int HIDE_VIEW_ERROR = 999;

	private static final int REGIST_STEP_1 = 599;
	
	private static final int HIDE_VIEW_SUCCESS = 1000;

	/**
	 * Sent as the "type" extra and parameter, and used to choose the failure text in
	 * openLoginHandler.
	 */
	private static final String TYPE_QQ = "qq";

	private static final String TYPE_WEIXIN = "wechat";

	@ViewInject(R.id.title)
	private TextView mTitlebarTitle;

	@ViewInject(R.id.left)
	private ImageView mTitlebarLeft;

	@ViewInject(R.id.username)
	private EditText mUsernameEditText;

	@ViewInject(R.id.password)
	private EditText mPasswordEditText;

	@ViewInject(R.id.login)
	private Button mLoginBtn;

	@ViewInject(R.id.weixin) // handled on click event
	private ImageButton mWeixinBtn;

	@ViewInject(R.id.qq) // handled on click event
	private ImageButton mQQBtn;

	@ViewInject(R.id.sina)
	private ImageButton mSinaBtn;

	@ViewInject(R.id.regist)
	private TextView mRegistText;

	@ViewInject(R.id.warn_view)
	private TextView mWarnView;

	@ViewInject(R.id.info_view)
	private TextView mInfoView;

	/**
	 * Created anew on each QQ tap; onActivityResult forwards results to it only once it exists.
	 */
	private Tencent mTencent;

	/**
	 * Central outcome handler: 0 shows the server message or a default, 1 means an empty response,
	 * 2 shows the server message, 3 stores the user and closes, -1 means no network.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs before the switch, so every outcome, including the delayed hide messages, ends
			// the loading spinner.
			if (null != mLoadingDialog) {
				mLoadingDialog.hide();
			}
			switch (msg.what) {
			case HIDE_VIEW_ERROR:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;
			case HIDE_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				// Relies on bindAccountByUid having set user before posting this delayed message.
				mApp.getAccessTokenManager().storeAccessToken(user);
				Datas.needHomeFresh = true;
				finish();
				break;
			case 0:
				String mess = (String) msg.obj;
				// An empty or null obj, as posted by sendEmptyMessage(0), falls back to the
				// default failure text.
				if (TextUtils.isEmpty(mess)) {
					mWarnView.setText("登陆失败");
				} else {
					mWarnView.setText(mess);
				}

				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			case 1:
				mWarnView.setText("登陆失败");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			case 2:
				String message = (String) msg.obj;
				mWarnView.setText(message);
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			case 3:
				// user must already be set by the callback that posted code 3; the location
				// service starts only on this path.
				mApp.getAccessTokenManager().storeAccessToken(user);
				BDLocationService service = BDLocationService.getInstance();
				service.startLocationService((BaseApplication) getApplication());
				Datas.needHomeFresh = true;
				finish();
				break;
			case -1:
				mWarnView.setText(R.string.network_noconnect);
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}
		}
	};

	private LoadingDialog mLoadingDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Must follow setContentView so the @ViewInject fields can find their views in the
		// inflated layout.
		ViewUtils.inject(this);
		// Registers the WeChat API once; loginToWeixin later sends requests through wxApi.
		if (WeiXinAPIFactory.wxApi == null) {
			WeiXinAPIFactory.registToWeiXin(LoginActivity.this);
		}
		initContent();
	}

	private void initContent() {
		mTitlebarTitle.setText(R.string.login);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels only the request held in httpHandler (password login or binding); the QQ token
		// request is not stored there.
		if (null != httpHandler) {
			httpHandler.cancel();
		}
	}

	/**
	 * Dispatches on the id of the tapped view.
	 */
	public void onClick(View view) {
		int viewId =view.getId();
		switch (viewId) {
		case R.id.login:
			String usernameInput = mUsernameEditText.getEditableText()
					.toString().trim();
			String passwordInput = mPasswordEditText.getEditableText()
					.toString().trim();

			// Inputs are trimmed first, so whitespace-only fields count as empty; break leaves the
			// switch without sending anything.
			if (TextUtils.isEmpty(usernameInput)) {
				mWarnView.setText(getResources()
						.getString(R.string.please_input) + "用户名/手机/邮箱");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}
			if (TextUtils.isEmpty(passwordInput)) {
				mWarnView.setText(getResources()
						.getString(R.string.please_input) + "密码");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				break;
			}
			// Without a network, code -1 shows the no-connection warning and no request is made.
			if (Helper.isNetworkAvailable(LoginActivity.this)) {
				// The loading dialog is created lazily and shared by all login paths.
				if (mLoadingDialog == null) {
					mLoadingDialog = new LoadingDialog(LoginActivity.this);
				}
				mLoadingDialog.setTxt("正在登陆...");
				mLoadingDialog.show();
				AsyncRequestData(usernameInput, passwordInput);

			} else {
				mHandler.sendEmptyMessage(-1);
			}
			break;
		case R.id.forget:
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, FindPasswordActivity.class);
			startActivity(intent);
			break;
		case R.id.regist:
			Intent intent_R = new Intent();
			intent_R.setClass(LoginActivity.this, RegistStep1Activity.class);
			// A RESULT_OK from registration finishes this screen as well.
			startActivityForResult(intent_R, REGIST_STEP_1);
			break;
		case R.id.qq:
			qqLogin();
			break;
		case R.id.weixin:
			loginToWeixin();
			break;
		default:
			break;
		}
	}

	private void qqLogin() {
		// Builds a new Tencent client per tap; the login result arrives in onComplete, onError or
		// onCancel because this activity is the listener.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				LoginActivity.this);
		mTencent.login(LoginActivity.this, "all", LoginActivity.this);
	}

	private void loginToWeixin() {
		// Checks installation first, then API support; either failure shows its own warning and
		// sends no request.
		boolean isWXAppInstalled = WeiXinAPIFactory.isWXAppInstalled();
		if (!isWXAppInstalled) {
			mWarnView.setText("请先安装微信应用");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		} else {
			boolean isWXAppSupportAPI = WeiXinAPIFactory.isWXAppSupportAPI();
			if (!isWXAppSupportAPI) {
				mWarnView.setText("请先更新微信应用");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			} else {
				// The state value is sent with the request to WeChat; scope asks for user-info
				// access.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "shichuang_for_weixin";
				WeiXinAPIFactory.wxApi.sendReq(req);

				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction("weixin_login");
				// Drops any earlier receiver so only one waits for the code and the same receiver
				// is never registered twice.
				if (receiver != null) {
					unregisterReceiver(receiver);
					receiver = null;
				}
				// Waits for a "weixin_login" broadcast carrying "weixin_code", then unregisters
				// itself after the first delivery.
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (null != intent) {
							String code = intent.getStringExtra("weixin_code");
							WeixinAccessTokenLogin(code);
							if (receiver != null) {
								unregisterReceiver(receiver);
								receiver = null;
							}
						}
					}
				};
				registerReceiver(receiver, intentFilter);
			}
		}
	}

	private void WeixinAccessTokenLogin(String WeixinCode) {
		// An empty code stops here silently with no spinner and no warning.
		if (!TextUtils.isEmpty(WeixinCode)) {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(LoginActivity.this);
				// Text is set only when the dialog is created; a reused dialog keeps whatever text
				// it last had.
				mLoadingDialog.setTxt("正在登陆");
			}
			mLoadingDialog.show();
			WeiXinAPIFactory.getWXAccessToken(WeiXinAPIFactory.code,
					new WeiXinAPIFactory.WxCallback() {
						@Override
						public void onRequestToken(String wx_access_token) {
							mLoadingDialog.hide();
							// A non-empty WeChat token goes to the forum server through
							// openLoginHandler as TYPE_WEIXIN.
							if (!TextUtils.isEmpty(wx_access_token)) {
								openLoginHandler(wx_access_token, TYPE_WEIXIN);
							} else {
								mWarnView.setText("微信授权失败");
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(
										HIDE_VIEW_ERROR, DELAY_TIME);
							}
						}
					});
		}
	}

	private void QQAccessTokenLogin(String QQAccessToken) {
		// Sends the QQ token to the forum server; the raw response goes to openLoginHandler as
		// TYPE_QQ.
		if (!TextUtils.isEmpty(QQAccessToken)) {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(LoginActivity.this);
				mLoadingDialog.setTxt("正在登陆");
			}
			mLoadingDialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mzid", "0070");
			params.addQueryStringParameter("access_token", QQAccessToken);
			http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params,
					new RequestCallBack<String>() {
						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mLoadingDialog.hide();
							mWarnView.setText("QQ授权失败");
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR,
									DELAY_TIME);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							mLoadingDialog.hide();
							String response = responseInfo.result;
							openLoginHandler(response, TYPE_QQ);
						}
					});
		}
	}

	/**
	 * Parses a third-party login response: status 1 with "data" either logs in (top-level "token"
	 * present) or asks to bind or register; status 2 and 0 forward "message" to mHandler; other
	 * status values do nothing. Any exception, including a null response or a missing key, shows
	 * the type-specific failure text.
	 */
	private void openLoginHandler(String response, final String type) {
		try {
			JSONObject json = new JSONObject(response);
			// Read before status, so a response lacking "message" goes to the catch even when
			// status is 1.
			String message = json.getString("message");
			if (json.getInt("status") == 1) {// 登录成功
				if (json.has("data")) {
					JSONObject dataObject = json.getJSONObject("data");
					if (!json.has("token")) {// 首次登陆未绑定账号
						// Token, openid and type are handed to whichever activity the user picks,
						// which needs them to complete the link.
						final String token = dataObject.getString("access_token");
						final String openid = dataObject.getString("openid");
						new AlertDialog(LoginActivity.this)
								.builder()
								.setMsg(getResources().getString(
										R.string.login))
								.setNegativeButton(
										getResources().getString(
												R.string.login_by_old_account),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														LoginActivity.this,
														AccountBandingActivity.class);
												intent.putExtra("access_token",token);
												intent.putExtra("openid",openid);
												intent.putExtra("type",type);
												// On RESULT_OK, onActivityResult simply finishes
												// this screen.
												startActivityForResult(intent,ACCOUNT_BIND);
											}
										})
								.setPositiveButton(
										getResources().getString(
												R.string.register_new_account),
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														LoginActivity.this,
														RegistStep1Activity.class);
												intent.putExtra("access_token",token);
												intent.putExtra("openid",openid);
												intent.putExtra("type",type);
												// On RESULT_OK, the registration screen returns
												// these three extras and onActivityResult passes
												// them to bindAccountByUid.
												startActivityForResult(intent,REGISTER_NEW_ACCOUNT);
											}
										}).show();
					} else {
						String token = json.getString("token");
						user = User.parseUserData(token, dataObject);
						Datas.needHomeFresh = true;
						mHandler.sendEmptyMessage(3);
					}
				} else {
					// The WeChat text is used when type is "wechat"; every other type gets the QQ
					// text.
					if(TYPE_WEIXIN.endsWith(type)){
						mWarnView.setText("微信授权失败");
					}else{
						mWarnView.setText("QQ授权失败");
					}
					Helper.showView(mWarnView);
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				}

			} else if (json.getInt("status") == 2) {// 登录失败
				Message msg = new Message();
				msg.what = 2;
				msg.obj = message;
				mHandler.sendMessage(msg);
			} else if (json.getInt("status") == 0) {// 接口或其他错误
				Message msg = new Message();
				msg.what = 0;
				msg.obj = message;
				mHandler.sendMessage(msg);
			}
		} catch (Exception e1) {
			if(TYPE_WEIXIN.endsWith(type)){
				mWarnView.setText("微信授权失败");
			}else{
				mWarnView.setText("QQ授权失败");
			}
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Unregisters a receiver still waiting if the WeChat broadcast never came.
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Filled by the login and bind callbacks, then read by mHandler in cases 3 and
	 * HIDE_VIEW_SUCCESS.
	 */
	private User user;

	/**
	 * 网络请求数据
	 */
	private void AsyncRequestData(final String username, final String password) {
		RequestParams params = new RequestParams();
		String mzid = "0041";
		params.addQueryStringParameter("mzid", mzid);
		// The one-argument encode uses the platform default charset; the password is sent as
		// typed.
		params.addQueryStringParameter("username", URLEncoder.encode(username));
		params.addQueryStringParameter("password", password);
		String key = ""; // md5(salt + mzid)
		// The key is the MD5 of the salt followed by mzid; if the algorithm is unavailable, the
		// exception is only printed and the initial value is sent.
		try {
			key = MD5.getMD5("YOUR_API_KEY_SALT" + mzid);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		params.addQueryStringParameter("key", key);
		// Kept in httpHandler so onPause can cancel it.
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php",
				params, new RequestCallBack<String>() {
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						// Empty body posts 1; status 1 parses the user and posts 3; status 2 and 0
						// post the server message; other status values post nothing.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								String message = json.getString("message");// 错误信息
								if (json.getInt("status") == 1) {// 登录成功
									String token = json.getString("token");
									JSONObject data = json
											.getJSONObject("data");
									user = User.parseUserData(token, data);
									Datas.needHomeFresh = true;
									mHandler.sendEmptyMessage(3);
								} else if (json.getInt("status") == 2) {// 登录失败
									Message msg = new Message();
									msg.what = 2;
									msg.obj = message;
									mHandler.sendMessage(msg);
								} else if (json.getInt("status") == 0) {// 接口或其他错误
									Message msg = new Message();
									msg.what = 0;
									msg.obj = message;
									mHandler.sendMessage(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								// A malformed body posts 0 with no obj, so mHandler shows the
								// default failure text.
								mHandler.sendEmptyMessage(0);
							}
						} else {
							mHandler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Network failure also posts 0, showing the default text.
						mHandler.sendEmptyMessage(0);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded first, whatever the request code, so the QQ SDK can deliver its login result
		// to this listener.
		if (null != mTencent) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		// Only RESULT_OK is handled; a cancelled child activity leaves this screen open.
		if (resultCode == RESULT_OK) {
			if (requestCode == ACCOUNT_BIND) {
				finish();
			}
			if(requestCode == REGIST_STEP_1){
				Datas.needHomeFresh = true;
				finish();
			}
			// Binding needs the returned extras, so a null data intent is ignored.
			if (requestCode == REGISTER_NEW_ACCOUNT && null != data) {
				String access_token = data.getStringExtra("access_token");
				String openid = data.getStringExtra("openid");
				String type = data.getStringExtra("type");
				bindAccountByUid(access_token, openid, type);
			}
		}
	}

	/**
	 * View-taking overload that closes the screen from a click.
	 */
	public void finish(View view) {
		finish();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(Object response) {
		// Only a response carrying "access_token" proceeds; a JSON error is printed and nothing
		// else happens.
		JSONObject objResponse = (JSONObject) response;
		if (objResponse != null && objResponse.has("access_token")) {
			try {
				QQAccessTokenLogin(objResponse.getString("access_token"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(UiError arg0) {
	}

	/**
	 * Non-null only while a WeChat authorization broadcast is awaited.
	 */
	BroadcastReceiver receiver;

	/**
	 * Links the third-party identity to the uid of the user held by the access token manager, so
	 * that manager must hold a user when this runs.
	 */
	private void bindAccountByUid(final String access_token,
			final String openid, final String type) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(LoginActivity.this);
		}
		mLoadingDialog.setTxt("");
		mLoadingDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0069");
		params.addQueryStringParameter("type", type);
		params.addQueryStringParameter("openid", openid); // 用户openid
		params.addQueryStringParameter("access_token", access_token); // 授权token
		// getUser() is dereferenced directly; a missing user throws here before any request is
		// sent.
		params.addQueryStringParameter("uid",String.valueOf(mApp.getAccessTokenManager().getUser().getUid()));

		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php",
				params, new RequestCallBack<String>() {
					public void onStart() {
					}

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
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// Any status other than 1 counts as failure, showing the server
								// message or the default bind-failure text.
								if (json.getInt("status") == 1) {// 登录成功
									String token = json.getString("token");
									JSONObject data = json.getJSONObject("data");
									user = User.parseUserData(token, data);
									Datas.needHomeFresh = true;
									// Waits DELAY_TIME before HIDE_VIEW_SUCCESS stores the token
									// and finishes the screen.
									mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
								} else {// 登录失败
									String message = json.getString("message");
									if (TextUtils.isEmpty(message)) {
										mWarnView.setText("绑定账号失败");
									} else {
										mWarnView.setText(message);
									}
									Helper.showView(mWarnView);
									mHandler.sendEmptyMessageDelayed(
											HIDE_VIEW_ERROR, DELAY_TIME);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mWarnView.setText("绑定账号失败");
								Helper.showView(mWarnView);
								mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
							}
						} else {
							mWarnView.setText("绑定账号失败");
							Helper.showView(mWarnView);
							mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// 绑定失败
						if (mLoadingDialog != null) {
							mLoadingDialog.hide();
						}
						mWarnView.setText("绑定账号失败");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}
				});
	}
}
