/*
 * Lets a logged-in user compose and post a new forum topic. On start it loads the topic categories
 * from the server and shows them as tappable chips. The user can add up to nine photos from the
 * camera or a gallery picker and enter the text. Network callbacks post message codes to mHandler,
 * and every view change follows from those codes on the main thread. Publishing without photos
 * sends the topic at once; with photos, upload() first posts the files, fills mAttachments from
 * the reply, and then calls publish(), which sends the attachment URLs and ids along with the
 * text.
 */
package com.allebex.forum.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Attachment;
import com.allebex.forum.model.TopicType;
import com.allebex.forum.utils.FileHelper;
import com.allebex.forum.utils.FileUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.utils.ImageUtils;
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.FlowLayout;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.NoScrollGridView;
import com.allebex.forum.widget.dialog.ActionSheetDialog;
import com.allebex.forum.widget.dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.allebex.forum.widget.dialog.ActionSheetDialog.SheetItemColor;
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

public class TopicPublishActivity extends BaseActivity{

	/**
	 * Sent as the "action" query parameter of the publish request.
	 */
	private static final String ACTION_NEW = "new";
	/**
	 * Photo limit: the grid drops its add cell once this many paths are selected, and the gallery
	 * picker is given the same number as its maximum.
	 */
	private static final int MAX_SEL_ENABLE = 9;
	/**
	 * Milliseconds a warning or info banner stays up before a delayed handler message hides it.
	 */
	private static final int DELAY_TIME = 2000;
	/**
	 * HIDE_VIEW_ERROR only hides the dialog and banners; HIDE_VIEW_SUCCESS also sets
	 * Datas.needTopicFresh and closes the activity.
	 */
	private static final int HIDE_VIEW_ERROR = 999;
	private static final int HIDE_VIEW_SUCCESS = 1000;
	/**
	 * Handler code that refreshes the photo grid; the camera and gallery results themselves come
	 * back with request codes 6 and 7.
	 */
	private static final int SELECT_PICS = 77; 
	
