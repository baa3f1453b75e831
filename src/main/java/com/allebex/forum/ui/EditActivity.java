/*
 * Lets the user edit an existing forum post: it fills the title and body from intent extras, shows
 * the post's existing pictures next to newly picked ones, offers a category popup loaded over
 * HTTP, and sends the edit. onCreate reads the extras and then builds the page either directly
 * through initContent or after getType has looked up the category name; mContentInited makes sure
 * the page is built only once. On submit, update() sends the edit at once when there are no new
 * pictures; otherwise upload() posts the files first, fills mAttachments from the reply and then
 * calls update(), which joins old and new attachment ids. Warning and info banners are hidden by
 * mHandler after DELAY_TIME, and the success banner also closes the screen.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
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
import com.allebex.forum.model.ThreadContent;
import com.allebex.forum.utils.EmoticonsUtils;
import com.allebex.forum.utils.FileHelper;
import com.allebex.forum.utils.FileUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.utils.StringUtils;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑页面
 *
 */
public class EditActivity extends BaseActivity {

    /**
     * Values for the "tag" extra. Only TAG_THREAD shows the toolbar with camera, photo, emoticon
     * and mention buttons; any other value hides it.
     */
    public final static int TAG_THREAD = 0;
    public final static int TAG_TOPIC = 1;

    @ViewInject(R.id.et_title)
    private EditText mEtTitle;
    @ViewInject(R.id.et_content)
    private EmoticonsEditText mEtContent;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    @ViewInject(R.id.emoticonsKeyBoardBar)
    private EmoticonsKeyBoardBar mEmoticonsKeyBoardBar;

    @ViewInject(R.id.toolbar)
    private LinearLayout mToolBar;
    @ViewInject(R.id.camera)
    private ImageView mCameraView;
    @ViewInject(R.id.photo)
    private ImageView mPhotoView;
    @ViewInject(R.id.face)
    private ImageView mFaceView;
    @ViewInject(R.id.at)
    private ImageView mAtView;
    @ViewInject(R.id.select_count)
    private TextView mSelectCount;

    @ViewInject(R.id.editBoardView)
    private LinearLayout mBoardView;
    @ViewInject(R.id.image_boardview)
    private LinearLayout mImageBordView;
    @ViewInject(R.id.select_pic_content)
    private LinearLayout mSelectPicView;
    @ViewInject(R.id.type_btn)
    private Button mTypeBtn;

    @ViewInject(R.id.left)
    private Button mTopbarLeft;
    @ViewInject(R.id.title)
    private TextView mTopbarTitle;

    /**
     * Path the camera app is asked to write to. It is saved in onSaveInstanceState and restored in
     * onCreate because the activity can be recreated while the camera runs, and onActivityResult
     * still needs the path.
     */
    private File cameraFile;

    private static final int SELECT_PICS = 0;

    /**
     * Cap on existing plus new pictures together. With 3 existing pictures, for example, the
     * picker is allowed at most 99 - 3 = 96 more.
     */
    private static final int MAX_SEL_ENABLE = 99;

    /**
     * Categories filled by getType. update and upload demand a category only when this list is
     * non-empty, so a forum that returns no categories can be edited without one.
     */
    private List<Type> mTypes = new ArrayList<Type>();

    /**
     * One category as read from the "typeid" and "typename" fields of the getType reply.
     */
    class Type {
        private int typeid;
        private String typename;

        public int getTypeid() {
            return typeid;
        }

        public void setTypeid(int typeid) {
            this.typeid = typeid;
        }

        public String getTypename() {
            return typename;
        }

        public void setTypename(String typename) {
            this.typename = typename;
        }
    }

    private List<Integer> newAids = new ArrayList<Integer>();

    /**
     * Parts of the post from the "contents" extra. In initContent type 0 parts are appended to the
     * body as text and type 1 parts go to picContents; other types are ignored, and a null list
     * adds nothing.
     */
    private List<ThreadContent> contents;

    /**
     * These values come from intent extras in onCreate. Missing ints default to 0, and a typeId of
     * 0 means no category has been chosen.
     */
    private int tag;
    private int fid;
    private int tid;
    private String subject;
    private int typeId;
    private int replyId;

