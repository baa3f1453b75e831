/*
 * Shows a paged list of posts from followed forums under a pull-to-refresh frame with an auto
 * load-more footer, backed by one posts list that requests fill and the adapter reads. Pull-down,
 * the first setup and the reload button request page 1 and replace the list, while load-more
 * advances page and appends. Each response may update Datas.homeIsFav and then reports through
 * mHandler, which closes the refresh header and switches the loadable container between content,
 * failed and empty. The adapter puts a pinned prompt row before the posts unless the user is
 * logged in and homeIsFav is non-zero, so post indexes then shift by one. onPause cancels an
 * in-flight request, and onResume resends it or starts a fresh load when Datas.needHomeFresh is
 * set.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Post;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.NoScrollGridView;
import com.allebex.forum.widget.PinnedSectionListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注下的帖子
 *
 */
public class HomeAttentionFragment extends BaseFragment {

    /**
     * Created in initContentView, so it is null until onCreateView has run; refresh and mHandler
     * test it for that reason.
     */
    private AttentionAdapter mAdapter;
    /**
     * Allocated once in the constructor and never reassigned: requests clear and fill this same
     * list in place and the adapter reads it, so it is never null.
     */
    private List<Post> posts;
    /**
     * Set from getActivity in initContentView; used as the context for intents, network checks and
     * inflaters, and its check method switches the bottom tab.
     */
    private MainActivity parentActivity;
    /**
     * One-based page number sent as pg. Load-more increments it before sending, so a load-more
     * cancelled in onPause and resent by onResume asks for the same page again.
     */
    private int page = 1;
    /**
     * Derived from the response's nums; it starts at 1, so a load-more before any response
     * finishes with no more pages.
     */
    private int totalPages = 1;
    /**
     * True when the response should be appended to posts; false makes onSuccess clear the list
     * first.
     */
    private boolean isAdd = false;
    private boolean noMoreDatas = false;//没有更多数据了
    /**
     * True from the moment a request is sent until onSuccess or onFailure runs; onPause reads it
     * to know whether the cancel interrupted anything.
     */
    private boolean requestPending = false;
    /**
     * Set in onPause only when a request was pending at the cancel; cleared by onResume and by
     * every new request.
     */
    private boolean requestCancelled = false;

    @ViewInject(R.id.list_view)
    private PinnedSectionListView attentionListView;

    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;

    /**
     * Switches between loading, content, failed and empty states; its reload click retries the
     * request.
     */
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

    /**
     * Null until onCreateView injects it, which is why onHiddenChanged, onResume and mHandler test
     * it before use.
     */
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;

    private View mWarningview;

    private View view;

    public HomeAttentionFragment() {
        posts = new ArrayList<Post>();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_home_attention, container, false);

        // Injection must run before initContentView, which dereferences every @ViewInject field.
        ViewUtils.inject(this, view);

        initContentView(view);