	@ViewInject(R.id.left)
    private Button mTopbarLeft;
	@ViewInject(R.id.title)
    private TextView mTopbarTitle;
	@ViewInject(R.id.right)
    private TextView mTopbarPublish;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.et_content)
	private EditText mEtContent;
	@ViewInject(R.id.type_box)
	private FlowLayout mTypebox;
	@ViewInject(R.id.warn_view)
	private TextView mWarnView;
	@ViewInject(R.id.info_view)
	private TextView mInfoView;	
	@ViewInject(R.id.noScrollgridview)
	private NoScrollGridView mGridView;
	
	/**
	 * Output file handed to the camera app; kept in the saved state so the result can still find
	 * the picture after the activity is recreated.
	 */
	private File cameraFile;
	private LayoutInflater inflater; 
	private GridAdapter mAdapter;
	private DisplayImageOptions options;
	private LoadingDialog mLoadingDialog;
	/**
	 * Categories from the server; a chip's index in mTypebox matches its index here, and the chip
	 * click listener relies on that.
	 */
	private List<TopicType> mTopicTypes = new ArrayList<TopicType>();
	/**
	 * Id of the chosen category; 0 means none is chosen, and publish() refuses to send in that
	 * case.
	 */
	private int typeId;
	private String typename;
	private int tid;
	/**
	 * These flags and fid are sent unchanged as numeric strings; fid goes with both the upload and
	 * the publish request.
	 */
	private int isQuote = 0;//是否显示引用
	private int isShowPostion = 1;//是否显示位置
	private int isOnlyAuthor = 0;//是否只看楼主
	private int replyId;
	private int isAnonymous = 0;
	private int selectType;
	private int fid = 290;
	/**
	 * Toggled by a long press on any thumbnail; while true, every thumbnail shows its delete
	 * button.
	 */
	private boolean isEditMode = false;
	
	/**
	 * Absolute paths of the chosen photos, in grid order; shared by the adapter, the compression
	 * task and upload().
	 */
	private ArrayList<String> mSelectedPics = new ArrayList<String>();
	/**
	 * Server aid/url pairs from the last successful upload, joined into comma lists by publish().
	 */
	private ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();
	
	/**
	 * Runs on the main thread. Codes 0, 1 and 3 switch the container to failed, empty or content
	 * (3 also builds the category chips); the two hide codes end a publish or upload attempt.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0://error
				mLoadableContainer.showFailed();
				break;
			case 1://empty
				mLoadableContainer.showEmpty();
				break;
			case 3:
				mLoadableContainer.showContent();
				addTypeView();
				break;
			case SELECT_PICS:// from camera or select
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case HIDE_VIEW_ERROR:
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				break;
			case HIDE_VIEW_SUCCESS:
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				Helper.hideView(mWarnView);
				Helper.hideView(mInfoView);
				// Sets a static flag on Datas before closing so other code reading it can reload
				// topics.
				Datas.needTopicFresh = true;
				finish();
				break;	

			default:
				break;
			}
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_publish);
        ViewUtils.inject(this);
        inflater = LayoutInflater.from(this);
        // The camera app may cause this activity to be recreated, so the target path saved in
        // onSaveInstanceState is restored here.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }
        
		// Same loading drawable for loading, empty-URI and failed images, stretched to fill the
		// view exactly.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_loading)
				.showImageForEmptyUri(R.drawable.ic_loading).showImageOnFail(R.drawable.ic_loading).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        initContent();
    }

	/**
	 * Sets retry-on-tap for the loadable container, attaches the grid adapter, then loads
	 * categories if the network is up, or shows the failed state otherwise.
	 */
	private void initContent() {
		// 无网络
		mLoadableContainer
				.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

					@Override
					public void onClick() {
						mLoadableContainer.showLoading();
						if (Helper.isNetworkAvailable(TopicPublishActivity.this)) {
							AsyncRequestData();
						} else {
							mLoadableContainer.showFailed();
						}
					}
				});
		// Attached before any photo exists; with an empty list getCount returns 1, so the add cell
		// shows at once.
		mAdapter = new GridAdapter(getApplicationContext());
		mGridView.setAdapter(mAdapter);
		//init data
		if (Helper.isNetworkAvailable(getApplicationContext())) {
			AsyncRequestData();
		} else {
			mLoadableContainer.showFailed();
		}
	}
	/**
	 * Only the camera path is saved here; mSelectedPics is not written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (cameraFile != null) {
			outState.putString("cameraFile", cameraFile.getAbsolutePath());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}
	
	/**
	 * 加载data
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0022");
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.example/app/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current, boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// The value is discarded, but a reply without "message" throws
								// JSONException here and so takes the error path.
								json.getString("message");

								int status = json.getInt("status");
								if (status == 1) {
									// Cleared before refilling so a retry from the failed state
									// does not duplicate categories.
									mTopicTypes.clear();
									JSONArray array = json.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										TopicType type = new TopicType();
										type.setTypeid(array.getJSONObject(i).getInt("typeid"));
										type.setTypename(array.getJSONObject(i).getString("typename"));
										type.setIcon(array.getJSONObject(i).getString("icons"));
										type.setLastThread(array.getJSONObject(i).getString("lastThread"));
										mTopicTypes.add(type);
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
							mHandler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(0);
					}
				});
	}
	/**
	 * 取消
	 * 
	 * @param view
	 */
	public void finish(View view) {
		finish();
	}
	
	/**
	 * 发布
	 * 
	 * @param view
	 */
	@OnClick({R.id.right})
	public void onClick(View view) {
		if (mSelectedPics == null||mSelectedPics.size() == 0) {
			publish();
		}else{
			upload();
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case 6:
				if (cameraFile == null) {
					cameraFile = new File(FileHelper.getImagePath(getApplicationContext()),
							"forum_" + System.currentTimeMillis() + ".jpg");
				}
				new CompressImagesTask().execute("");
				break;
			case 7:
				if (mSelectedPics == null) {
					mSelectedPics = new ArrayList<String>();
				} else {
					mSelectedPics.clear();
				}
				// The list is replaced by the picker's "select_result" extra; the picker was
				// launched with the current list under "selectedPics".
				mSelectedPics = (ArrayList<String>) data.getSerializableExtra("select_result");
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
	}
	/**
	 * 拍照
	 */
	public void selectPicFromCamera() {
		if (!FileUtils.sdAvailable()) {
			Helper.showShortToast(getApplicationContext(), "SD卡不存在，不能拍照");
			return;
		}
		cameraFile = new File(FileHelper.getImagePath(getApplicationContext()),
				"forum_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		startActivityForResult(intent, 6);
	}
	/**
	 * 直接发布
	 */
	private void publish() {
		String contentInput = mEtContent.getText().toString().trim();
		if (TextUtils.isEmpty(contentInput)) {
			mWarnView.setText("请输入内容");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		if (typeId == 0) {
			mWarnView.setText("请选择分类");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}

		if (!Helper.isNetworkAvailable(getApplicationContext())) {
			mWarnView.setText(R.string.network_noconnect);
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			return;
		}
		
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
		}
		mLoadingDialog.setTxt("发布中...");
		mLoadingDialog.show();
		
		// Two attachments with aids 11 and 12 and URLs u1 and u2 give content1 "u1,u2" and aid
		// "11,12" once the trailing comma is removed. With no attachments both stay empty.
		StringBuffer content1 = new StringBuffer();
		StringBuffer aid = new StringBuffer();
		if (mAttachments != null && mAttachments.size() > 0) {
			for (Attachment atta : mAttachments) {
				content1.append(atta.getUrl()).append(",");
				aid.append(atta.getAid()).append(",");
			}
			content1.deleteCharAt(content1.length() - 1);//删除多余的","
			aid.deleteCharAt(aid.length() - 1);
		}
		String content2="";
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0024");				
		params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		params.addQueryStringParameter("action", ACTION_NEW);
		// The trimmed text is sent URL-encoded as "title"; content0 and content2 go as empty
		// strings.
		params.addQueryStringParameter("title", URLEncoder.encode(contentInput));
		params.addQueryStringParameter("content0", "");
		// 上传图片
		params.addQueryStringParameter("content1", content1.toString());
		params.addQueryStringParameter("content2", content2.toString());
		//版块id
		params.addQueryStringParameter("fid", String.valueOf(fid));
		//是否引用(默认0)
		params.addQueryStringParameter("isQuote", String.valueOf(isQuote));			
		//是否显示位置
		params.addQueryStringParameter("isShowPostion", String.valueOf(isShowPostion));	
		params.addQueryStringParameter("from", "android");
		params.addQueryStringParameter("isOnlyAuthor", String.valueOf(isOnlyAuthor));	
		// Uses the shared Datas.mBDLocation when present; otherwise sends 0 coordinates and an
		// empty address.
		if (Datas.mBDLocation != null) {
			params.addQueryStringParameter("longitude",String.valueOf(Datas.mBDLocation.getLongitude()));
			params.addQueryStringParameter("latitude", String.valueOf(Datas.mBDLocation.getLatitude()));	
			params.addQueryStringParameter("location", Datas.mBDLocation.getAddrStr());	
		}else{
			params.addQueryStringParameter("longitude",String.valueOf(0));
			params.addQueryStringParameter("latitude", String.valueOf(0));		
			params.addQueryStringParameter("location", "");		
		}
		//图片aid,多个逗号分隔
		params.addQueryStringParameter("aid", aid.toString());
		params.addQueryStringParameter("tid", String.valueOf(tid));
		params.addQueryStringParameter("typeId", String.valueOf(typeId));	
		params.addQueryStringParameter("replyId", String.valueOf(replyId));	
		//匿名
		params.addQueryStringParameter("isAnonymous", String.valueOf(isAnonymous));
		
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.example/app/index.php", params,
				new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Status 1 shows "发布成功" plus any server message, then HIDE_VIEW_SUCCESS closes the
				// screen. Any other status shows the server message or a default. A parse error
				// also shows the default.
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				String response = responseInfo.result;
				Log.e("response",response);
				try {
					JSONObject json = new JSONObject(response);
					int status = json.getInt("status");
					if (status == 1) {
						String message = json.getString("message");
						if (TextUtils.isEmpty(message)) {
							mInfoView.setText("发布成功");
						} else {
							mInfoView.setText("发布成功," + message);
						}
						Helper.showView(mInfoView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
					} else {
						String message = json.getString("message");
						if (TextUtils.isEmpty(message)) {
							mWarnView.setText("发布失败,请重试");
						} else {
							mWarnView.setText(message);
						}
						Helper.showView(mWarnView);
						mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mWarnView.setText("发布失败,请重试");
					Helper.showView(mWarnView);
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				mWarnView.setText("发布失败,请重试");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			}
		});
	}	

/**
 * Checks only text and network; the category check happens later, in publish(), after the files
 * are uploaded. Every selected path is posted as a multipart body part with type image/jpeg.
 */
public void upload() {
	
	String contentInput = mEtContent.getText().toString().trim();
	if (TextUtils.isEmpty(contentInput)) {
		mWarnView.setText("请输入内容");
		Helper.showView(mWarnView);
		mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		return;
	}
	
	if (!Helper.isNetworkAvailable(getApplicationContext())) {
		mWarnView.setText(R.string.network_noconnect);
		Helper.showView(mWarnView);
		mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		return;
	}
	
	if (mLoadingDialog == null) {
		mLoadingDialog = new LoadingDialog(this);
	}
	mLoadingDialog.setTxt("正在上传,请稍候");
	mLoadingDialog.show();
	RequestParams params = new RequestParams();
	params.addBodyParameter("mzid", "0017");
	params.addBodyParameter("fid", String.valueOf(fid));
	params.addBodyParameter("token", mApp.getAccessTokenManager().getAccessToken());
	for (int i = 0; i < mSelectedPics.size(); i++) {
		// Three photos give parts named uploadFile[0], uploadFile[1] and uploadFile[2].
		params.addBodyParameter("uploadFile[" + i + "]", new File(mSelectedPics.get(i)), "image/jpeg");
	}
	
	httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.example/app/index.php", params, new RequestCallBack<String>() {
		Map<Integer, Long> stepMap = new HashMap<Integer, Long>();
		int currentIndex = 0;
		@Override
		public void onStart() {
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Only upload progress is shown, with byte counts formatted by StringUtils, for
			// example "正在上传:" followed by the current and total sizes. The dialog is rebuilt if it
			// is gone.
			if (isUploading) {
				if (mLoadingDialog == null) {
					mLoadingDialog = new LoadingDialog(TopicPublishActivity.this);
				}
				mLoadingDialog.setTxt("正在上传:" + StringUtils.generateFileSize(current) + "/" + StringUtils.generateFileSize(total));
				mLoadingDialog.show();
			}

		}

		@Override
		public void onSuccess(ResponseInfo<String> responseInfo) {
			String response = responseInfo.result;
			try {
				JSONObject json = new JSONObject(response);
				int status = json.getInt("status");
				// Replaces mAttachments with each returned aid/url pair, then chains to publish(),
				// which reuses the same loading dialog with new text.
				if (status == 1) {
					JSONObject dataJSONObject = json.getJSONObject("data");
					JSONArray attachmentArray = dataJSONObject.getJSONArray("attachment");
					if(attachmentArray!=null&&attachmentArray.length()>0)
					{					
						mAttachments.clear();
						for (int i = 0; i < attachmentArray.length(); i++) {
							Attachment atta = new Attachment();
							atta.setAid(attachmentArray.getJSONObject(i).getInt("aid"));
							atta.setUrl(attachmentArray.getJSONObject(i).getString("url"));
							mAttachments.add(atta);
						}
						publish();
					}
				} else {
					// A status other than 1 hides the dialog and shows the server message, or a
					// default when that message is empty.
					if (mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					String error = json.getString("message");
					if (TextUtils.isEmpty(error)) {
						error = "图片上传失败,请重试";
					}
					mWarnView.setText(error);
					Helper.showView(mWarnView);
					mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				mWarnView.setText("图片上传失败,请重试");
				Helper.showView(mWarnView);
				mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			if (mLoadingDialog != null) {
				mLoadingDialog.hide();
			}
			mWarnView.setText("图片上传失败,请重试");
			Helper.showView(mWarnView);
			mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
		}
	});
}
	/**
	 * Adds one bordered TextView per category, in mTopicTypes order. Margins and padding are raw
	 * pixels, but text size scales with density: density 2.0 gives (int)(6.5 × 2.0) = 13.
	 */
	private void addTypeView() {
		float density = getResources().getDisplayMetrics().density; 
		TextView mTypeTextView;

			for (i = 0; i < mTopicTypes.size(); i++) {
				mTypeTextView = new TextView(this);
				ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
		                ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
				params.rightMargin = 18;
		        params.topMargin = 18;
		        
		        mTypeTextView.setLayoutParams(params);
		        mTypeTextView.setBackgroundResource(R.drawable.drawable_btn_border);
				mTypeTextView.setTextColor(getResources().getColor(R.color.color_666666));
	            mTypeTextView.setTextSize((int) (6.5 * density));
	            mTypeTextView.setText(mTopicTypes.get(i).getTypename());
	            mTypeTextView.setPadding(18, 12, 18, 12);
	            
		        mTypebox.addView(mTypeTextView);
			}
			
			// A tap first resets every chip to the unselected style, then highlights the tapped
			// one, so only one appears chosen. typeId and typename come from the same index.
			mTypebox.setOnItemClickListener(new FlowLayout.OnItemClickListener() {						
				@Override
				public void onItemClick(View view, int i) {
					TextView child=(TextView) view;
					cleanChildViewBackground();
					child.setBackgroundResource(R.drawable.drawable_btn_green_2acc9c);
					child.setTextColor(getResources().getColor(R.color.TextColorWhite));
					// Padding is set again after the background change, because a new background
					// drawable can reset a view's padding.
					child.setPadding(18, 12, 18, 12);
					typeId = mTopicTypes.get(i).getTypeid();
					typename = mTopicTypes.get(i).getTypename();
				}
			});
	}
	/**
	 * Casts every child to TextView, so mTypebox must hold only the chips built in addTypeView.
	 */
	private void cleanChildViewBackground() {
		int cCount = mTypebox.getChildCount();
		for (int i = 0; i < cCount; i++) {
			TextView child = (TextView) mTypebox.getChildAt(i);
			child.setBackgroundResource(R.drawable.drawable_btn_border);
			child.setTextColor(getResources().getColor(R.color.color_666666));
			child.setPadding(18, 12, 18, 12);
		}
	}
	
	private int i = 0;
	/**
	 * Makes the camera picture small enough to upload. A non-auto-hiding dialog covers the work,
	 * and the path that is added is picked off the main thread. onPostExecute then hides the
	 * dialog and refreshes the grid.
	 */
	public class CompressImagesTask extends AsyncTask<String, String, String> {

		private boolean isWiFi = true;
		private TipDialog mTipDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (mTipDialog == null) {
				mTipDialog = new TipDialog(TopicPublishActivity.this);
				mTipDialog.setPicURL(R.drawable.rotate_loading_white);
				mTipDialog.getTxt().setText("正在处理图片");
				mTipDialog.setAutoHide(false);
			}
			mTipDialog.show();
			// The Wi-Fi state is read on the main thread before the work starts and passed to the
			// compressor as its last argument.
			isWiFi = Helper.isWifi(TopicPublishActivity.this);
		}

		@Override
		protected String doInBackground(String... params) {

			// For ".../forum_123.jpg" the name is "forum_123.jpg", giving "compress_forum_123.jpg"
			// in the temp folder. If that file already exists it is reused; if compression fails,
			// the original path is added instead.
			String name = cameraFile.getAbsolutePath().substring(cameraFile.getAbsolutePath().lastIndexOf("/") + 1);

			File smallFile = new File(FileHelper.getTempPath(TopicPublishActivity.this), "compress_" + name);
			if (smallFile.exists()) {
				mSelectedPics.add(smallFile.getAbsolutePath());
			} else {
				if (ImageUtils.compressImageBySizeToFile(cameraFile.getAbsolutePath(), smallFile, isWiFi)) {
					mSelectedPics.add(smallFile.getAbsolutePath());
				} else {
					// 压缩文件失败，则上传原图
					mSelectedPics.add(cameraFile.getAbsolutePath());
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mTipDialog != null) {
				mTipDialog.hide();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Cell width is (screen width − 44dp in px) / 6. For example, 1080px at density 3 gives (1080
	 * − 132) / 6 = 158. One square LayoutParams is shared by all cells.
	 */
	class GridAdapter extends BaseAdapter {

		private LayoutInflater inflater; 	// 视图容器
		private int itemWidth = 0;
		private RelativeLayout.LayoutParams params;

		public GridAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			itemWidth = (Helper.getScreenWidth(getApplicationContext()) - Helper.dip2px(getApplicationContext(), 44)) / 6;
			params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
		}

		@Override
		public int getCount() {
			// Three photos give 4 cells, the last being the add cell; nine photos give 9 cells and
			// no add cell.
			return (mSelectedPics.size() < MAX_SEL_ENABLE ? mSelectedPics.size() + 1 : MAX_SEL_ENABLE);
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A fresh view is inflated each time and convertView is ignored, so listeners from a
			// recycled cell never carry over.
			convertView = inflater.inflate(R.layout.item_publish_grid, null);
			ImageView image = (ImageView) convertView.findViewById(R.id.item_grid_image);
			ImageView itemDel = (ImageView) convertView.findViewById(R.id.item_del);
		
			image.setLayoutParams(params);
			
			// Below the limit, positions before size are photos and the final position is the add
			// cell. At the limit, every position is a photo.
			if (mSelectedPics.size() < MAX_SEL_ENABLE) {
				if (position < mSelectedPics.size()) {
					ImageLoaderManager.displayImage("file://" + mSelectedPics.get(position), image);
					//del pic
					if (isEditMode) {
						Helper.showView(itemDel);
						itemDel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Removes by the position captured when the cell was built, then
								// rebinds. Edit mode stays on.
								mSelectedPics.remove(position);
								notifyDataSetChanged();
							}
						});
					}else{
						Helper.hideView(itemDel);
					}
					ImageLoaderManager.displayImage("file://" + mSelectedPics.get(position), image);
					// A long press flips edit mode for the whole grid. Returning false leaves the
					// event unconsumed.
					image.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (isEditMode) {
								isEditMode = false;
							}else{
								isEditMode = true;
							}
							notifyDataSetChanged();
							return false;
						}
					});
				} else {	
					// The add cell opens an action sheet. Camera goes through selectPicFromCamera;
					// gallery opens the picker with request code 7, the limit and the current
					// selection.
					image.setImageResource(R.drawable.selector_photoboard_add);
					image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							new ActionSheetDialog(TopicPublishActivity.this)
							.builder()
							.setCancelable(false)
							.setCanceledOnTouchOutside(false)
							.addSheetItem("拍照",
									SheetItemColor.Grey,
									new OnSheetItemClickListener() {
										@Override
										public void onClick(int which) {
											 //拍照
											 selectPicFromCamera();
									}
							}).addSheetItem("从手机相册选择", SheetItemColor.Grey, new OnSheetItemClickListener() {

								@Override
								public void onClick(int which) {
									Intent intent = new Intent(TopicPublishActivity.this, MultiImageSelectorActivity.class);
									// 最大可选择图片数量
									intent.putExtra("max_select_count", MAX_SEL_ENABLE);
									// 默认选择
									intent.putExtra("selectedPics", mSelectedPics);
									startActivityForResult(intent, 7);
								}
							}).show();
						}
					});
				}
			} else {
				// At the limit there is no add cell, so every cell gets the same delete and
				// long-press handling as the photo branch above.
				if (isEditMode) {
					Helper.showView(itemDel);
					itemDel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mSelectedPics.remove(position);
							notifyDataSetChanged();
						}
					});
				}else{
					Helper.hideView(itemDel);
				}
				ImageLoaderManager.displayImage("file://" + mSelectedPics.get(position), image);
				image.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (isEditMode) {
							isEditMode = false;
						}else{
							isEditMode = true;
						}
						notifyDataSetChanged();
						return false;
					}
				});
			}
			
			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}
	}
}
