/*
 * Shows a paged list of forum threads sorted by hotness for one forum id, with pull-to-refresh and
 * automatic load-more. The first load, the retry click, a pull-down and reaching the list end each
 * set `page` and `isAdd` and then call AsyncRequestData. That request's callback parses the JSON
 * into Forum objects, replaces or extends the shared `forums` list, and posts a status code to
 * `mHandler`. The handler stops the refresh animation and then shows content, shows the empty
 * view, or reports a load-more error. ForumAdapter renders `forums`, and tapping a row opens
 * PostActivity for that thread.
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
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Category;
import com.allebex.forum.model.Forum;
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

public class ForumHotFragment extends BaseFragment {

    @ViewInject(R.id.list_view)
    private ListView mListView;
    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

    private ForumAdapter mAdapter;
    private View view;
    private ForumActivity parentActivity;
    /**
     * Written by the request callback and read by ForumAdapter. It is cleared only when a response
     * arrives for a non-append request, so `notifyDataSetChanged` must follow each change.
     */
    private List<Forum> forums = new ArrayList<>();

    /**
     * 1-based page number sent as `pg`. It is raised before a load-more request and lowered again
     * if that request fails.
     */
    private int page = 1;
    /**
     * Derived from the response's `nums` at 20 threads per page. It stays at its last value when
     * `nums` is zero or less.
     */
    private int totalPages = 1;
    /**
     * True while the pending request appends a further page. False when it replaces the list from
     * page 1.
     */
    private boolean isAdd = false;
    private boolean noMoreDatas = false;

    private static ForumHotFragment mFragment;
    private Category mCategory;

    /**
     * An explicit forum id. When it is 0, the id is taken from `mCategory` instead.
     */
    private int fid;

    public ForumHotFragment() {
    }

    /**
     * Also stores both values in the arguments bundle, so onCreate can restore them when the
     * system recreates the fragment through the no-argument constructor.
     */
    public ForumHotFragment(Category pCategory, int pFid) {
        mCategory = pCategory;
        fid = pFid;
        Bundle args = new Bundle();
        args.putSerializable("category", pCategory);
        args.putInt("fid", pFid);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the no-argument constructor has no arguments, which leaves
        // `mCategory` null and `fid` 0.
        if (getArguments() != null) {
            mCategory = (Category) getArguments().getSerializable("category");
            fid = getArguments().getInt("fid");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //下拉刷新
        if (Datas.needForumFresh) {
            // `autoRefresh` runs `onRefreshBegin` below, which reloads page 1 in replace mode. The
            // flag is cleared so that only one refresh happens per request.
            mPtrFrameLayout.autoRefresh();
            Datas.needForumFresh = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_forum_hot_list, container, false);
        ViewUtils.inject(this, view);
        initContentView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 结束未完成的请求
        if (null != httpHandler) {
            // Cancels the request that is still in flight when the fragment is destroyed.
            httpHandler.cancel();
        }
    }

    private void initContentView(View v) {

        // Assumes the host activity is a ForumActivity. It is used as the Context for network
        // checks, inflation and intents.
        parentActivity = (ForumActivity) getActivity();

        // 设置点击事件，如果加载失败，点击可再次加载
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(parentActivity)) {
                    // Retries with the current `page` and `isAdd` values.
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });

        // 设置下拉刷新
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull-down only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (Helper.isNetworkAvailable(parentActivity)) {
                    // A refresh always restarts from page 1 and replaces the list rather than
                    // appending to it.
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    // Without a network connection no request is sent, so the pull animation is
                    // closed here.
                    mPtrFrameLayout.refreshComplete();
                }
            }
        });

        // 加载更多
        mLoadMoreListViewContainer.useDefaultFooter();

        mAdapter = new ForumAdapter();
        mListView.setAdapter(mAdapter);

        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                if (Helper.isNetworkAvailable(parentActivity)) {
                    // Example: with `totalPages` at 3 and `page` at 2, page 3 is requested. With
                    // `page` already at 3, the footer is told the result is not empty and there
                    // are no more pages.
                    if (page < totalPages) {
                        page += 1;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // No request is made and `page` is not raised, so the next load-more tries the
                    // same page again.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }
            }
        });

        // 第一次加载
        if (Helper.isNetworkAvailable(parentActivity)) {
            mLoadableContainer.showLoading();
            AsyncRequestData();
        } else {
            // Offline at first load, code 0 with `isAdd` false shows the empty view. Tapping it
            // then retries through the click listener above.
            mHandler.sendEmptyMessage(0);
        }

    }

    // 在全局范围新建一个 handler 类，关联其所在线程的 Looper。默认构造函数即为当前线程。
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 停止刷新
            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.refreshComplete();
            }
            // 更新状态
            switch (msg.what) {
                case 0: // 加载失败
                    if (!isAdd) {
                        mLoadableContainer.showEmpty();
                    } else {
                        // Undoes the increment made in `onLoadMore`, so the next load-more
                        // requests the failed page again.
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                case 1: // 数据为空
                    if (!isAdd) {
                        mLoadableContainer.showEmpty();
                    } else {
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                case 3: // 加载成功
                    // Success for an append also lands here. The footer state was already set in
                    // the callback, so only the list is refreshed.
                    mLoadableContainer.showContent();
                    if (null != mAdapter) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }
        }
    };

    /**
     * 获取数据填充到适配器
     */
    private void AsyncRequestData() {
        RequestParams params = new RequestParams();

        params.addQueryStringParameter("mzid", "0009");
        // A `fid` of 0 with no category still sends `fid` as 0.
        if(fid == 0 && mCategory != null) {
            params.addQueryStringParameter("fid", String.valueOf(mCategory.getFid()));
        }else {
            params.addQueryStringParameter("fid", String.valueOf(fid));
        }
        params.addQueryStringParameter("sortby", "hot");
        params.addQueryStringParameter("pg", String.valueOf(page));
        // The access token is added only for a logged-in user.
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }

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
                        String response = responseInfo.result;
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int status = json.getInt("status");

                                // Any status other than 1 is handled as a failure below.
                                if (status == 1) {
                                    int num = json.getInt("nums");
                                    if (num > 0) {
                                        // Example: `nums` 45 gives 45 / 20 = 2.25, rounded up to 3
                                        // pages. The float division is what keeps the partial last
                                        // page from being dropped.
                                        float t = (float) num / 20;
                                        totalPages = (int) Math.ceil(t);
                                        // On the last page, the footer is told there is no more
                                        // data. Otherwise it stays ready for auto load-more.
                                        if(page >= totalPages){
                                            mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                        }else{
                                            mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                        }
                                    }
                                    // Items are collected into a separate list first, so a
                                    // JSONException midway leaves `forums` untouched.
                                    List<Forum> parsed = new ArrayList<>();
                                    JSONArray array = json.getJSONArray("list");

                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject dataObject = array.getJSONObject(i);
                                        Forum forum = new Forum();
                                        // Every field is read with the throwing `get` methods, so
                                        // a missing or mistyped field in any item rejects the
                                        // whole page.
                                        forum.setTid(dataObject.getInt("tid"));
                                        forum.setReadperm(dataObject.getInt("readperm"));
                                        forum.setSubject(dataObject.getString("subject"));
                                        forum.setAuthorid(dataObject.getInt("authorid"));
                                        forum.setAuthor(dataObject.getString("author"));
                                        forum.setAvatar(dataObject.getString("avatar"));
                                        forum.setDateline(dataObject.getString("dateline"));
                                        forum.setLastpost(dataObject.getString("lastpost"));
                                        forum.setDbdateline(dataObject.getString("dbdateline"));
                                        forum.setDblastpost(dataObject.getString("dblastpost"));
                                        forum.setViews(dataObject.getInt("views"));
                                        forum.setReplies(dataObject.getInt("replies"));
                                        forum.setIsPic(dataObject.getInt("isPic"));
                                        forum.setIsRecommend(dataObject.getInt("isRecommend"));
                                        forum.setIsAgree(dataObject.getInt("isAgree"));
                                        forum.setIsHot(dataObject.getInt("isHot"));
                                        forum.setIsUse(dataObject.getInt("isUse"));
                                        forum.setIsNew(dataObject.getInt("isNew"));
                                        forum.setIsDigest(dataObject.getInt("isDigest"));

                                        parsed.add(forum);
                                    }
                                    // On page 1 (refresh or first load) the old threads are
                                    // dropped. On a load-more the new page is appended.
                                    if (!isAdd) {
                                        forums.clear();
                                    }
                                    forums.addAll(parsed);
                                    mHandler.sendEmptyMessage(3);
                                } else {
                                    mHandler.sendEmptyMessage(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // An empty body is code 1. It shows the empty view, or for a load-more
                            // rolls `page` back.
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A transport failure follows the same path as a bad status.
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    /**
     * 适配器
     */
    class ForumAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ForumAdapter() {
            this.mInflater = LayoutInflater.from(parentActivity);
        }

        @Override
        public int getCount() {
            // Row count comes straight from the shared list, so rows appear only after the handler
            // calls `notifyDataSetChanged`.
            return forums != null ? forums.size() : 0;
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
            ViewHolder holder;
            // Inflates a row and caches its child views only when no recycled row is passed in.
            // Recycled rows reuse the holder stored in their tag.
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

            // Assumes `position` is below `forums.size()`, which holds while every change to
            // `forums` is followed by `notifyDataSetChanged`.
            final Forum forum = forums.get(position);
            // Each flag equal to 1 shows its badge and any other value hides it. Both branches are
            // needed because a recycled row keeps the previous thread's visibility.
            if (forum.getIsHot() == 1) {
                Helper.showView(holder.sItemIconHot);
            } else {
                Helper.hideView(holder.sItemIconHot);
            }
            if (forum.getIsUse() == 1) {
                Helper.showView(holder.sItemIconCai);
            } else {
                Helper.hideView(holder.sItemIconCai);
            }
            if (forum.getIsRecommend() == 1) {
                Helper.showView(holder.sItemIconJian);
            } else {
                Helper.hideView(holder.sItemIconJian);
            }
            if (forum.getIsDigest() == 1) {
                Helper.showView(holder.sItemIconAddPoint);
            } else {
                Helper.hideView(holder.sItemIconAddPoint);
            }
            if (forum.getIsAgree() == 1) {
                Helper.showView(holder.sItemIconEssence);
            } else {
                Helper.hideView(holder.sItemIconEssence);
            }
            if (forum.getIsPic() == 1) {
                Helper.showView(holder.sItemIsPic);
            } else {
                Helper.hideView(holder.sItemIsPic);
            }
            holder.sItemSubject.setText(forum.getSubject());
            if (forum.getIsNew() == 1) {
                Helper.showView(holder.sItemIsNew);
            } else {
                Helper.hideView(holder.sItemIsNew);
            }
            holder.sItemAuthor.setText(forum.getAuthor());
            holder.sItemTime.setText(forum.getDateline());
            holder.sItemReplyCount.setText(String.valueOf(forum.getReplies()));

            // A fresh listener is set on each bind, so a recycled row opens the thread now shown
            // in it rather than the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, PostActivity.class);
                    // The thread id is passed as a String extra under "tid".
                    intent.putExtra("tid", String.valueOf(forum.getTid()));
                    startActivity(intent);
                }
            });
            return convertView;
        }

        /**
         * Holds the row's child views so repeat binds skip the `findViewById` lookups.
         */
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
