/*
 * Shows one forum thread and its replies in a pinned-section list, loading replies a page at a
 * time from the forum server and parsing the JSON into ThreadInfo and PostListItem models.
 * AsyncRequestData drives the flow: it reads the shared page and isAdd fields, and its callback
 * fills mThread and mPostListItems, then posts a message to mHandler, which switches the loading
 * container and refreshes ReplyAdapter. Pull-to-refresh resets to page 1 and load-more advances
 * the page, while onPause and onResume cancel a page request in flight and send it again.
 * ReplyAdapter renders a pinned header row, the thread body with its optional activity and auction
 * tables, and one row per reply. Like, favourite, follow, report and auction bids each send their
 * own request and update mThread and the tapped views when it succeeds.
 */
package com.allebex.forum.ui;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.allebex.forum.utils.DateUtils;
import com.allebex.forum.utils.DialogUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.ContentView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.PinnedSectionListView;
import com.allebex.forum.widget.dialog.LoadingDialog;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子详情
 *
 */
public class PostActivity extends BaseActivity {

    /**
     * Thread id as a string from the launching intent; null if the extra is absent. The page
     * request sends it unchanged, but the like button runs it through Integer.parseInt, which
     * throws NumberFormatException for a non-numeric value, so it must hold digits there.
     */
    private String tid;
    private boolean isFresh = false;
    /**
     * One-based number of the reply page the current or next request asks for. onRefreshBegin
     * resets it to 1 and onLoadMore raises it before sending. mHandler lowers it again when an
     * appended load fails, so after a failure it names the last page that really loaded.
     */
    private int page = 1;
    /**
     * Recomputed on each successful response as ceil(nums / 20); onLoadMore stops asking once page
     * reaches it. Example: nums 45 gives 45 / 20.0 = 2.25, rounded up to 3 pages. When nums is 0
     * it keeps its previous value, because the update sits inside the nums > 0 check.
     */
    private int totalPages = 1;
    /**
     * True while the request in flight appends another page, false for the first load or a
     * refresh. It decides whether the response rebuilds mThread and clears mPostListItems, and
     * whether mHandler shows a failure across the whole screen or only in the load-more footer.
     */
    private boolean isAdd = false;
    private boolean noMoreDatas = false;
    /**
     * Created once in initContent and bound to mListView; it reads mThread and mPostListItems
     * directly, so any change to them must be followed by notifyDataSetChanged to show up.
     */
    private ReplyAdapter mAdapter;
    /**
     * Thread header data; null until the first successful response, and rebuilt only when isAdd is
     * false, so appended pages keep the thread parsed with page 1. Several click handlers test it
     * for null before using it, because the list and buttons can be tapped before any data
     * arrives.
     */
    private ThreadInfo mThread;
    /**
     * Extras handed to PublicViewActivity when composing. Both compose paths set isQuote to 1; the
     * bottom reply button sets replyId to 0, while a reply row's button sets it to that reply's
     * pid.
     */
    private int isQuote = 0;
    private int replyId = 0;
    /**
     * Reason text sent with a report. The report dialog seeds it from its default radio button and
     * rewrites it on every selection change; reportId holds the pid that the submit button
     * reports.
     */
    private String reportMsg;
    private int reportId;
    private AlertDialog mShareDialog;
    /**
     * Built once on the first report and then only shown again, so its submit listener must read
     * reportId and reportMsg from fields rather than from locals.
     */
    private AlertDialog reportDialog;
    /**
     * Rebuilt each time the exchange button is pressed unless one is already showing, so its
     * plus/minus state starts fresh from the auction summary.
     */
    private AlertDialog exchangeDialog;
    /**
     * Comes from the "goldNums" intent extra, 0 when absent. The exchange dialog shows it as the
     * user's balance and uses it as the upper bound when the plus button raises a bid.
     */
    private int goldNums; //当前用户的精币
    private AlertDialog takePartActivityDialog;
    private AlertDialog infoDialog;
    /**
     * Bid amount shared by the exchange dialog's plus, minus and submit listeners;
     * showExchangeDialog resets it from the auction summary every time it builds the dialog.
     */
    private int price = 0;
    /**
     * loading is true from AsyncRequestData until mHandler handles the outcome. onPause copies it
     * into loadCancelled, so onResume sends again only a page request that the pause cut off while
     * it was still in flight.
     */
    private boolean loadCancelled = false;
    private boolean loading = false;

    /**
     * Request codes compared in onActivityResult; a successful result for either an edit or the
     * web activity form starts an automatic pull-to-refresh that reloads page 1.
     */
    public static final int REQUEST_EDIT = 88;
    public static final int REQUEST_ACTION = 90;

    @ViewInject(R.id.left)
    private ImageView mTopbarLeft;

    @ViewInject(R.id.title)
    private TextView mTopbarTitle;

    /**
     * The right top-bar icon is wired in onClick to open the share dialog for mThread, the same
     * action as the bottom share button.
     */
    @ViewInject(R.id.right)
    private ImageView mTopbarRight;

    /**
     * List of rows built by ReplyAdapter; its row-0 view type is pinned to the top while
     * scrolling. checkCanDoRefresh also uses it to decide whether a pull may start.
     */
    @ViewInject(R.id.list_view)
    private PinnedSectionListView mListView;
    /**
     * Wraps the list with a load-more footer; the parser and handler call loadMoreFinish or
     * loadMoreError on it to say whether more pages remain or the last fetch failed.
     */
    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    /**
     * Switches the screen between loading, failed, empty and content states; mHandler picks the
     * state for non-appending loads, and tapping it retries the load.
     */
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

    final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
    /**
     * Every reply loaded so far, in page order. ReplyAdapter maps list position p (p ≥ 2) to index
     * p - 2. A non-appending response that contains postList clears it; appended pages add to its
     * end.
     */
    List<PostListItem> mPostListItems = new ArrayList<PostListItem>();

