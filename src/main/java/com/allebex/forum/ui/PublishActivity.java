/*
 * Lets a user compose a forum post with a title, text, emoticons, @mentions and attached photos,
 * then sends it to the forum server. onCreate reads the board, topic, reply and category ids from
 * the launching Intent and wires the emoticon keyboard to the content field. The top-right button
 * calls publish directly when no pictures are selected; otherwise it calls upload, whose success
 * callback fills mAttachments and then calls publish, so the attachment urls and ids go out with
 * the post. Pictures come from the gallery picker (request 7) or the camera (request 6, compressed
 * off the main thread by CompressImagesTask), and onSelect redraws them as a thumbnail strip.
 * Warning and success notices are hidden two seconds later through mHandler, whose success message
 * also flags the home list for refresh and closes the screen.
 */
package com.allebex.forum.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
 * 发布帖子[回复]
 *
 */
public class PublishActivity extends BaseActivity {

    /**
     * Title input; its trimmed text must be non-empty before publish or upload sends anything.
     */
    @ViewInject(R.id.et_title)
    private EditText mEtTitle;
    @ViewInject(R.id.et_content)
    private EmoticonsEditText mEtContent;
    @ViewInject(R.id.left)
    private ImageView mTopbarLeft;
    @ViewInject(R.id.title)
    private TextView mTopbarTitle;
    /**
     * Error notice; every failure path shows it and then queues HIDE_VIEW_ERROR to hide it after
     * DELAY_TIME.
     */
    @ViewInject(R.id.warn_view)
    private TextView mWarnView;
    /**
     * Success notice, shown only when the publish response has status 1.
     */
    @ViewInject(R.id.info_view)
    private TextView mInfoView;
    /**
     * Container for the thumbnail strip; onSelect and refreshPicsView clear it and rebuild its
     * children on every redraw.
     */
    @ViewInject(R.id.select_pic_content)
    private LinearLayout mSelectPicView;
    @ViewInject(R.id.select_count)
    private TextView mSelectCount;
    /**
     * Outer panel area; it is shown whenever either the image board or the emoticon bar is open,
     * and hidden together with them.
     */
    @ViewInject(R.id.boardView)
    private LinearLayout mBordView;
    @ViewInject(R.id.image_boardview)
    private LinearLayout mImageBordView;
    @ViewInject(R.id.face)
    private ImageView mFaceView;
    @ViewInject(R.id.at)
    private ImageView mAtView;
    @ViewInject(R.id.photo)
    private ImageView mPhotoView;
    @ViewInject(R.id.camera)
    private ImageView mCameraView;
    @ViewInject(R.id.emoticonsKeyBoardBar)
    private EmoticonsKeyBoardBar mEmoticonsKeyBoardBar;

    public static final int FROM_HOME = 0;// 来自首页
    public static final int FROM_CATEGORY = 1;// 来自版块右上角的发表
    public static final int FROM_FORUM = 2;// 来自帖子列表页的回复
    /**
     * Taken from the "from" extra, defaulting to FROM_HOME when the caller passes none.
     */
    private int from;

    private int fid;// 版块id
    private int tid;// 主题id
    /**
     * Sent as the replyId parameter; 0 when the launching Intent carries no "replyId" extra.
     */
    private int replyId;
    private int typeId;// 分类id
    private String typename;
    private int isQuote = 0;// 是否在发帖或回复时引用上一条帖子：0，否；1，是
    private int isShowPostion = 1;// 是否在发帖或回复时显示发帖位置信息
    private int isOnlyAuthor = 0;// 是否只允许楼主浏览：0，否；1，是

    private int isAnonymous = 0;// 是否匿名发帖，1表示匿名，0表示不匿名
    /**
     * Value of the action query parameter on every publish request, for both topics and replies.
     */
    private static final String ACTION_NEW = "new";

    private LoadingDialog mLoadingDialog;
    private TipDialog mTipDialog;

