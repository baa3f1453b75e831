/*
 * Builds the settings screen, which shows the cache size, shows the logout button only for a
 * logged-in user, clears the cache, and opens the feedback and about pages in WebViewActivity.
 * Logout sends the access token to the forum endpoint, and the callback shows a warning or info
 * banner. The callback then posts a delayed message to mHandler after DELAY_TIME. The success
 * message hides the banners, clears the stored token and closes the screen, so the token survives
 * until that delay has passed. mLoadingDialog and httpHandler are shared between the click
 * handlers, the callbacks and onPause.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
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
import com.allebex.forum.utils.FileHelper;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingActivity extends BaseActivity {
    /**
     * Milliseconds a banner stays visible before mHandler acts on the delayed message.
     */
    private final static int DELAY_TIME = 2000;
    /**
     * Message codes for mHandler. The success code also clears the access token and finishes the
     * activity, while the error code only hides the banners.
     */
    private final static int HIDE_VIEW_SUCCESS = 1000;
    private final static int HIDE_VIEW_ERROR = 999;

    @ViewInject(R.id.title)
    private TextView mTitlebarTitle;
    @ViewInject(R.id.cache_size)
    private TextView mCacheSize;
	@ViewInject(R.id.logout)
	private Button mLogoutBtn;
	
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	@ViewInject(R.id.info_view)
	private TextView mInfoView;
	
	/**
	 * Shared by cache clearing and both logout paths. It is created on demand, and logout(View)
	 * replaces it with a new instance on every call.
	 */
	private LoadingDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);
        ViewUtils.inject(this);
        initContent();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Only logout(View) stores its request in httpHandler, so this cancels that request if it
    	// is still running when the screen pauses.
    	if (httpHandler != null) {
    		httpHandler.cancel();
    	}
    }

    private void initContent() {
        mTitlebarTitle.setText(R.string.setting);
        // Login state is read once here, so the button's visibility reflects the state when the
        // screen was created.
        if (mApp.getAccessTokenManager().isLogin()) {
        	Helper.showView(mLogoutBtn);
        } else {
        	Helper.hideView(mLogoutBtn);
        }
        showCacheSize();
    }
    
    /**
     * Takes a View so it fits the click-handler signature; it just closes the activity.
     */
    public void finish(View view) {
    	finish();
    }
    
	/**
	 * Starts a logout request with a fresh dialog. On success it only hides the button and
	 * schedules the success message, so the token is cleared and the screen closed 2000 ms later,
	 * with no info banner.
	 */
	public void logout(View view) {
		mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.setTxt("");
        mLoadingDialog.show();
		RequestParams params = new RequestParams();
        // The query carries the mzid code and the current access token; the response is expected
        // to be JSON with a status field.
        params.addQueryStringParameter("mzid", "0045");
        params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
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
                    	// The dialog is hidden before the response is inspected, so it disappears
                    	// on every outcome, including parse errors.
                    	if (mLoadingDialog != null) {
                    		mLoadingDialog.hide();
                    	}
                    	String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // Only status 1 counts as success. A missing or non-numeric status
                                // throws JSONException and takes the catch branch below.
                                if (json.getInt("status") == 1) {
                                	Helper.hideView(mLogoutBtn);
                                	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
                                } else {
                            		// getString throws if message is absent, which also lands in
                            		// the catch. An empty message falls back to the logout_false
                            		// string.
                            		String message = json.getString("message");
                            		if (TextUtils.isEmpty(message)) {
                                		mWarnView.setText(R.string.logout_false);
                                	} else {
                                		mWarnView.setText(message);
                                	}
                            		Helper.showView(mWarnView);
                                	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mWarnView.setText(R.string.logout_false);
                            	Helper.showView(mWarnView);
                            	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                            }
                        } else {
	                        mWarnView.setText(R.string.logout_false);
	                        Helper.showView(mWarnView);
	                    	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	if (mLoadingDialog != null) {
                    		mLoadingDialog.hide();
                    	}
                        mWarnView.setText(R.string.logout_false);
                        Helper.showView(mWarnView);
                    	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                    }
                });
	}
    
    /**
     * ViewUtils.inject in onCreate binds these four views to this method. The logout button is
     * routed to logout(), which also shows the success banner.
     */
    @OnClick({
    		R.id.setting_clear, 
            R.id.setting_feedback,
            R.id.setting_about,
            R.id.logout
    })
    public void onClick(View view) {
    	switch (view.getId()) {
    	case R.id.setting_clear:
			// Hides a dialog left open by an earlier action before reusing the same instance with
			// new text.
			if (mLoadingDialog != null) {
				mLoadingDialog.hide();
			}
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(this);
			}
			mLoadingDialog.setTxt("正在清理...");
			mLoadingDialog.show();
		    // Cleaning runs synchronously on the UI thread, so the dialog is shown and hidden
		    // within the same pass, and the size label is refreshed afterwards.
		    FileHelper.cleanCache(getApplicationContext());
		    if (mLoadingDialog != null) {
			    mLoadingDialog.hide();
			}
		    showCacheSize();
		    break;
        case R.id.setting_feedback:
            Intent feedbackItent = new Intent(this, WebViewActivity.class);
            feedbackItent.putExtra("url", "http://forum.example/app/page/feedback.html");
            feedbackItent.putExtra("title", "意见反馈");
            startActivity(feedbackItent);
            break;
        case R.id.setting_about:
        	Intent aboutIntent = new Intent(this, WebViewActivity.class);
        	aboutIntent.putExtra("url", "http://forum.example/app/page/about.html");
        	aboutIntent.putExtra("title", "关于我们");
			startActivity(aboutIntent);
			break;
		case R.id.logout:
			logout();
			break;
		default:
			break;
    	}
    }
    
    /**
     * Reads the cache folder size and shows it with two decimals and an M suffix, for example
     * 1.234 becomes "1.23M". Any exception leaves the value at 0, shown as "0.00M". String.format
     * uses the default locale, so the decimal separator can be a comma.
     */
    private void showCacheSize() {
    	float cacheSize = 0f;
        try {
			cacheSize = FileHelper.getFolderSize(FileHelper.getCachePath(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
        mCacheSize.setText(new StringBuilder(String.format("%.2f", cacheSize)).append("M").toString());
    }
    
    public void logout() {
        // Reuses an existing dialog instead of creating a new one. This request is not stored in
        // httpHandler, so onPause does not cancel it.
        if (mLoadingDialog == null) {
        	 mLoadingDialog = new LoadingDialog(this);
        }
        mLoadingDialog.setTxt("");
        mLoadingDialog.show();
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0045");
        params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        http.send(Constants.REQUEST_METHOD, "https://forum.example/app/index.php", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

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
                                if (json.getInt("status") == 1) {
                                	Helper.hideView(mLogoutBtn);
                                	// On success this path also shows the info banner for the same
                                	// 2000 ms the user sees before the screen closes.
                                	mInfoView.setText("退出登陆成功");
                                	Helper.showView(mInfoView);
                                	// Sets the static Datas.cleanNotice flag at the moment the
                                	// server confirms logout, before the token is cleared.
                                	Datas.cleanNotice = true;
                                	Message msg = new Message();
                                	msg.what = HIDE_VIEW_SUCCESS;
                                	// mHandler dispatches only on what, so this obj value does not
                                	// change how the message is handled.
                                	msg.obj = "logout";
                                	mHandler.sendMessageDelayed(msg, DELAY_TIME);
                                } else {
                                	String message = json.getString("message");
                                	if (TextUtils.isEmpty(message)) {
                                		mWarnView.setText(R.string.logout_false);
                                	} else {
                                		mWarnView.setText(message);
                                	}
                                	Helper.showView(mWarnView);
                                	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mWarnView.setText(R.string.logout_false);
                            	Helper.showView(mWarnView);
                            	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                            }
                        } else {
                        	mWarnView.setText(R.string.logout_false);
                            Helper.showView(mWarnView);
                        	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                    	if (mLoadingDialog != null) {
                    		mLoadingDialog.hide();
                    	}
                        mWarnView.setText(R.string.logout_false);
                        Helper.showView(mWarnView);
                    	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                    }
                });
    }
    
	/**
	 * Created on the activity's thread, so delayed messages run on the main thread and can touch
	 * views. Both codes hide both banners, whichever one was shown.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HIDE_VIEW_SUCCESS:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				// The token is cleared here rather than in the callback, so it stays valid for the
				// DELAY_TIME while the banner is displayed.
				mApp.getAccessTokenManager().clearAccessToken();
		        finish();
				break;
			case HIDE_VIEW_ERROR:
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;
			default:
				break;
			}
		}
	};
}
