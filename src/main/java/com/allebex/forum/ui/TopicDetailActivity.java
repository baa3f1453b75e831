/*
 * Shows one forum topic with its replies. A request fetches the topic and one page of replies as
 * JSON and parses them into a ThreadInfo held in mThread and a growing reply list. It then posts a
 * code to mHandler, which switches the loadable container between failed, empty and content and
 * refreshes the list. ReplyAdapter draws row 0 as the topic header from mThread and later rows
 * from the reply list. Pull-to-refresh restarts at page 1, while load-more raises the page and
 * appends. Like, favourite and follow flip the matching flag in mThread on success and repaint
 * their view; report posts a chosen reason for a post id.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.ActivityInfo;
import com.allebex.forum.model.ActivityInfoAction;
import com.allebex.forum.model.ActivityInfoApplyList;
import com.allebex.forum.model.ActivityInfoApplyListVerified;
import com.allebex.forum.model.ApplyList;
import com.allebex.forum.model.AuctionInfo;
import com.allebex.forum.model.PostListItem;
import com.allebex.forum.model.Recommend;
import com.allebex.forum.model.Summary;
import com.allebex.forum.model.ThreadContent;
import com.allebex.forum.model.ThreadInfo;
import com.allebex.forum.model.TopicType;
import com.allebex.forum.model.User;
import com.allebex.forum.utils.DialogUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.ContentView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.LoadingDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity {
    /**
     * Wraps the list and shows a loading, failed, empty or content state; mHandler picks the state
     * from the message code a request posts.
     */
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    /**
     * Pull-to-refresh frame around the list; refreshComplete must be called after each refresh,
     * and the handler does that for every message it receives.
     */
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    /**
     * Load-more wrapper that calls its LoadMoreHandler when the list is scrolled to the end;
     * loadMoreFinish tells it whether another page exists.
     */
    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    @ViewInject(R.id.list_view)
    private ListView mListView;
    /**
     * Shows the reply total from the response's "nums" field, written only when that count is
     * above zero.
     */
    @ViewInject(R.id.reply_count)
    private TextView mTvReply;
    /**
     * Shows the like count as text with the number in brackets; set from
     * mThread.getRecommend_add() by the handler and by zan().
     */
    @ViewInject(R.id.zan_count)
    private TextView mTvZan;
    /**
     * Top bar button whose icon shows whether the topic is in the user's favourites, based on
     * mThread.getIsFav().
     */
    @ViewInject(R.id.right)
    private ImageButton mTopbarRight;
    /**
     * Like icon in the bottom bar; zan() receives it as the view to repaint after a like or
     * unlike.
     */
    @ViewInject(R.id.ic_zan)
    private ImageView mIvZan;
    @ViewInject(R.id.zan_count)
    private TextView mZanCount;

    /**
     * Built once in initContent and attached to mListView; notifyDataSetChanged after a parse or a
     * like change redraws header and replies.
     */
    private ReplyAdapter mAdapter;
    /**
     * One loading dialog shared by follow, report, zan and fav, created on first use; each request
     * sets its own text, shows it, and hides it in both onSuccess and onFailure.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * The report dialog is built on its first showing and reused afterwards, so its radio group
     * and submit button keep the listeners set then.
     */
    private AlertDialog reportDialog, mShareDialog;
    /**
     * Reason text sent by report(); set from the default radio button when the dialog is built and
     * replaced whenever another option is checked.
     */
    private String reportMsg;
    /**
     * Post id to report; rewritten by every showReportDialog call, so the reused submit listener
     * always reports the most recently chosen post.
     */
    private int reportId;
    /**
     * Null until the first page parses a threadInfo object; clicks on fav, like and reply check it
     * first, and the header row stays empty while it is null.
     */
    private ThreadInfo mThread;
    /**
     * Topic id from the launching intent, 0 when the extra is missing; sent with every page
     * request and passed on to the reply screen.
     */
    private int tid;
    /**
     * isQuote and replyId are passed to PublicViewActivity; the bottom reply button sends replyId
     * 0, and a row's reply button sends that reply's pid.
     */
    private int isQuote = 0;
    private int replyId = 0;
    private boolean isFresh = false;
    /**
     * page is the 1-based page to fetch next. totalPages comes from the server's reply count with
     * 20 replies per page. isAdd tells the parser to append to the list and leave the topic header
     * as it is.
     */
    private int page = 1;
    private int totalPages = 1;
    private boolean isAdd = false;
    private boolean noMoreDatas = false;

    /**
     * All replies shown so far, in server order; adapter row n shows element n-1 because row 0 is
     * the topic header.
     */
    List<PostListItem> mPostListItems = new ArrayList<PostListItem>();
    /**
     * The replies of the latest parsed page; onActivityResult removes these from mPostListItems
     * before fetching the same page again.
     */
    private List<PostListItem> lastCommentList;
    /**
     * Request codes used with startActivityForResult; onActivityResult tells a finished reply (61)
     * from a finished edit (88) by them.
     */
    public static final int REQUEST_TOPIC_PUBLIC_VIEW = 61;
    public static final int REQUEST_EDIT = 88;
    /**
     * Share service whose SSO results onActivityResult forwards through the handler registered for
     * the request code.
     */
    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_detail);
        ViewUtils.inject(this);
        // getIntExtra returns 0 when "tid" is absent, and the request then asks for topic 0.
        tid = getIntent().getIntExtra("tid", 0);

        initContent();
    }

    /**
     * Wires the retry, pull-to-refresh and load-more callbacks to AsyncRequestData, attaches the
     * adapter, and starts the first load. Each callback checks the network first; offline it ends
     * the pending animation or shows the failed state instead of sending a request.
     */
    private void initContent() {
        // Tapping the failed or empty view retries the load; offline it goes straight back to
        // failed without a request.
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(TopicDetailActivity.this)) {
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });

        // Pull-to-refresh reloads from page 1 and tells the parser to replace the list and rebuild
        // mThread.
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when mListView is scrolled to the top, so a downward drag
                // in the middle of the list scrolls instead of refreshing.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (Helper.isNetworkAvailable(TopicDetailActivity.this)) {
                    // Setting page to 1 and isAdd to false before the request makes the parser
                    // clear mPostListItems and parse threadInfo again.
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    // Offline, the refresh animation is ended here, since no response will arrive
                    // for the handler to end it.
                    mPtrFrameLayout.refreshComplete();
                }
            }
        });
        // useDefaultFooter must come before setLoadMoreHandler and setAutoLoadMore so the footer
        // exists to show loading, finished and error states.
        mLoadMoreListViewContainer.useDefaultFooter();
        mAdapter = new ReplyAdapter();
        mListView.setAdapter(mAdapter);
        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                if (Helper.isNetworkAvailable(TopicDetailActivity.this)) {
                    // Another page is fetched only while page is below totalPages; with 3 pages, a
                    // load at page 3 reports that no more exist and sends nothing.
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // Offline, the footer shows the message "network connection failed, please
                    // check the network" with code -1, and the refresh animation is ended as well.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }
            }
        });

        // First load: with a network the spinner shows until the response; without one, message 0
        // goes through mHandler to show the failed view.
        if (Helper.isNetworkAvailable(TopicDetailActivity.this)) {
            mLoadableContainer.showLoading();
            AsyncRequestData();
        } else {
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Closes the screen; the View parameter lets it serve as a click callback.
     */
    public void finish(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // httpHandler holds only the most recent request, because every send overwrites it, so
        // only that request is cancelled here.
        super.onDestroy();

        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    @OnClick({R.id.right, R.id.btn_zan, R.id.btn_share, R.id.btn_reply})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right:
                // The favourite icon is shown by mTopbarRight, which the handler also gives its
                // own click listener after a load.
                if (mThread != null) {
                    fav();
                }
                break;
            case R.id.btn_zan:
                // 赞
                if (mThread != null) {
                    // Type 0 makes zan send the topic id as "tid"; mIvZan is the icon to swap
                    // after the request succeeds.
                    zan(tid, 0, mIvZan);
                }
                break;
            case R.id.btn_reply:
                // Replying from the bottom bar quotes nothing, so replyId is reset to 0 before the
                // intent is built.
                isQuote = 1;
                replyId = 0;
                if (mThread != null) {
                    // Without a login, a dialog offers to open LoginActivity and nothing is
                    // posted; the same check is repeated in follow, report, zan, fav and the row
                    // reply button.
                    if (!mApp.getAccessTokenManager().isLogin()) {
                        new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                                .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();
                    } else {
                        Intent intent = new Intent(TopicDetailActivity.this, PublicViewActivity.class);
                        // tid is sent as a String while fid, typeid, isQuote and replyId are ints,
                        // so the receiving screen must read them with the matching getters.
                        intent.putExtra("fid", mThread != null ? mThread.getFid() : 0);
                        intent.putExtra("tid", String.valueOf(tid));
                        intent.putExtra("typeid", mThread != null ? mThread.getTypeid() : 0);
                        intent.putExtra("isQuote", isQuote);
                        intent.putExtra("replyId", replyId);
                        // Started for a result so onActivityResult can reload the replies once the
                        // reply screen returns RESULT_OK.
                        startActivityForResult(intent, REQUEST_TOPIC_PUBLIC_VIEW);
                        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                    }
                }
                break;
            case R.id.btn_share:
                DialogUtils.showShareDialog(TopicDetailActivity.this, mThread);
                break;
            default:
                break;
        }
    }

    /**
     * Runs UI updates from a message code: 0 shows the failed view, 1 the empty view and 3 the
     * content; other codes only end the refresh. The Handler is created with the activity, so it
     * runs on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every message ends a running pull-to-refresh, whatever its code.
            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.refreshComplete();
            }

            switch (msg.what) {
                case 0:
                    mLoadableContainer.showFailed();
                    break;
                case 1:
                    mLoadableContainer.showEmpty();
                    break;
                // Code 3 paints the bottom bar and top bar from mThread and redraws the list; when
                // mThread is still null only the list is redrawn.
                case 3:
                    mLoadableContainer.showContent();
                    if (mThread != null) {
                        // isRecommend 0 shows the plain like icon, any other value the checked
                        // one.
                        if (mThread.getIsRecommend() == 0) {
                            mIvZan.setImageResource(R.drawable.ic_post_zan_normal);
                        } else {
                            mIvZan.setImageResource(R.drawable.ic_post_zan_checked);
                        }
                        // The like count text is written only when above zero, so with 0 likes the
                        // layout's own text stays.
                        if (mThread.getRecommend_add() > 0) {
                            mTvZan.setText("赞(" + mThread.getRecommend_add() + ")");
                        }

                        if (mThread.getIsFav() == 0) {
                            mTopbarRight.setImageResource(R.drawable.btn_topic_fav);
                        } else {
                            mTopbarRight.setImageResource(R.drawable.btn_topic_faved);
                        }
                        // The listener is set again on each load; it calls fav() directly without
                        // the null check onClick makes, since mThread is known to be set here.
                        mTopbarRight.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fav();
                            }
                        });
                    }

                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * Fetches page `page` of topic `tid` and parses the reply into mThread and mPostListItems.
     * Success ends in message 3; a status other than 1 or a JSON error ends in 0; an empty body
     * ends in 1; a network failure ends in 0. The callbacks read isAdd and page at response time,
     * so the caller must set them before the call.
     */
    private void AsyncRequestData() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0013");
        params.addQueryStringParameter("tid", String.valueOf(tid));
        params.addQueryStringParameter("pg", String.valueOf(page));
        // The token is added only when logged in; without it the server sees an anonymous reader,
        // and flags such as isFav may differ.
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }

        // The method comes from Constants.REQUEST_METHOD, while the action requests below use
        // POST; the handle is kept so onDestroy can cancel it.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params,
                new RequestCallBack<String>() {
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        String response = responseInfo.result;
                        // An empty or null body sends message 1, the empty view, and leaves the
                        // lists untouched.
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);

                                // The result is discarded, but getString throws JSONException when
                                // "message" is absent, which sends the failed message 0.
                                json.getString("message");

                                // Only status 1 goes on to parse; any other status shows the
                                // failed view and returns, leaving the list as it was.
                                if (json.getInt("status") == 1) {
                                    int nums = json.getInt("nums");
                                    if (nums > 0) {
                                        // Pages hold 20 replies: nums 45 gives ceil(45 / 20.0) =
                                        // ceil(2.25) = 3 pages, so at page 3 the footer is told no
                                        // more data exists. When nums is 0, totalPages keeps its
                                        // earlier value.
                                        totalPages = (int) Math.ceil((float) nums / 20);
                                        if (page >= totalPages) {
                                            mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                        } else {
                                            mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                        }

                                        // StringBuilder is a CharSequence, so setText takes it
                                        // directly; 45 replies shows the label with 45 in
                                        // brackets.
                                        mTvReply.setText(new StringBuilder("评论(").append(nums).append(")"));
                                    }

                                    // For JSON null, org.json's getString returns the text "null",
                                    // so this test keeps an explicit null from reaching
                                    // getJSONObject, which would throw.
                                    if (json.has("threadInfo") && json.getString("threadInfo") != null && !"null".equals(json.getString("threadInfo"))) {
                                        JSONObject threadJson = json.getJSONObject("threadInfo");
                                        // On a load-more (isAdd true) threadInfo is skipped, so
                                        // the header keeps the mThread built by the last refresh
                                        // while replies are appended.
                                        if (!isAdd) {
                                            // A new ThreadInfo replaces the old one, so every flag
                                            // a user toggled is reread from the server on refresh.
                                            mThread = new ThreadInfo();
                                            mThread.setTid(threadJson.getInt("tid"));
                                            mThread.setFid(threadJson.getInt("fid"));
                                            if (threadJson.has("pid")) {
                                                mThread.setPid(threadJson.getInt("pid"));
                                            }
                                            if (threadJson.has("typeid")) {
                                                mThread.setTypeid(threadJson.getInt("typeid"));
                                            }
                                            // These keys are read without a has() check: if any is
                                            // missing, getInt or getString throws and the whole
                                            // response fails with message 0.
                                            mThread.setReadperm(threadJson.getInt("readperm"));
                                            mThread.setAuthorid(threadJson.getInt("authorid"));
                                            mThread.setAuthor(threadJson.getString("author"));
                                            mThread.setAuthorAvatar(threadJson.getString("authorAvatar"));
                                            mThread.setAuthorGender(threadJson.getInt("authorGender"));
                                            mThread.setSubject(threadJson.getString("subject"));
                                            mThread.setDateline(threadJson.getString("dateline"));
                                            mThread.setLastpost(threadJson.getString("lastpost"));
                                            mThread.setDbdateline(threadJson.getString("dbdateline"));
                                            mThread.setDblastpost(threadJson.getString("dblastpost"));
                                            mThread.setLastposter(threadJson.getString("lastposter"));
                                            mThread.setReplies(threadJson.getInt("replies"));
                                            mThread.setViews(threadJson.getInt("views"));
                                            mThread.setIsFav(threadJson.getInt("isFav"));
                                            mThread.setIsFollow(threadJson.getInt("isFollow"));

                                            mThread.setSpecial(threadJson.getInt("special"));
                                            mThread.setClosed(threadJson.getInt("closed"));
                                            mThread.setIsapp(threadJson.getInt("isapp"));
                                            // Optional keys are read only when present; if absent,
                                            // the new ThreadInfo keeps its default values.
                                            if (threadJson.has("recommend_add")) {
                                                mThread.setRecommend_add(threadJson.getInt("recommend_add"));
                                            }
                                            // Users who liked the topic, kept in server order; the
                                            // header prints their names and uses the list's size
                                            // as the count.
                                            if (threadJson.has("recommend")) {
                                                List<Recommend> mRecommends = new ArrayList<Recommend>();
                                                JSONArray threadRecommendArray = threadJson.getJSONArray("recommend");
                                                for (int i = 0; i < threadRecommendArray.length(); i++) {
                                                    Recommend recommend = new Recommend();
                                                    recommend.setUid(threadRecommendArray.getJSONObject(i).getInt("uid"));
                                                    recommend.setUsername(threadRecommendArray.getJSONObject(i).getString("username"));

                                                    mRecommends.add(recommend);
                                                }
                                                mThread.setRecommend(mRecommends);
                                            }
                                            if (threadJson.has("isRecommend")) {
                                                mThread.setIsRecommend(threadJson.getInt("isRecommend"));
                                            }
                                            if (threadJson.has("status")) {
                                                mThread.setStatus(threadJson.getInt("status"));
                                            }
                                            if (threadJson.has("favtimes")) {
                                                mThread.setFavtimes(threadJson.getInt("favtimes"));
                                            }
                                            // The stamp keys may hold JSON null, which getString
                                            // turns into the text "null"; only real strings are
                                            // stored.
                                            if (threadJson.has("stampName") && threadJson.getString("stampName") != null && !"null".equals(threadJson.getString("stampName"))) {
                                                mThread.setStampName(threadJson.getString("stampName"));
                                            }
                                            if (threadJson.has("stampUrl") && threadJson.getString("stampUrl") != null && !"null".equals(threadJson.getString("stampUrl"))) {
                                                mThread.setStampName(threadJson.getString("stampUrl"));
                                            }

                                            // Each content element becomes a ThreadContent whose
                                            // fields are copied only when their keys exist, so
                                            // missing keys keep default values.
                                            if (threadJson.has("content") && threadJson.getString("content") !=null && !"null".equals(threadJson.getString("content"))) {
                                                JSONArray threadContentArray = threadJson.getJSONArray("content");
                                                List<ThreadContent> contents = new ArrayList<ThreadContent>();
                                                for (int i = 0; i < threadContentArray.length(); i++) {
                                                    ThreadContent mThreadContent = new ThreadContent();
                                                    JSONObject subObject = threadContentArray.getJSONObject(i);
                                                    if (subObject.has("aid")) {
                                                        mThreadContent.setAid(subObject.getInt("aid"));
                                                    }
                                                    if (subObject.has("infor")) {
                                                        mThreadContent.setInfor(subObject.getString("infor"));
                                                    }
                                                    if (subObject.has("originalInfo")) {
                                                        mThreadContent.setOriginalInfo(subObject.getString("originalInfo"));
                                                    }
                                                    if (subObject.has("type")) {
                                                        mThreadContent.setType(subObject.getInt("type"));
                                                    }
                                                    if (subObject.has("videoType")) {
                                                        mThreadContent.setVideoType(subObject.getString("videoType"));
                                                    }
                                                    if (subObject.has("videoId")) {
                                                        mThreadContent.setVideoId(subObject.getString("videoId"));
                                                    }
                                                    if (subObject.has("width")) {
                                                        mThreadContent.setWidth(subObject.getInt("width"));
                                                    }
                                                    if (subObject.has("height")) {
                                                        mThreadContent.setHeight(subObject.getInt("height"));
                                                    }
                                                    if (subObject.has("owidth")) {
                                                        mThreadContent.setOwidth(subObject.getInt("owidth"));
                                                    }
                                                    if (subObject.has("oheight")) {
                                                        mThreadContent.setOheight(subObject.getInt("oheight"));
                                                    }
                                                    contents.add(mThreadContent);
                                                }
                                                mThread.setContent(contents);
                                            }

                                            // Activity details are built from optional parts:
                                            // image, summary, action, applyList and
                                            // applyListVerified, each read only when present and
                                            // not JSON null.
                                            if (threadJson.has("activityInfo") && threadJson.getString("activityInfo") != null && !"null".equals(threadJson.getString("activityInfo"))) {
                                                JSONObject activityInfoObject = threadJson.getJSONObject("activityInfo");
                                                if (activityInfoObject != null) {
                                                    ActivityInfo activityInfo = new ActivityInfo();
                                                    if (activityInfoObject.has("image") && activityInfoObject.getString("image") != null && !"null".equals(activityInfoObject.getString("image"))) {
                                                        activityInfo.setImage(activityInfoObject.getString("image"));
                                                    }
                                                    if (activityInfoObject.has("summary") && activityInfoObject.getString("summary") != null && !"null".equals(activityInfoObject.getString("summary"))) {
                                                        // The summary arrives as an array of key and value
                                                        // objects; LinkedHashMap keeps their order for
                                                        // display, and a repeated key keeps its first
                                                        // position but takes the later value.
                                                        LinkedHashMap<String, String> summary = new LinkedHashMap<String, String>();
                                                        JSONArray summaryArray = activityInfoObject.getJSONArray("summary");
                                                        for (int i = 0; i < summaryArray.length(); i++) {
                                                            summary.put(summaryArray.getJSONObject(i).getString("key"), summaryArray.getJSONObject(i).getString("value"));
                                                        }
                                                        activityInfo.setSummary(summary);
                                                    }
                                                    if (activityInfoObject.has("action") && activityInfoObject.getString("action") != null && !"null".equals(activityInfoObject.getString("action"))) {
                                                        ActivityInfoAction activityInfoAction = new ActivityInfoAction();
                                                        // The action object must have title, type and
                                                        // description; a missing one throws and fails the
                                                        // whole response.
                                                        JSONObject activityInfoActionObject = activityInfoObject.getJSONObject("action");
                                                        activityInfoAction.setTitle(activityInfoActionObject.getString("title"));
                                                        activityInfoAction.setType(activityInfoActionObject.getString("type"));
                                                        activityInfoAction.setDescription(activityInfoActionObject.getString("description"));
                                                        activityInfo.setAction(activityInfoAction);
                                                    }
                                                    // applyList and applyListVerified share a shape:
                                                    // title, nums as a string, and an optional summary
                                                    // array.
                                                    if (activityInfoObject.has("applyList") && activityInfoObject.getString("applyList") != null && !"null".equals(activityInfoObject.getString("applyList"))) {
                                                        ActivityInfoApplyList activityInfoApplyList = new ActivityInfoApplyList();
                                                        JSONObject activityInfoApplyListObject = activityInfoObject.getJSONObject("applyList");
                                                        activityInfoApplyList.setTitle(activityInfoApplyListObject.getString("title"));
                                                        activityInfoApplyList.setNums(activityInfoApplyListObject.getString("nums"));

                                                        if (activityInfoApplyListObject.has("summary") && activityInfoApplyListObject.getString("summary") != null && !"null".equals(activityInfoApplyListObject.getString("summary"))) {
                                                            LinkedHashMap<String, String> summary = new LinkedHashMap<String, String>();
                                                            JSONArray summaryArray = activityInfoApplyListObject.getJSONArray("summary");
                                                            for (int i = 0; i < summaryArray.length(); i++) {
                                                                summary.put(summaryArray.getJSONObject(i).getString("key"), summaryArray.getJSONObject(i).getString("value"));
                                                            }
                                                            activityInfoApplyList.setSummary(summary);
                                                        }

                                                        activityInfo.setApplyList(activityInfoApplyList);
                                                    }

                                                    if (activityInfoObject.has("applyListVerified") && activityInfoObject.getString("applyListVerified") != null && !"null".equals(activityInfoObject.getString("applyListVerified"))) {
                                                        ActivityInfoApplyListVerified activityInfoApplyListVerified = new ActivityInfoApplyListVerified();
                                                        JSONObject activityInfoApplyListVerifiedObject = activityInfoObject.getJSONObject("applyListVerified");
                                                        activityInfoApplyListVerified.setTitle(activityInfoApplyListVerifiedObject.getString("title"));
                                                        activityInfoApplyListVerified.setNums(activityInfoApplyListVerifiedObject.getString("nums"));

                                                        if (activityInfoApplyListVerifiedObject.has("summary") && activityInfoApplyListVerifiedObject.getString("summary") != null && !"null".equals(activityInfoApplyListVerifiedObject.getString("summary"))) {
                                                            LinkedHashMap<String, String> summary = new LinkedHashMap<String, String>();
                                                            JSONArray summaryArray = activityInfoApplyListVerifiedObject.getJSONArray("summary");
                                                            for (int i = 0; i < summaryArray.length(); i++) {
                                                                summary.put(summaryArray.getJSONObject(i).getString("key"), summaryArray.getJSONObject(i).getString("value"));
                                                            }
                                                            activityInfoApplyListVerified.setSummary(summary);
                                                        }

                                                        activityInfo.setApplyListVerified(activityInfoApplyListVerified);
                                                    }

                                                    mThread.setActivityInfo(activityInfo);
                                                }
                                            }

                                            // Its presence decides how zan() sends its "int"
                                            // parameter, and whether the header shows a clickable
                                            // type label.
                                            if (threadJson.has("topicInfo") && threadJson.getString("topicInfo") != null && !"null".equals(threadJson.getString("topicInfo"))) {
                                                JSONObject topicInfoObject = threadJson.getJSONObject("topicInfo");
                                                TopicType topicType = new TopicType();
                                                topicType.setTypeid(topicInfoObject.getInt("typeid"));
                                                topicType.setTypename(topicInfoObject.getString("typeName"));
                                                mThread.setTopicInfo(topicType);
                                            }

                                            // Unlike the activity block, an auction needs all its
                                            // keys: image, a summary object with every field, and
                                            // an applyList array; any missing one throws.
                                            if (threadJson.has("auctionInfo") && threadJson.getString("auctionInfo") != null && !"null".equals(threadJson.getString("auctionInfo"))) {
                                                JSONObject auctionInfoObject = threadJson.getJSONObject("auctionInfo");
                                                if (auctionInfoObject != null) {
                                                    AuctionInfo auctionInfo = new AuctionInfo();
                                                    auctionInfo.setImage(auctionInfoObject.getString("image"));

                                                    JSONObject summaryObject = auctionInfoObject.getJSONObject("summary");
                                                    Summary summary = new Summary();
                                                    summary.setCtype(summaryObject.getString("ctype"));
                                                    summary.setCname(summaryObject.getString("cname"));
                                                    summary.setVirtual(summaryObject.getString("virtual"));
                                                    summary.setName(summaryObject.getString("name"));
                                                    summary.setNumber(summaryObject.getInt("number"));
                                                    summary.setBegintime(summaryObject.getString("begintime"));
                                                    summary.setEndtime(summaryObject.getString("endtime"));
                                                    summary.setLefttime(summaryObject.getString("lefttime"));
                                                    summary.setLeftdbtime(summaryObject.getString("leftdbtime"));
                                                    summary.setPrice(summaryObject.getInt("price"));
                                                    summary.setDelta_price(summaryObject.getInt("delta_price"));
                                                    summary.setTop_price(summaryObject.getInt("top_price"));
                                                    summary.setReal_price(summaryObject.getInt("real_price"));
                                                    summary.setHot(summaryObject.getInt("hot"));
                                                    summary.setAction(summaryObject.getString("action"));
                                                    summary.setRule(summaryObject.getString("rule"));

                                                    auctionInfo.setSummary(summary);

                                                    // Each bidder is copied in server order with uid,
                                                    // username, dateline, price and status.
                                                    JSONArray applyListArray = auctionInfoObject.getJSONArray("applyList");
                                                    List<ApplyList> mApplyList = new ArrayList<ApplyList>();
                                                    for (int i = 0; i < applyListArray.length(); i++) {
                                                        ApplyList item = new ApplyList();
                                                        item.setUid(applyListArray.getJSONObject(i).getInt("uid"));
                                                        item.setUsername(applyListArray.getJSONObject(i).getString("username"));
                                                        item.setDateline(applyListArray.getJSONObject(i).getString("dateline"));
                                                        item.setPrice(applyListArray.getJSONObject(i).getInt("price"));
                                                        item.setStatus(applyListArray.getJSONObject(i).getString("status"));

                                                        mApplyList.add(item);
                                                    }

                                                    auctionInfo.setApplyList(mApplyList);
                                                    mThread.setAuctionInfo(auctionInfo);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // return skips the reply parsing and message 3 below, so a
                                    // failed status leaves the list as it was.
                                    mHandler.sendEmptyMessage(0);
                                    return;
                                }

                                // A missing or null postList leaves the reply list as it was and
                                // still ends with message 3 below.
                                if (json.has("postList") && json.getString("postList") != null && !"null".equals(json.getString("postList"))) {
                                    List<PostListItem> mSubPostListItems = new ArrayList<PostListItem>();
                                    // A refresh clears the old replies here, only once a reply
                                    // list has arrived; a load-more keeps them and appends.
                                    if (!isAdd) {
                                        mPostListItems.clear();
                                    }
                                    JSONArray threadPostListArray = json.getJSONArray("postList");
                                    // A page of fewer than 20 replies is the last one: 12 replies
                                    // here marks the footer finished even if totalPages said more.
                                    if (threadPostListArray == null || threadPostListArray.length() == 0 || threadPostListArray.length() < 20) {
                                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                    }
                                    // Post fields are each read only when present, so a reply
                                    // without "content" keeps a null content list for ContentView.
                                    for (int i = 0; i < threadPostListArray.length(); i++) {
                                        PostListItem mPostListItem = new PostListItem();
                                        JSONObject subObject = threadPostListArray.getJSONObject(i);
                                        if (subObject.has("pid")) {
                                            mPostListItem.setPid(subObject.getInt("pid"));
                                        }
                                        if (subObject.has("authorid")) {
                                            mPostListItem.setAuthorid(subObject.getInt("authorid"));
                                        }
                                        if (subObject.has("author")) {
                                            mPostListItem.setAuthor(subObject.getString("author"));
                                        }
                                        if (subObject.has("authorAvatar")) {
                                            mPostListItem.setAuthorAvatar(subObject.getString("authorAvatar"));
                                        }
                                        if (subObject.has("authorGender")) {
                                            mPostListItem.setAuthorGender(subObject.getInt("authorGender"));
                                        }
                                        if (subObject.has("authorGroup")) {
                                            mPostListItem.setAuthorGroup(subObject.getString("authorGroup"));
                                        }
                                        if (subObject.has("dateline")) {
                                            mPostListItem.setDateline(subObject.getString("dateline"));
                                        }
                                        if (subObject.has("dbdateline")) {
                                            mPostListItem.setDbdateline(subObject.getString("dbdateline"));
                                        }
                                        // Post content has the same fields as topic content except
                                        // videoType and videoId, which are not read for replies.
                                        if (subObject.has("content")) {
                                            List<ThreadContent> postContents = new ArrayList<ThreadContent>();
                                            JSONArray subArray = subObject.getJSONArray("content");
                                            for (int j = 0; j < subArray.length(); j++) {
                                                ThreadContent postContent = new ThreadContent();
                                                if (subArray.getJSONObject(j).has("aid")) {
                                                    postContent.setAid(subArray.getJSONObject(j).getInt("aid"));
                                                }
                                                if (subArray.getJSONObject(j).has("infor")) {
                                                    postContent.setInfor(subArray.getJSONObject(j).getString("infor"));
                                                }
                                                if (subArray.getJSONObject(j).has("width") && subArray.getJSONObject(j).getString("width") != null && !"null".endsWith(subArray.getJSONObject(j).getString("width"))) {
                                                    postContent.setWidth(subArray.getJSONObject(j).getInt("width"));
                                                }
                                                if (subArray.getJSONObject(j).has("height") &&  subArray.getJSONObject(j).getString("height") != null && !"null".endsWith(subArray.getJSONObject(j).getString("height"))) {
                                                    postContent.setHeight(subArray.getJSONObject(j).getInt("height"));
                                                }
                                                if (subArray.getJSONObject(j).has("type") && subArray.getJSONObject(j).getString("type") != null && !"null".endsWith(subArray.getJSONObject(j).getString("type"))) {
                                                    postContent.setType(subArray.getJSONObject(j).getInt("type"));
                                                }
                                                if (subArray.getJSONObject(j).has("originalInfo")) {
                                                    postContent.setOriginalInfo(subArray.getJSONObject(j).getString("originalInfo"));
                                                }


                                                if (subArray.getJSONObject(j).has("owidth") && subArray.getJSONObject(j).getString("owidth") != null && !"null".endsWith(subArray.getJSONObject(j).getString("owidth"))) {
                                                    postContent.setOwidth(subArray.getJSONObject(j).getInt("owidth"));}
                                                if (subArray.getJSONObject(j).has("oheight") && subArray.getJSONObject(j).getString("oheight") != null && !"null".endsWith(subArray.getJSONObject(j).getString("oheight"))) {
                                                    postContent.setOheight(subArray.getJSONObject(j).getInt("oheight"));
                                                }
                                                postContents.add(postContent);
                                            }
                                            mPostListItem.setContent(postContents);
                                        }
                                        if (subObject.has("position")) {
                                            mPostListItem.setPosition(subObject.getInt("position"));
                                        }
                                        // isQuote 1 makes the row show a quote box with
                                        // quoteUsername and quoteContent.
                                        if (subObject.has("isQuote")) {
                                            mPostListItem.setIsQuote(subObject.getInt("isQuote"));
                                        }
                                        if (subObject.has("quotePid")) {
                                            mPostListItem.setQuotePid(subObject.getInt("quotePid"));
                                        }
                                        if (subObject.has("quoteContent")) {
                                            mPostListItem.setQuoteContent(subObject.getString("quoteContent"));
                                        }
                                        if (subObject.has("quoteUsername")) {
                                            mPostListItem.setQuoteUsername(subObject.getString("quoteUsername"));
                                        }

                                        mSubPostListItems.add(mPostListItem);
                                    }

                                    // Kept so onActivityResult can remove this page's replies
                                    // before asking for the same page again.
                                    lastCommentList = mSubPostListItems;
                                    mPostListItems.addAll(mSubPostListItems);
                                }
                                // Reached for any status 1 response, with or without threadInfo or
                                // postList.
                                mHandler.sendEmptyMessage(3);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network or HTTP failure shows the failed view; the retry listener on
                        // the container can then reload.
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    // 头像点击跳转到他人主页
    private void avatarClickToMemberHome(int uid) {
        // uid 0 opens nothing, so rows without an author id do not start MemberHomeActivity.
        if (uid != 0) {
            Intent intent = new Intent(TopicDetailActivity.this, MemberHomeActivity.class);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    // 关注
    private void follow(final Button mFollowBtn) {
        // Follows or unfollows the topic author based on mThread.getIsFollow(). On success it
        // flips that flag, adjusts the stored user's follow count and swaps the button background.
        // The caller must ensure mThread is set, since its fields are read before and after the
        // request.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(TopicDetailActivity.this, R.string.network_noconnect);
        } else {
            // The dialog is shown with empty text and hidden in both callbacks, so it stays up for
            // the whole request.
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(TopicDetailActivity.this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0035");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }
            // The author's uid is the target; "type" is "follow" when isFollow is 0 and "unfollow"
            // otherwise.
            params.addQueryStringParameter("uid", String.valueOf(mThread.getAuthorid()));
            if (mThread.getIsFollow() == 0) {
                params.addQueryStringParameter("type", "follow");
            } else {
                params.addQueryStringParameter("type", "unfollow");
            }

            httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // responseInfo.result为接口返回的String
                    String response = responseInfo.result;
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                // The flag is flipped only after the server confirms, so a failed
                                // request leaves it as it was and the error toast still reflects
                                // the intended action.
                                if (mThread.getIsFollow() == 0) {
                                    mThread.setIsFollow(1);
                                } else {
                                    mThread.setIsFollow(0);
                                }

                                // The stored user's follow count tracks the change locally and is
                                // saved through storeAccessToken; with no stored user only the
                                // button changes.
                                User user = mApp.getAccessTokenManager().getUser();
                                if (mThread.getIsFollow() == 1) {
                                    if (user != null) {
                                        user.setFollowNum(user.getFollowNum() + 1);
                                        mApp.getAccessTokenManager().storeAccessToken(user);
                                    }

                                    mFollowBtn.setBackgroundResource(R.drawable.selector_btn_topic_followed);

                                } else {
                                    if (user != null) {
                                        // The count is clamped at zero: a stored count of 0 after
                                        // an unfollow becomes -1 and is saved as 0.
                                        int followNum = user.getFollowNum() - 1;
                                        if (followNum >= 0) {
                                            user.setFollowNum(followNum);
                                        } else {
                                            user.setFollowNum(0);
                                        }
                                        mApp.getAccessTokenManager().storeAccessToken(user);
                                    }

                                    mFollowBtn.setBackgroundResource(R.drawable.selector_btn_topic_follow);

                                }
                            } else {
                                // The server message is shown when present; otherwise the toast
                                // matches the attempted action, and isFollow 0 means a follow
                                // failed.
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    if (mThread.getIsFollow() == 0) {
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.add_follow_fail);
                                    } else {
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.del_follow_fail);
                                    }
                                } else {
                                    Helper.showShortToast(TopicDetailActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            // Any error while parsing, including a missing "status", shows the
                            // same toast as a refused request.
                            if (mThread.getIsFollow() == 0) {
                                Helper.showShortToast(TopicDetailActivity.this, R.string.add_follow_fail);
                            } else {
                                Helper.showShortToast(TopicDetailActivity.this, R.string.del_follow_fail);
                            }
                        }
                    } else {
                        if (mThread.getIsFollow() == 0) {
                            Helper.showShortToast(TopicDetailActivity.this, R.string.add_follow_fail);
                        } else {
                            Helper.showShortToast(TopicDetailActivity.this, R.string.del_follow_fail);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    if (mThread.getIsFollow() == 0) {
                        Helper.showShortToast(TopicDetailActivity.this, R.string.add_follow_fail);
                    } else {
                        Helper.showShortToast(TopicDetailActivity.this, R.string.del_follow_fail);
                    }
                }
            });
        }
    }

    // 举报对话框
    private void showReportDialog(final int id) {
        // reportId is set before the dialog is shown so the submit listener built once below
        // reports the current post.
        reportId = id;
        // A reused dialog keeps the reason checked last time, because reportMsg is reset only when
        // the dialog is first built.
        if (reportDialog != null) {
            if (!reportDialog.isShowing()) {
                reportDialog.show();
            }
        } else {
            // The dialog is shown before setContentView because AlertDialog installs its own
            // layout when first shown, which would replace content set earlier; the width is set
            // to the screen width before that.
            reportDialog = new AlertDialog.Builder(this).create();
            final Window window = reportDialog.getWindow();
            reportDialog.show();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Helper.getScreenWidth(this);
            window.setAttributes(params);
            window.setContentView(R.layout.vw_report_dialog);

            RadioGroup mReportTabs = (RadioGroup) window.findViewById(R.id.report_tabs);
            RadioButton defaultRadioBtn = (RadioButton) window.findViewById(R.id.check_message_harassment);
            Button submitBtn = (Button) window.findViewById(R.id.submit);

            // Reason defaults to the harassment option's text, the radio button preselected in the
            // layout, so submitting without touching the group still sends a reason.
            reportMsg = defaultRadioBtn.getText().toString().trim();

            mReportTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton radioButton = (RadioButton) window.findViewById(checkedId);
                    // The "other" option's text is sent inside square brackets, for example a
                    // label "Other" becomes "[Other]"; other options are sent as their plain text.
                    if (checkedId == R.id.check_other) {
                        reportMsg = "[" + radioButton.getText().toString() + "]";
                    } else {
                        reportMsg = radioButton.getText().toString();
                    }
                }
            });
            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes only when there is a topic and a reason; otherwise a toast
                    // says the report data could not be read.
                    if (mThread != null && !TextUtils.isEmpty(reportMsg)) {
                        reportDialog.dismiss();
                        report(reportId, reportMsg);
                    } else {
                        Helper.showShortToast(TopicDetailActivity.this, "无法获取举报数据");
                    }
                }
            });
        }
    }

    // 举报
    private void report(final int tid, final String message) {
        // Posts a report for a post id with a reason text. The first parameter is named tid but
        // receives a pid from the header or from a reply row. It shows a toast for success, the
        // server message or a generic failure, and changes no state.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(TopicDetailActivity.this, R.string.network_noconnect);
        } else {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(TopicDetailActivity.this);
            }
            mLoadingDialog.setTxt("正在提交...");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0053");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }
            // The id and reason go as "id" and "message"; the reason is the radio button text
            // built in showReportDialog.
            params.addQueryStringParameter("id", String.valueOf(tid));
            params.addQueryStringParameter("message", message);

            httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // responseInfo.result为接口返回的String
                    String response = responseInfo.result;
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Only status 1 counts as success; any other status shows the server's
                            // message, or a generic retry prompt when the message is empty.
                            if (json.getInt("status") == 1) {
                                Helper.showShortToast(TopicDetailActivity.this, "举报成功");
                            } else {
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    Helper.showShortToast(TopicDetailActivity.this, "举报失败，请重试");
                                } else {
                                    Helper.showShortToast(TopicDetailActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            Helper.showShortToast(TopicDetailActivity.this, "举报失败，请重试");
                        }
                    } else {
                        Helper.showShortToast(TopicDetailActivity.this, "举报失败，请重试");
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    Helper.showShortToast(TopicDetailActivity.this, "举报失败，请重试");
                }
            });
        }
    }

    // 赞
    private void zan(final int id, final int type, final ImageView imageView) {
        // Likes or unlikes a topic (type 0, sent as "tid") or a post (any other type, sent as
        // "pid"). On success it flips mThread's isRecommend, adds or removes the current user in
        // the likers list, moves the count by one and swaps the icon given as imageView. mThread
        // must be set, since the "int" parameter and the callbacks read it.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(TopicDetailActivity.this, R.string.network_noconnect);
        } else {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(TopicDetailActivity.this);
            }
            mLoadingDialog.setTxt("请求中...");
            mLoadingDialog.show();

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0015");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }

            if (type == 0) {
                params.addQueryStringParameter("tid", String.valueOf(id));
            } else {
                params.addQueryStringParameter("pid", String.valueOf(id));
            }

            // "int" is "topic" when threadInfo carried a topicInfo object and "post" otherwise.
            if (mThread.getTopicInfo() != null) {
                params.addQueryStringParameter("int", "topic");
            } else {
                params.addQueryStringParameter("int", "post");
            }

            httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // responseInfo.result为接口返回的String
                    String response = responseInfo.result;
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The like flag is flipped first, so the branch below works on the new
                            // state: isRecommend 0 afterwards means the user just unliked.
                            if (json.getInt("status") == 1) {
                                if (mThread.getIsRecommend() == 0) {
                                    mThread.setIsRecommend(1);
                                } else {
                                    mThread.setIsRecommend(0);
                                }

                                // The static Datas.needTopicFresh flag is raised so other code
                                // reading it can see the topic changed.
                                Datas.needTopicFresh = true;
                                if (mThread.getIsRecommend() == 0) {
                                    imageView.setImageResource(R.drawable.ic_post_zan_normal);
                                    if (mThread != null) {
                                        // A topic with no "recommend" key has a null list, so an
                                        // empty one is created before the current user is added or
                                        // removed.
                                        if (mThread.getRecommend() == null) {
                                            List<Recommend> recommends = new ArrayList<Recommend>();
                                            mThread.setRecommend(recommends);
                                        }

                                        User user = mApp.getAccessTokenManager().getUser();
                                        if (user != null) {
                                            Recommend recom = new Recommend();
                                            recom.setUid(user.getUid());
                                            recom.setUsername(user.getUsername());
                                            // List.remove drops the first element that equals this
                                            // new Recommend by its equals method, with no index
                                            // lookup.
                                            mThread.getRecommend().remove(recom);
                                            if (mAdapter != null) {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }
                                        // Unlike: a count of 5 becomes 4 and the label is
                                        // rewritten; the header's liker list is redrawn by
                                        // notifyDataSetChanged above.
                                        mThread.setRecommend_add(mThread.getRecommend_add() - 1);
                                        mTvZan.setText("赞(" + mThread.getRecommend_add() + ")");
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.unzan_topic_success);
                                    }

                                } else {
                                    imageView.setImageResource(R.drawable.ic_post_zan_checked);

                                    if (mThread != null) {
                                        if (mThread.getRecommend() == null) {
                                            List<Recommend> recommends = new ArrayList<Recommend>();
                                            mThread.setRecommend(recommends);
                                        }

                                        User user = mApp.getAccessTokenManager().getUser();
                                        if (user != null) {
                                            Recommend recom = new Recommend();
                                            recom.setUid(user.getUid());
                                            recom.setUsername(user.getUsername());
                                            mThread.getRecommend().add(recom);
                                            if (mAdapter != null) {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        // Like: a count of 4 becomes 5, mirroring the unlike
                                        // branch; the current user was appended to the likers list
                                        // just above.
                                        mThread.setRecommend_add(mThread.getRecommend_add() + 1);
                                        mTvZan.setText("赞(" + mThread.getRecommend_add() + ")");
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.zan_topic_success);
                                    }
                                }
                            } else {
                                // The state was not flipped on failure, so isRecommend 0 still
                                // means a like was attempted and the toast says so.
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    if (mThread.getIsRecommend() == 0) {
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.zan_topic_fail);
                                    } else {
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.unzan_topic_fail);
                                    }
                                } else {
                                    Helper.showShortToast(TopicDetailActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            if (mThread.getIsRecommend() == 0) {
                                Helper.showShortToast(TopicDetailActivity.this, R.string.zan_topic_fail);
                            } else {
                                Helper.showShortToast(TopicDetailActivity.this, R.string.unzan_topic_fail);
                            }
                        }
                    } else {
                        if (mThread.getIsRecommend() == 0) {
                            Helper.showShortToast(TopicDetailActivity.this, R.string.zan_topic_fail);
                        } else {
                            Helper.showShortToast(TopicDetailActivity.this, R.string.unzan_topic_fail);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    if (mThread.getIsRecommend() == 0) {
                        Helper.showShortToast(TopicDetailActivity.this, R.string.zan_topic_fail);
                    } else {
                        Helper.showShortToast(TopicDetailActivity.this, R.string.unzan_topic_fail);
                    }
                }
            });
        }
    }

    // 收藏
    private void fav() {
        // Adds the topic to favourites or removes it based on mThread.getIsFav(), then on success
        // flips that flag and swaps the top bar icon. Callers check mThread first; the top bar
        // listener set by the handler runs only after a load.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(TopicDetailActivity.this, R.string.network_noconnect);
        } else {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(TopicDetailActivity.this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();

            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0014");

            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
            }

            // The tid comes from the parsed mThread rather than the intent, and "action" is
            // "favorite" when isFav is 0 and "delfavorite" otherwise.
            params.addQueryStringParameter("tid", String.valueOf(mThread.getTid()));

            if (mThread.getIsFav() == 0) {
                params.addQueryStringParameter("action", "favorite");
            } else {
                params.addQueryStringParameter("action", "delfavorite");
            }

            httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // responseInfo.result为接口返回的String
                    String response = responseInfo.result;

                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }

                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.getInt("status") == 1) {
                                if (mThread.getIsFav() == 0) {
                                    mThread.setIsFav(1);
                                } else {
                                    mThread.setIsFav(0);
                                }

                                // The icon is chosen from the flipped flag: 0 shows the plain
                                // favourite icon, anything else the saved one.
                                if (mThread.getIsFav() == 0) {
                                    mTopbarRight.setImageResource(R.drawable.btn_topic_fav);
                                } else {
                                    mTopbarRight.setImageResource(R.drawable.btn_topic_faved);
                                }
                            } else {
                                // On a refused request isFav is unchanged, so 0 means adding
                                // failed and the add-failure toast is shown.
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    if (mThread.getIsFav() == 0) {
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.add_fav_fail);
                                    } else {
                                        Helper.showShortToast(TopicDetailActivity.this, R.string.del_fav_fail);
                                    }
                                } else {
                                    Helper.showShortToast(TopicDetailActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            if (mThread.getIsFav() == 0) {
                                Helper.showShortToast(TopicDetailActivity.this, R.string.add_fav_fail);
                            } else {
                                Helper.showShortToast(TopicDetailActivity.this, R.string.del_fav_fail);
                            }
                        }
                    } else {
                        if (mThread.getIsFav() == 0) {
                            Helper.showShortToast(TopicDetailActivity.this, R.string.add_fav_fail);
                        } else {
                            Helper.showShortToast(TopicDetailActivity.this, R.string.del_fav_fail);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    if (mThread.getIsFav() == 0) {
                        Helper.showShortToast(TopicDetailActivity.this, R.string.add_fav_fail);
                    } else {
                        Helper.showShortToast(TopicDetailActivity.this, R.string.del_fav_fail);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled by request code only when RESULT_OK; the SSO forwarding below runs
        // for every result.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_TOPIC_PUBLIC_VIEW) {
                // After a new reply, the replies of the last fetched page are removed and that
                // same page is fetched again. With isAdd true the fresh copy is appended without
                // duplicates; with isAdd false the parser clears the list anyway.
                if (mPostListItems != null && lastCommentList != null) {
                    mPostListItems.removeAll(lastCommentList);
                }
                AsyncRequestData();
            }

            if (requestCode == REQUEST_EDIT) {
                // After an edit, autoRefresh runs the pull-to-refresh path, which resets to page 1
                // and rebuilds mThread with the edited content.
                mPtrFrameLayout.autoRefresh();
            }
        }

        // Returns from a share login are passed to the SSO handler registered for this request
        // code; other codes find none and are ignored.
        UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Two row types: position 0 is the topic header built from mThread, and positions 1 and up are
     * replies from mPostListItems at index position - 1.
     */
    class ReplyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * These values must stay in 0 to getViewTypeCount() - 1, as ListView uses them to pick
         * recycled views.
         */
        public static final int ITEM_TYPE_CONTENT = 0;
        public static final int ITEM_TYPE_LIST = 1;

        public ReplyAdapter() {
            mInflater = LayoutInflater.from(TopicDetailActivity.this);
        }

        @Override
        public int getCount() {
            // One extra row for the header: 0 replies gives 1 row, and 20 replies give 21.
            return ((mPostListItems != null) ? mPostListItems.size() + 1 : 1);
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not a PostListItem; getView reads mPostListItems
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The view type picks between the header case and the reply case; the switch labels 0
            // and 1 match ITEM_TYPE_CONTENT and ITEM_TYPE_LIST.
            final int type = getItemViewType(position);
            ViewHolder holder = null;
            switch (type) {
                case 0:
                    // The header is inflated fresh on each bind and convertView is ignored, so its
                    // views and listeners are rebuilt from mThread every time.
                    convertView = mInflater.inflate(R.layout.topic_header_content, null);

                    TextView mType = (TextView) convertView.findViewById(R.id.type);
                    final TextView mEdit = (TextView) convertView.findViewById(R.id.edit);
                    TextView mReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
                    TextView mViewCount = (TextView) convertView.findViewById(R.id.view_count);
                    CircleImageView mAvatar = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                    final Button mFollowBtn = (Button) convertView.findViewById(R.id.follow_btn);
                    TextView mAuthor = (TextView) convertView.findViewById(R.id.author);
                    TextView mTime = (TextView) convertView.findViewById(R.id.time);
                    TextView mSubject = (TextView) convertView.findViewById(R.id.subject);
                    ContentView mContentView = (ContentView) convertView.findViewById(R.id.content);
                    TextView mReport = (TextView) convertView.findViewById(R.id.report);
                    LinearLayout mZanLayout = (LinearLayout) convertView.findViewById(R.id.zan_layout);
                    TextView mZanCountView = (TextView) convertView.findViewById(R.id.zan_count);
                    TextView mZanListNameView = (TextView)  convertView.findViewById(R.id.zan_list_name);


                    // With mThread null the header stays as inflated, with no text and no
                    // listeners.
                    if (mThread != null) {
                        // The type label opens TopicListActivity for that type, only when
                        // topicInfo exists and has a non-empty name.
                        if (mThread.getTopicInfo() != null && !TextUtils.isEmpty(mThread.getTopicInfo().getTypename())) {
                            mType.setText(mThread.getTopicInfo().getTypename());
                            mType.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(TopicDetailActivity.this, TopicListActivity.class);
                                    intent.putExtra("typeid", mThread.getTopicInfo().getTypeid());
                                    intent.putExtra("typename", mThread.getTopicInfo().getTypename());
                                    startActivity(intent);
                                }
                            });
                        }

                        if (mApp.getAccessTokenManager().getUser() != null) {
                            // The edit link appears only when isapp is 1 and the logged-in user's
                            // uid equals the author id; otherwise it is hidden.
                            if (mThread.getIsapp() == 1 && mApp.getAccessTokenManager().getUser().getUid() == mThread.getAuthorid()) {
                                Helper.showView(mEdit);
                                mEdit.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(TopicDetailActivity.this, EditActivity.class);
                                        intent.putExtra("tag", 0);
                                        intent.putExtra("fid", mThread.getFid());
                                        intent.putExtra("tid", mThread.getTid());
                                        // typeid is put twice; when topicInfo exists its typeid
                                        // replaces the thread's, because putExtra overwrites the
                                        // same key.
                                        intent.putExtra("typeid", mThread.getTypeid());
                                        if (mThread.getTopicInfo() != null) {
                                            intent.putExtra("typeid", mThread.getTopicInfo().getTypeid());
                                            intent.putExtra("typename", mThread.getTopicInfo().getTypename());
                                        }
                                        intent.putExtra("fromActivity", "topic");
                                        intent.putExtra("subject", mThread.getSubject());
                                        intent.putExtra("contents", (Serializable) mThread.getContent());

                                        // Started for REQUEST_EDIT, so a successful edit triggers
                                        // a full refresh in onActivityResult.
                                        startActivityForResult(intent, REQUEST_EDIT);
                                    }
                                });
                            } else {
                                Helper.hideView(mEdit);
                            }
                        } else {
                            Helper.hideView(mEdit);
                        }

                        // The button is passed to follow() so its background can change after the
                        // request without redrawing the list.
                        mFollowBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                follow(mFollowBtn);
                            }
                        });

                        mReplyCount.setText(String.valueOf(mThread.getReplies()));
                        mViewCount.setText(String.valueOf(mThread.getViews()));
                        if (!TextUtils.isEmpty(mThread.getAuthorAvatar())) {
                            ImageLoaderManager.displayImage(mThread.getAuthorAvatar(), mAvatar);
                            mAvatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    avatarClickToMemberHome(mThread.getAuthorid());
                                }
                            });
                        }

                        mReport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 判断是否登录
                                if (mApp.getAccessTokenManager().isLogin()) {
                                    if (mThread != null) {
                                        // The header's report button sends the topic's first post
                                        // pid, the same id space the reply rows use.
                                        showReportDialog(mThread.getPid());
                                    } else {
                                        Helper.showShortToast(TopicDetailActivity.this, "无法找到帖子");
                                    }
                                } else {
                                    new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder()
                                            .setMsg(getResources().getString(R.string.no_login))
                                            .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            }
                        });

                        // Background follows isFollow; follow() swaps it again after a successful
                        // toggle.
                        if (mThread.getIsFollow() == 1) {
                            mFollowBtn.setBackgroundResource(R.drawable.selector_btn_topic_followed);
                        } else {
                            mFollowBtn.setBackgroundResource(R.drawable.selector_btn_topic_follow);
                        }

                        mAuthor.setText(mThread.getAuthor());
                        if (!TextUtils.isEmpty(mThread.getAuthor())) {
                            mAuthor.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    avatarClickToMemberHome(mThread.getAuthorid());
                                }
                            });
                        }

                        // Dateline is parsed as HTML, so markup the server sends in it is rendered
                        // rather than shown as text.
                        mTime.setText(Html.fromHtml(mThread.getDateline()));
                        mSubject.setText(mThread.getSubject());
                        mContentView.setContent(mThread.getContent());
                        // The likers block is shown only when the list has names; the count comes
                        // from the list size and not from recommend_add.
                        if (mThread.getRecommend() != null && mThread.getRecommend().size() > 0) {
                            String formatZanCount = getResources().getString(R.string.zan_count);
                            // The zan_count resource is a format string filled with the count and
                            // then parsed as HTML.
                            mZanCountView.setText(Html.fromHtml(String.format(formatZanCount, mThread.getRecommend().size())));

                            StringBuffer names = new StringBuffer();
                            for (Recommend recommend : mThread.getRecommend()) {
                                names.append(recommend.getUsername()).append(" ");
                            }
                            // Drops the trailing space: names "a" and "b" build "a b " and become
                            // "a b"; the list is non-empty here, so the buffer is never empty.
                            names.delete(names.length() - 1, names.length());
                            mZanListNameView.setText(names);

                            Helper.showView(mZanLayout);
                        } else {
                            Helper.hideView(mZanLayout);
                        }
                    }
                    break;
                case 1:
                    // Reply rows reuse convertView with a ViewHolder kept in its tag, so
                    // findViewById runs only when a row is first inflated.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.item_post_reply, null);
                        holder.sItemAvatar = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                        holder.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                        holder.sItemFloot = (TextView) convertView.findViewById(R.id.floot);
                        holder.sItemTime = (TextView) convertView.findViewById(R.id.reply_time);
                        holder.sItemContent = (ContentView) convertView.findViewById(R.id.content);
                        holder.sItemSubQuote = (LinearLayout) convertView.findViewById(R.id.sub_quote);
                        holder.sItemQuoteName = (TextView) convertView.findViewById(R.id.quoteName);
                        holder.sItemQuoteContent = (TextView) convertView.findViewById(R.id.quoteContent);
                        holder.sItemReport = (TextView) convertView.findViewById(R.id.report);
                        holder.sItemReply = (ImageButton) convertView.findViewById(R.id.ic_reply);
                        holder.sItemFloorHost = (TextView) convertView.findViewById(R.id.floor_host);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Row 1 shows the first reply, because row 0 is the header.
                    final PostListItem item = mPostListItems.get(position - 1);

                    holder.sItemAuthor.setText(item.getAuthor());
                    if (!TextUtils.isEmpty(item.getAuthor())) {
                        holder.sItemAuthor.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                avatarClickToMemberHome(item.getAuthorid());
                            }
                        });
                    }

                    if (!TextUtils.isEmpty(item.getAuthorAvatar())) {
                        ImageLoaderManager.displayImage(item.getAuthorAvatar(), holder.sItemAvatar);
                        holder.sItemAvatar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                avatarClickToMemberHome(item.getAuthorid());
                            }
                        });
                    }

                    // Marks replies written by the topic author; mThread must already be loaded,
                    // which the first page load does before any reply row exists.
                    if (item.getAuthorid() == mThread.getAuthorid()) {
                        Helper.showView(holder.sItemFloorHost);
                    } else {
                        Helper.hideView(holder.sItemFloorHost);
                    }

                    holder.sItemContent.setContent(item.getContent());

                    // Rows 1 to 3 get fixed forum labels for the first three replies; the rest are
                    // numbered with the topic as floor 1.
                    if (position == 1) {
                        holder.sItemFloot.setText("沙发");
                    } else if (position == 2) {
                        holder.sItemFloot.setText("板凳");
                    } else if (position == 3) {
                        holder.sItemFloot.setText("地板");
                    } else {
                        // Row 4 shows "5楼", floor 5, because the number is position + 1.
                        holder.sItemFloot.setText(new StringBuilder(String.valueOf(position + 1)).append("楼"));
                    }

                    // Quote box: the name is shown only when non-empty, while the content is set
                    // even when empty.
                    if (item.getIsQuote() == 1) {
                        if (!TextUtils.isEmpty(item.getQuoteUsername())) {
                            holder.sItemQuoteName.setText(item.getQuoteUsername());
                            Helper.showView(holder.sItemQuoteName);
                        } else {
                            Helper.hideView(holder.sItemQuoteName);
                        }
                        holder.sItemQuoteContent.setText(item.getQuoteContent());
                        Helper.showView(holder.sItemSubQuote);
                    } else {
                        Helper.hideView(holder.sItemSubQuote);
                    }

                    holder.sItemTime.setText(Html.fromHtml(item.getDateline()));

                    // The listener is set on every bind, so a recycled row reports the pid of the
                    // reply it now shows.
                    holder.sItemReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 判断是否登录
                            if (mApp.getAccessTokenManager().isLogin()) {
                                if (item != null) {
                                    showReportDialog(item.getPid());
                                } else {
                                    Helper.showShortToast(TopicDetailActivity.this, "无法找到帖子评论");
                                }
                            } else {
                                new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder()
                                        .setMsg(getResources().getString(R.string.no_login))
                                        .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }).show();
                            }
                        }
                    });

                    // Replying to a row quotes that reply: isQuote 1 with replyId set to its pid,
                    // then the same login check and intent as the bottom bar reply button.
                    holder.sItemReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isQuote = 1;
                            replyId = item.getPid();
                            if (mThread != null) {
                                if (!mApp.getAccessTokenManager().isLogin()) {
                                    new com.allebex.forum.widget.dialog.AlertDialog(TopicDetailActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                                            .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(TopicDetailActivity.this, LoginActivity.class);
                                                    startActivity(intent);
                                                }
                                            }).show();
                                } else {
                                    Intent intent = new Intent(TopicDetailActivity.this, PublicViewActivity.class);
                                    intent.putExtra("fid", mThread != null ? mThread.getFid() : 0);
                                    intent.putExtra("tid", String.valueOf(tid));
                                    intent.putExtra("typeid", mThread != null ? mThread.getTypeid() : 0);
                                    intent.putExtra("isQuote", isQuote);
                                    intent.putExtra("replyId", replyId);
                                    startActivityForResult(intent, REQUEST_TOPIC_PUBLIC_VIEW);
                                    overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                                }
                            }
                        }
                    });
                    break;
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types let ListView keep header and reply views in separate recycle pools.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? ITEM_TYPE_CONTENT : ITEM_TYPE_LIST;
        }

        /**
         * Cached views of one reply row, kept in the row's tag so a recycled row skips
         * findViewById.
         */
        class ViewHolder {
            CircleImageView sItemAvatar;
            TextView sItemAuthor;
            TextView sItemFloot;
            TextView sItemTime;
            ContentView sItemContent;
            LinearLayout sItemSubQuote;
            TextView sItemQuoteName;
            TextView sItemQuoteContent;
            TextView sItemReport;
            ImageButton sItemReply;
            TextView sItemFloorHost;
        }
    }
}