    private static final String ACTION = "edit";
    private String typename;
    /**
     * Set by initContent. The getType callback checks it to decide between building the page
     * (first load) and refreshing the popup list (later fetches).
     */
    private boolean mContentInited = false;
    /**
     * When this equals "topic", update sends an empty body and neither submit path requires body
     * text.
     */
    private String fromActivity;

    /**
     * Pictures already attached to the post, each carrying an aid and a URL. Removing one here
     * drops its aid and URL from what update sends.
     */
    private ArrayList<ThreadContent> picContents = new ArrayList<ThreadContent>();
    /**
     * Local file paths still to be uploaded. A picker result replaces the whole list, while a
     * camera shot is appended to it.
     */
    private ArrayList<String> newPics = new ArrayList<String>();

    /**
     * aid and url pairs the server returned for the last upload. The list is cleared and refilled
     * on each successful upload and read by update.
     */
    private ArrayList<Attachment> mAttachments = new ArrayList<Attachment>();

    /**
     * Toggled by a long press on any picture tile; while true, every tile shows its delete badge.
     */
    private boolean isPicEdit = false;

    /**
     * Milliseconds before mHandler hides a banner. The success message also closes the activity
     * once this delay has passed.
     */
    private static final int DELAY_TIME = 2000;
    private static final int HIDE_VIEW_ERROR = 999;
    private static final int HIDE_VIEW_SUCCESS = 1000;

    /**
     * Flags sent unchanged with every edit request; nothing in this class changes them.
     */
    private int isQuote = 0;
    private int isShowPostion = 1;
    private int isOnlyAuthor = 0;
    private int isAnonymous = 0;

    private LoadingDialog mLoadingDialog;

    @ViewInject(R.id.warn_view)
    private TextView mWarnView;
    @ViewInject(R.id.info_view)
    private TextView mInfoView;