    /**
     * Request code for the reply composer; a successful result makes onActivityResult reload the
     * current page so the new reply appears.
     */
    public static final int REQUEST_PUBLIC_VIEW = 60;
    /**
     * Bottom-bar views: the like button and icon, which mHandler and zan keep in step with
     * mThread's isRecommend and like count, and the reply counter, which the parser fills from
     * nums.
     */
    @ViewInject(R.id.btn_zan)
    private RelativeLayout mBtnZan;
    @ViewInject(R.id.ic_zan)
    private ImageView mIvZan;
    @ViewInject(R.id.zan_count)
    private TextView mTvZan;
    @ViewInject(R.id.reply_count)
    private TextView mTvReply;
    /**
     * Created lazily by the first action that needs it and then shared by follow, report, fav, zan
     * and auctionSubmit; each of their callbacks hides it again on success and on failure.
     */
    private LoadingDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // ViewUtils.inject must run before initContent, because every @ViewInject field stays null
        // until injection and initContent uses them at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        ViewUtils.inject(this);
        tid = getIntent().getStringExtra("tid");
        goldNums = getIntent().getIntExtra("goldNums", 0);
        initContent();
    }

    @Override
    public void onPause() {
        // httpHandler holds whichever request was sent last, which can be a follow, fav, like,
        // report or bid request as well as a page load, since all of them store their handle in
        // it. loadCancelled records only whether a page load was in flight at this moment.
        super.onPause();
        if (null != httpHandler) {
            httpHandler.cancel();
            loadCancelled = loading;
        }
    }

    @Override
    public void onResume() {
        // Sends the page request again only when onPause interrupted one; AsyncRequestData then
        // clears loadCancelled, so a later resume does not repeat it.
        super.onResume();
        if (loadCancelled) {
            AsyncRequestData(); // same page and isAdd; its loading view, header or footer still shows
        }
    }

    /**
     * Replies from the most recent page response. onActivityResult removes these from
     * mPostListItems before requesting the same page again after a reply is posted, so the
     * reloaded page is not appended a second time.
     */
    private List<PostListItem> lastCommentList;
    /**
     * Receives page-load outcomes as message codes: 0 for a failure (HTTP error, bad JSON, missing
     * keys, or status other than 1), 1 for an empty body, 3 for success. It is created while the
     * activity is constructed, so it is bound to that thread's looper and handleMessage runs
     * there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cleared before anything else so a pause after this point no longer marks the request
            // for replay, whatever the outcome.
            loading = false;

            if (null != mPtrFrameLayout) {
                // Called for every outcome, so a pull-to-refresh that started this load stops its
                // header animation even when the load failed.
                mPtrFrameLayout.refreshComplete();
            }
            switch (msg.what) {
                case 0:
                    // A first load or refresh that fails replaces the whole screen with the failed
                    // state; a failed appended page keeps the replies already shown and puts a
                    // retry message in the footer instead.
                    if (!isAdd) {
                        mLoadableContainer.showFailed();
                    } else {
                        // Undoes the increment made in onLoadMore so the next attempt asks for the
                        // same page: a request for page 3 that fails drops page back to 2, and the
                        // next load-more raises it to 3 again.
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                case 1:
                    if (!isAdd) {
                        // An empty response body on a first load or refresh shows the empty state;
                        // on an appended page it is handled exactly like a failure.
                        mLoadableContainer.showEmpty();
                    } else {
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                case 3:
                    // Syncs the bottom like icon with isRecommend. The like label is only
                    // rewritten when the count is above 0, so a count of 0 leaves the label as it
                    // was.
                    mLoadableContainer.showContent();
                    if (mThread != null) {
                        if (mThread.getIsRecommend() == 0) {
                            mIvZan.setImageResource(R.drawable.ic_post_zan_normal);
                        } else {
                            mIvZan.setImageResource(R.drawable.ic_post_zan_checked);
                        }

                        if (mThread.getRecommend_add() > 0) {
                            mTvZan.setText("赞(" + mThread.getRecommend_add() + ")");
                        }
                    }
                    if (null != mAdapter) {
                        mAdapter.notifyDataSetChanged();

                    }
                    break;
            }
        }
    };

    /**
     * UI和事件处理
     */
    private void initContent() {
        // Tapping the failed or empty view retries with the current page and isAdd values; without
        // a network it goes straight back to the failed state without sending anything.
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(PostActivity.this)) {
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests mListView rather than the content view passed in, so a pull can only start
                // when the list itself is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts from page 1 in replace mode; offline, it just closes
                // the pull header so it does not spin forever.
                if (Helper.isNetworkAvailable(PostActivity.this)) {
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    mPtrFrameLayout.refreshComplete();
                }
            }
        });

        // loadmore
        mLoadMoreListViewContainer.useDefaultFooter();

        mAdapter = new ReplyAdapter();
        mListView.setAdapter(mAdapter);
        mLoadMoreListViewContainer.setAutoLoadMore(true);
        // Asks for the next page only while page < totalPages. Example: totalPages 3 and page 2
        // sends a request for page 3 with isAdd true; at page 3 no request is sent and the footer
        // is told nothing more remains.
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                if (Helper.isNetworkAvailable(PostActivity.this)) {
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // Offline load-more closes any pull header and shows a network error in the
                    // footer; page is not changed, so a later attempt asks for the same next page.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }

            }
        });

        // Initial load. Offline, message 0 is posted with isAdd still false, so the handler shows
        // the full-screen failed state that the user can tap to retry.
        if (Helper.isNetworkAvailable(this)) {
            mLoadableContainer.showLoading();
            AsyncRequestData();
        } else {
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Public method with a single View argument, the form Android requires for click handlers
     * named in layout XML; it ignores the view and closes the activity.
     */
    public void finish(View view) {
        finish();
    }

    /**
     * Top-bar right icon and bottom share button both open the share dialog; like and reply act
     * only once mThread has loaded.
     */
    @OnClick({R.id.right, R.id.btn_zan, R.id.btn_reply, R.id.btn_share})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.right:
                DialogUtils.showShareDialog(PostActivity.this, mThread);
                break;
            case R.id.btn_zan:
                if (mThread != null) {
                    // Likes the thread itself: type 0 makes zan send the id as tid, and the
                    // top-bar heart ImageView is the one updated on success.
                    zan(Integer.parseInt(tid), 0, mIvZan);
                }
                break;
            case R.id.btn_reply:
                // The bottom reply button replies to the thread, so replyId is 0; a reply row's
                // button instead passes that reply's pid.
                isQuote = 1;
                replyId = 0;
                if (mThread != null) {
                    // Logged-out users get a prompt whose button opens LoginActivity; the composer
                    // opens only for a logged-in user.
                    if (!mApp.getAccessTokenManager().isLogin()) {
                        new com.allebex.forum.widget.dialog.AlertDialog(this).builder().setMsg(getResources().getString(R.string.no_login))
                                .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();
                    } else {
                        Intent intent = new Intent(this, PublicViewActivity.class);
                        intent.putExtra("fid", mThread != null ? mThread.getFid() : 0);
                        intent.putExtra("tid", tid);
                        intent.putExtra("isQuote", isQuote);
                        intent.putExtra("replyId", replyId);
                        // Started for a result so onActivityResult can reload the current page
                        // once the reply is posted.
                        startActivityForResult(intent, REQUEST_PUBLIC_VIEW);
                        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                    }
                }
                break;
            case R.id.btn_share:
                DialogUtils.showShareDialog(PostActivity.this, mThread);
                break;
        }
    }

    /**
     * 请求网络获取列表
     */
    private void AsyncRequestData() {
        // Marks the load as in flight, so onPause can flag it for sending again; mHandler clears
        // the mark when any outcome arrives.
        loading = true;
        loadCancelled = false; // onActivityResult's reload runs before onResume
        RequestParams params = new RequestParams();
        // Query carries the fixed mzid value, the thread id and the page number as pg; the token
        // is added only for a logged-in user, so guests fetch the thread without one.
        params.addQueryStringParameter("mzid", "0013");
        params.addQueryStringParameter("tid", tid);
        params.addQueryStringParameter("pg", String.valueOf(page));
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
        }

        // The handle is kept in the shared httpHandler field so onPause can cancel it; any action
        // request sent later replaces it in that field.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String response = responseInfo.result;
                // A null or empty body goes to message 1 (empty state) without any parsing.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The value is thrown away, but getString throws JSONException when
                        // message is missing, which sends the response to the failure message 0
                        // instead of rendering it.
                        json.getString("message");
                        if (json.getInt("status") == 1) {
                            // nums is required once status is 1; a response without it throws and
                            // is treated as a failure.
                            int replyNums = json.getInt("nums");
                            if (replyNums > 0) {
                                // Floating division before ceil keeps a partial page: nums 41
                                // gives 41 / 20.0 = 2.05, so totalPages is 3. If page is already
                                // at or past that total, the footer is told no more pages remain;
                                // otherwise it may load more.
                                double dTotalPages = Math.ceil(replyNums / (20 * 1.0f));
                                totalPages = (int) dTotalPages;
                                if (page >= totalPages) {
                                    mLoadMoreListViewContainer.loadMoreFinish(true, false);

                                } else {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);

                                }
                                // The reply counter on the bottom bar shows the server's total,
                                // e.g. nums 45 gives "评论(45)"; with nums 0 the text is left
                                // unchanged.
                                mTvReply.setText("评论(" + replyNums + ")");
                            }

                            // org.json's getString returns the text "null" for a JSON null, so
                            // this test, repeated throughout the parser, skips keys that are
                            // present but null as well as absent ones.
                            if (json.has("threadInfo") && json.getString("threadInfo") != null && !"null".equals(json.getString("threadInfo"))) {
                                JSONObject threadJson = json.getJSONObject("threadInfo");
                                JSONArray threadRecommendArray = null;
                                JSONArray threadContentArray = null;
                                // Thread header is parsed only when replacing; an appended page
                                // leaves mThread as it was even if the response repeats
                                // threadInfo.
                                if (!isAdd) {
                                    mThread = new ThreadInfo();
                                    // Fields read with getInt or getString without a has() check
                                    // are required: if any is missing or of the wrong type,
                                    // JSONException aborts the whole response and mHandler shows a
                                    // failure.
                                    mThread.setTid(threadJson.getInt("tid"));
                                    mThread.setFid(threadJson.getInt("fid"));
                                    mThread.setPid(threadJson.getInt("pid"));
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
                                    mThread.setTypeid(threadJson.getInt("typeid"));
                                    // Like count, like list, isRecommend, status and favtimes are
                                    // optional; when absent the ThreadInfo keeps whatever value
                                    // its own fields start with.
                                    if (threadJson.has("recommend_add")) {
                                        mThread.setRecommend_add(threadJson.getInt("recommend_add"));
                                    }
                                    // Builds the list of users who liked the thread; ReplyAdapter
                                    // joins their usernames under the thread body, and zan adds or
                                    // removes the current user as the like state flips.
                                    if (threadJson.has("recommend")) {
                                        List<Recommend> mRecommends = new ArrayList<Recommend>();
                                        threadRecommendArray = threadJson.getJSONArray("recommend");
                                        for (int j = 0; j < threadRecommendArray.length(); j++) {
                                            Recommend recommend = new Recommend();
                                            recommend.setUid(threadRecommendArray.getJSONObject(j).getInt("uid"));
                                            recommend.setUsername(threadRecommendArray.getJSONObject(j).getString("username"));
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
                                    if (threadJson.has("stampName") && threadJson.getString("stampName") != null && !"null".equals(threadJson.getString("stampName"))) {
                                        mThread.setStampName(threadJson.getString("stampName"));
                                    }
                                    if (threadJson.has("stampUrl") && threadJson.getString("stampUrl") != null && !"null".equals(threadJson.getString("stampUrl"))) {
                                        mThread.setStampName(threadJson.getString("stampUrl"));
                                    }
                                    // Body blocks of the thread, each holding only the keys the
                                    // server sent; ReplyAdapter hands the list to ContentView and
                                    // the edit button passes it on to EditActivity.
                                    if (threadJson.has("content") && threadJson.getString("content") != null && !"null".equals(threadJson.getString("content"))) {
                                        threadContentArray = threadJson.getJSONArray("content");
                                        List<ThreadContent> contents = new ArrayList<ThreadContent>();
                                        for (int j = 0; j < threadContentArray.length(); j++) {
                                            ThreadContent mThreadContent = new ThreadContent();
                                            JSONObject subObject = threadContentArray.getJSONObject(j);
                                            if (subObject.has("aid"))
                                                mThreadContent.setAid(subObject.getInt("aid"));
                                            if (subObject.has("infor"))
                                                mThreadContent.setInfor(subObject.getString("infor"));
                                            if (subObject.has("originalInfo"))
                                                mThreadContent.setOriginalInfo(subObject.getString("originalInfo"));
                                            if (subObject.has("type"))
                                                mThreadContent.setType(subObject.getInt("type"));
                                            if (subObject.has("videoType"))
                                                mThreadContent.setVideoType(subObject.getString("videoType"));
                                            if (subObject.has("videoId"))
                                                mThreadContent.setVideoId(subObject.getString("videoId"));
                                            if (subObject.has("width") && subObject.getString("width") != null && !"null".endsWith(subObject.getString("width")))
                                                mThreadContent.setWidth(subObject.getInt("width"));
                                            if (subObject.has("height") && subObject.getString("height") != null && !"null".endsWith(subObject.getString("height")))
                                                mThreadContent.setHeight(subObject.getInt("height"));
                                            if (subObject.has("owidth") && subObject.getString("owidth") != null && !"null".endsWith(subObject.getString("owidth")))
                                                mThreadContent.setOwidth(subObject.getInt("owidth"));
                                            if (subObject.has("oheight") && subObject.getString("oheight") != null && !"null".endsWith(subObject.getString("oheight")))
                                                mThreadContent.setOheight(subObject.getInt("oheight"));
                                            contents.add(mThreadContent);
                                        }
                                        mThread.setContent(contents);
                                    }

                                    // Optional activity block with an image, a key/value summary,
                                    // an action button description and two applicant lists;
                                    // createActivityInfoTable renders it.
                                    if (threadJson.has("activityInfo") && threadJson.getString("activityInfo") != null && !"null".equals(threadJson.getString("activityInfo"))) {
                                        JSONObject activityInfoObject = threadJson.getJSONObject("activityInfo");
                                        if (null != activityInfoObject) {
                                            ActivityInfo activityInfo = new ActivityInfo();
                                            if (activityInfoObject.has("image") && activityInfoObject.getString("image") != null && !"null".equals(activityInfoObject.getString("image"))) {
                                                activityInfo.setImage(activityInfoObject.getString("image"));
                                            }
                                            if (activityInfoObject.has("summary") && activityInfoObject.getString("summary") != null && !"null".equals(activityInfoObject.getString("summary"))) {
                                                // LinkedHashMap keeps the summary rows in server
                                                // order, which createActivityInfoTable relies on to
                                                // use the first entry as the table heading. A
                                                // repeated key keeps its first position but takes
                                                // the later value.
                                                LinkedHashMap<String, String> summary = new LinkedHashMap<String, String>();
                                                JSONArray summaryArray = activityInfoObject.getJSONArray("summary");
                                                for (int j = 0; j < summaryArray.length(); j++) {
                                                    summary.put(summaryArray.getJSONObject(j).getString("key"), summaryArray.getJSONObject(j).getString("value"));
                                                }
                                                activityInfo.setSummary(summary);
                                            }

                                            // The action block decides the join button: its title
                                            // becomes the button text and its type selects the
                                            // click behaviour in ReplyAdapter.
                                            if (activityInfoObject.has("action") && activityInfoObject.getString("action") != null && !"null".equals(activityInfoObject.getString("action"))) {
                                                ActivityInfoAction activityInfoAction = new ActivityInfoAction();
                                                JSONObject activityInfoActionObject = activityInfoObject.getJSONObject("action");
                                                if (activityInfoActionObject.has("title"))
                                                    activityInfoAction.setTitle(activityInfoActionObject.getString("title"));
                                                if (activityInfoActionObject.has("type") && activityInfoActionObject.getString("type") != null && !"null".equals(activityInfoActionObject.getString("type"))) {
                                                    activityInfoAction.setType(activityInfoActionObject.getString("type"));
                                                }
                                                if (activityInfoActionObject.has("description"))
                                                    activityInfoAction.setDescription(activityInfoActionObject.getString("description"));
                                                activityInfo.setAction(activityInfoAction);
                                            }

                                            // Inside applyList, title and nums are required and
                                            // summary is optional; the summary maps each
                                            // applicant's name to their apply time.
                                            if (activityInfoObject.has("applyList") && activityInfoObject.getString("applyList") != null && !"null".equals(activityInfoObject.getString("applyList"))) {
                                                ActivityInfoApplyList activityInfoApplyList = new ActivityInfoApplyList();
                                                JSONObject activityInfoApplyListObject = activityInfoObject.getJSONObject("applyList");
                                                activityInfoApplyList.setTitle(activityInfoApplyListObject.getString("title"));
                                                activityInfoApplyList.setNums(activityInfoApplyListObject.getString("nums"));

                                                if (activityInfoApplyListObject.has("summary") && activityInfoApplyListObject.getString("summary") != null && !"null".equals(activityInfoApplyListObject.getString("summary"))) {
                                                    LinkedHashMap<String, String> summary = new LinkedHashMap<String, String>();
                                                    JSONArray summaryArray = activityInfoApplyListObject.getJSONArray("summary");
                                                    for (int j = 0; j < summaryArray.length(); j++) {
                                                        summary.put(summaryArray.getJSONObject(j).getString("key"), summaryArray.getJSONObject(j).getString("value"));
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
                                                    for (int j = 0; j < summaryArray.length(); j++) {
                                                        summary.put(summaryArray.getJSONObject(j).getString("key"), summaryArray.getJSONObject(j).getString("value"));
                                                    }
                                                    activityInfoApplyListVerified.setSummary(summary);
                                                }
                                                activityInfo.setApplyListVerified(activityInfoApplyListVerified);
                                            }
                                            mThread.setActivityInfo(activityInfo);
                                        }
                                    }
                                    // Optional topic category; when present, the edit button sends
                                    // its typeid and name to EditActivity in place of the thread's
                                    // own typeid.
                                    if (threadJson.has("topicInfo") && threadJson.getString("topicInfo") != null && !"null".equals(threadJson.getString("topicInfo"))) {
                                        JSONObject topicInfoObject = threadJson.getJSONObject("topicInfo");
                                        TopicType topicType = new TopicType();
                                        topicType.setTypeid(topicInfoObject.getInt("typeid"));
                                        topicType.setTypename(topicInfoObject.getString("typeName"));
                                        mThread.setTopicInfo(topicType);
                                    }

                                    // Optional auction block. Its summary object and every summary
                                    // field are required, so a partial summary fails the whole
                                    // response; applyList is skipped when it is absent or JSON
                                    // null, since isNull is true in both cases.
                                    if (threadJson.has("auctionInfo") && threadJson.getString("auctionInfo") != null && !"null".equals(threadJson.getString("auctionInfo"))) {
                                        JSONObject auctionInfoObject = threadJson.getJSONObject("auctionInfo");
                                        if (null != auctionInfoObject) {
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
                                            if (!auctionInfoObject.isNull("applyList")) {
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
                                            }
                                            mThread.setAuctionInfo(auctionInfo);
                                        }
                                    }
                                }
                            }

                            // postList
                            if (json.has("postList") && json.getString("postList") != null && !"null".equals(json.getString("postList"))) {
                                // Only a replacing load clears the old replies, and only when
                                // postList is present; an appended page keeps them and adds its
                                // own at the end.
                                if (!isAdd) {
                                    mPostListItems.clear();
                                }
                                List<PostListItem> mSubPostListItems = new ArrayList<PostListItem>();
                                JSONArray threadPostListArray = json.getJSONArray("postList");
                                // Runs after the nums-based check and can only switch the footer
                                // to "no more": a page of 7 replies marks the end even if
                                // totalPages says more remain, while a full page of 20 leaves the
                                // earlier decision in place.
                                if (null == threadPostListArray || threadPostListArray.length() == 0 || threadPostListArray.length() < 20) {
                                    mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                }
                                // Every reply key is optional here, unlike the thread header; a
                                // reply missing author or content just renders with those parts
                                // blank.
                                for (int j = 0; j < threadPostListArray.length(); j++) {
                                    PostListItem mPostListItem = new PostListItem();
                                    JSONObject subObject = threadPostListArray.getJSONObject(j);
                                    if (subObject.has("pid"))
                                        mPostListItem.setPid(subObject.getInt("pid"));
                                    if (subObject.has("authorid"))
                                        mPostListItem.setAuthorid(subObject.getInt("authorid"));
                                    if (subObject.has("author"))
                                        mPostListItem.setAuthor(subObject.getString("author"));
                                    if (subObject.has("authorAvatar"))
                                        mPostListItem.setAuthorAvatar(subObject.getString("authorAvatar"));
                                    if (subObject.has("authorGender"))
                                        mPostListItem.setAuthorGender(subObject.getInt("authorGender"));
                                    if (subObject.has("authorGroup"))
                                        mPostListItem.setAuthorGroup(subObject.getString("authorGroup"));
                                    if (subObject.has("dateline"))
                                        mPostListItem.setDateline(subObject.getString("dateline"));
                                    if (subObject.has("dbdateline"))
                                        mPostListItem.setDbdateline(subObject.getString("dbdateline"));
                                    if (subObject.has("content")) {
                                        List<ThreadContent> postContents = new ArrayList<ThreadContent>();
                                        JSONArray subArray = subObject.getJSONArray("content");
                                        for (int k = 0; k < subArray.length(); k++) {
                                            ThreadContent postContent = new ThreadContent();
                                            if (subArray.getJSONObject(k).has("aid"))
                                                postContent.setAid(subArray.getJSONObject(k).getInt("aid"));
                                            if (subArray.getJSONObject(k).has("infor"))
                                                postContent.setInfor(subArray.getJSONObject(k).getString("infor"));
                                            if (subArray.getJSONObject(k).has("width"))
                                                postContent.setWidth(subArray.getJSONObject(k).getInt("width"));
                                            if (subArray.getJSONObject(k).has("height"))
                                                postContent.setHeight(subArray.getJSONObject(k).getInt("height"));
                                            if (subArray.getJSONObject(k).has("type"))
                                                postContent.setType(subArray.getJSONObject(k).getInt("type"));
                                            if (subArray.getJSONObject(k).has("originalInfo"))
                                                postContent.setOriginalInfo(subArray.getJSONObject(k).getString("originalInfo"));
                                            if (subArray.getJSONObject(k).has("owidth"))
                                                postContent.setOwidth(subArray.getJSONObject(k).getInt("owidth"));
                                            if (subArray.getJSONObject(k).has("oheight"))
                                                postContent.setOheight(subArray.getJSONObject(k).getInt("oheight"));
                                            postContents.add(postContent);
                                        }
                                        mPostListItem.setContent(postContents);
                                    }
                                    if (subObject.has("position"))
                                        mPostListItem.setPosition(subObject.getInt("position"));
                                    if (subObject.has("isQuote"))
                                        mPostListItem.setIsQuote(subObject.getInt("isQuote"));
                                    if (subObject.has("quotePid"))
                                        mPostListItem.setQuotePid(subObject.getInt("quotePid"));
                                    if (subObject.has("quoteContent"))
                                        mPostListItem.setQuoteContent(subObject.getString("quoteContent"));
                                    if (subObject.has("quoteUsername"))
                                        mPostListItem.setQuoteUsername(subObject.getString("quoteUsername"));
                                    mSubPostListItems.add(mPostListItem);
                                }
                                // Keeps this page's replies apart so a later reload of the same
                                // page can remove exactly them before appending the fresh copy.
                                lastCommentList = mSubPostListItems;
                                mPostListItems.addAll(mSubPostListItems);
                            }
                            // Success is posted even when postList is absent, so a thread without
                            // replies still shows its header and body.
                            mHandler.sendEmptyMessage(3);
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any parse problem, including a missing required key, is reported as a
                        // general failure rather than partly rendering the data.
                        mHandler.sendEmptyMessage(0);
                    }
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // Network or HTTP errors, and requests cancelled by onPause if the library reports
                // them here, all go to the failure message.
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    private void avatarClickToMemberHome(int uid) {
        // A uid of 0 opens nothing, so a reply or thread whose author id was never set does not
        // start an empty member page.
        if (uid != 0) {
            Intent intent = new Intent(PostActivity.this, MemberHomeActivity.class);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    private void createActivityInfoTable(LinearLayout layout, ActivityInfo info) {
        // Fills three tables inside the thread body: the activity summary, the applicant list and
        // the verified applicant list. The two lists are hidden when their block is absent, and
        // the summary table just stays empty without a summary.
        TableLayout sItemActivityInfoTable = (TableLayout) layout.findViewById(R.id.activity_info);
        Map<String, String> summary = info.getSummary();
        // Padding and margins are raw pixels, since setPadding and setMargins take px, so cells
        // look smaller on denser screens.
        int padding = 22;
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams layoutParamsWrapContent = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        TableRow.LayoutParams layoutParamsFillParent = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1);
        // The 1-pixel margins let the grey row background show between the white cells, which
        // draws the table's grid lines.
        layoutParamsWrapContent.setMargins(1, 1, 1, 1);
        layoutParamsFillParent.setMargins(1, 1, 1, 1);
        if (summary != null) {
            int i = 0;
            for (Map.Entry<String, String> entry : summary.entrySet()) {
                // The first summary entry becomes a single full-width heading showing only its
                // value; every later entry becomes a row with the key on the left and the value
                // filling the rest. Example: three entries give one heading and two key/value
                // rows.
                if (i == 0) {
                    TextView textCell = new TextView(this);
                    textCell.setText(entry.getValue());
                    textCell.setBackgroundResource(R.drawable.table_header_bg);
                    textCell.setPadding(padding, padding, padding, padding);
                    sItemActivityInfoTable.addView(textCell);
                } else {
                    TableRow tableRow = new TableRow(this);
                    tableRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
                    TextView textCellKey = new TextView(this);
                    textCellKey.setLayoutParams(layoutParamsWrapContent);
                    textCellKey.setBackgroundColor(getResources().getColor(R.color.white));
                    textCellKey.setPadding(padding, padding, padding, padding);
                    textCellKey.setText(entry.getKey());
                    tableRow.addView(textCellKey);
                    TextView textCellValue = new TextView(this);
                    textCellValue.setLayoutParams(layoutParamsFillParent);
                    textCellValue.setBackgroundColor(getResources().getColor(R.color.white));
                    textCellValue.setPadding(padding, padding, padding, padding);
                    textCellValue.setText(entry.getValue());
                    tableRow.addView(textCellValue);
                    sItemActivityInfoTable.addView(tableRow, params);
                }
                i++;
            }
        }

        TableLayout sItemActivityApplyListTable = (TableLayout) layout.findViewById(R.id.activity_applyList);
        // The applicant table starts with the title and count, e.g. title "名单" with nums "3" reads
        // "名单 (3)", followed by a header row and one row per summary entry.
        if (info.getApplyList() != null) {
            ActivityInfoApplyList mActivityInfoApplyList = info.getApplyList();
            TextView textCell = new TextView(this);
            textCell.setText(mActivityInfoApplyList.getTitle() + " (" + mActivityInfoApplyList.getNums() + ")");
            textCell.setTextColor(getResources().getColor(R.color.blue_1fa1e2));
            textCell.setTextSize(16f);
            sItemActivityApplyListTable.addView(textCell);
            HashMap<String, String> applySummary = mActivityInfoApplyList.getSummary();
            if (null != applySummary) {
                TableRow tableHeaderRow = new TableRow(this);
                tableHeaderRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
                tableHeaderRow.setLayoutParams(layoutParamsFillParent);
                TextView userCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "用户名");
                tableHeaderRow.addView(userCell, layoutParamsWrapContent);
                TextView spendCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "每人花销");
                tableHeaderRow.addView(spendCell, layoutParamsWrapContent);
                TextView timeCell = createTableCell(layoutParamsFillParent, padding, R.color.color_F0F0F0, "申请时间");
                tableHeaderRow.addView(timeCell, layoutParamsFillParent);
                sItemActivityApplyListTable.addView(tableHeaderRow, params);
                int i = 0;
                // Each entry becomes one row: the key in the name column, the fixed text "自费" in
                // the cost column, and the value in the time column, in the map's insertion order.
                for (Map.Entry<String, String> entry : applySummary.entrySet()) {
                    TableRow tableContentRow = new TableRow(this);
                    tableContentRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
                    tableContentRow.setLayoutParams(layoutParamsFillParent);
                    TextView usernameCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, entry.getKey());
                    tableContentRow.addView(usernameCell, layoutParamsWrapContent);
                    TextView personalExpensesCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, "自费");
                    tableContentRow.addView(personalExpensesCell, layoutParamsWrapContent);
                    TextView applyTimeCell = createTableCell(layoutParamsFillParent, padding, R.color.white, entry.getValue());
                    tableContentRow.addView(applyTimeCell, layoutParamsFillParent);
                    sItemActivityApplyListTable.addView(tableContentRow, params);
                    i++;
                }
            }
        } else {
            Helper.hideView(sItemActivityApplyListTable);
        }

        TableLayout sItemActivityApplyVerifiedTable = (TableLayout) layout.findViewById(R.id.activity_applyListVerified);
        // The verified list uses the same layout as the applicant list, but its title keeps the
        // default text colour instead of the blue one.
        if (info.getApplyListVerified() != null) {
            ActivityInfoApplyListVerified mActivityInfoApplyListVerified = info.getApplyListVerified();
            TextView textCell = new TextView(this);
            textCell.setText(mActivityInfoApplyListVerified.getTitle() + " (" + mActivityInfoApplyListVerified.getNums() + ")");
            textCell.setTextSize(16f);
            sItemActivityApplyVerifiedTable.addView(textCell);
            HashMap<String, String> applyVerifiedSummary = mActivityInfoApplyListVerified.getSummary();
            if (null != applyVerifiedSummary) {
                TableRow tableHeaderRow = new TableRow(this);
                tableHeaderRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
                tableHeaderRow.setLayoutParams(layoutParamsFillParent);
                TextView userCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "用户名");
                tableHeaderRow.addView(userCell, layoutParamsWrapContent);
                TextView spendCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "每人花销");
                tableHeaderRow.addView(spendCell, layoutParamsWrapContent);
                TextView timeCell = createTableCell(layoutParamsFillParent, padding, R.color.color_F0F0F0, "申请时间");
                tableHeaderRow.addView(timeCell, layoutParamsFillParent);
                sItemActivityApplyVerifiedTable.addView(tableHeaderRow, params);
                int i = 0;
                for (Map.Entry<String, String> entry : applyVerifiedSummary.entrySet()) {
                    TableRow tableContentRow = new TableRow(this);
                    tableContentRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
                    tableContentRow.setLayoutParams(layoutParamsFillParent);
                    TextView usernameCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, entry.getKey());
                    tableContentRow.addView(usernameCell, layoutParamsWrapContent);
                    TextView personalExpensesCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, "自费");
                    tableContentRow.addView(personalExpensesCell, layoutParamsWrapContent);
                    TextView applyTimeCell = createTableCell(layoutParamsFillParent, padding, R.color.white, entry.getValue());
                    tableContentRow.addView(applyTimeCell, layoutParamsFillParent);
                    sItemActivityApplyVerifiedTable.addView(tableContentRow, params);
                    i++;
                }
            }
        } else {
            Helper.hideView(sItemActivityApplyVerifiedTable);
        }
    }

    private void createAuctionInfoTable(LinearLayout layout, AuctionInfo auctionInfo) {
        // Renders the auction block: the item image when a URL is present, a summary table headed
        // by the trade type, and a bid table.
        ImageView sItemAuctionInfoImage = (ImageView) layout.findViewById(R.id.auctionInfo_image);
        if (!TextUtils.isEmpty(auctionInfo.getImage()))
            ImageLoaderManager.displayImage(auctionInfo.getImage(), sItemAuctionInfoImage);
        int padding = 22;
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams layoutParamsWrapContent = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        TableRow.LayoutParams layoutParamsFillParent = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1);
        layoutParamsWrapContent.setMargins(1, 1, 1, 1);
        layoutParamsFillParent.setMargins(1, 1, 1, 1);

        /*********************** create summary table ***************************/
        TableLayout sItemAuctionInfoSummaryTable = (TableLayout) layout.findViewById(R.id.auctionInfo_summary);
        Summary summary = auctionInfo.getSummary();
        if (null != summary) {
            TextView textCell = new TextView(this);
            // Html.fromHtml renders two coloured spans, a dark label and the trade type name in a
            // highlight colour, in one heading cell.
            textCell.setText(Html.fromHtml("<font color=#333333>交易类型: </font>" + "<font color=#e20000>" + summary.getCname() + "</font>"));
            textCell.setBackgroundResource(R.drawable.table_header_bg);
            textCell.setPadding(padding, padding, padding, padding);
            sItemAuctionInfoSummaryTable.addView(textCell, params);

            // One key/value row per summary field; begin and end times pass through
            // DateUtils.getTimestampString, while the remaining time is shown exactly as the
            // server sent it.
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "物品类型", summary.getVirtual()), params);
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "物品名称", summary.getName()), params);
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "物品数量", "共" + summary.getNumber() + "件"), params);
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "开始时间", DateUtils.getTimestampString(summary.getBegintime())), params);
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "结束时间", DateUtils.getTimestampString(summary.getEndtime())), params);
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "剩余时间", summary.getLefttime()), params);
            sItemAuctionInfoSummaryTable.addView(createTableRow(layoutParamsWrapContent, layoutParamsFillParent, padding, R.color.white, "报名截止", DateUtils.getTimestampString(summary.getEndtime())), params);
        }

        /*********************** create apply table ***************************/
        TableLayout sItemAuctionInfoApplyTable = (TableLayout) layout.findViewById(R.id.auctionInfo_applyList);
        sItemAuctionInfoApplyTable.setLayoutParams(layoutParamsFillParent);
        List<ApplyList> applyList = auctionInfo.getApplyList();
        // The bid table's header row is added even when there are no bids, so an empty auction
        // still shows its column titles.
        TableRow tableHeaderRow = new TableRow(this);
        tableHeaderRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
        tableHeaderRow.setLayoutParams(layoutParamsFillParent);
        TextView userCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "用户名");
        tableHeaderRow.addView(userCell, layoutParamsWrapContent);

        TextView spendCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "出价时间");
        tableHeaderRow.addView(spendCell, layoutParamsWrapContent);
        TextView timeCell = createTableCell(layoutParamsWrapContent, padding, R.color.color_F0F0F0, "出价(金币)");
        tableHeaderRow.addView(timeCell, layoutParamsWrapContent);

        TextView stateCell = createTableCell(layoutParamsFillParent, padding, R.color.color_F0F0F0, "状态");
        tableHeaderRow.addView(stateCell, layoutParamsFillParent);
        sItemAuctionInfoApplyTable.addView(tableHeaderRow, params);
        if (null != applyList && applyList.size() > 0) {
            for (ApplyList item : applyList) {
                TableRow tableContentRow = new TableRow(this);
                tableContentRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
                tableContentRow.setLayoutParams(layoutParamsFillParent);
                TextView usernameCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, item.getUsername());
                tableContentRow.addView(usernameCell, layoutParamsWrapContent);
                TextView datelineCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, DateUtils.getTimestampString(item.getDateline()));
                tableContentRow.addView(datelineCell, layoutParamsWrapContent);
                TextView priceCell = createTableCell(layoutParamsWrapContent, padding, R.color.white, String.valueOf(item.getPrice()));
                tableContentRow.addView(priceCell, layoutParamsWrapContent);
                // A bid whose status text is exactly "成功" gets its status cell drawn in
                // color_ea0000; any other status uses the default text colour.
                if ("成功".equals(item.getStatus())) {
                    TextView statusCell = createTableCell(layoutParamsFillParent, padding, R.color.white, item.getStatus(), R.color.color_ea0000);
                    tableContentRow.addView(statusCell, layoutParamsFillParent);
                } else {
                    TextView statusCell = createTableCell(layoutParamsFillParent, padding, R.color.white, item.getStatus());
                    tableContentRow.addView(statusCell, layoutParamsFillParent);
                }
                sItemAuctionInfoApplyTable.addView(tableContentRow, params);
            }
        }
    }

    /**
     * Builds a two-cell grey row: the key cell wraps its text and the value cell, with weight 1,
     * takes the remaining width.
     */
    private TableRow createTableRow(TableRow.LayoutParams layoutParamsWrapContent, TableRow.LayoutParams layoutParamsFillParent, int padding, int color, String textKey, String textValue) {
        TableRow tableRow = new TableRow(this);
        tableRow.setBackgroundColor(getResources().getColor(R.color.color_CCCCCC));
        tableRow.setLayoutParams(layoutParamsFillParent);
        TextView keyCell = createTableCell(layoutParamsWrapContent, padding, color, textKey);
        tableRow.addView(keyCell);
        TextView valueCell = createTableCell(layoutParamsFillParent, padding, color, textValue);
        tableRow.addView(valueCell);
        return tableRow;
    }

    /**
     * The color argument is a resource id passed to setBackgroundResource, so color resources can
     * serve as cell backgrounds here.
     */
    private TextView createTableCell(TableRow.LayoutParams layoutParams, int padding, int color, String text) {
        TextView textCell = new TextView(this);
        textCell.setBackgroundResource(color);
        textCell.setPadding(padding, padding, padding, padding);
        textCell.setLayoutParams(layoutParams);
        textCell.setText(text);
        return textCell;
    }

    /**
     * Same as the other createTableCell, plus a text colour resolved from a color resource id.
     */
    private TextView createTableCell(TableRow.LayoutParams layoutParams, int padding, int color, String text, int textColor) {
        TextView textCell = new TextView(this);
        textCell.setBackgroundResource(color);
        textCell.setLayoutParams(layoutParams);
        textCell.setPadding(padding, padding, padding, padding);
        textCell.setText(text);
        textCell.setTextColor(getResources().getColor(textColor));
        return textCell;
    }

    private void showReportDialog(final int id) {
        // Set on every call, before the dialog is reused or built, so a reused dialog's submit
        // button reports the post tapped most recently.
        reportId = id;
        // Other dialogs are hidden rather than dismissed, so only one dialog shows at a time.
        if (null != takePartActivityDialog && takePartActivityDialog.isShowing()) {
            takePartActivityDialog.hide();
        }
        if (null != mShareDialog && mShareDialog.isShowing()) {
            mShareDialog.hide();
        }
        if (null != exchangeDialog && exchangeDialog.isShowing()) {
            exchangeDialog.hide();
        }

        // The report dialog is built once; later calls just show it again, keeping whichever
        // reason the user last picked.
        if (null != reportDialog) {
            if (!reportDialog.isShowing()) {
                reportDialog.show();
            }
        } else {
            reportDialog = new AlertDialog.Builder(this).create();
            final Window window = reportDialog.getWindow();
            // The dialog is shown before its window content is replaced: AlertDialog installs its
            // own layout when it is first shown, so content set earlier would be overwritten. The
            // width is then widened to the full screen.
            reportDialog.show();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Helper.getScreenWidth(this); // 设置宽度
            window.setAttributes(params);
            window.setContentView(R.layout.vw_report_dialog);
            RadioGroup mReportTabs = (RadioGroup) window.findViewById(R.id.report_tabs);
            final RadioButton defaultRadioBtn = (RadioButton) window.findViewById(R.id.check_message_harassment);
            Button submitBtn = (Button) window.findViewById(R.id.submit);
            // Until the user changes the selection, the reason is the default button's trimmed
            // text without URL encoding; every later selection is URL-encoded.
            reportMsg = defaultRadioBtn.getText().toString().trim();

            mReportTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton radioButton = (RadioButton) window.findViewById(checkedId);
                    // The "other" option's text is wrapped in square brackets before encoding,
                    // e.g. a label X is sent as the encoded form of "[X]".
                    if (checkedId == R.id.check_other) {
                        reportMsg = URLEncoder.encode("[" + radioButton.getText().toString() + "]");
                    } else {
                        reportMsg = URLEncoder.encode(radioButton.getText().toString());
                    }
                }
            });

            submitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submit needs the loaded thread and a non-empty reason; otherwise it shows a
                    // toast and leaves the dialog open.
                    if (mThread == null || TextUtils.isEmpty(reportMsg)) {
                        Helper.showShortToast(PostActivity.this, "无法获取举报数据");
                    } else {
                        reportDialog.dismiss();
                        report(reportId, reportMsg);
                    }
                }
            });
        }
    }

    public void showExchangeDialog() {
        if (null != takePartActivityDialog && takePartActivityDialog.isShowing()) {
            takePartActivityDialog.hide();
        }
        if (null != mShareDialog && mShareDialog.isShowing()) {
            mShareDialog.hide();
        }
        if (null != reportDialog && reportDialog.isShowing()) {
            reportDialog.hide();
        }

        // A new dialog is built unless one is already showing, so price and the plus/minus limits
        // start fresh from the current auction summary.
        if (null == exchangeDialog || !exchangeDialog.isShowing()) {
            exchangeDialog = new AlertDialog.Builder(this).create();
            final Window window = exchangeDialog.getWindow();
            exchangeDialog.show();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = Helper.getScreenWidth(this); // 设置宽度
            window.setAttributes(params);
            window.setContentView(R.layout.vw_exchange_dialog);
            final TextView mMyCreditsView = (TextView) window.findViewById(R.id.my_credits);
            final LinearLayout mOfferMsgLayout = (LinearLayout) window.findViewById(R.id.offer_msg_layout);
            final LinearLayout mOfferLayout = (LinearLayout) window.findViewById(R.id.offer_layout);

            final TextView mPriceView = (TextView) window.findViewById(R.id.price);
            Button mAddBtn = (Button) window.findViewById(R.id.add_btn);
            Button mMinusBtn = (Button) window.findViewById(R.id.minus_btn);
            final Button mSubmitBtn = (Button) window.findViewById(R.id.submit);
            final LinearLayout mOfferResultLayout = (LinearLayout) window.findViewById(R.id.offer_result_layout);
            final TextView mOfferResult = (TextView) window.findViewById(R.id.offer_result);
            final TextView mCheckText = (TextView) window.findViewById(R.id.check_text);
            mMyCreditsView.setText(String.valueOf(goldNums));
            // Reached only from the exchange button, which ReplyAdapter creates only when mThread
            // has auction info.
            final AuctionInfo auctionInfo = mThread.getAuctionInfo();
            price = auctionInfo.getSummary().getPrice();
            // ctype 3 means the user picks the bid: it starts one step above the top price, e.g.
            // top_price 100 and delta_price 10 gives 110, and plus/minus move it by delta_price.
            // Other types only confirm the fixed price.
            if (Integer.parseInt(auctionInfo.getSummary().getCtype()) == 3) {
                price = auctionInfo.getSummary().getTop_price() + auctionInfo.getSummary().getDelta_price();
                mPriceView.setText(String.valueOf(price));
                mAddBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A step is taken only while the new bid stays below the balance: with
                        // goldNums 125, 110 goes to 120, but 120 + 10 = 130 is not below 125, so
                        // the bid stays at 120. With a balance of 0 the bid never rises.
                        if (price + auctionInfo.getSummary().getDelta_price() < goldNums) {
                            price += auctionInfo.getSummary().getDelta_price();
                            mPriceView.setText(String.valueOf(price));
                        }
                    }
                });
                mMinusBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A step that would bring the bid to 0 or below is undone: price 10 with
                        // delta 10 becomes 0 and is put back to 10, so the bid never drops below
                        // one step.
                        price -= auctionInfo.getSummary().getDelta_price();
                        if (price <= 0) {
                            price += auctionInfo.getSummary().getDelta_price();
                        }
                        mPriceView.setText(String.valueOf(price));
                    }
                });
                Helper.showView(mOfferLayout);
                Helper.hideView(mCheckText);
            } else {
                // Fixed-price types hide the plus/minus controls and ask the user to confirm the
                // summary price; submit then sends the unchanged price field.
                mCheckText.setText("您是否确定出价" + auctionInfo.getSummary().getPrice() + "港币?");
                Helper.hideView(mOfferLayout);
                Helper.showView(mCheckText);
            }
            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the price field's value at click time, so the last plus/minus
                    // adjustment is what gets submitted.
                    auctionSubmit(mOfferMsgLayout, mOfferResultLayout, mOfferResult, mSubmitBtn, price);
                }
            });
        }
    }

    /**
     * 加关注
     */
    private void follow(final Button btn) {
        //授权登录
        if (!mApp.getAccessTokenManager().isLogin()) {
            // Logged-out users get a login prompt and no request is sent; the follow state only
            // changes after the server confirms.
            new com.allebex.forum.widget.dialog.AlertDialog(this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(PostActivity.this, R.string.network_noconnect);
        } else {
            // Shows the shared loading dialog with blank text until the callback hides it.
            if (null == mLoadingDialog) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0035");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
            }
            // Targets the thread's author, and the current isFollow state chooses the verb: 0
            // sends follow, anything else sends unfollow.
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
                    String response = responseInfo.result;
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (json.getInt("status") == 1) {
                                // On success the local state flips to match the server, and the
                                // button is restyled from the new state.
                                if (mThread.getIsFollow() == 0) {
                                    mThread.setIsFollow(1);
                                } else {
                                    mThread.setIsFollow(0);
                                }
                                User user = mApp.getAccessTokenManager().getUser();
                                // The stored user's follow count drops by one on unfollow but is
                                // kept at 0 or above: a count of 0 would become -1 and is stored
                                // as 0 instead. Following adds one.
                                if (mThread.getIsFollow() == 0) {
                                    if (null != user) {
                                        int followNum = user.getFollowNum() - 1;
                                        if (followNum >= 0) {
                                            user.setFollowNum(followNum);
                                        } else {
                                            user.setFollowNum(0);
                                        }
                                        // Storing the user again keeps the changed follow count in
                                        // the saved session data.
                                        mApp.getAccessTokenManager().storeAccessToken(user);
                                    }

                                    btn.setBackgroundResource(R.drawable.selector_btn_blue);
                                    btn.setText(R.string.follow_floor_host);
                                    btn.setTextColor(getResources().getColor(R.color.TextColorWhite));
                                } else {
                                    if (null != user) {
                                        user.setFollowNum(user.getFollowNum() + 1);
                                        mApp.getAccessTokenManager().storeAccessToken(user);
                                    }

                                    btn.setBackgroundResource(R.drawable.selector_btn_grey);
                                    btn.setText(R.string.del_follow);
                                    btn.setTextColor(getResources().getColor(R.color.TextColorGray));
                                }
                            } else {
                                // A server message is shown as is when it is not empty; otherwise
                                // a generic failure is shown for the action that was attempted.
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    if (mThread.getIsFollow() == 0) {
                                        Helper.showShortToast(PostActivity.this, R.string.add_follow_fail);
                                    } else {
                                        Helper.showShortToast(PostActivity.this, R.string.del_follow_fail);
                                    }
                                } else {
                                    Helper.showShortToast(PostActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            // Failure toasts use the state that has not flipped yet: isFollow 0
                            // means a follow was attempted, so the "follow failed" text is chosen.
                            if (mThread.getIsFollow() == 0) {
                                Helper.showShortToast(PostActivity.this, R.string.add_follow_fail);
                            } else {
                                Helper.showShortToast(PostActivity.this, R.string.del_follow_fail);
                            }
                        }
                    } else {
                        if (mThread.getIsFollow() == 0) {
                            Helper.showShortToast(PostActivity.this, R.string.add_follow_fail);
                        } else {
                            Helper.showShortToast(PostActivity.this, R.string.del_follow_fail);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (mThread.getIsFollow() == 0) {
                        Helper.showShortToast(PostActivity.this, R.string.add_follow_fail);
                    } else {
                        Helper.showShortToast(PostActivity.this, R.string.del_follow_fail);
                    }
                }
            });
        }
    }

    /**
     * 举报
     */
    private void report(int tid, String message) {
        // Needs a logged-in user and a network; the id is whatever the caller passes, which
        // showReportDialog takes from the thread's or a reply's pid.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(PostActivity.this, R.string.network_noconnect);
        } else {
            if (null == mLoadingDialog) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0053");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
            }
            // The id parameter comes from this method's own tid argument, which hides the field of
            // the same name inside the method.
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
                    String response = responseInfo.result;
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (json.getInt("status") == 1) {
                                // status 1 only confirms with a toast; nothing on screen changes
                                // after a report.
                                Helper.showShortToast(PostActivity.this, "举报成功");
                            } else {
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    Helper.showShortToast(PostActivity.this, "举报失败，请重试");
                                } else {
                                    Helper.showShortToast(PostActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            Helper.showShortToast(PostActivity.this, "举报失败，请重试");
                        }
                    } else {
                        Helper.showShortToast(PostActivity.this, "举报失败，请重试");
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    Helper.showShortToast(PostActivity.this, "举报失败，请重试");
                }
            });
        }
    }

    /**
     * 收藏
     */
    private void fav(final ImageView imageView, final TextView textView) {
        // Toggles the favourite state of the loaded thread and restyles the header icon and label
        // that were tapped.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(PostActivity.this, R.string.network_noconnect);
        } else {
            if (null == mLoadingDialog) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0014");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
            }
            // The current isFav state chooses the action: 0 sends favorite, anything else
            // delfavorite.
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
                    String response = responseInfo.result;
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (json.getInt("status") == 1) {
                                // The flip happens only after the server confirms, and the header
                                // icon and text are then set from the new state.
                                if (mThread.getIsFav() == 0) {
                                    mThread.setIsFav(1);
                                } else {
                                    mThread.setIsFav(0);
                                }
                                if (mThread.getIsFav() == 0) {
                                    imageView.setImageResource(R.drawable.ic_shouchang);
                                    textView.setText("收藏");
                                } else {
                                    imageView.setImageResource(R.drawable.ic_shouchang_s);
                                    textView.setText("取消收藏");
                                }
                            } else {
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    // Failure toasts read isFav before any flip, so isFav 0
                                    // reports that adding the favourite failed.
                                    if (mThread.getIsFav() == 0) {
                                        Helper.showShortToast(PostActivity.this, R.string.add_fav_fail);
                                    } else {
                                        Helper.showShortToast(PostActivity.this, R.string.del_fav_fail);
                                    }
                                } else {
                                    Helper.showShortToast(PostActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            if (mThread.getIsFav() == 0) {
                                Helper.showShortToast(PostActivity.this, R.string.add_fav_fail);
                            } else {
                                Helper.showShortToast(PostActivity.this, R.string.del_fav_fail);
                            }
                        }
                    } else {
                        if (mThread.getIsFav() == 0) {
                            Helper.showShortToast(PostActivity.this, R.string.add_fav_fail);
                        } else {
                            Helper.showShortToast(PostActivity.this, R.string.del_fav_fail);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (mThread.getIsFav() == 0) {
                        Helper.showShortToast(PostActivity.this, R.string.add_fav_fail);
                    } else {
                        Helper.showShortToast(PostActivity.this, R.string.del_fav_fail);
                    }
                }
            });
        }
    }

    /**
     * 点赞
     */
    private void zan(int id, int type, final ImageView imageView) {
        // Likes or unlikes the thread or a reply; the current isRecommend state, not the request,
        // decides which way the toggle goes.
        if (!mApp.getAccessTokenManager().isLogin()) {
            new com.allebex.forum.widget.dialog.AlertDialog(this).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }).show();
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(PostActivity.this, R.string.network_noconnect);
        } else {
            if (null == mLoadingDialog) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0015");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
            }
            // type 0 likes the thread, otherwise the id is a reply's pid
            if (type == 0) {
                params.addQueryStringParameter("tid", String.valueOf(id));
            } else {
                params.addQueryStringParameter("pid", String.valueOf(id));
            }
            // The int parameter is always sent with the value "post", whichever target the id
            // names.
            params.addQueryStringParameter("int", "post");
            httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    String response = responseInfo.result;
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(responseInfo.result);
                            if (json.getInt("status") == 1) {
                                // Flipped only after the server accepts; the icon, the liker list
                                // and the count below follow from the new value.
                                if (mThread.getIsRecommend() == 0) {
                                    mThread.setIsRecommend(1);
                                } else {
                                    mThread.setIsRecommend(0);
                                }
                                // After an unlike, an entry built from the current user's uid and
                                // name is removed from the liker list, and the adapter redraws the
                                // names under the thread body.
                                if (mThread.getIsRecommend() == 0) {
                                    imageView.setImageResource(R.drawable.ic_post_zan_normal);
                                    if (null != mThread) {
                                        if (mThread.getRecommend() == null) {
                                            List<Recommend> recommends = new ArrayList<Recommend>();
                                            mThread.setRecommend(recommends);
                                        }

                                        User user = mApp.getAccessTokenManager().getUser();
                                        if (null != user) {
                                            Recommend recom = new Recommend();
                                            recom.setUid(user.getUid());
                                            recom.setUsername(user.getUsername());
                                            mThread.getRecommend().remove(recom);
                                            if (null != mAdapter) {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        // The count moves by one and the bottom label is
                                        // rewritten: 4 likes become "赞(5)" after a like, and
                                        // "赞(3)" after an unlike.
                                        mThread.setRecommend_add(mThread.getRecommend_add() - 1);
                                        mTvZan.setText("赞(" + mThread.getRecommend_add() + ")");
                                        Helper.showShortToast(PostActivity.this, R.string.unzan_thread_success);
                                    }
                                } else {
                                    imageView.setImageResource(R.drawable.ic_post_zan_checked);
                                    if (null != mThread) {
                                        if (mThread.getRecommend() == null) {
                                            List<Recommend> recommends = new ArrayList<Recommend>();
                                            mThread.setRecommend(recommends);
                                        }
                                        User user = mApp.getAccessTokenManager().getUser();
                                        if (null != user) {
                                            Recommend recom = new Recommend();
                                            recom.setUid(user.getUid());
                                            recom.setUsername(user.getUsername());
                                            mThread.getRecommend().add(recom);
                                            if (null != mAdapter) {
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }

                                        mThread.setRecommend_add(mThread.getRecommend_add() + 1);
                                        mTvZan.setText("赞(" + mThread.getRecommend_add() + ")");
                                        Helper.showShortToast(PostActivity.this, R.string.zan_thread_success);
                                    }
                                }
                            } else {
                                // A non-empty server message wins; otherwise the failure text is
                                // chosen from the state that has not flipped yet.
                                String msg = json.getString("message");
                                if (TextUtils.isEmpty(msg)) {
                                    if (mThread.getIsRecommend() == 0) {
                                        Helper.showShortToast(PostActivity.this, R.string.zan_thread_fail);
                                    } else {
                                        Helper.showShortToast(PostActivity.this, R.string.unzan_thread_fail);
                                    }
                                } else {
                                    Helper.showShortToast(PostActivity.this, msg);
                                }
                            }
                        } catch (Exception e) {
                            if (mThread.getIsRecommend() == 0) {
                                Helper.showShortToast(PostActivity.this, R.string.zan_thread_fail);
                            } else {
                                Helper.showShortToast(PostActivity.this, R.string.unzan_thread_fail);
                            }
                        }
                    } else {
                        if (mThread.getIsRecommend() == 0) {
                            Helper.showShortToast(PostActivity.this, R.string.zan_thread_fail);
                        } else {
                            Helper.showShortToast(PostActivity.this, R.string.unzan_thread_fail);
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    if (mThread.getIsRecommend() == 0) {
                        Helper.showShortToast(PostActivity.this, R.string.zan_thread_fail);
                    } else {
                        Helper.showShortToast(PostActivity.this, R.string.unzan_thread_fail);
                    }
                }
            });
        }
    }

    private void auctionSubmit(final LinearLayout mOfferMsgLayout, final LinearLayout mOfferResultLayout, final TextView mOfferResult, final Button mSubmitBtn, int price) {
        // Logged-out users are sent straight to LoginActivity without the prompt the other actions
        // show.
        if (!mApp.getAccessTokenManager().isLogin()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if (!Helper.isNetworkAvailable(getApplicationContext())) {
            Helper.showShortToast(PostActivity.this, R.string.network_noconnect);
        } else if (price <= 0) {
            mOfferResult.setText("对不起，您的出价过低");
            Helper.showView(mOfferResultLayout);
            Helper.hideView(mOfferMsgLayout);
        } else {
            if (null == mLoadingDialog) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.setTxt("");
            mLoadingDialog.show();
            RequestParams params = new RequestParams();
            params.addQueryStringParameter("mzid", "0065");
            if (mApp.getAccessTokenManager().isLogin()) {
                params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
            }
            // Sends the thread id field and the bid chosen in the exchange dialog.
            params.addQueryStringParameter("tid", String.valueOf(tid));
            params.addQueryStringParameter("price", String.valueOf(price));
            httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
                @Override
                public void onFailure(HttpException arg0, String arg1) {
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    mOfferResult.setText("对不起，提交失败");
                    Helper.showView(mOfferResultLayout);
                    Helper.hideView(mOfferMsgLayout);
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (null != mLoadingDialog) {
                        mLoadingDialog.hide();
                    }
                    String response = responseInfo.result;
                    if (!TextUtils.isEmpty(response)) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String message = json.getString("message");
                            // On status 1 the server's message is shown when present, and the
                            // submit button is hidden so the same dialog cannot send a second bid.
                            if (json.getInt("status") == 1) {
                                if (TextUtils.isEmpty(message)) {
                                    mOfferResult.setText("您成功参与了此次交易");
                                } else {
                                    mOfferResult.setText(message);
                                }
                                Helper.showView(mOfferResultLayout);
                                Helper.hideView(mOfferMsgLayout);
                                Helper.hideView(mSubmitBtn);
                            } else {
                                // A rejected bid keeps the submit button visible, so the user can
                                // change the price and try again in the same dialog.
                                if (TextUtils.isEmpty(message)) {
                                    mOfferResult.setText("对不起，提交失败");
                                } else {
                                    mOfferResult.setText(message);
                                }
                                Helper.showView(mOfferResultLayout);
                                Helper.hideView(mOfferMsgLayout);
                            }
                        } catch (Exception e) {
                            mOfferResult.setText("对不起，提交失败");
                            Helper.showView(mOfferResultLayout);
                            Helper.hideView(mOfferMsgLayout);
                        }
                    } else {
                        mOfferResult.setText("对不起，提交失败");
                        Helper.showView(mOfferResultLayout);
                        Helper.hideView(mOfferMsgLayout);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /**
         * 处理SSO授权回调
         */
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads anything; a cancelled composer, editor or web form leaves the
        // list as it is.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PUBLIC_VIEW) {
                // Drops the last page's replies and requests that page again with unchanged page
                // and isAdd, so the new reply shows up. Example: with pages 1 and 2 loaded, page
                // 2's replies are removed and page 2 is appended afresh.
                if (null != mPostListItems && null != lastCommentList) {
                    mPostListItems.removeAll(lastCommentList);
                }
                AsyncRequestData();
            }
            if (requestCode == REQUEST_EDIT) {
                // autoRefresh goes through onRefreshBegin, so an edited thread or a submitted
                // activity form reloads from page 1 in replace mode.
                mPtrFrameLayout.autoRefresh();
            }
            if (requestCode == REQUEST_ACTION) {
                mPtrFrameLayout.autoRefresh();
            }
        }

        // Forwards every result to the social SDK's SSO handler registered for this request code,
        // if any, whatever the result code.
        UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Adapter over a fixed layout: row 0 is the pinned thread header, row 1 the thread body, and
     * rows from 2 on are replies taken from mPostListItems.
     */
    class ReplyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        LayoutInflater mInflater = LayoutInflater.from(PostActivity.this);

        public static final int ITEM_TYPE_HEAD = 0;
        public static final int ITEM_TYPE_CONTENT = 1;
        public static final int ITEM_TYPE_LIST = 2;

        @Override
        public int getCount() {
            // Two fixed rows plus one per loaded reply: 20 replies give 22 rows, and no replies
            // still give the two thread rows.
            if (null != mPostListItems) {
                return mPostListItems.size() + 2;
            }
            return 2;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; nothing in this class looks items up through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the header, 1 the body, and every other position a reply, matching the
            // three types counted in getViewTypeCount.
            if (position == 0) {
                return ITEM_TYPE_HEAD;
            }

            if (position == 1) {
                return ITEM_TYPE_CONTENT;
            }

            return ITEM_TYPE_LIST;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only the header type is pinned, so the subject, counters and favourite button stay
            // visible at the top while scrolling.
            if (viewType == ITEM_TYPE_HEAD) {
                return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The header and body rows are inflated fresh on every call and ignore convertView;
            // only reply rows are recycled through ViewHolder.
            int type = getItemViewType(position);
            switch (type) {
                case ITEM_TYPE_HEAD:
                    convertView = mInflater.inflate(R.layout.post_head, null);
                    final TextView sItemTitle = (TextView) convertView.findViewById(R.id.subject);
                    final TextView sItemReply = (TextView) convertView.findViewById(R.id.reply);
                    final TextView sItemRead = (TextView) convertView.findViewById(R.id.read);
                    final LinearLayout sItemFavLayout = (LinearLayout) convertView.findViewById(R.id.fav_layout);
                    final ImageView sItemIvFav = (ImageView) convertView.findViewById(R.id.ic_fav);
                    final TextView sItemTvFav = (TextView) convertView.findViewById(R.id.fav);
                    final TextView sItemEdit = (TextView) convertView.findViewById(R.id.edit);
                    if (mThread != null) {
                        sItemTitle.setText(mThread.getSubject());
                        sItemReply.setText(String.valueOf(mThread.getReplies()));
                        sItemRead.setText(String.valueOf(mThread.getViews()));
                        if (mThread.getIsFav() == 0) {
                            sItemIvFav.setImageResource(R.drawable.ic_shouchang);
                            sItemTvFav.setText("收藏");
                        } else {
                            sItemIvFav.setImageResource(R.drawable.ic_shouchang_s);
                            sItemTvFav.setText("取消收藏");
                        }
                    }
                    // The listener passes this row's own icon and label to fav, which restyles
                    // them once the server confirms the toggle.
                    sItemFavLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fav(sItemIvFav, sItemTvFav);
                        }
                    });

                    // The edit link appears only when isapp is 1 and the logged-in user is the
                    // thread's author; otherwise it is hidden.
                    if (mThread != null && mApp.getAccessTokenManager().getUser() != null) {
                        if (mThread.getIsapp() == 1 && mApp.getAccessTokenManager().getUser().getUid() == mThread.getAuthorid()) {
                            Helper.showView(sItemEdit);
                            sItemEdit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(PostActivity.this, EditActivity.class);
                                    intent.putExtra("tag", 0);
                                    intent.putExtra("fid", mThread.getFid());
                                    intent.putExtra("tid", mThread.getTid());
                                    intent.putExtra("typeid", mThread.getTypeid());
                                    if (null != mThread.getTopicInfo()) {
                                        // When topicInfo is present its typeid replaces the one
                                        // put just above, since a later putExtra with the same key
                                        // overwrites the earlier value.
                                        intent.putExtra("typeid", mThread.getTopicInfo().getTypeid());
                                        intent.putExtra("typename", mThread.getTopicInfo().getTypename());
                                    }
                                    intent.putExtra("subject", mThread.getSubject());
                                    // The content list is passed as a Serializable extra, so
                                    // EditActivity gets the thread body blocks to edit.
                                    intent.putExtra("contents", (Serializable) mThread.getContent());
                                    startActivityForResult(intent, REQUEST_EDIT);
                                }
                            });
                        } else {
                            Helper.hideView(sItemEdit);
                        }
                    } else {
                        Helper.hideView(sItemEdit);
                    }
                    break;
                case ITEM_TYPE_CONTENT:
                    convertView = mInflater.inflate(R.layout.post_head_content, null);
                    final CircleImageView sItemAvatar = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                    final TextView sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                    final TextView sItemPostTime = (TextView) convertView.findViewById(R.id.post_time);
                    final Button sItemFollowBtn = (Button) convertView.findViewById(R.id.add_follow);
                    final TextView sItemReport = (TextView) convertView.findViewById(R.id.report);
                    final LinearLayout sItemRecommend = (LinearLayout) convertView.findViewById(R.id.recommend);
                    final TextView sItemZanCount = (TextView) convertView.findViewById(R.id.zan_count);
                    final TextView sItemZanListName = (TextView) convertView.findViewById(R.id.zan_list_name);
                    final LinearLayout activityInfoLayout = (LinearLayout) convertView.findViewById(R.id.activity_layout);
                    final Button mTakePartBtn = (Button) convertView.findViewById(R.id.take_part_btn);
                    final LinearLayout auctionInfoLayout = (LinearLayout) convertView.findViewById(R.id.auctionInfo_layout);
                    final Button mExchangeBtn = (Button) convertView.findViewById(R.id.exchange);
                    final TextView mExchangeRuleTitle = (TextView) convertView.findViewById(R.id.excharge_rule_title);
                    final TextView mExchangeNeedToKnow = (TextView) convertView.findViewById(R.id.excharge_need_to_know);
                    final TextView mExchangeRuleContent = (TextView) convertView.findViewById(R.id.excharge_rule_content);
                    // The follow button is hidden when the logged-in user wrote the thread;
                    // otherwise, including for guests, it shows follow or unfollow from isFollow.
                    if (mThread != null) {
                        if (mApp.getAccessTokenManager().getUser() != null) {
                            if (mApp.getAccessTokenManager().getUser().getUid() == mThread.getAuthorid()) {
                                Helper.hideView(sItemFollowBtn);
                            } else {
                                if (mThread.getIsFollow() == 0) {
                                    sItemFollowBtn.setBackgroundResource(R.drawable.selector_btn_blue);
                                    sItemFollowBtn.setText(R.string.follow_floor_host);
                                    sItemFollowBtn.setTextColor(getResources().getColor(R.color.TextColorWhite));
                                } else {
                                    sItemFollowBtn.setBackgroundResource(R.drawable.selector_btn_grey);
                                    sItemFollowBtn.setText(R.string.del_follow);
                                    sItemFollowBtn.setTextColor(getResources().getColor(R.color.TextColorGray));
                                }
                                Helper.showView(sItemFollowBtn);
                            }
                        } else {
                            if (mThread.getIsFollow() == 0) {
                                sItemFollowBtn.setBackgroundResource(R.drawable.selector_btn_blue);
                                sItemFollowBtn.setText(R.string.follow_floor_host);
                                sItemFollowBtn.setTextColor(getResources().getColor(R.color.TextColorWhite));
                            } else {
                                sItemFollowBtn.setBackgroundResource(R.drawable.selector_btn_grey);
                                sItemFollowBtn.setText(R.string.del_follow);
                                sItemFollowBtn.setTextColor(getResources().getColor(R.color.TextColorGray));
                            }
                            Helper.showView(sItemFollowBtn);
                        }

                        sItemFollowBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                follow(sItemFollowBtn);
                            }
                        });

                        // Builds the activity tables and sets the join button's text from the
                        // action title; the whole activity section is hidden when the thread has
                        // no activity block.
                        if (null != mThread.getActivityInfo()) {
                            createActivityInfoTable(activityInfoLayout, mThread.getActivityInfo());
                            if (null != mThread.getActivityInfo().getAction()) {
                                mTakePartBtn.setText(mThread.getActivityInfo().getAction().getTitle());
                                // Action type "login" prompts for login; "apply" or "cancel" opens
                                // the activity form in a web view; any other type greys out and
                                // disables the button. The comparisons ignore case.
                                if ("login".equalsIgnoreCase(mThread.getActivityInfo().getAction().getType())) {
                                    mTakePartBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            new com.allebex.forum.widget.dialog.AlertDialog(PostActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                                                    .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                                                            startActivity(intent);
                                                        }
                                                    }).show();
                                        }
                                    });
                                } else if ("apply".equalsIgnoreCase(mThread.getActivityInfo().getAction().getType()) || "cancel".equalsIgnoreCase(mThread.getActivityInfo().getAction().getType())) {
                                    mTakePartBtn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The page address carries the access token, the
                                            // thread id and a platform marker; the web view is
                                            // started for a result so a submitted form refreshes
                                            // the thread.
                                            String url = "https://bbs.forum.example/mzapp/app/web/index.php?r=forum/topicactivityview&token=" + mApp.getAccessTokenManager().getAccessToken() + "&tid=" + String.valueOf(tid) + "&from=android";
                                            Intent intent = new Intent(PostActivity.this, WebViewActivity.class);
                                            intent.putExtra("url", url);
                                            intent.putExtra("title", "提交信息");
                                            startActivityForResult(intent, REQUEST_ACTION);
                                        }
                                    });
                                } else {
                                    mTakePartBtn.setBackgroundResource(R.drawable.selector_btn_grey);
                                    mTakePartBtn.setTextColor(getResources().getColor(R.color.color_8D8D8D));
                                    mTakePartBtn.setEnabled(false);
                                }
                            }
                        } else {
                            Helper.hideView(activityInfoLayout);
                        }

                        if (null != mThread.getAuctionInfo()) {
                            createAuctionInfoTable(auctionInfoLayout, mThread.getAuctionInfo());
                            final AuctionInfo auctionInfo = mThread.getAuctionInfo();
                            // An action text containing "结束" marks the auction as closed: the
                            // button shows that text, greyed out and disabled. Otherwise it opens
                            // the exchange dialog.
                            if (null != auctionInfo.getSummary() && auctionInfo.getSummary().getAction().contains("结束")) {
                                mExchangeBtn.setText(auctionInfo.getSummary().getAction());
                                mExchangeBtn.setBackgroundResource(R.drawable.drawable_btn_grey_dark);
                                mExchangeBtn.setTextColor(getResources().getColor(R.color.color_666666));
                                mExchangeBtn.setEnabled(false);
                            } else {
                                mExchangeBtn.setText(auctionInfo.getSummary().getAction());
                                mExchangeBtn.setBackgroundResource(R.drawable.selector_btn_login);
                                mExchangeBtn.setTextColor(getResources().getColor(R.color.white));
                                mExchangeBtn.setEnabled(true);
                                mExchangeBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        showExchangeDialog();
                                    }
                                });
                                mExchangeBtn.setEnabled(true);
                            }

                            // The rule and notice titles share one content view, and a title
                            // containing "隐藏" means its section is open. Example: with the notice
                            // open, tapping the rule title, which lacks "隐藏", shows the rule and
                            // resets the notice title.
                            mExchangeRuleTitle.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mExchangeRuleTitle.getText().toString().contains("隐藏")) {
                                        mExchangeRuleTitle.setText("规则说明");
                                        mExchangeNeedToKnow.setText("交易需知");
                                        Helper.hideView(mExchangeRuleContent);
                                    } else {
                                        mExchangeRuleTitle.setText("隐藏规则说明");
                                        mExchangeNeedToKnow.setText("交易需知");
                                        mExchangeRuleContent.setText(auctionInfo.getSummary().getRule());
                                        Helper.showView(mExchangeRuleContent);
                                    }
                                }
                            });

                            mExchangeNeedToKnow.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mExchangeNeedToKnow.getText().toString().contains("隐藏")) {
                                        mExchangeRuleTitle.setText("规则说明");
                                        mExchangeNeedToKnow.setText("交易需知");
                                        Helper.hideView(mExchangeRuleContent);
                                    } else {
                                        mExchangeRuleTitle.setText("规则说明");
                                        mExchangeNeedToKnow.setText("隐藏交易需知");
                                        mExchangeRuleContent.setText(R.string.excharge_need_to_know);
                                        Helper.showView(mExchangeRuleContent);
                                    }
                                }
                            });
                        } else {
                            Helper.hideView(auctionInfoLayout);
                        }

                        // Author name and avatar open the author's member page; each listener is
                        // attached only when that field is not empty.
                        final ContentView sItemImages = (ContentView) convertView.findViewById(R.id.content);
                        sItemAuthor.setText(mThread.getAuthor());
                        if (!TextUtils.isEmpty(mThread.getAuthor())) {
                            sItemAuthor.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    avatarClickToMemberHome(mThread.getAuthorid());
                                }
                            });
                        }
                        sItemPostTime.setText(mThread.getDateline());
                        if (!TextUtils.isEmpty(mThread.getAuthorAvatar())) {
                            ImageLoaderManager.displayImage(mThread.getAuthorAvatar(), sItemAvatar);
                            sItemAvatar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    avatarClickToMemberHome(mThread.getAuthorid());
                                }
                            });
                        }
                        // Reports the thread through its first post's pid; logged-out users get
                        // the login prompt instead of the dialog.
                        sItemReport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mApp.getAccessTokenManager().isLogin()) {
                                    if (null != mThread) {
                                        showReportDialog(mThread.getPid());
                                    } else {
                                        Helper.showShortToast(PostActivity.this, "无法找到帖子");
                                    }
                                } else {
                                    new com.allebex.forum.widget.dialog.AlertDialog(PostActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                                            .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                                                    startActivity(intent);
                                                }
                                            }).show();
                                }
                            }
                        });
                        sItemImages.setContent(mThread.getContent());
                        // Shows the like count and the likers' names separated by spaces; the
                        // trailing space is removed, e.g. "a b " becomes "a b". The whole section
                        // is hidden when nobody has liked the thread.
                        if (mThread.getRecommend() != null && mThread.getRecommend().size() > 0) {
                            String formatZanCount = getResources().getString(R.string.zan_count);
                            String zanCountFinal = String.format(formatZanCount, Integer.valueOf(mThread.getRecommend().size()));
                            sItemZanCount.setText(Html.fromHtml(zanCountFinal));
                            StringBuffer names = new StringBuffer();
                            for (Recommend recom : mThread.getRecommend()) {
                                names.append(recom.getUsername()).append(" ");
                            }
                            names.delete(names.length() - 1, names.length());
                            sItemZanListName.setText(names);
                            Helper.showView(sItemRecommend);
                        } else {
                            Helper.hideView(sItemRecommend);
                        }
                    }
                    break;
                case ITEM_TYPE_LIST:
                    ViewHolder holder;
                    // Reply rows recycle their inflated view and ViewHolder; every listener is set
                    // again on each bind, so it captures the reply being shown now.
                    if (null == convertView) {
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

                    // Reply rows start at position 2, so position 2 shows mPostListItems.get(0).
                    final PostListItem item = mPostListItems.get(position - 2);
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
                    // The floor-host badge marks replies written by the thread's author.
                    if (item.getAuthorid() == mThread.getAuthorid()) {
                        Helper.showView(holder.sItemFloorHost);
                    } else {
                        Helper.hideView(holder.sItemFloorHost);
                    }
                    holder.sItemContent.setContent(item.getContent());
                    // The first three reply rows get the floor names "沙发", "板凳" and "地板"; later
                    // rows use their list position, so position 7 shows "7楼". With the thread body
                    // at position 1, the floor number matches the position.
                    if (position == 2) {
                        holder.sItemFloot.setText("沙发");
                    } else if (position == 3) {
                        holder.sItemFloot.setText("板凳");
                    } else if (position == 4) {
                        holder.sItemFloot.setText("地板");
                    } else {
                        holder.sItemFloot.setText(new StringBuilder().append(position).append("楼").toString());
                    }
                    // Quoted replies show the quoted username when it is not empty and always show
                    // the quoted text; other replies hide the quote box.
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
                    // The dateline is passed through Html.fromHtml, so any markup the server
                    // includes is rendered rather than shown as text.
                    holder.sItemTime.setText(Html.fromHtml(item.getDateline()));
                    holder.sItemReport.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mApp.getAccessTokenManager().isLogin()) {
                                if (null != item) {
                                    showReportDialog(item.getPid());
                                } else {
                                    Helper.showShortToast(PostActivity.this, "无法找到帖子评论");
                                }
                            } else {
                                new com.allebex.forum.widget.dialog.AlertDialog(PostActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                                        .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }).show();
                            }
                        }
                    });

                    // Replying to a row quotes it: replyId becomes this reply's pid, and a
                    // successful post reloads the current page through onActivityResult.
                    holder.sItemReply.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            isQuote = 1;
                            replyId = item.getPid();
                            if (!mApp.getAccessTokenManager().isLogin()) {
                                new com.allebex.forum.widget.dialog.AlertDialog(PostActivity.this).builder().setMsg(getResources().getString(R.string.no_login))
                                        .setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent intent = new Intent(PostActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }).show();
                            } else if (null != mThread) {
                                Intent intent = new Intent(PostActivity.this, PublicViewActivity.class);
                                intent.putExtra("fid", mThread != null ? mThread.getFid() : 0);
                                intent.putExtra("tid", tid);
                                intent.putExtra("isQuote", isQuote);
                                intent.putExtra("replyId", replyId);
                                startActivityForResult(intent, REQUEST_PUBLIC_VIEW);
                                overridePendingTransition(R.anim.slide_in_from_bottom, 0);
                            }
                        }
                    });
                    break;
            }
            return convertView;
        }

        /**
         * Caches the reply row's child views on convertView's tag so a recycled row skips the
         * findViewById lookups.
         */
        class ViewHolder {
            public TextView sItemAuthor;
            public CircleImageView sItemAvatar;
            public ContentView sItemContent;
            public TextView sItemFloot;
            public TextView sItemTime;
            public LinearLayout sItemSubQuote;
            public TextView sItemQuoteName;
            public TextView sItemQuoteContent;
            public TextView sItemReport;
            public ImageButton sItemReply;
            public TextView sItemFloorHost;
        }
    }

}