        return view;

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the view does not exist yet the flag stays set, so onResume can handle it later.
        if (!hidden && Datas.needHomeFresh && mPtrFrameLayout != null) {
            refresh(); // the row types follow the login and homeIsFav, which another screen changed
            // autoRefresh opens the header and fires onRefreshBegin, which reloads page 1 and
            // replaces the list.
            mPtrFrameLayout.autoRefresh();
            // Cleared so later shows do not reload again until another screen sets it.
            Datas.needHomeFresh = false;
        }

    }

    /**
     * Rebinds rows without a request; getCount and getItemViewType re-read the login state and
     * Datas.homeIsFav on every call.
     */
    public void refresh() {

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (Datas.needHomeFresh && mPtrFrameLayout != null) {
            refresh(); // the row types follow the login and homeIsFav, which another screen changed
            if (requestCancelled) {
                // autoRefresh does nothing while a cancelled pull-down still shows as loading.
                page = 1;
                isAdd = false;
                AsyncRequestData();
            } else {
                mPtrFrameLayout.autoRefresh();
            }
            Datas.needHomeFresh = false;
        } else if (requestCancelled) {
            // A request cancelled in onPause is sent again with the same page and isAdd.
            AsyncRequestData();
        }
        // Cleared on every path so a later resume does not resend the same request twice.
        requestCancelled = false;
    }

    private void initContentView(View v) {

        // The cast means the fragment must be hosted by MainActivity, otherwise it throws
        // ClassCastException.
        parentActivity = (MainActivity) getActivity();

        /**loadabbleContainer设置重新加载*/
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {

                // Loading is shown first; the request's result or the failed state then replaces
                // it.
                mLoadableContainer.showLoading();

                if (Helper.isNetworkAvailable(parentActivity))
                    AsyncRequestData();
                else
                    mLoadableContainer.showFailed();

            }
        });


        // PtrFrameLayout设置下拉刷新事件
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests the list itself rather than content, so a pull only starts while the list
                // is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, attentionListView, header);
            }

            /**开始更新数据*/
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // Each pull-down restarts from page 1 and replaces the list, discarding any
                // appended pages.
                if (Helper.isNetworkAvailable(parentActivity)) {
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    // With no request sent, mHandler will never close the header, so it is closed
                    // here.
                    mPtrFrameLayout.refreshComplete();
                }

            }
        });

        // LoadMoreContainer设置加载更多事件
        mLoadMoreListViewContainer.useDefaultFooter();


        // The inflater inside the adapter is built from parentActivity, so the adapter must be
        // created after parentActivity is set.
        mAdapter = new AttentionAdapter();
        attentionListView.setAdapter(mAdapter);

        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {

                // A logged-out user gets an error footer and the login screen; page is not
                // advanced.
                if (!mApp.getAccessTokenManager().isLogin()) {
                    mLoadMoreListViewContainer.loadMoreError(-1, "登陆后更精彩");

                    Intent intent = new Intent(parentActivity, LoginActivity.class);
                    startActivity(intent);
                } else if (Helper.isNetworkAvailable(parentActivity)) {
                    // For example with totalPages 3, pages 2 and 3 are requested, then page 3
                    // makes the footer report no more.
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // No request is sent, so the header and footer are closed here directly.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }

            }
        });


        // First load; without network the failed state appears, from which the reload click
        // retries.
        if (Helper.isNetworkAvailable(parentActivity))
            AsyncRequestData();
        else
            mHandler.sendEmptyMessage(0);

    }


    /**
     * Created with no Looper argument, so it runs on the thread that built the fragment; request
     * callbacks report here by message code, and every message first closes the refresh header.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.refreshComplete();
            }

            // 3 means posts were parsed, 0 means a failed or unparseable response, 1 means an
            // empty response body.
            switch (msg.what) {
                case 3:
                    mLoadableContainer.showContent();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                case 0:
                    mLoadableContainer.showFailed();
                    break;
                case 1:
                    mLoadableContainer.showEmpty();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * 请求数据
     */
    private void AsyncRequestData() {
        // Marks a request in flight and clears any earlier cancel record, so onPause and onResume
        // see only this request.
        requestPending = true;
        requestCancelled = false;
        RequestParams params = new RequestParams();
        // Fixed value, sent as is with every request.
        params.addQueryStringParameter("mzid", "0001");
        params.addQueryStringParameter("pg", String.valueOf(page));

        // The token is added only when logged in; without it the adapter still shows the login
        // prompt row whatever the response says.
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }

        // The handle is kept so onPause can cancel this request.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Cleared first so a pause after this point does not mark the request for
                // resending.
                requestPending = false;
                String jsonData = responseInfo.result;

                // An empty body shows the empty state and leaves posts and the footer unchanged.
                if (!TextUtils.isEmpty(jsonData)) {
                    try {
                        JSONObject json = new JSONObject(jsonData);
                        // Any status other than 1 shows the failed state without touching posts.
                        if (json.getInt("status") == 1) {

                            // Only a response that carries isFav updates it; the new value changes
                            // getCount and which rows get the prompt.
                            if (json.has("isFav"))
                                Datas.homeIsFav = json.getInt("isFav");

                            int num = json.getInt("nums");
                            // When nums is zero or less, totalPages and the footer state stay as
                            // they were.
                            if (num > 0) {
                                // Twenty posts per page: nums 45 gives 2.25, rounded up to 3
                                // pages; nums 40 gives exactly 2.
                                totalPages = (int) Math.ceil(num / 20.0f);
                                // loadMoreFinish takes emptyResult then hasMore: on the last page
                                // the footer stops offering more, otherwise it stays ready to
                                // load.
                                if (page >= totalPages) {

                                    mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                } else {

                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                }

                            }

                            // A refresh replaces the list; a load-more keeps it and appends.
                            if (!isAdd) {
                                posts.clear();
                            }

                            JSONArray array = json.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject dataObject = array.getJSONObject(i);
                                Post post = new Post();
                                // getString and getLong throw on a missing key, which ends parsing
                                // in the catch with the failed state; posts added earlier in this
                                // loop stay in the list.
                                post.setTid(dataObject.getString("tid"));
                                post.setFid(dataObject.getString("fid"));
                                post.setForumname(dataObject.getString("forumname"));
                                post.setAuthor(dataObject.getString("author"));
                                post.setAuthorid(dataObject.getString("authorid"));
                                // avator and tag are optional and read only when present; the
                                // other keys are required.
                                if (dataObject.has("avator"))
                                    post.setAvatar(dataObject.getString("avator"));
                                post.setSubject(dataObject.getString("subject"));
                                post.setDateline(dataObject.getString("dateline"));
                                post.setDbdateline(dataObject.getLong("dbdateline"));
                                if (dataObject.has("tag"))
                                    post.setTag(dataObject.getString("tag"));
                                post.setViews(dataObject.getString("views"));
                                post.setReplies(dataObject.getString("replies"));

                                // A JSON null reads through getString as the text "null", so that
                                // case is skipped; posts without covers keep null covers and later
                                // render as grid rows with no cells.
                                if (dataObject.has("covers") && dataObject.getString("covers") != null && !"null".equals(dataObject.getString("covers"))) {
                                    List<String> covers = new ArrayList<String>();
                                    JSONArray coversArray = dataObject.getJSONArray("covers");
                                    for (int j = 0; j < coversArray.length(); j++) {
                                        // Each cover element is stored as its string form.
                                        covers.add(coversArray.get(j).toString());
                                    }
                                    post.setCovers(covers);
                                }

                                posts.add(post);
                            }
                            // isFav and the posts decide the row types: the list is told before it
                            // lays out again.
                            mAdapter.notifyDataSetChanged();

                            // Message 3 switches the container to content and notifies the adapter
                            // once more from the handler.
                            mHandler.sendEmptyMessage(3);

                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON or a missing required key ends here and shows the failed
                        // state.
                        mHandler.sendEmptyMessage(0);
                    }
                } else {
                    mHandler.sendEmptyMessage(1);
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {

                requestPending = false;
                // Any transport failure shows the failed state; posts keep whatever they held
                // before.
                mHandler.sendEmptyMessage(0);

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }
        });
    }


    /**
     * Maps list rows to posts: position 0 is a pinned prompt row when the user is logged out
     * (login prompt) or logged in with homeIsFav 0 (follow prompt), and the posts follow at
     * position minus one; otherwise row n is post n.
     */
    class AttentionAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Type values must stay within 0 to getViewTypeCount minus one, because the list uses them
         * to pick recycled views.
         */
        public final static int ITEM_TYPE_HEAD = 0;
        public final static int ITEM_TYPE_FAV = 1;
        public final static int ITEM_TYPE_IMAGE = 2;
        public final static int ITEM_TYPE_GRIDVIEW = 3;

        /**
         * Holds the post bound by the latest getView call; click listeners do not use it and look
         * the post up again by position.
         */
        private Post post;

        /**
         * Built from parentActivity when the adapter is created, which initContentView does after
         * setting it.
         */
        private LayoutInflater mInflater = LayoutInflater.from(parentActivity);

        public AttentionAdapter() {
        }

        /**
         * For example, logged out with 5 posts gives 6 rows, as does logged in with homeIsFav 0;
         * logged in with any other homeIsFav gives 5.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (!mApp.getAccessTokenManager().isLogin()) {
                if (posts != null)
                    count = posts.size() + 1;
            } else {
                if (Datas.homeIsFav == 0) {
                    if (posts != null)
                        count = posts.size() + 1;
                } else {
                    if (posts != null)
                        count = posts.size();
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position) {

            // Indexes posts directly without the header shift, so callers pass position minus one
            // themselves when a prompt row is present.
            if (posts != null)
                return posts.get(position);

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder1 vh1 = null;
            ViewHolder2 vh2 = null;

            // The type decides both the layout and the holder class stored in the tag; the list
            // only hands back a convertView of the same type, so the tag casts below match.
            int type = getItemViewType(position);

            switch (type) {

                case ITEM_TYPE_IMAGE: {
                    if (convertView == null) {
                        vh1 = new ViewHolder1();
                        convertView = mInflater.inflate(R.layout.item_view1, null);
                        vh1.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                        vh1.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                        vh1.sItemAttentioned = (ImageView) convertView.findViewById(R.id.attentioned);
                        vh1.sItemReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
                        vh1.sItemLastUpdateTime = (TextView) convertView.findViewById(R.id.last_update_time);
                        vh1.sItemFrom = (TextView) convertView.findViewById(R.id.from);
                        vh1.sItemJian = (TextView) convertView.findViewById(R.id.jian);
                        vh1.sItemZan = (TextView) convertView.findViewById(R.id.zan);
                        vh1.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
                        vh1.sItemContent = (TextView) convertView.findViewById(R.id.content);
                        vh1.sItemImage = (ImageView) convertView.findViewById(R.id.item_image);
                        // The content line is hidden once at creation and never shown by this
                        // adapter.
                        Helper.hideView(vh1.sItemContent);
                        convertView.setTag(vh1);
                    } else {
                        vh1 = (ViewHolder1) convertView.getTag();
                    }

                    // Same index mapping as getCount: subtract one when a prompt row occupies
                    // position 0.
                    if (!mApp.getAccessTokenManager().isLogin()) {
                        post = posts.get(position - 1);
                    } else {
                        if (Datas.homeIsFav == 0) {
                            post = posts.get(position - 1);
                        } else {
                            post = posts.get(position);
                        }
                    }

                    if (!TextUtils.isEmpty(post.getAvatar())) {
                        ImageLoaderManager.displayImage(post.getAvatar(), vh1.sItemPortrait);
                    }
                    vh1.sItemAuthor.setText(post.getAuthor());
                    vh1.sItemReplyCount.setText(String.valueOf(post.getReplies()));
                    // Shown or hidden on every bind because a recycled view may still show the tag
                    // of an earlier post.
                    if (!TextUtils.isEmpty(post.getTag())) {
                        vh1.sItemJian.setText(post.getTag());
                        Helper.showView(vh1.sItemJian);
                    } else {
                        Helper.hideView(vh1.sItemJian);
                    }
                    vh1.sItemFrom.setText(post.getForumname());
                    vh1.sItemLastUpdateTime.setText(post.getDateline());
                    vh1.sItemSubject.setText(post.getSubject());
                    vh1.sItemReplyCount.setText(post.getReplies());

                    // getItemViewType gives IMAGE rows only to posts with exactly one cover, so
                    // the first entry is that cover.
                    List<String> pics = post.getCovers();
                    if (pics != null && pics.size() > 0)
                        ImageLoaderManager.displayImage(pics.get(0), vh1.sItemImage);

                    // A new listener is set on each bind; it captures the row position and
                    // re-reads the login state and homeIsFav when tapped to find the post's tid.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, PostActivity.class);

                            if (!mApp.getAccessTokenManager().isLogin()) {
                                intent.putExtra("tid", ((Post) getItem(position - 1)).getTid());
                            } else {
                                if (Datas.homeIsFav == 0) {
                                    intent.putExtra("tid", ((Post) getItem(position - 1)).getTid());
                                } else {
                                    intent.putExtra("tid", ((Post) getItem(position)).getTid());
                                }
                            }

                            startActivity(intent);
                        }
                    });
                    break;
                }
                case ITEM_TYPE_GRIDVIEW: {
                    if (convertView == null) {
                        vh2 = new ViewHolder2();
                        convertView = mInflater.inflate(R.layout.item_view2, null);
                        vh2.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                        vh2.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                        vh2.sItemAttentioned = (ImageView) convertView.findViewById(R.id.attentioned);
                        vh2.sItemReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
                        vh2.sItemLastUpdateTime = (TextView) convertView.findViewById(R.id.last_update_time);
                        vh2.sItemFrom = (TextView) convertView.findViewById(R.id.from);
                        vh2.sItemJian = (TextView) convertView.findViewById(R.id.jian);
                        vh2.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
                        vh2.sItemContent = (TextView) convertView.findViewById(R.id.content);
                        vh2.sItemGridView = (NoScrollGridView) convertView.findViewById(R.id.item_gridview);
                        // The grid is made non-clickable and disabled so the grid itself does not
                        // react to taps.
                        vh2.sItemGridView.setClickable(false);
                        vh2.sItemGridView.setPressed(false);
                        vh2.sItemGridView.setEnabled(false);
                        Helper.hideView(vh2.sItemContent);
                        convertView.setTag(vh2);
                    } else {
                        vh2 = (ViewHolder2) convertView.getTag();
                    }

                    if (!mApp.getAccessTokenManager().isLogin()) {
                        post = posts.get(position - 1);
                    } else {
                        if (Datas.homeIsFav == 0) {
                            post = posts.get(position - 1);
                        } else {
                            post = posts.get(position);
                        }
                    }

                    if (!TextUtils.isEmpty(post.getAvatar())) {
                        ImageLoaderManager.displayImage(post.getAvatar(), vh2.sItemPortrait);
                    }
                    vh2.sItemAuthor.setText(post.getAuthor());
                    vh2.sItemReplyCount.setText(String.valueOf(post.getReplies()));
                    if (!TextUtils.isEmpty(post.getTag())) {
                        vh2.sItemJian.setText(post.getTag());
                        Helper.showView(vh2.sItemJian);
                    } else {
                        Helper.hideView(vh2.sItemJian);
                    }
                    vh2.sItemFrom.setText(post.getForumname());
                    vh2.sItemLastUpdateTime.setText(post.getDateline());
                    vh2.sItemSubject.setText(post.getSubject());

                    List<String> picGrids = post.getCovers();
                    // A fresh ImageAdapter per bind; null covers give an empty grid because its
                    // count is then zero.
                    vh2.sItemGridView.setAdapter(new ImageAdapter(picGrids));

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, PostActivity.class);

                            if (!mApp.getAccessTokenManager().isLogin()) {
                                intent.putExtra("tid", ((Post) getItem(position - 1)).getTid());
                            } else {
                                if (Datas.homeIsFav == 0) {
                                    intent.putExtra("tid", ((Post) getItem(position - 1)).getTid());
                                } else {
                                    intent.putExtra("tid", ((Post) getItem(position)).getTid());
                                }
                            }

                            startActivity(intent);
                        }
                    });
                    break;
                }
                // Prompt rows ignore convertView and inflate a new view each time; tapping opens
                // the login screen.
                case ITEM_TYPE_HEAD:
                    convertView = mInflater.inflate(R.layout.warning_view2, null);
                    TextView tv = (TextView) convertView.findViewById(R.id.warning_text);
                    tv.setText(R.string.nologin);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    break;
                // Tapping the follow prompt switches the main activity to the forum tab.
                case ITEM_TYPE_FAV:
                    convertView = mInflater.inflate(R.layout.warning_view2, null);
                    tv = (TextView) convertView.findViewById(R.id.warning_text);
                    tv.setText(R.string.home_nofav);
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            parentActivity.check(R.id.tab_forum);
                        }
                    });
                    break;
            }

            return convertView;
        }

        /**
         * For example, logged out with row 3: post index 2 is checked, and one cover gives IMAGE,
         * while zero, null or several covers give GRIDVIEW.
         */
        @Override
        public int getItemViewType(int position) {

            int type = ITEM_TYPE_IMAGE;
            if (!mApp.getAccessTokenManager().isLogin()) {
                if (position == 0) {
                    type = ITEM_TYPE_HEAD;
                } else {
                    // Guards the post lookup; if the check fails the default IMAGE type is
                    // returned.
                    if (posts != null && posts.size() >= position - 1) {
                        List<String> pics = posts.get(position - 1).getCovers();
                        if (pics != null && pics.size() == 1) {
                            type = ITEM_TYPE_IMAGE;
                        } else {
                            type = ITEM_TYPE_GRIDVIEW;
                        }
                    }
                }
            } else {
                if (Datas.homeIsFav == 0) {
                    if (position == 0) {
                        type = ITEM_TYPE_FAV;
                    } else {
                        if (posts != null && posts.size() >= position - 1) {
                            List<String> pics = posts.get(position - 1).getCovers();
                            if (pics != null && pics.size() == 1) {
                                type = ITEM_TYPE_IMAGE;
                            } else {
                                type = ITEM_TYPE_GRIDVIEW;
                            }
                        }
                    }
                } else {
                    if (posts != null && posts.size() >= position) {
                        List<String> pics = posts.get(position).getCovers();
                        if (pics != null && pics.size() == 1) {
                            type = ITEM_TYPE_IMAGE;
                        } else {
                            type = ITEM_TYPE_GRIDVIEW;
                        }
                    }
                }
            }

            return type;
        }

        @Override
        public int getViewTypeCount() {
            // Four types, matching the constants 0 to 3.
            return 4;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only the prompt rows are pinned, so the list keeps them stuck at the top while the
            // posts scroll.
            return viewType == ITEM_TYPE_FAV || viewType == ITEM_TYPE_HEAD;
        }

        /**
         * Holds the views of a single-image row so a recycled row skips its findViewById calls.
         */
        class ViewHolder1 {
            CircleImageView sItemPortrait;
            TextView sItemAuthor;
            ImageView sItemAttentioned;
            TextView sItemReplyCount;
            TextView sItemLastUpdateTime;
            TextView sItemFrom;
            TextView sItemJian;
            TextView sItemZan;
            TextView sItemSubject;
            TextView sItemContent;
            ImageView sItemImage;
        }

        /**
         * Holds the views of a grid row; the grid takes a new adapter on every bind.
         */
        class ViewHolder2 {
            CircleImageView sItemPortrait;
            TextView sItemAuthor;
            ImageView sItemAttentioned;
            TextView sItemReplyCount;
            TextView sItemLastUpdateTime;
            TextView sItemFrom;
            TextView sItemJian;
            TextView sItemSubject;
            TextView sItemContent;
            NoScrollGridView sItemGridView;
        }

    }

    /**
     * Fills a grid row with one cell per cover URL of a post.
     */
    class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(parentActivity);
        private List<String> mPics;

        public ImageAdapter(List<String> pics) {
            this.mPics = pics;
        }

        @Override
        public int getCount() {
            // Null covers give zero cells, so getView is never called with a null list.
            return mPics != null ? mPics.size() : 0;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a new cell on every call instead of reusing convertView.
            View view = mInflater.inflate(R.layout.item_gridview_image, null);
            ImageView mImageView = (ImageView) view.findViewById(R.id.gridview_image);

            ImageLoaderManager.displayImage(mPics.get(position), mImageView);

            return view;
        }

    }

    /**
     * Cancels the in-flight request when leaving the screen; onResume resends it if one was
     * pending.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (httpHandler != null) {
            // Must be read before cancel, since it records whether the cancel interrupted a
            // request that had not yet answered.
            requestCancelled = requestPending;
            httpHandler.cancel();
        }
    }
}