    /**
     * Message code that makes mHandler call refreshPicsView.
     */
    private static final int SELECT_PICS = 0;
    /**
     * Upper bound on pictures: the add tile is drawn only while fewer are selected, and the
     * counter text shows 99 minus the current count.
     */
    private static final int MAX_SEL_ENABLE = 99;

    /**
     * Absolute file paths of the pictures to upload; the gallery result replaces the whole list,
     * and the camera task appends to it.
     */
    private ArrayList<String> mSelectedPics = new ArrayList<>();
    /**
     * Server-side attachments returned by upload; publish joins their urls and aids into request
     * parameters.
     */
    private ArrayList<Attachment> mAttachments = new ArrayList<>();

    /**
     * Milliseconds a warning or success notice stays visible before mHandler hides it.
     */
    private static final int DELAY_TIME = 2000;
    private static final int HIDE_VIEW_ERROR = 999;
    private static final int HIDE_VIEW_SUCCESS = 1000;

    /**
     * Toggled by a long press on any thumbnail; while true, onSelect draws a delete button on each
     * thumbnail.
     */
    private boolean isPicEdit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        // Injection runs after setContentView so the annotated ids resolve against the inflated
        // layout.
        ViewUtils.inject(this);
        from = getIntent().getIntExtra("from", FROM_HOME);
        // Restores the camera target path saved in onSaveInstanceState, so a result for request 6
        // that arrives after the activity was recreated still points at the file the camera wrote.
        if (savedInstanceState != null && savedInstanceState.getString("cameraFile") != null) {
            cameraFile = new File(savedInstanceState.getString("cameraFile"));
        }
        fid = getIntent().getIntExtra("fid", 0);
        typeId = getIntent().getIntExtra("typeid", 0);
        typename = getIntent().getStringExtra("typename");
        tid = getIntent().getIntExtra("tid", 0);
        replyId = getIntent().getIntExtra("replyId", 0);
        // Fills the emoticon database only when it has not been set up yet, before the keyboard
        // builder reads from it.
        if (!Utils.isInitDb(this)) {
            EmoticonsUtils.initEmoticonsDB(getApplicationContext());
        }
        mEmoticonsKeyBoardBar.setBuilder(EmoticonsUtils.getSimpleBuilder(this));
        mEmoticonsKeyBoardBar.setEditText(mEtContent);
        // Runs after injection because it uses the injected views.
        initContent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending camera path; without it a recreated activity would have no record of
        // where the photo went.
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the request last started by publish or upload when the screen leaves the
        // foreground, so its callbacks do not update this screen afterwards.
        if (httpHandler != null){
            httpHandler.cancel();
        }
    }

    private void initContent() {
        // Shows the category name from the Intent; it is null when the caller passes no
        // "typename".
        mTopbarTitle.setText(typename);
        // Focusing the body collapses the picture and emoticon panels so they do not stay open
        // under the soft keyboard.
        mEtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Helper.hideView(mImageBordView);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    Helper.hideView(mBordView);
                }
            }
        });
        mEtContent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Helper.hideView(mImageBordView);
                Helper.hideView(mEmoticonsKeyBoardBar);
                Helper.hideView(mBordView);
                // Returning false lets the EditText still handle the touch for cursor placement
                // and the keyboard.
                return false;
            }
        });
        mEtTitle.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Helper.hideView(mImageBordView);
                Helper.hideView(mEmoticonsKeyBoardBar);
                Helper.hideView(mBordView);
                return false;
            }
        });
        // Draws the initial strip, which holds only the add tile; show is false so no panel opens
        // on entry.
        onSelect(mSelectedPics, false);
    }

    /**
     * Rebuilds the thumbnail strip: one tile per path, then a trailing add tile while under
     * MAX_SEL_ENABLE, then the remaining-count text; when show is true it also closes the soft
     * keyboard and opens the image board. Tiles are square, a third of the screen minus 64 px,
     * e.g. a 1080 px screen gives (1080 - 64) / 3 = 338 px per side.
     */
    protected void onSelect(final List<String> mSelectedImage, boolean show) {
        if (mSelectedImage != null) {
            mSelectPicView.removeAllViews();
            final int itemWidth = (Helper.getScreenWidth(PublishActivity.this) - 64) / 3;
            for (final String uri : mSelectedImage) {
                View child = getLayoutInflater().inflate(R.layout.item_selpic_bottom, null);
                ImageView img = (ImageView) child.findViewById(R.id.item_image);
                ImageView delViw = (ImageView) child.findViewById(R.id.item_del);
                if (isPicEdit) {
                    Helper.showView(delViw);
                    delViw.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Every call in this class passes mSelectedPics, so this removes the
                            // path from that list; the redraw keeps the board open.
                            mSelectedImage.remove(uri);
                            onSelect(mSelectedPics, true);
                        }
                    });
                } else {
                    Helper.hideView(delViw);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                params.setMargins(6, 0, 6, 0);
                img.setLayoutParams(params);
                // A long press on any tile flips edit mode for all tiles, and the redraw adds or
                // removes the delete buttons.
                img.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isPicEdit) {
                            isPicEdit = false;
                        } else {
                            isPicEdit = true;
                        }
                        onSelect(mSelectedPics, true);
                        return true;
                    }
                });
                ImageLoaderManager.displayImage("file://" + uri, img);
                mSelectPicView.addView(child);
            }
            // The add tile disappears once the list reaches 99; e.g. with 3 pictures it is drawn
            // and the counter reads 96.
            if (mSelectedImage.size() < MAX_SEL_ENABLE) {
                View child = getLayoutInflater().inflate(R.layout.item_selpic_bottom, null);
                ImageView img = (ImageView) child.findViewById(R.id.item_image);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                params.setMargins(6, 0, 6, 0);
                img.setLayoutParams(params);
                img.setBackgroundResource(R.drawable.selector_photoboard_add);
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(PublishActivity.this, MultiImageSelectorActivity.class);
                        // Passes the current selection so the picker can show it; the new list
                        // comes back in onActivityResult as request 7.
                        intent.putStringArrayListExtra("selectedPics", mSelectedPics);
                        startActivityForResult(intent, 7);
                    }
                });
                mSelectPicView.addView(child);
            }
            mSelectCount.setText("还能添加" + (MAX_SEL_ENABLE - mSelectedPics.size()) + "张图片");
            if (show) {
                Utils.closeSoftKeyboard(PublishActivity.this);
                Helper.hideView(mEmoticonsKeyBoardBar);
                Helper.showView(mImageBordView);
                Helper.showView(mBordView);
            }
        }
    }

    @OnClick({R.id.right, R.id.camera, R.id.photo, R.id.face, R.id.at})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right:
                // With no pictures the post goes out at once; otherwise upload sends the files
                // first and calls publish from its success callback.
                if (mSelectedPics == null || mSelectedPics.size() == 0) {
                    publish();
                } else {
                    upload();
                }
                break;
            case R.id.camera:
                selectPicFromCamera();
                break;
            case R.id.photo:
                // The photo button toggles: a second tap closes the panels and hands focus back to
                // the soft keyboard on the body.
                if (mImageBordView.getVisibility() == View.VISIBLE) {
                    Helper.hideView(mImageBordView);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    Helper.hideView(mBordView);
                    Utils.openSoftKeyboard(mEtContent);
                } else {
                    Utils.closeSoftKeyboard(PublishActivity.this);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    if (mSelectedPics != null) {
                        mSelectCount.setText("还能添加" + (MAX_SEL_ENABLE - mSelectedPics.size()) + "张图片");
                    }
                    Helper.showView(mImageBordView);
                    Helper.showView(mBordView);
                }
                break;
            case R.id.face:
                // Same toggle for the emoticon bar; opening it hides the image board so only one
                // panel shows.
                if (mEmoticonsKeyBoardBar.getVisibility() == View.VISIBLE) {
                    Helper.hideView(mImageBordView);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    Helper.hideView(mBordView);
                    Utils.openSoftKeyboard(mEtContent);
                } else {
                    Utils.closeSoftKeyboard(PublishActivity.this);
                    Helper.hideView(mImageBordView);
                    Helper.showView(mEmoticonsKeyBoardBar);
                    Helper.showView(mBordView);
                }
                break;
            case R.id.at:
                // Mentions require a logged-in user; otherwise the login screen opens and the
                // contact picker is skipped.
                if (!mApp.getAccessTokenManager().isLogin()) {
                    Intent intent = new Intent(PublishActivity.this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(this, ContactActivity.class);
                // The chosen name returns through onActivityResult as request 11.
                startActivityForResult(intent, 11);
                break;
            default:
                break;
        }
    }

    /**
     * 拍照获取图片
     */
    public void selectPicFromCamera() {
        // Checks external storage first; without it a toast is shown and no camera Intent is
        // started.
        if (!FileUtils.sdAvailable()) {
            Helper.showShortToast(getApplicationContext(), "SD卡不存在，不能拍照");
            return;
        }
        // 用户单击拍照
        cameraFile = new File(FileHelper.getImagePath(getApplicationContext()), "meizhou_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 下面这句指定调用相机拍照后的照片存储的路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        // EXTRA_OUTPUT makes the camera app write the full photo to cameraFile; completion is
        // reported as request 6.
        startActivityForResult(intent, 6);
    }

    private File cameraFile;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled picker or camera leaves the selection
        // as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 6:
                    // 拍照返回
                    if (cameraFile == null) {
                        // Falls back to a fresh timestamped path in the same directory when no
                        // camera path survived, so the compress task has a non-null file to work
                        // on.
                        cameraFile = new File(FileHelper.getImagePath(getApplicationContext()), "meizhou_" + System.currentTimeMillis() + ".jpg");
                    }
                    new CompressImagesTask().execute("");
                    break;
                case 7:
                    if (data != null) {
                        // The picker returns the complete selection, which replaces the current
                        // list rather than adding to it.
                        mSelectedPics = (ArrayList<String>) data.getSerializableExtra("select_result");
                        onSelect(mSelectedPics, true);
                    }
                    break;
                case 11:
                    String at_name = data.getStringExtra("at_name");
                    if (!TextUtils.isEmpty(at_name)) {
                        // Wraps the name as "@name " with a trailing space so text typed next is
                        // separated from the mention.
                        at_name = "@" + at_name + " ";
                        mEtContent.append(at_name);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles one camera shot: shows a non-dismissing progress dialog, writes a compressed copy
     * into the temp directory on a worker thread, appends the chosen path to mSelectedPics, then
     * redraws the strip with the image board open.
     */
    public class CompressImagesTask extends AsyncTask<String, String, String> {

        /**
         * This task's own dialog; it hides the activity field of the same name inside the task.
         */
        private TipDialog mTipDialog;
        private boolean isWiFi = true;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mTipDialog == null) {
                mTipDialog = new TipDialog(PublishActivity.this);
                mTipDialog.setPicURL(R.drawable.rotate_loading_white);
                mTipDialog.getTxt().setText("正在处理图片");
                mTipDialog.setAutoHide(false);
            }
            mTipDialog.show();
            // The Wi-Fi check runs on the main thread before the work starts, and its result is
            // passed to the compressor in doInBackground.
            isWiFi = Helper.isWifi(PublishActivity.this);
        }

        @Override
        protected String doInBackground(String... params) {
            // Takes the file name after the last slash, e.g. ".../meizhou_123.jpg" gives
            // "meizhou_123.jpg" and a temp file "compress_meizhou_123.jpg".
            String name = cameraFile.getAbsolutePath().substring(cameraFile.getAbsolutePath().lastIndexOf("/") + 1);
            File smallFile = new File(FileHelper.getTempPath(PublishActivity.this), "compress_" + name);
            // An existing compressed copy of the same shot is reused instead of being compressed
            // again.
            if (smallFile.exists()) {
                mSelectedPics.add(smallFile.getAbsolutePath());
            } else {
                if (ImageUtils.compressImageBySizeToFile(cameraFile.getAbsolutePath(), smallFile, isWiFi)) {
                    mSelectedPics.add(smallFile.getAbsolutePath());
                } else {
                    // When compression fails, the original full-size photo is attached instead.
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
            // Redraws with show true so the user sees the new photo in the opened image board.
            onSelect(mSelectedPics, true);
        }
    }

    /**
     * 发布主题和回复帖子
     */
    private void publish() {
        // Checks in order title, content, then network; the first failure shows its warning for
        // two seconds and sends nothing.
        String titleInput = mEtTitle.getText().toString().trim();
        if (TextUtils.isEmpty(titleInput)) {
            // 标题不能为空
            mWarnView.setText("请输入标题");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        } else {
            String contentInput = mEtContent.getText().toString().trim();
            if (TextUtils.isEmpty(contentInput)) {
                // 内容不能为空
                mWarnView.setText("请输入内容");
                Helper.showView(mWarnView);
                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
            } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
                // 网络异常
                mWarnView.setText(R.string.network_noconnect);
                Helper.showView(mWarnView);
                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
            } else {
                // One loading dialog is reused across calls; when reached from upload it is
                // already showing and only its text changes.
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(PublishActivity.this);
                }
                mLoadingDialog.setTxt("发布中...");
                mLoadingDialog.show();
                // 发布主题和回复
                StringBuffer content1 = new StringBuffer();
                StringBuffer aid = new StringBuffer();
                // Joins attachment urls and aids into comma lists, e.g. aids 5 and 8 give "5,"
                // then "5,8," and the last comma is removed to leave "5,8"; the non-empty check
                // keeps deleteCharAt off an empty buffer.
                if (mAttachments != null && mAttachments.size() > 0) {
                    for (Attachment atta : mAttachments) {
                        content1.append(atta.getUrl()).append(",");
                        aid.append(atta.getAid()).append(",");
                    }
                    content1.deleteCharAt(content1.length() - 1);
                    aid.deleteCharAt(aid.length() - 1);
                }
                // The content2 parameter is always sent as an empty string.
                String content2 = "";

                RequestParams params = new RequestParams();
                params.addQueryStringParameter("mzid", "0016");
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
                params.addQueryStringParameter("action", ACTION_NEW);
                // Title and body are URL-encoded before they are added; the attachment lists are
                // sent as built.
                params.addQueryStringParameter("title", URLEncoder.encode(titleInput));
                params.addQueryStringParameter("content0", URLEncoder.encode(contentInput));
                params.addQueryStringParameter("content1", content1.toString());
                params.addQueryStringParameter("content2", content2.toString());
                params.addQueryStringParameter("fid", String.valueOf(fid));
                params.addQueryStringParameter("isQuote", String.valueOf(isQuote));
                params.addQueryStringParameter("isShowPostion", String.valueOf(isShowPostion));
                params.addQueryStringParameter("from", "android");
                params.addQueryStringParameter("isOnlyAuthor", String.valueOf(isOnlyAuthor));
                // Sends the last known location when Datas.mBDLocation is set; otherwise longitude
                // and latitude are 0 and the address is empty.
                if (Datas.mBDLocation != null) {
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
                params.addQueryStringParameter("typeId", String.valueOf(typeId));
                params.addQueryStringParameter("replyId", String.valueOf(replyId));
                params.addQueryStringParameter("isAnonymous", String.valueOf(isAnonymous));
                // The request handle is kept so onPause can cancel it; the method comes from
                // Constants.
                httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (mLoadingDialog != null) {
                            mLoadingDialog.hide();
                        }
                        String response = responseInfo.result;
                        try {
                            JSONObject json = new JSONObject(response);
                            // Status 1 shows the success notice and queues HIDE_VIEW_SUCCESS,
                            // which closes the screen; any other status shows the server's message
                            // or a generic failure text.
                            if (json.getInt("status") == 1) {
                                mInfoView.setText("发布成功");
                                Helper.showView(mInfoView);
                                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
                            } else {
                                // getString throws JSONException when "message" is missing, which
                                // lands in the catch below with the generic text.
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
        }
    }

    /**
     * Same title and content checks as publish, but the network check comes last. Sends every
     * selected file in one multipart POST, named by index: two pictures become uploadFile[0] and
     * uploadFile[1], each typed image/jpeg.
     */
    public void upload() {
        String titleInput = mEtTitle.getText().toString().trim();
        if (TextUtils.isEmpty(titleInput)) {
            // 标题不能为空
            mWarnView.setText("请输入标题");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        } else {
            String contentInput = mEtContent.getText().toString().trim();
            if (TextUtils.isEmpty(contentInput)) {
                // 内容不能为空
                mWarnView.setText("请输入内容");
                Helper.showView(mWarnView);
                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
            } else {
                if (Helper.isNetworkAvailable(getApplicationContext())) {
                    if (mLoadingDialog == null) {
                        mLoadingDialog = new LoadingDialog(this);
                    }
                    mLoadingDialog.setTxt("正在上传,请稍候");
                    mLoadingDialog.show();
                    // 上传图片
                    RequestParams params = new RequestParams();
                    params.addBodyParameter("mzid", "0017");
                    params.addBodyParameter("fid", String.valueOf(fid));
                    params.addBodyParameter("token", mApp.getAccessTokenManager().getAccessToken());
                    for (int i = 0; i < mSelectedPics.size(); i++) {
                        params.addBodyParameter("uploadFile[" + i + "]", new File(mSelectedPics.get(i)), "image/jpeg");
                    }
                    httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                        Map<Integer, Long> stepMap = new HashMap<Integer, Long>();
                        int currentIndex = 0;

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                            if (isUploading) {
                                if (mLoadingDialog == null) {
                                    mLoadingDialog = new LoadingDialog(PublishActivity.this);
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
                                // On status 1 the returned aid/url pairs become the attachment
                                // list and publish runs with them; publish is called only when the
                                // array has at least one entry.
                                if (json.getInt("status") == 1) {
                                    JSONObject data = json.getJSONObject("data");
                                    JSONArray dataArray = data.getJSONArray("attachment");
                                    if (dataArray != null && dataArray.length() > 0) {
                                        // Clearing first keeps attachments from an earlier upload
                                        // out of the list built from this response.
                                        mAttachments.clear();
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            Attachment atta = new Attachment();
                                            atta.setAid(dataArray.getJSONObject(i).getInt("aid"));
                                            atta.setUrl(dataArray.getJSONObject(i).getString("url"));
                                            mAttachments.add(atta);
                                        }
                                        publish();
                                    }
                                } else {
                                    // Any non-success status hides the progress dialog before
                                    // showing the server message or the fallback text.
                                    if (mLoadingDialog != null) {
                                        mLoadingDialog.hide();
                                    }
                                    String message = json.getString("message");
                                    if (TextUtils.isEmpty(message)) {
                                        mWarnView.setText("图片上传失败,请重试");
                                    } else {
                                        mWarnView.setText(message);
                                    }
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
                } else {
                    // 网络异常
                    mWarnView.setText(R.string.network_noconnect);
                    Helper.showView(mWarnView);
                    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                }
            }
        }
    }

    /**
     * Its View parameter matches the signature of a layout click handler; the view itself is
     * ignored and the screen closes.
     */
    public void finish(View view) {
        this.finish();
    }

    private void refreshPicsView() {
        mSelectPicView.removeAllViews();
        for (final String uri : mSelectedPics) {
            View child = getLayoutInflater().inflate(R.layout.item_selpic_bottom, null);
            ImageView img = (ImageView) child.findViewById(R.id.item_image);
            ImageLoaderManager.displayImage(uri, img);
            mSelectPicView.addView(child);
        }
        mSelectCount.setText("还能添加" + mSelectedPics.size() + "张图片");
        mBordView.setVisibility(View.VISIBLE);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SELECT_PICS:
                    refreshPicsView();
                    break;
                // Error hide closes the loading dialog and both notices, leaving the screen open
                // so the user can retry.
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
                    // Success additionally marks the home list for refresh, returns RESULT_OK to
                    // the caller and closes this screen.
                    Datas.needHomeFresh = true;// 通知主页刷新帖子列表
                    new Intent();
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

}
