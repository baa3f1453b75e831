/*
 * Fetches a paged list of forum posts from a remote endpoint and shows them in a list with
 * pull-to-refresh and automatic load-more; tapping a row opens PostActivity for that post.
 * initContent wires the listeners and starts the first load, and AsyncRequestData sends a request
 * for the current page. The request callback parses the reply into mPosts and posts a result code
 * to mHandler, which then updates the loading container, the load-more footer and the adapter. The
 * shared fields page, totalPages and isAdd decide whether a reply replaces or extends the list,
 * and whether another page may be requested.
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
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.Post;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;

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

public class MyFavsActivity extends BaseActivity {
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    @ViewInject(R.id.list_view)
    private ListView mListView;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    private MyFavsAdapter mAdapter;

    private String tid;
    private boolean isFresh = false;
    /**
     * One-based page number sent as the pg parameter; raised before a load-more request and
     * lowered again if that request fails.
     */
    private int page = 1;
    /**
     * Recomputed from the reply's item count; load-more only requests a new page while page is
     * below it.
     */
    private int totalPages = 1;
    /**
     * False for the first load and for pull-to-refresh, so the reply replaces mPosts; true for
     * load-more, so the reply is appended.
     */
    private boolean isAdd = false;
    private boolean noMoreDatas = false;
    /**
     * Backing list that the adapter reads directly; it is cleared only when a page-1 style load
     * succeeds.
     */
    private List<Post> mPosts = new ArrayList<Post>();
    @ViewInject(R.id.title)
    private TextView mTopbarTitle;
    /**
     * Created without a Looper, so it binds to the thread constructing the activity, and all view
     * updates for a reply happen in handleMessage.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Released on every message so the pull header never stays spinning, whatever the
            // outcome.
            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.refreshComplete();
            }
            switch (msg.what) {
                // Code 0 means a failed request or a bad reply; code 1 means an empty body, and
                // both are handled the same way.
                case 0:
                    if (!isAdd) {
                        mLoadableContainer.showEmpty();
                    } else {
                        // Undoes the increment made in onLoadMore, so a retry asks for the same
                        // page again: for example page goes 2 to 3, fails, and returns to 2.
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                case 1:
                    if (!isAdd) {
                        mLoadableContainer.showEmpty();
                    } else {
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                // Code 3 is sent only after a reply has been parsed into mPosts.
                case 3:
                    mLoadableContainer.showContent();
                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favor);
        ViewUtils.inject(this);
        mTopbarTitle.setText(R.string.myfavs);
        initContent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // httpHandler holds only the most recently started request, so only that request is
        // cancelled.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    /**
     * Listeners and the adapter are set up before the first request is sent, so its reply already
     * has a footer and list to update.
     */
    private void initContent() {
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

            @Override
            public void onClick() {
                // Tapping the empty or failed state retries the current page with the current
                // isAdd value.
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(MyFavsActivity.this)) {
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });

        // pull to refresh
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Tests mListView rather than the content view, so a pull only starts refreshing
                // when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (Helper.isNetworkAvailable(MyFavsActivity.this)) {
                    // A refresh always restarts at page 1 and replaces the list.
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    mPtrFrameLayout.refreshComplete();
                }
            }
        });

        mLoadMoreListViewContainer.useDefaultFooter();
        mAdapter = new MyFavsAdapter();
        mListView.setAdapter(mAdapter);
        // load more
        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer frame) {
                if (Helper.isNetworkAvailable(MyFavsActivity.this)) {
                    // Example: with totalPages 3, load-more runs from page 1 to 2 and then to 3,
                    // after which the else branch ends loading.
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // The pull header is released here as well, since this path sends no handler
                    // message.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }

            }
        });

        if (Helper.isNetworkAvailable(this)) {
            mLoadableContainer.showLoading();
            AsyncRequestData();
        } else {
            // Offline at start: isAdd is still false, so message 0 shows the empty state instead
            // of loading.
            mHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Takes a View so it matches the signature an XML onClick attribute needs.
     */
    public void finish(View view) {
        finish();
    }

    /**
     * Sends one request for the current page and tid; the reply is always reported through
     * mHandler, never by touching views directly.
     */
    private void AsyncRequestData() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0048");
        // The token parameter is added only for a logged-in user.
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }

        params.addQueryStringParameter("tid", String.valueOf(tid));
        params.addQueryStringParameter("pg", String.valueOf(page));
        // The returned handler replaces the previous one, so onDestroy can cancel only this latest
        // request.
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
                if (!TextUtils.isEmpty(response)) {
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        // Only checks that the key is present: getString throws if message is
                        // missing, which sends the reply to the catch block.
                        json.getString("message");
                        int status = json.getInt("status");
                        // Any status other than 1 is treated as a failure and reported with code
                        // 0.
                        if (status == 1) {
                            int nums = json.getInt("nums");
                            if (nums > 0) {
                                // Twenty items per page, rounded up: nums 41 gives 2.05, so 3
                                // pages, and nums 40 gives exactly 2. When nums is 0 or less,
                                // totalPages keeps its previous value.
                                totalPages = (int) Math.ceil(nums / 20f);
                                if (page == totalPages) {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                }
                            }
                            // Cleared only after the status check passes, so a failed refresh
                            // leaves the old posts on screen.
                            if (!isAdd) {
                                mPosts.clear();
                            }
                            JSONArray array = json.getJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject dataObject = array.getJSONObject(i);
                                Post post = new Post();
                                post.setTid(dataObject.getString("tid"));
                                post.setFid(dataObject.getString("fid"));
                                post.setForumname(dataObject.getString("forumname"));
                                post.setSubject(dataObject.getString("subject"));
                                post.setAuthorid(dataObject.getString("authorid"));
                                post.setAuthor(dataObject.getString("author"));
                                post.setDateline(dataObject.getString("dateline"));
                                post.setDbdateline(dataObject.getLong("dbdateline"));
                                post.setViews(dataObject.getString("views"));
                                post.setReplies(dataObject.getString("replies"));
                                if (dataObject.has("covers")) {
                                    // The covers key may hold JSON null, which getString returns
                                    // as the text "null", so it is skipped rather than read as an
                                    // array.
                                    if (dataObject.getString("covers") != null && !"null".equalsIgnoreCase(dataObject.getString("covers"))) {
                                        JSONArray coversArray = dataObject.getJSONArray("covers");
                                        List<String> covers = new ArrayList<String>();
                                        for (int j = 0; j < coversArray.length(); j++) {
                                            covers.add(coversArray.getString(j));
                                        }
                                        post.setCovers(covers);
                                    }
                                }
                                mPosts.add(post);
                            }
                            mHandler.sendEmptyMessage(3);
                        } else {
                            mHandler.sendEmptyMessage(0);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);
                    }
                } else {
                    // An empty body leads to code 1 rather than code 0, with the same effect on
                    // screen.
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
     * Row adapter over the activity's mPosts; one row per post.
     */
    class MyFavsAdapter extends BaseAdapter {

        public static final int ITEM_TYPE_HEAD = 0;
        public static final int ITEM_TYPE_CONTENT = 1;
        public static final int ITEM_TYPE_LIST = 2;

        private LayoutInflater mInflater;

        public MyFavsAdapter() {
            mInflater = LayoutInflater.from(MyFavsActivity.this);
        }

        @Override
        public int getCount() {
            return mPosts != null ? mPosts.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the Post, so callers must read mPosts themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // New rows cache their child views in a ViewHolder set as the tag, and recycled rows
            // read it back, which avoids a findViewById for each bind.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_forum_list, null);
                holder.sItemIconJian = (TextView) convertView.findViewById(R.id.icon_jian);
                holder.sItemIconAddPoint = (TextView) convertView.findViewById(R.id.icon_add_point);
                holder.sItemIconCai = (TextView) convertView.findViewById(R.id.icon_cai);
                holder.sItemIconHot = (TextView) convertView.findViewById(R.id.icon_hot);
                holder.sItemIconEssence = (TextView) convertView.findViewById(R.id.icon_essence);
                holder.sItemIsPic = (ImageView) convertView.findViewById(R.id.isPic);
                holder.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
                holder.sItemIsNew = (TextView) convertView.findViewById(R.id.isNew);
                holder.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
                holder.sItemReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Post post = mPosts.get(position);
            // The picture marker shows only when the post has at least one cover.
            if (post.getCovers() != null && post.getCovers().size() > 0) {
                Helper.showView(holder.sItemIsPic);
            } else {
                Helper.hideView(holder.sItemIsPic);
            }
            holder.sItemSubject.setText(post.getSubject());
            holder.sItemAuthor.setText(post.getAuthor());
            holder.sItemReplyCount.setText(String.valueOf(post.getReplies()));
            // The listener is reset on every bind because recycled rows would otherwise open the
            // post they showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MyFavsActivity.this, PostActivity.class);
                    intent.putExtra("tid", String.valueOf(post.getTid()));
                    startActivity(intent);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView sItemIconJian;
            TextView sItemIconAddPoint;
            TextView sItemIconCai;
            TextView sItemIconHot;
            TextView sItemIconEssence;
            ImageView sItemIsPic;
            TextView sItemSubject;
            TextView sItemIsNew;
            TextView sItemAuthor;
            TextView sItemTime;
            TextView sItemReplyCount;
        }
    }

}