    /**
     * Views must be injected before anything touches them, and the emoticon database must exist
     * before the keyboard bar's builder is created from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        ViewUtils.inject(this);
        // Restores the camera target path so a photo taken before the activity was recreated is
        // still found in onActivityResult.
        if (savedInstanceState != null) {
            String cameraPath = savedInstanceState.getString("cameraFile");
            if (cameraPath != null) {
                cameraFile = new File(cameraPath);
            }
        }
        tag = getIntent().getIntExtra("tag", 0);
        fid = getIntent().getIntExtra("fid", 0);
        tid = getIntent().getIntExtra("tid", 0);
        subject = getIntent().getStringExtra("subject");
        typeId = getIntent().getIntExtra("typeid", 0);
        replyId = getIntent().getIntExtra("replyId", 0);
        typename = getIntent().getStringExtra("typename");
        // Unchecked cast of the serialized extra; it is null when the caller sent no contents.
        contents = (List<ThreadContent>) getIntent().getSerializableExtra(
                "contents");
        fromActivity = getIntent().getStringExtra("fromActivity");

        // Initialises the emoticon database only once; later screens skip this step.
        if (!Utils.isInitDb(this)) {
            EmoticonsUtils.initEmoticonsDB(getApplicationContext());
        }
        mEmoticonsKeyBoardBar.setBuilder(EmoticonsUtils
                .getSimpleBuilder(EditActivity.this));
        mEmoticonsKeyBoardBar.setEditText(mEtContent);

        // With a typename already known no request is needed. Without one, getType looks up the
        // name for typeId and then builds the page; on any failure it builds the page anyway.
        if (TextUtils.isEmpty(typename)) {
            getType();
        } else {
            mLoadableContainer.showContent();
            initContent();
        }

    }

    /**
     * Cancels the request stored last in httpHandler so its callback does not update views after
     * the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("cameraFile", cameraFile.getAbsolutePath());
        }
    }

    /**
     * Fills the views from the fields read in onCreate. It is reached exactly once, either from
     * onCreate or from the first getType callback.
     */
    private void initContent() {
        mContentInited = true;
        if (!TextUtils.isEmpty(typename)) {
            mTopbarTitle.setText(typename);
            mTypeBtn.setText(typename);
        } else {
            mTopbarTitle.setText("编辑内容");
        }
        // For threads the category button stays visible unless the post has no category (typeId
        // 0). For any other tag the whole toolbar is hidden.
        if (tag == TAG_THREAD) {
            if (typeId == 0) {
                Helper.hideView(mTypeBtn);
            }
            Helper.showView(mToolBar);
        } else {
            Helper.hideView(mToolBar);
        }

        // Hides the body field when fromActivity is a non-empty suffix of "topic", for example
        // "topic" itself.
        if (!TextUtils.isEmpty(fromActivity)
                && "topic".endsWith(fromActivity)) {
            mEtContent.setVisibility(View.INVISIBLE);
        }

        // append rather than setText leaves the cursor after the restored text.
        if (!TextUtils.isEmpty(subject)) {
            mEtTitle.append(subject);
        }

        if (contents != null) {
            for (ThreadContent content : contents) {
                switch (content.getType()) {
                    case 0:
                        String text = content.getInfor();
                        // Converts emoticon codes in the stored text into image spans before
                        // appending them.
                        mEtContent.append(EmoticonsUtils.getExpressionString(this, text));
                        break;
                    case 1:
                        picContents.add(content);
                        break;
                }
            }
        }

        // Any editor action on the body closes the picture, emoticon and board panels. Returning
        // false lets the default action handling still run.
        mEtContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Helper.hideView(mImageBordView);
                Helper.hideView(mEmoticonsKeyBoardBar);
                Helper.hideView(mBoardView);
                return false;
            }
        });
        // Draws the existing pictures plus an add tile and opens the picture board.
        onSelect(newPics, true);
    }

    /**
     * 显示已选择的图片
     *
     * @param mSelectedImage
     */
    protected void onSelect(List<String> mSelectedImage, boolean show) {
        if (mSelectedImage != null) {
            mSelectPicView.removeAllViews();
            // Three tiles per row: the screen width minus 64 px, divided by 3. On a 1080 px screen
            // that is (1080 - 64) / 3 = 338 px, and each tile also gets 6 px margins left and
            // right.
            int itemWidth = (Helper.getScreenWidth(this) - 64) / 3;
            for (final ThreadContent content : picContents) {
                View child = getLayoutInflater().inflate(
                        R.layout.item_selpic_bottom, null);
                final ImageView img = (ImageView) child
                        .findViewById(R.id.item_image);
                final ImageView delViw = (ImageView) child
                        .findViewById(R.id.item_del);
                if (isPicEdit) {
                    Helper.showView(delViw);
                    delViw.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Dropping an existing picture here removes its aid and URL from the
                            // next update request.
                            picContents.remove(content);
                            onSelect(newPics, true);
                        }
                    });
                } else {
                    Helper.hideView(delViw);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                params.setMargins(6, 0, 6, 0);
                img.setLayoutParams(params);
                // A long press flips edit mode for all tiles at once and redraws the strip so the
                // delete badges appear or disappear.
                img.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (isPicEdit) {
                            isPicEdit = false;
                        } else {
                            isPicEdit = true;
                        }
                        onSelect(newPics, true);
                        return true;
                    }
                });
                ImageLoaderManager.displayImage(content.getInfor(), img);
                mSelectPicView.addView(child);
            }

            for (final String uri : mSelectedImage) {
                View child = getLayoutInflater().inflate(
                        R.layout.item_selpic_bottom, null);
                final ImageView img = (ImageView) child
                        .findViewById(R.id.item_image);
                final ImageView delViw = (ImageView) child
                        .findViewById(R.id.item_del);
                if (isPicEdit) {
                    Helper.showView(delViw);
                    delViw.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            newPics.remove(uri);
                            onSelect(newPics, true);
                        }
                    });
                } else {
                    Helper.hideView(delViw);
                }
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                params.setMargins(6, 0, 6, 0);
                img.setLayoutParams(params);
                img.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (isPicEdit) {
                            isPicEdit = false;
                        } else {
                            isPicEdit = true;
                        }
                        onSelect(newPics, true);
                        return true;
                    }
                });
                ImageLoaderManager.displayImage("file://" + uri, img);
                mSelectPicView.addView(child);
            }

            // The add tile appears only while the total is below the cap. At exactly 99 pictures,
            // for example, no add tile is drawn.
            if (picContents.size() + mSelectedImage.size() < MAX_SEL_ENABLE) {
                View child = getLayoutInflater().inflate(
                        R.layout.item_selpic_bottom, null);
                final ImageView img = (ImageView) child
                        .findViewById(R.id.item_image);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
                params.setMargins(6, 0, 6, 0);
                img.setLayoutParams(params);
                img.setBackgroundResource(R.drawable.selector_photoboard_add);
                img.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(EditActivity.this,
                                MultiImageSelectorActivity.class);
                        // The picker gets the current new selection and the room left after
                        // existing pictures. Its result comes back as request code 7 and replaces
                        // newPics.
                        intent.putStringArrayListExtra("selectedPics", newPics);
                        intent.putExtra("max_select_count",
                                MAX_SEL_ENABLE - picContents.size());
                        startActivityForResult(intent, 7);
                    }
                });
                mSelectPicView.addView(child);
            }

            // Shows how many more pictures can be added, for example 99 - 2 existing - 3 new = 94.
            mSelectCount.setText("还能添加"
                    + (MAX_SEL_ENABLE - picContents.size() - newPics.size())
                    + "张图片");

            // When show is true, the soft keyboard and emoticon panel are closed so the picture
            // board can take their place.
            if (show) {
                Utils.closeSoftKeyboard(this);
                Helper.hideView(mEmoticonsKeyBoardBar);
                Helper.showView(mImageBordView);
                Helper.showView(mBoardView);
            }
        }
    }

    private PopupWindow popupWindow;

    private View popView;

    private ListView popListView;

    private ProgressBar popProgressBar;

    private TextView popTextView;

    private TypeAdapter listAdapter;

    /**
     * The popup view and window are created once and reused afterwards. The window keeps the type
     * button's width from the first time it is opened and has a fixed height of 600 px.
     */
    private void showPopupWindow() {
        if (popView == null) {
            popView = getLayoutInflater().inflate(
                    R.layout.view_popup_window, null);
            popListView = (ListView) popView.findViewById(R.id.pop_list);
            popProgressBar = (ProgressBar) popView
                    .findViewById(R.id.pop_progressbar);
            popTextView = (TextView) popView.findViewById(R.id.pop_text);
            listAdapter = new TypeAdapter();
            popListView.setAdapter(listAdapter);
        }

        if (popupWindow == null) {
            popupWindow = new PopupWindow(this);
            popupWindow.setHeight(600);
            popupWindow.setWidth(mTypeBtn.getWidth());
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
            popupWindow.setContentView(popView);
        }

        popupWindow.showAsDropDown(mTypeBtn);
        // If categories are already loaded the list is shown. Otherwise a fetch starts with a
        // spinner, or a no-network message is shown when offline.
        if (mTypes != null && mTypes.size() != 0) {
            Helper.showView(popListView);
            Helper.hideView(popProgressBar);
            Helper.hideView(popTextView);
        } else {
            if (Helper.isNetworkAvailable(getApplicationContext())) {
                Helper.hideView(popListView);
                Helper.hideView(popTextView);
                Helper.showView(popProgressBar);
                // Because the page is already built, this getType reply refreshes the popup list
                // instead of rebuilding the page.
                getType();
            } else {
                Helper.hideView(popListView);
                Helper.hideView(popProgressBar);
                popTextView.setText(R.string.network_noconnect);
                Helper.showView(popTextView);
            }
        }
    }

    /**
     * Fetches the categories of forum fid with the user's token. Its callback branches on
     * mContentInited: on first load any outcome builds the page so the loading state always ends;
     * afterwards it updates the popup's list, spinner or error text.
     */
    private void getType() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0046");
        params.addQueryStringParameter("fid", String.valueOf(fid));
        params.addQueryStringParameter(
                "token",
                mApp.getAccessTokenManager().getAccessToken());

        httpHandler = http.send(Constants.REQUEST_METHOD,
                "https://forum.example/app/index.php", params,
                new RequestCallBack<String>() {

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                // The int status is turned into a string and compared with "1"; a
                                // missing status throws and lands in the catch block.
                                String status = json.getInt("status")
                                        + "";
                                if ("1".equals(status)) {
                                    // Clearing first keeps repeated fetches from duplicating
                                    // entries in the list.
                                    mTypes.clear();
                                    JSONArray array = json.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject dataObject = array.getJSONObject(i);
                                        Type type = new Type();
                                        type.setTypeid(dataObject
                                                .getInt("typeid"));
                                        type.setTypename(dataObject
                                                .getString("typename"));
                                        mTypes.add(type);
                                    }

                                    // On first load the name is looked up by typeId. If no
                                    // category matches, typename stays empty and initContent falls
                                    // back to the default title.
                                    if (!mContentInited) {
                                        for (Type item : mTypes) {
                                            if (typeId == item.getTypeid()) {
                                                typename = item.getTypename();
                                                mTopbarTitle.setText(typename);
                                                mTypeBtn.setText(typename);
                                                break;
                                            }
                                        }
                                        mLoadableContainer.showContent();
                                        initContent();
                                    } else {
                                        // 展示分类popupWindow
                                        Helper.hideView(popProgressBar);
                                        Helper.hideView(popTextView);
                                        Helper.showView(popListView);
                                        // The adapter exists only once the popup has been opened,
                                        // so a first-load reply can arrive before there is any
                                        // list to refresh.
                                        if (listAdapter != null) {
                                            listAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } else {
                                    if (!mContentInited) {
                                        mLoadableContainer.showContent();
                                        initContent();
                                    } else {
                                        Helper.hideView(popListView);
                                        Helper.hideView(popProgressBar);
                                        popTextView.setText("请求失败");
                                        Helper.showView(popTextView);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (!mContentInited) {
                                    mLoadableContainer.showContent();
                                    initContent();
                                } else {
                                    Helper.hideView(popListView);
                                    Helper.hideView(popProgressBar);
                                    popTextView.setText("请求失败");
                                    Helper.showView(popTextView);
                                }
                            }
                        } else {
                            if (!mContentInited) {
                                mLoadableContainer.showContent();
                                initContent();
                            } else {
                                Helper.hideView(popListView);
                                Helper.hideView(popProgressBar);
                                popTextView.setText("请求失败");
                                Helper.showView(popTextView);
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (!mContentInited) {
                            mLoadableContainer.showContent();
                            initContent();
                        } else {
                            Helper.hideView(popListView);
                            Helper.hideView(popProgressBar);
                            popTextView.setText("请求失败");
                            Helper.showView(popTextView);
                        }
                    }
                });
    }

    /**
     * Adapter over mTypes for the popup list. Tapping a row stores its id and name as the chosen
     * category and closes the popup.
     */
    class TypeAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public TypeAdapter() {
            mInflater = LayoutInflater.from(EditActivity.this);
        }

        @Override
        public int getCount() {
            return mTypes != null ? mTypes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the Type object; rows read mTypes directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no recycled view; otherwise it reuses the TextView
            // kept in the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(
                        R.layout.item_popup_type, null);
                holder.sItemName = (TextView) convertView
                        .findViewById(R.id.item_pop_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Type mType = mTypes.get(position);
            holder.sItemName.setText(mType.getTypename());
            // The listener is set again on each bind so a recycled row selects the category now
            // shown in it, not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    typeId = mType.getTypeid();
                    typename = mType.getTypename();
                    mTopbarTitle.setText(typename);
                    mTypeBtn.setText(typename);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView sItemName;
        }
    }

    /**
     * The right button submits: with no new pictures it calls update directly; otherwise upload
     * posts the files first and calls update itself on success.
     */
    @OnClick({R.id.type_btn, R.id.camera, R.id.photo, R.id.face, R.id.at, R.id.right})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right:
                if (newPics.size() == 0) {
                    update();
                } else {
                    upload();
                }
                break;
            case R.id.type_btn:
                showPopupWindow();
                break;
            case R.id.camera:
                selectPicFromCamera();
                break;
            case R.id.photo:
                // The photo button toggles between the picture board and the soft keyboard, always
                // hiding the emoticon panel.
                if (mImageBordView.getVisibility() == View.VISIBLE) {
                    Helper.hideView(mImageBordView);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    Helper.hideView(mBoardView);
                    Utils.openSoftKeyboard(mEtContent);
                } else {
                    Utils.closeSoftKeyboard(EditActivity.this);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    Helper.showView(mImageBordView);
                    Helper.showView(mBoardView);
                }
                break;
            // The emoticon button toggles between the emoticon panel and the soft keyboard, always
            // hiding the picture board.
            case R.id.face:
                if (mEmoticonsKeyBoardBar.getVisibility() == View.VISIBLE) {
                    Helper.hideView(mImageBordView);
                    Helper.hideView(mEmoticonsKeyBoardBar);
                    Helper.hideView(mBoardView);
                    Utils.openSoftKeyboard(mEtContent);
                } else {
                    Utils.closeSoftKeyboard(EditActivity.this);
                    Helper.hideView(mImageBordView);
                    Helper.showView(mEmoticonsKeyBoardBar);
                    Helper.showView(mBoardView);
                }
                break;
            // Mentions require login. The chosen name comes back as request code 11 and is
            // appended to the body as "@name ".
            case R.id.at:
                if (!mApp.getAccessTokenManager().isLogin()) {
                    Intent intent = new Intent(EditActivity.this, LoginActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ContactActivity.class);
                    startActivityForResult(intent, 11);
                }
                break;
        }
    }

    /**
     * Checks, in order, the title, then the category (only when categories exist), then the body
     * (unless fromActivity is "topic"). It then sends the edit with the attachment lists joined by
     * commas. Each failed check shows a warning that mHandler hides after DELAY_TIME.
     */
    private void update() {
        final String titleInput = mEtTitle.getText().toString().trim();
        if (TextUtils.isEmpty(titleInput)) {
            mWarnView.setText("请输入标题");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        } else if (typeId == 0 && !mTypes.isEmpty()) {
            mWarnView.setText("抱歉，你还没有选择主题分类");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        } else {
            String contentInput = "";
            if (TextUtils.isEmpty(fromActivity)
                    || !"topic".equals(fromActivity)) {
                contentInput = mEtContent.getText().toString().trim();
                if (TextUtils.isEmpty(contentInput)) {
                    mWarnView.setText("请输入内容");
                    Helper.showView(mWarnView);
                    mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
                    return;
                }
            }

            if (Helper.isNetworkAvailable(getApplicationContext())) {
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(EditActivity.this);
                }
                mLoadingDialog.setTxt("正在发布...");
                mLoadingDialog.show();

                StringBuffer content1 = new StringBuffer();
                StringBuffer aid = new StringBuffer();
                // Existing pictures come first, then uploaded ones. With existing aids 5 and 7 and
                // one upload with aid 9, aid becomes "5,7,9," and then "5,7,9" once the trailing
                // comma is trimmed.
                for (ThreadContent item : picContents) {
                    aid.append(item.getAid()).append(",");
                    content1.append(item.getInfor()).append(",");
                }

                if (mAttachments != null && mAttachments.size() > 0) {
                    for (Attachment atta : mAttachments) {
                        content1.append(atta.getUrl()).append(",");
                        aid.append(atta.getAid()).append(",");
                    }
                }

                // Removes the trailing comma. Empty buffers are left as they are and are sent as
                // empty strings.
                if (aid.length() > 1) {
                    aid = aid.deleteCharAt(aid.length() - 1);
                }
                if (content1.length() > 1) {
                    content1 = content1.deleteCharAt(content1.length() - 1);
                }

                // content2 is always sent empty.
                StringBuffer content2 = new StringBuffer();

                RequestParams params = new RequestParams();
                params.addQueryStringParameter("mzid", "0016");
                params.addQueryStringParameter(
                        "token",
                        mApp.getAccessTokenManager().getAccessToken());
                params.addQueryStringParameter("action", ACTION);
                // Title and body are URL-encoded with the platform's default charset before being
                // added. content1 and aid are sent as built, without that encoding.
                params.addQueryStringParameter("title",
                        URLEncoder.encode(titleInput));
                params.addQueryStringParameter("content0",
                        URLEncoder.encode(contentInput));
                params.addQueryStringParameter("content1", content1.toString());
                params.addQueryStringParameter("content2", content2.toString());
                params.addQueryStringParameter("fid", String.valueOf(fid));
                params.addQueryStringParameter("isQuote",
                        String.valueOf(isQuote));
                params.addQueryStringParameter("isShowPostion",
                        String.valueOf(isShowPostion));
                params.addQueryStringParameter("from", "android");
                params.addQueryStringParameter("isOnlyAuthor",
                        String.valueOf(isOnlyAuthor));
                // Sends the stored location when there is one; otherwise longitude and latitude
                // are 0 and the location text is empty.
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
                params.addQueryStringParameter("typeId",
                        String.valueOf(typeId));
                params.addQueryStringParameter("replyId",
                        String.valueOf(replyId));
                params.addQueryStringParameter("isAnonymous",
                        String.valueOf(isAnonymous));

                // On status 1 the success banner is shown, and HIDE_VIEW_SUCCESS closes the screen
                // DELAY_TIME later with RESULT_OK. Any other status shows the server's message or
                // a default retry text.
                httpHandler = http.send(Constants.REQUEST_METHOD,
                        "https://forum.example/app/index.php", params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (mLoadingDialog != null) {
                                    mLoadingDialog.hide();
                                }
                                String response = responseInfo.result;
                                try {
                                    JSONObject json = new JSONObject(response);
                                    String status = json.getInt("status") + "";
                                    if ("1".equals(status)) {
                                        mInfoView.setText("发布成功");
                                        Helper.showView(mInfoView);
                                        mHandler.sendEmptyMessageDelayed(HIDE_VIEW_SUCCESS, DELAY_TIME);
                                    } else {
                                        // getString throws when "message" is missing, and the
                                        // catch block then shows the default failure text.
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

            } else {
                mWarnView.setText(R.string.network_noconnect);
                Helper.showView(mWarnView);
                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
            }
        }
    }

    /**
     * Needs external storage. It names the file with the current time in milliseconds and asks the
     * camera to write the full image there, with request code 6.
     */
    public void selectPicFromCamera() {
        if (!FileUtils.sdAvailable()) {
            Helper.showShortToast(getApplicationContext(),
                    "SD卡不存在，不能拍照");
            return;
        }
        cameraFile = new File(FileHelper.getImagePath(
                getApplicationContext()), "forum_"
                + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cameraFile));
        startActivityForResult(intent, 6);
    }

    /**
     * Only RESULT_OK results are handled, and each request code is checked on its own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 6) {
                // If the path was lost, a fresh temp-directory path is built and added to newPics
                // in place of the camera's target.
                if (cameraFile == null) {
                    cameraFile = new File(
                            FileHelper.getTempPath(getApplicationContext()),
                            "forum_" + System.currentTimeMillis() + ".jpg");
                }
                newPics.add(cameraFile.getAbsolutePath());
                onSelect(newPics, true);
            }
            if (requestCode == 7) {
                // The picker started from newPics, so its result is the full new selection and
                // replaces the list instead of being added to it.
                newPics = (ArrayList<String>) data
                        .getSerializableExtra("select_result");
                onSelect(newPics, true);
            }

            if (requestCode == 11) {
                String at_name = data.getStringExtra("at_name");
                if (!TextUtils.isEmpty(at_name)) {
                    at_name = "@" + at_name + " ";
                    mEtContent.append(at_name);
                }
            }
        }
    }

    /**
     * Not read anywhere in this class.
     */
    private int index = 0;

    /**
     * Runs the same title and category checks as update, but the body check also accepts
     * fromActivity "topic". It posts every new picture as multipart uploadFile[i] with type
     * image/jpeg; on status 1 it stores the returned attachments and calls update, which sends the
     * edit.
     */
    public void upload() {

        String titleInput = mEtTitle.getText().toString().trim();
        if (TextUtils.isEmpty(titleInput)) {
            mWarnView.setText("请输入标题");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        } else if (typeId == 0 && !mTypes.isEmpty()) {
            mWarnView.setText("抱歉，你还没有选择主题分类");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        } else if ((!TextUtils.isEmpty(fromActivity) && "topic"
                .equals(fromActivity))
                || (!TextUtils.isEmpty(mEtContent.getText().toString().trim()))) {
            if (Helper.isNetworkAvailable(getApplicationContext())) {

                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(this);
                }
                mLoadingDialog.setTxt("正在上传,请稍候");
                mLoadingDialog.show();

                RequestParams params = new RequestParams();
                params.addBodyParameter("mzid", "0017");
                params.addBodyParameter("fid", String.valueOf(fid));
                params.addBodyParameter("token", mApp
                        .getAccessTokenManager().getAccessToken());
                for (int i = 0; i < newPics.size(); i++) {
                    params.addBodyParameter("uploadFile[" + i + "]", new File(
                            newPics.get(i)), "image/jpeg");
                }
                httpHandler = http.send(HttpRequest.HttpMethod.POST,
                        "https://forum.example/app/index.php", params,
                        new RequestCallBack<String>() {

                            @Override
                            public void onStart() {
                            }

                            // While the upload runs, the dialog text shows the bytes sent so far
                            // and the total, both formatted by generateFileSize.
                            @Override
                            public void onLoading(long total, long current,
                                                  boolean isUploading) {
                                if (isUploading) {
                                    if (mLoadingDialog == null) {
                                        mLoadingDialog = new LoadingDialog(
                                                EditActivity.this);
                                    }
                                    mLoadingDialog.setTxt("正在上传:"
                                            + StringUtils
                                            .generateFileSize(current)
                                            + "/"
                                            + StringUtils
                                            .generateFileSize(total));
                                    mLoadingDialog.show();
                                }
                            }

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                String response = responseInfo.result;
                                try {
                                    JSONObject json = new JSONObject(response);
                                    String status = json.getInt("status") + "";
                                    if ("1".equals(status)) {
                                        JSONObject dataObj = json
                                                .getJSONObject("data");
                                        JSONArray attachmentArray = dataObj
                                                .getJSONArray("attachment");
                                        // update is reached only when the reply lists at least one
                                        // attachment; getJSONArray throws when the field is
                                        // missing.
                                        if (attachmentArray != null
                                                && attachmentArray.length() > 0) {
                                            mAttachments.clear();
                                            for (int i = 0; i < attachmentArray
                                                    .length(); i++) {
                                                Attachment atta = new Attachment();
                                                atta.setAid(attachmentArray
                                                        .getJSONObject(i)
                                                        .getInt("aid"));
                                                atta.setUrl(attachmentArray
                                                        .getJSONObject(i)
                                                        .getString("url"));
                                                mAttachments.add(atta);
                                            }

                                            update();
                                        }
                                    } else {
                                        // On a non-1 status the loading dialog is closed and the
                                        // server's message is shown, or a default upload-failed
                                        // text when the message is empty.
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
                mWarnView.setText(R.string.network_noconnect);
                Helper.showView(mWarnView);
                mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
            }
        } else {
            mWarnView.setText("请输入内容");
            Helper.showView(mWarnView);
            mHandler.sendEmptyMessageDelayed(HIDE_VIEW_ERROR, DELAY_TIME);
        }
    }

    /**
     * Handler on the thread that creates the activity, which runs the delayed messages that hide
     * banners. HIDE_VIEW_SUCCESS also finishes the activity.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // A message with what 0 redraws the picture strip from newPics.
                case 0:
                    refreshPicsView();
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
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Click target for a layout button that closes the screen.
     */
    public void finish(View view) {
        finish();
    }

    private void refreshPicsView() {
        onSelect(newPics, true);
    }

    /**
     * Sets RESULT_OK on every finish() call in this class, including the close button and the
     * delayed success message.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
    }

}
