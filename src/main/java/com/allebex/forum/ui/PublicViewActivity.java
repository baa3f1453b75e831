/*
 * Screen for writing a reply to a forum topic, with typed text, emoticons and photos taken by the
 * camera or chosen in a multi-image picker. The selected photo paths live in mSelectedPics, and
 * onSelect redraws the thumbnail strip from that list whenever it changes. When photos are
 * selected, pressing send first uploads them all in one multipart POST, turns the returned aid/url
 * pairs into mAttachments, and then calls publish. publish sends the text with the comma-joined
 * attachment lists. Without photos, publish runs directly. Camera, gallery and send first check
 * that the user is logged in, and a successful reply bumps the reply counts held in Datas and
 * finishes with RESULT_OK.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.keyboard.EmoticonsKeyBoardBar;
import com.keyboard.utils.Utils;
import com.keyboard.view.EmoticonsEditText;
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
import com.allebex.forum.model.Attachment;
import com.allebex.forum.utils.EmoticonsUtils;
import com.allebex.forum.utils.FileHelper;
import com.allebex.forum.utils.FileUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.utils.ImageUtils;
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.dialog.AlertDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;
import com.allebex.forum.widget.dialog.TipDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表主题|回复主题 对话框
 *
 */
public class PublicViewActivity extends BaseActivity {

	private static final int SELECT_PICS = 0;

	/**
	 * Cap on attached pictures. onSelect stops offering the add tile at this size, and the counter
	 * shows the room left, e.g. 3 selected gives 99 - 3 = 96.
	 */
	private static final int MAX_SEL_ENABLE = 99;

	/**
	 * Sent by publish as the action query parameter.
	 */
	private static final String ACTION_REPLY = "reply";

	/**
	 * Thumbnail strip panel. It is shown together with mBordView when the picture panel opens and
	 * hidden with it otherwise.
	 */
	@ViewInject(R.id.image_boardview)
	private LinearLayout mImageBordView;
	@ViewInject(R.id.emoticonsKeyBoardBar)
	private EmoticonsKeyBoardBar mEmoticonsKeyBoardBar;
	/**
	 * Container shown whenever either the picture panel or the emoticon bar is open, and hidden
	 * together with both when the text field is focused or touched.
	 */
	@ViewInject(R.id.boardView)
	private LinearLayout mBordView;
	@ViewInject(R.id.et_comment)
	private EmoticonsEditText mEtComment;
	@ViewInject(R.id.select_count)
	private TextView mSelectCount;
	@ViewInject(R.id.select_pic_content)
	private LinearLayout mSelectPicView;

	// 已选图片路径
	private ArrayList<String> mSelectedPics = new ArrayList<String>();
	/**
	 * Filled from the upload response, one entry per uploaded image, and read by publish to build
	 * content1 and aid.
	 */
	private ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();
	// 图片编辑中
	private boolean isPicEdit = false;
	/**
	 * These flags are sent by publish as query parameters. isQuote and replyId come from the
	 * launching intent, and the others keep the defaults set here.
	 */
	private int isQuote = 0;
	private int replyId = 0;
	private int isShowPostion = 1;
	private int isOnlyAuthor = 0;
	private int isAnonymous = 0;

	private int fid;
	/**
	 * Read with getStringExtra, so it is null when the caller gives no tid, and publish then sends
	 * the text "null" through String.valueOf.
	 */
	private String tid;
	private int typeid;

	private LoadingDialog mLoadingDialog;

