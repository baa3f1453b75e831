/*
 * Shows the signed-in user's profile settings and lets the user edit them. On create, and again
 * when the loadable container's retry is tapped, it fetches the profile from the forum server if a
 * network is available, or else falls back to the user cached by the access-token manager. Results
 * reach the UI only as handler messages: 0 for failed, 1 for empty and 3 for content. The mobile,
 * gender, sign and city rows each open a sub-screen with its own request code, and
 * onActivityResult refreshes that row from the cached user. Changing the avatar chains camera or
 * gallery, then a square crop, then a temp-file save, then a multipart upload.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.DateUtils;
import com.allebex.forum.utils.FileHelper;
import com.allebex.forum.utils.FileUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.utils.ImageUtils;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.ActionSheetDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;
import com.allebex.forum.widget.dialog.TipDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity {
    /**
     * The camera output and the saved crop result both use this name in the temp directory, so a
     * later photo overwrites an earlier one.
     */
    private static final String PHOTO_FILE_NAME = "temp_photo.jpg";
    private User user;
    private LoadingDialog mLoadingDialog;
    private TipDialog mTipDialog;
    private Bitmap bitmap;
    private File tempFile;
    /**
     * These two codes post delayed hides for the warning and info banners shown after an avatar
     * action. DELAY_TIME is in milliseconds, so each banner stays visible for two seconds.
     */
    private static final int HIDE_VIEW_SUCCESS = 1000;
    private static final int HIDE_VIEW_ERROR = 999;
    private static final int DELAY_TIME = 2000;

    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    @ViewInject(R.id.title)
    private TextView mTopbarTitle;
    @ViewInject(R.id.avator)
	private CircleImageView mAvator;
    @ViewInject(R.id.warn_view)
  	private TextView mWarnView;
    @ViewInject(R.id.info_view)
  	private TextView mInfoView;
    @ViewInject(R.id.register_time)
  	private TextView mRegisterTime;
    @ViewInject(R.id.uid)
  	private TextView mUid;
    @ViewInject(R.id.mobile_label)
  	private TextView mMobileLevel;
    @ViewInject(R.id.mobile)
  	private TextView mMobile;
    @ViewInject(R.id.gender)
  	private TextView mGender;
    @ViewInject(R.id.sign)
  	private TextView mSign;
    @ViewInject(R.id.city)
  	private TextView mCity;
    @ViewInject(R.id.my_mobile)
    private RelativeLayout mMobileLayout;    
    @ViewInject(R.id.my_gender)
  	private RelativeLayout mGenderLayout;
    @ViewInject(R.id.my_sign)
    private RelativeLayout mSignLayout;
    @ViewInject(R.id.my_city)
    private RelativeLayout mCityLayout;
    public static final int SETTING = 0;
    /**
     * Network callbacks and the offline fallback post here instead of touching views directly.
     * Codes 0, 1 and 3 switch the loadable container's state, and only code 3 fills in the profile
     * rows.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
            	mLoadableContainer.showFailed();
            	break;
            case 1:
            	mLoadableContainer.showEmpty();
            	break;
            case 3:
            	mLoadableContainer.showContent();
            	initContentView();
            	break;
            // Both hide codes clear both banners, so the two codes act the same.
            case HIDE_VIEW_SUCCESS:
            	Helper.hideView(mWarnView);
            	Helper.hideView(mInfoView);
            	break;
            case HIDE_VIEW_ERROR:
                Helper.hideView(mWarnView);
  			    Helper.hideView(mInfoView);
            	break;
            }
        }
    };
    
    /**
     * Sets RESULT_OK before closing, so the screen that started this one always gets a success
     * result from this path.
     */
    public void finish(View view) {
    	setResult(RESULT_OK);
        finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		ViewUtils.inject(SettingActivity.this);
		
		// The retry handler repeats the startup load, first switching the container to its loading
		// state so the user sees progress.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(getApplicationContext())) {
					AsyncRequestData();
				} else {
					// When offline, a cached user is enough to show content. Without one, the
					// failed state is shown.
					if (mApp.getAccessTokenManager().getUser() != null) {
						user = mApp.getAccessTokenManager().getUser();
						mHandler.sendEmptyMessage(3);
					} else {
						mHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		
		if (Helper.isNetworkAvailable(SettingActivity.this)) {
			AsyncRequestData();
		} else {
			if (mApp.getAccessTokenManager().getUser() != null) {
				user = mApp.getAccessTokenManager().getUser();
				mHandler.sendEmptyMessage(3);
			} else {
				mHandler.sendEmptyMessage(0);
			}
		}
	}
	
    @Override
    public void onPause() {
        super.onPause();
        // Stops an in-flight profile request when the screen leaves the foreground. The avatar
        // upload uses its own HttpUtils and is not cancelled here.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
        // The token is sent only when logged in, and uid only when a cached user exists, so an
        // anonymous request carries just mzid.
        params.addQueryStringParameter("mzid", "0030");
        if (mApp.getAccessTokenManager().isLogin()) {
        	params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }
        if (mApp.getAccessTokenManager().getUser() != null) {
        	params.addQueryStringParameter("uid", String.valueOf(mApp.getAccessTokenManager().getUser().getUid()));
        }
        // The handle is kept so that onPause can cancel this request.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.sample-forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String response = responseInfo.result;
                if (!TextUtils.isEmpty(response)) {
                	try {
                        JSONObject json = new JSONObject(response);
                        // Only status 1 is treated as success. Any other status shows the failed
                        // state.
                        if (json.getInt("status") == 1) {
                        	user = new User();
                        	JSONObject data = json.getJSONObject("data");
                        	// The response does not carry uid, so it is copied from the cached
                        	// user. Without a cached user it keeps the User default.
                        	if (mApp.getAccessTokenManager().getUser() != null) {
                            	user.setUid(mApp.getAccessTokenManager().getUser().getUid());
                        	}
                        	user.setUsername(data.getString("username"));
                        	user.setAvatar(data.getString("avatar"));
                        	user.setGender(data.getInt("gender"));
                        	user.setLevel(data.getString("level"));
                        	// A missing key and the literal string "null" are both treated as no
                        	// mobile. For example, {"mobile":"null"} leaves mobile unset, so the
                        	// row later shows as not bound.
                        	if (data.has("mobile") && data.getString("mobile") != null && !"null".equals(data.getString("mobile"))) {
                        		user.setMobile(data.getString("mobile"));
                        	}
                        	user.setMood(data.getString("mood"));
                        	// The city object is optional. When it is present, all four keys are
                        	// required, and a missing one throws JSONException, which leads to the
                        	// failed state.
                        	if (data.has("city")) {
	                        	user.setProvince(data.getJSONObject("city").getString("province"));
	                        	user.setCity(data.getJSONObject("city").getString("city"));
	                        	user.setDist(data.getJSONObject("city").getString("dist"));
	                        	user.setCommunity(data.getJSONObject("city").getString("community"));
                        	}
                        	if (data.has("regdate")) {
                        		user.setTimestamp(data.getLong("regdate"));
                        	}
                        	mHandler.sendEmptyMessage(3);
                        } else {
                        	mHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);
                    }
			     } else {
			    	 // An empty body shows the empty state, which is kept apart from a server or
			    	 // parse failure.
			    	 mHandler.sendEmptyMessage(1);
			     }
            }
            @Override
            public void onFailure(HttpException error, String msg) {
            	mHandler.sendEmptyMessage(0);
            }
        });
	}
	
	/**
	 * Does nothing while user is null. The avatar is loaded only when its URL is non-empty, so an
	 * empty avatar leaves the placeholder in place.
	 */
	private void initContentView() {
		if (user != null) {
			mTopbarTitle.setText(user.getUsername());
			if (!TextUtils.isEmpty(user.getAvatar())) {
				ImageLoaderManager.displayImage(user.getAvatar(), mAvator);
			}
			if (!TextUtils.isEmpty(user.getMobile())) {
				mMobileLevel.setText("已绑定手机");
				mMobile.setText(user.getMobile());
			} else {
				mMobileLevel.setText("未绑定手机");
				mMobile.setText("");
			}
			// Gender 0 maps to secret and 1 to male. Any other value, for example 2, maps to
			// female.
			if (user.getGender() == 0) {
				mGender.setText(R.string.secret);
			} else if (user.getGender() == 1) {
				mGender.setText(R.string.male);
			} else {
				mGender.setText(R.string.female);
			}
			if (!TextUtils.isEmpty(user.getMood())) {
				mSign.setText(user.getMood());
			}
			// The parts are joined with single spaces. For example, province A, city B and dist C
			// give "A B C".
			mCity.setText(user.getProvince()+" "+user.getCity()+" "+user.getDist());
			Log.e("user.getTimestamp()", user.getTimestamp()+"|"+DateUtils.getTimestampString(""+user.getTimestamp()));
			// The registration timestamp is passed to DateUtils as a decimal string, and the uid
			// is shown as plain digits.
			mRegisterTime.setText(DateUtils.getTimestampString(""+user.getTimestamp()));
			mUid.setText(String.valueOf(user.getUid()));
		}
	}
	
	/**
	 * ViewUtils.inject in onCreate binds these ids to this method.
	 */
	@OnClick({
		R.id.my_mobile,
		R.id.my_gender,
		R.id.my_sign,
		R.id.my_city,
		R.id.my_avator
	})
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.my_mobile:
			Intent intentMobile;
			// Requires user to be loaded first. An empty mobile opens the bind screen, and a
			// non-empty one opens the unbind screen.
			if (TextUtils.isEmpty(user.getMobile())) {
				intentMobile = new Intent(SettingActivity.this, SettingBindMobileActivity.class);
			} else {
				intentMobile = new Intent(SettingActivity.this, SettingUnbindMobileActivity.class);
			}
			// Each sub-screen uses its own request code: 27 mobile, 28 gender, 29 sign and 20
			// city. onActivityResult uses that code to pick which row to refresh.
			startActivityForResult(intentMobile, 27);
			break;
		case R.id.my_gender:
			Intent intentGender = new Intent(SettingActivity.this, SettingGenderActivity.class);
			startActivityForResult(intentGender, 28);
			break;
		case R.id.my_sign:
			Intent intentSign = new Intent(SettingActivity.this, SettingSignActivity.class);
			startActivityForResult(intentSign, 29);
			break;
		case R.id.my_city:
			Intent intentProvince = new Intent(SettingActivity.this, SettingProvinceActivity.class);
			// The current province, city and dist are passed in so the picker can start from the
			// user's current location.
			intentProvince.putExtra("provinceName", user.getProvince());
			intentProvince.putExtra("cityName", user.getCity());
			intentProvince.putExtra("distName", user.getDist());
			startActivityForResult(intentProvince, 20);
			break;
		case R.id.my_avator:
			// The sheet cannot be dismissed by back or by an outside touch, so the user must pick
			// camera or gallery.
			new ActionSheetDialog(SettingActivity.this).builder().setCancelable(false).setCanceledOnTouchOutside(false)
					.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Grey,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									camera();
								}
							})
					.addSheetItem("从手机相册选择", ActionSheetDialog.SheetItemColor.Grey,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									gallery();
								}
							})
					.show();
			break;
		}
	}

	/** 拍照获取头像 */
	public void camera() {
		// Without external storage the camera is not launched, because its output file lives in
		// the temp path.
		if (!FileUtils.sdAvailable()) {
			Helper.showShortToast(getApplicationContext(), "SD卡不存在，不能拍照");
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 指定调用相机拍照后照片的储存路径
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileHelper.getTempPath(getApplicationContext()), PHOTO_FILE_NAME)));
        // With EXTRA_OUTPUT set, the photo is read back under code 6 from the same path rather
        // than from the result intent.
        startActivityForResult(intent, 6);
    }

    /** 从相册中选取 */
    public void gallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The picked image's Uri comes back under code 24 in the result intent's data.
        startActivityForResult(intent, 24);
    }

    /**
     * Asks for a 1:1 crop scaled to 300 by 300 JPEG. Because return-data is true, the cropped
     * bitmap comes back in the "data" extra read under code 26.
     */
    private void crop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 26);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed sub-screens change nothing, including a cancelled crop, so no upload
        // starts.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 6) {
            // The photo was written to this path by the camera, so the same file is rebuilt and
            // handed to the crop.
            tempFile = new File(FileHelper.getTempPath(getApplicationContext()), PHOTO_FILE_NAME);
            crop(Uri.fromFile(tempFile));
        } else if (requestCode == 24) {
            if (data != null) {
                Uri uri = data.getData();
                crop(uri);
            }
        } else if (requestCode == 26) {
            try {
                // Any failure in reading, saving or starting the upload is logged and swallowed,
                // so the avatar simply stays unchanged.
                bitmap = data.getParcelableExtra("data");
                if (bitmap != null) {
                    // The gallery path never sets tempFile, so it is created here before the
                    // bitmap is saved.
                    if (tempFile == null) {
                        tempFile = new File(FileHelper.getTempPath(getApplicationContext()), PHOTO_FILE_NAME);
                    }
                    // The cropped bitmap must be on disk before uploadAvatar, because the upload
                    // sends this file.
                    ImageUtils.saveBitmap(tempFile, bitmap);
                    uploadAvatar();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (requestCode == 20) {
        	// The sub-screens update the cached user, so it is re-read here and only the city row
        	// is refreshed.
        	user = mApp.getAccessTokenManager().getUser();
        	if (user != null) {
            	mCity.setText(user.getProvince()+" "+user.getCity()+" "+user.getDist());
        	}
        } else if (requestCode == 29) {
        	// Only the sign row is refreshed from the re-read cached user.
        	user = mApp.getAccessTokenManager().getUser();
        	if (user != null) {
            	mSign.setText(user.getMood());
        	}
        } else if (requestCode == 28) {
        	// The gender mapping is the same as in initContentView.
        	user = mApp.getAccessTokenManager().getUser();
        	if (user != null) {
        		Log.e("user",user.getGender()+"");
        		if (user.getGender() == 0) {
    				mGender.setText(R.string.secret);
    			} else if (user.getGender() == 1) {
    				mGender.setText(R.string.male);
    			} else {
    				mGender.setText(R.string.female);
    			}
        	}
        } else if (requestCode == 27) {
        	// The mobile row's label and number are reset the same way as in initContentView.
        	user = mApp.getAccessTokenManager().getUser();
        	if (user != null) {
				if (!TextUtils.isEmpty(user.getMobile())) {
					mMobileLevel.setText("已绑定手机");
					mMobile.setText(user.getMobile());
				} else {
					mMobileLevel.setText("未绑定手机");
					mMobile.setText("");
				}
        	}
        }
    }

	private void uploadAvatar() {
		// Each refusal shows the warning banner and schedules its hide after DELAY_TIME.
		if (tempFile == null) {
    		mWarnView.setText("你还没有选择头像");
   		    Helper.showView(mWarnView);
   		    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
    	} else if (!Helper.isNetworkAvailable(getApplicationContext())) {
    		mWarnView.setText(R.string.network_noconnect);
   		    Helper.showView(mWarnView);
   		    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
    	} else {
    		// The progress dialog is created once and reused. Later uploads only reset its text.
    		if (mTipDialog == null) {
    			mTipDialog = new TipDialog(SettingActivity.this);
    			mTipDialog.setPicURL(R.drawable.rotate_loading_white);
    			mTipDialog.getTxt().setText(R.string.uploading);
    			mTipDialog.setAutoHide(false);
    		} else {
    			mTipDialog.getTxt().setText(R.string.uploading);
    		}
			RequestParams params = new RequestParams();
	        // The upload is a POST with body parameters, and the token is sent even when it is
	        // absent.
	        params.addBodyParameter("mzid", "0058");
	        params.addBodyParameter("token", mApp.getAccessTokenManager().getAccessToken());
	        // The saved crop is sent as a JPEG file part named userAvatar.
	        params.addBodyParameter("userAvatar", tempFile, "image/jpeg");
	        HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, "https://bbs.sample-forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
		        @Override
		        public void onStart() {
		        }
		        @Override
		        public void onSuccess(ResponseInfo<String> responseInfo) {
		        	String response = responseInfo.result;
		        	// The dialog is hidden and the temp file deleted before parsing, whatever the
		        	// outcome.
		        	mTipDialog.hide();
		        	tempFile.delete();
					if (!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
				            // Status 1 shows the success banner. Any other status, a parse error
				            // or an empty body shows the same retry warning.
				            if (json.getInt("status") == 1) {
				            	mInfoView.setText("头像上传成功");
						  		Helper.showView(mInfoView);
						  		mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
				            	// The new avatar path from data.pic_path replaces the URL on both
				            	// this screen's user and the cached user.
				            	user.setAvatar(json.getJSONObject("data").getString("pic_path"));
				            	if (mApp.getAccessTokenManager().getUser() != null) {
				            		mApp.getAccessTokenManager().getUser().setAvatar(json.getJSONObject("data").getString("pic_path"));
				            		// Re-storing the cached user persists the new avatar beyond
				            		// this screen.
				            		mApp.getAccessTokenManager().storeAccessToken(mApp.getAccessTokenManager().getUser());
				            	}
				            	if (!TextUtils.isEmpty(user.getAvatar())) {
				    				ImageLoaderManager.displayImage(user.getAvatar(), mAvator);
				    			}
				            	// Sets a shared flag so the member home screen knows it needs to
				            	// refresh.
				            	Datas.needMemberHomeFresh = true;
				            } else {
					  		    mWarnView.setText("头像上传失败，请重试");
					  		    Helper.showView(mWarnView);
					  		    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				            }
						} catch (Exception ex) {
						    mWarnView.setText("头像上传失败，请重试");
						  	Helper.showView(mWarnView);
						  	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
						}
					} else {
					    mWarnView.setText("头像上传失败，请重试");
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}
		        }
		        @Override
		        public void onLoading(long total, long current, boolean isUploading) {
		        }
				@Override
				public void onFailure(HttpException error, String msg) {
					// A network failure hides the dialog and shows the retry warning, but does not
					// delete the temp file.
					mTipDialog.hide();
					mWarnView.setText("头像上传失败，请重试");
				  	Helper.showView(mWarnView);
				  	mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				}
		   });
    	}
	}
}