	/**
	 * Output file handed to the camera app. It is saved in onSaveInstanceState and restored in
	 * onCreate because the activity may be recreated while the camera runs.
	 */
	private File cameraFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vw_publish_dialog);
		ViewUtils.inject(this);
		// The emoticon database is built only the first time, before the keyboard bar's builder
		// reads from it.
		if(!Utils.isInitDb(this)) {
			EmoticonsUtils.initEmoticonsDB(getApplicationContext());
		}
		fid = getIntent().getIntExtra("fid", 0);
		tid = getIntent().getStringExtra("tid");
		typeid = getIntent().getIntExtra("typeid", 0);
		// Restores the pending camera target so onActivityResult can still find the photo after
		// recreation.
		if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
			cameraFile = new File(savedInstanceState.getString("cameraFile"));
		}

		isQuote = getIntent().getIntExtra("isQuote", 0);
		replyId = getIntent().getIntExtra("replyId", 0);
		
		// Gaining focus closes both panels so they do not sit under the soft keyboard.
		mEtComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Helper.hideView(mImageBordView);
					Helper.hideView(mEmoticonsKeyBoardBar);
					Helper.hideView(mBordView);
				}
			}
		});

		// Returns false so the EditText still handles the touch itself, for cursor and keyboard,
		// after the panels are hidden.
		mEtComment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				Helper.hideView(mImageBordView);
				Helper.hideView(mEmoticonsKeyBoardBar);
				Helper.hideView(mBordView);
				return false;
			}
		});
		
		mEmoticonsKeyBoardBar.setBuilder(EmoticonsUtils.getSimpleBuilder(this));
		mEmoticonsKeyBoardBar.setEditText(mEtComment);
		// The first render with an empty list shows only the add tile and the count, and
		// show=false keeps the panel closed.
		onSelect(mSelectedPics, false);
	}

	@OnClick({R.id.camera, R.id.photo, R.id.comment_btn, R.id.face, R.id.view})
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera:
				// Each of the three actions repeats this check. A logged-out user gets a dialog
				// whose button opens LoginActivity, and the action is not performed.
				if (!mApp.getAccessTokenManager().isLogin()) {
					new AlertDialog(PublicViewActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
							.setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(PublicViewActivity.this, LoginActivity.class);
									startActivity(intent);
								}
							}).show();
				} else {
					selectPicFromCamera();
				}
				break;
			case R.id.photo:
				if (!mApp.getAccessTokenManager().isLogin()) {
					new AlertDialog(PublicViewActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
							.setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(PublicViewActivity.this, LoginActivity.class);
									startActivity(intent);
								}
							}).show();
				} else {
					// Acts as a toggle. If the picture panel is open it closes and the keyboard
					// returns. Otherwise the keyboard and emoticon bar close and the panel opens
					// with a fresh remaining count.
					if (mImageBordView.getVisibility() == View.VISIBLE) {
						Helper.hideView(mImageBordView);
						Helper.hideView(mEmoticonsKeyBoardBar);
						Helper.hideView(mBordView);
						Utils.openSoftKeyboard(mEtComment);
					} else {
						Utils.closeSoftKeyboard(this);
						Helper.hideView(mEmoticonsKeyBoardBar);
						if(mSelectedPics != null) {
							mSelectCount.setText("还能添加" + (MAX_SEL_ENABLE - mSelectedPics.size()) + "张图片");
						}
						Helper.showView(mImageBordView);
						Helper.showView(mBordView);
					}
				}
				break;
			case R.id.face:
				// Same toggle pattern as the photo button, but for the emoticon bar.
				if (mEmoticonsKeyBoardBar.getVisibility() == View.VISIBLE) {
					Helper.hideView(mImageBordView);
					Helper.hideView(mEmoticonsKeyBoardBar);
					Helper.hideView(mBordView);
					Utils.openSoftKeyboard(mEtComment);
				} else {
					Utils.closeSoftKeyboard(this);
					Helper.hideView(mImageBordView);
					Helper.showView(mEmoticonsKeyBoardBar);
					Helper.showView(mBordView);
				}
				break;
			case R.id.view:
				finish();
				overridePendingTransition(0, R.anim.slide_out_to_bottom);
				break;
			case R.id.comment_btn:
				if (!mApp.getAccessTokenManager().isLogin()) {
					new AlertDialog(PublicViewActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
							.setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(PublicViewActivity.this, LoginActivity.class);
									startActivity(intent);
								}
							}).show();
				} else {
					// With photos selected, upload runs first and calls publish itself after the
					// images are stored. Otherwise publish runs at once.
					if(mSelectedPics != null && mSelectedPics.size() > 0) {
						upload();
					} else {
						publish();
					}
				}
				break;
		}
	}

	/**
	 * Cancels whichever request publish or upload last stored in httpHandler, so its callbacks do
	 * not fire while the screen is paused.
	 */
	public void onPause() {
		super.onPause();
		if(httpHandler != null) {
			httpHandler.cancel();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			outState.putString("cameraFile", cameraFile.getAbsolutePath());
		}
	}

	public void selectPicFromCamera() {
		if (!FileUtils.sdAvailable()) {
			Helper.showShortToast(getApplicationContext(), "SD卡不存在，不能拍照");
		} else {
			// Using the current time in milliseconds in the name keeps each capture in a separate
			// file.
			cameraFile = new File(FileHelper.getImagePath(getApplicationContext()), "meizhou_" + System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			// The camera writes the photo to cameraFile. Request code 6 is matched in
			// onActivityResult.
			startActivityForResult(intent, 6);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// -1 is Activity.RESULT_OK, so cancelled camera or picker results are ignored.
		if (resultCode == -1) {
			if (requestCode == 6) {
				// Guards against a missing target so the compress task always has a non-null file
				// to read.
				if (cameraFile == null) {
					cameraFile = new File(FileHelper.getImagePath(getApplicationContext()), "meizhou_" + System.currentTimeMillis() + ".jpg");
				}
				// Compression runs off the main thread. The string argument is ignored by
				// doInBackground.
				new CompressImagesTask().execute("");
			}
			if (requestCode == 7 && data != null) {
				// Replaces the whole list with the picker's result. The picker was seeded with the
				// current list, so earlier choices can carry over.
				mSelectedPics = (ArrayList<String>) data.getSerializableExtra("select_result");
				onSelect(mSelectedPics, true);
			}
		}
	}

	/**
	 * Rebuilds the strip from scratch: one square tile per path, plus an add tile while under the
	 * cap. Long-pressing any thumbnail toggles edit mode, which shows delete buttons, and every
	 * change calls this method again to redraw. show=true also opens the picture panel in place of
	 * the keyboard.
	 */
	protected void onSelect(final List<String> mSelectedImage, boolean show) {
		if (mSelectedImage != null) {
			mSelectPicView.removeAllViews();
			// Three tiles per row. The 64 px is taken from the screen width before dividing, e.g.
			// a 1080 px screen gives (1080 - 64) / 3 = 338 px per tile.
			int itemWidth = (Helper.getScreenWidth(this) - 64) / 3;
			for(final String uri : mSelectedImage) {
				View child = getLayoutInflater().inflate(R.layout.item_selpic_bottom, null);
				ImageView img = (ImageView) child.findViewById(R.id.item_image);
				ImageView delViw = (ImageView) child.findViewById(R.id.item_del);

				if (isPicEdit) {
					Helper.showView(delViw);
					delViw.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Removes the tapped path from the list and redraws, so the tile and
							// the count update together.
							mSelectedImage.remove(uri);
							onSelect(mSelectedPics, true);
						}
					});
				} else {
					Helper.hideView(delViw);
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth,itemWidth);
				params.setMargins(6,0,6,0);
				img.setLayoutParams(params);
				// Consuming the long press (returning true) stops a click from also firing, and
				// redrawing applies the new isPicEdit to every tile.
				img.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (isPicEdit) {
							isPicEdit = false;
						} else {
							isPicEdit = true;
						}
						onSelect(mSelectedPics, true);
						return true;
					}
				});
				ImageLoaderManager.displayImage("file://"+uri, img);
				mSelectPicView.addView(child);
			}

			// The add tile opens MultiImageSelectorActivity with request code 7.
			if (mSelectedImage.size() < MAX_SEL_ENABLE) {	// 可添加图片
				View child = getLayoutInflater().inflate(R.layout.item_selpic_bottom, null);
				ImageView img = (ImageView) child.findViewById(R.id.item_image);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth,itemWidth);
				params.setMargins(6,0,6,0);
				img.setLayoutParams(params);
				img.setBackgroundResource(R.drawable.selector_photoboard_add);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(PublicViewActivity.this, MultiImageSelectorActivity.class);
						// Passes the current selection so the picker can start with those images
						// already chosen.
						intent.putStringArrayListExtra("selectedPics", mSelectedPics);
						startActivityForResult(intent, 7);
					}
				});

				mSelectPicView.addView(child);
			}
			mSelectCount.setText("还能添加" + (MAX_SEL_ENABLE - mSelectedPics.size()) + "张图片");
			if(show) {	// 显示图片
				Utils.closeSoftKeyboard(this);
				Helper.hideView(mEmoticonsKeyBoardBar);
				Helper.showView(mImageBordView);
				Helper.showView(mBordView);
			}
		}
	}

	private void publish() {
		// Trimming means whitespace-only input is rejected like empty input.
		String inputContent = mEtComment.getText().toString().trim();
		if(TextUtils.isEmpty(inputContent)) {
			Helper.showShortToast(getApplicationContext(), "请输入内容");
			return;
		}
		if(!Helper.isNetworkAvailable(getApplicationContext())) {
			Helper.showShortToast(getApplicationContext(), R.string.network_noconnect);
			return;
		}
		if(mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setTxt("正在发布...");
		mLoadingDialog.show();

		// The attachments are joined in order with commas and the trailing comma is deleted. For
		// example, urls u1 and u2 with aids 5 and 9 give content1 "u1,u2" and aid "5,9". With no
		// attachments both stay empty.
		StringBuffer content1 = new StringBuffer();
		StringBuffer aid = new StringBuffer();
		if(mAttachments != null && mAttachments.size() > 0) {
			for(Attachment atta : mAttachments) {
				content1.append(atta.getUrl()).append(",");
				aid.append(atta.getAid()).append(",");
			}
			content1.deleteCharAt(content1.length() - 1);
			aid.deleteCharAt(aid.length() - 1);
		}
		final String content2 = "";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0016");
		params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		params.addQueryStringParameter("action", ACTION_REPLY);
		params.addQueryStringParameter("title", "");
		// Only the typed text is URL-encoded by hand. The other values are passed as they are.
		params.addQueryStringParameter("content0", URLEncoder.encode(inputContent));
		params.addQueryStringParameter("content1", content1.toString());
		params.addQueryStringParameter("content2", content2.toString());
		params.addQueryStringParameter("fid", String.valueOf(fid));
		params.addQueryStringParameter("isQuote", String.valueOf(isQuote));
		params.addQueryStringParameter("isShowPostion", String.valueOf(isShowPostion));
		params.addQueryStringParameter("from", "android");
		params.addQueryStringParameter("isOnlyAuthor", String.valueOf(isOnlyAuthor));
		// Location comes from the shared Datas object. When it is absent, zero coordinates and an
		// empty address are sent.
		if(Datas.mBDLocation != null) {
			params.addQueryStringParameter("longitude", String.valueOf(Datas.mBDLocation.getLongitude()));
			params.addQueryStringParameter("latitude", String.valueOf(Datas.mBDLocation.getLatitude()));
			params.addQueryStringParameter("location", Datas.mBDLocation.getAddrStr());
		} else {
			params.addQueryStringParameter("longitude", String.valueOf(0));
			params.addQueryStringParameter("latitude", String.valueOf(0));
			params.addQueryStringParameter("location", "");
		}
		params.addQueryStringParameter("aid", aid.toString());
		params.addQueryStringParameter("tid", String.valueOf(tid));
		params.addQueryStringParameter("typeId", String.valueOf(typeid));
		params.addQueryStringParameter("replyId", String.valueOf(replyId));
		params.addQueryStringParameter("isAnonymous", String.valueOf(isAnonymous));

		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				String response = responseInfo.result;
				try {
					JSONObject json = new JSONObject(response);
					// A status of 1 means success. Any other value is treated as an error whose
					// text comes from the message field.
					if(json.getInt("status") == 1) {	// 成功
						Helper.showShortToast(getApplicationContext(), "发布成功");
						// 修改返回时列表数据的回复数
						if(Datas.commentNewTopic != null) {
							// Each of the three cached topics is bumped independently, so
							// whichever list the user returns to shows the new count without
							// reloading.
							Datas.commentNewTopic.setReplies(Datas.commentNewTopic.getReplies() + 1);
						}
						if(Datas.commentHotTopic != null) {
							Datas.commentHotTopic.setReplies(Datas.commentHotTopic.getReplies() + 1);
						}
						if(Datas.commentFollowTopic != null) {
							Datas.commentFollowTopic.setReplies(Datas.commentFollowTopic.getReplies() + 1);
						}
                        // The result is set before finish so the caller's onActivityResult
                        // receives RESULT_OK.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
						finish();
					} else {
						// A missing message key throws JSONException, which lands in the catch
						// below and shows the generic failure toast.
						String message = json.getString("message");
						if(TextUtils.isEmpty(message)) {
							Helper.showShortToast(getApplicationContext(), "发布失败,请重试");
						} else {
							Helper.showShortToast(getApplicationContext(), message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Helper.showShortToast(getApplicationContext(), "发布失败,请重试");
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				if(mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				Helper.showShortToast(getApplicationContext(), "发布失败,请重试");
			}
		});

	}

	/**
	 * Uploads every selected image in one POST, then hands over to publish. The loading dialog
	 * stays open between the two requests and publish changes its text.
	 */
	public void upload() {
		String contentInput = mEtComment.getText().toString().trim();
		if(TextUtils.isEmpty(contentInput)) {
			Helper.showShortToast(getApplicationContext(), "请输入内容");
			return;
		}
		if(!Helper.isNetworkAvailable(getApplicationContext())) {
			Helper.showShortToast(getApplicationContext(), R.string.network_noconnect);
			return;
		}

		if(mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setTxt("正在上传,请稍候");
		mLoadingDialog.show();

		RequestParams params = new RequestParams();
		params.addBodyParameter("mzid", "0017");
		params.addBodyParameter("fid", String.valueOf(fid));
		params.addBodyParameter("token", mApp.getAccessTokenManager().getAccessToken());
		// 上传图片,可以上传多张
		for(int i = 0;i < mSelectedPics.size();i ++) {
			params.addBodyParameter("uploadFile[" + i + "]", new File(mSelectedPics.get(i)), "image/jpeg");
		}
		httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/app/index.php", params, new RequestCallBack<String>() {
			Map<Integer, Long> stepMap = new HashMap<Integer, Long>();
			int currentIndex = 0;

			@Override
			public void onStart() {

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				// Only upload progress updates the dialog, formatted as sent and total sizes by
				// StringUtils.generateFileSize.
				if(isUploading) {
					mLoadingDialog.setTxt("正在上传:" + StringUtils.generateFileSize(current) + "/" + StringUtils.generateFileSize(total));
					mLoadingDialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				try {
					JSONObject json = new JSONObject(response);
					if(json.getInt("status") == 1) {
						JSONObject data = json.getJSONObject("data");
						JSONArray attachmentArray = data.getJSONArray("attachment");
						// mAttachments is cleared and refilled in the server's order, so a retried
						// upload does not keep stale entries before publish reads them.
						if(attachmentArray != null && attachmentArray.length() > 0) {
							mAttachments.clear();
							for(int i = 0;i < attachmentArray.length();i ++) {
								Attachment atta = new Attachment();
								atta.setAid(attachmentArray.getJSONObject(i).getInt("aid"));
								atta.setUrl(attachmentArray.getJSONObject(i).getString("url"));
								mAttachments.add(atta);
							}
							publish();
						}
					} else {
						// On a rejected upload the dialog is closed and the reply is not
						// published, so the text stays for another try.
						if(mLoadingDialog != null) {
							mLoadingDialog.hide();
						}
						String message = json.getString("message");
						if(TextUtils.isEmpty(message)) {
							Helper.showShortToast(getApplicationContext(), "图片上传失败,请重试");
						} else {
							Helper.showShortToast(getApplicationContext(), message);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					Helper.showShortToast(getApplicationContext(), "图片上传失败,请重试");
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				if(mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				Helper.showShortToast(getApplicationContext(), "图片上传失败,请重试");
			}
		});
	}

	@Override
	public void finish() {
		// Every finish, including the one after a successful reply, leaves with the
		// slide-out-to-bottom animation.
		super.finish();
		overridePendingTransition(0, R.anim.slide_out_to_bottom);
	}

	/**
	 * Shrinks the newly taken photo and adds it to the selection. A tip dialog covers the work,
	 * the compressed copy goes in the temp folder as compress_ plus the original file name, and
	 * the strip is redrawn when it is done.
	 */
	public class CompressImagesTask extends AsyncTask<String, String, String> {

		private TipDialog mTipDialog;
		private boolean isWiFi = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(mTipDialog == null) {
				mTipDialog = new TipDialog(PublicViewActivity.this);
				mTipDialog.setPicURL(R.drawable.rotate_loading_white);
				mTipDialog.getTxt().setText("正在处理图片");
				mTipDialog.setAutoHide(false);
			}
			mTipDialog.show();
			// The Wi-Fi state is read here on the main thread before the background step, and it
			// is passed to the compressor.
			isWiFi = Helper.isWifi(PublicViewActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {
			// The file name is the part of the absolute path after its last slash.
			String name = cameraFile.getAbsolutePath().substring(cameraFile.getAbsolutePath().lastIndexOf("/") + 1);
			File smallFile = new File(FileHelper.getTempPath(PublicViewActivity.this), "compress_" + name);
			// An existing compressed copy is reused. If compression returns false, the original
			// photo path is added instead, so the capture is never dropped.
			if(smallFile.exists()) {	// 图片已执行过压缩
				mSelectedPics.add(smallFile.getAbsolutePath());
			} else if(ImageUtils.compressImageBySizeToFile(cameraFile.getAbsolutePath(), smallFile, isWiFi)) {
				mSelectedPics.add(smallFile.getAbsolutePath());
			} else {
				mSelectedPics.add(cameraFile.getAbsolutePath());
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(mTipDialog != null) {
				mTipDialog.hide();
			}
			// onPostExecute runs on the main thread, where the strip views can be rebuilt.
			// show=true opens the picture panel to display the new photo.
			onSelect(mSelectedPics, true);
		}

	}

}
