/*
 * Shows a paged, pull-to-refresh list of forum topics sorted by newest, fetched over HTTP and
 * drawn with one of two row layouts chosen by how many covers a topic has. Every fetch goes
 * through AsyncRequestData, whose callback parses the JSON into the shared topics list and posts a
 * numeric outcome code to mHandler. The handler then switches the LoadableContainer state, stops
 * the refresh spinner and redraws the adapter. The page and isAdd fields must be set before each
 * fetch: pull-to-refresh resets to page 1 and replaces the list, load-more advances the page and
 * appends, and the retry click reissues the current page. onPause cancels a pending request and
 * onResume reissues it, while static flags in Datas let other screens ask for a reload or a redraw
 * when this fragment comes back.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Forum;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.NoScrollGridView;
import com.allebex.forum.widget.dialog.AlertDialog;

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
 * Must sit inside a DiscoverFragment, because the share and like buttons cast getParentFragment()
 * to that type before delegating to it.
 */
public class DiscoverFragmentNew extends BaseFragment {
    private View view;
    public static final int REQUEST_TOPIC_PUBLIC_VIEW = 61;

    @ViewInject(R.id.list_view)
    private ListView mListView;
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

    /**
     * Backing list for DiscoverAdapter. The network callback clears it for a replacing fetch and
     * appends to it on load-more, and it does so before mHandler asks the adapter to redraw.
     */
    private List<Forum> topics = new ArrayList<Forum>();
    private DiscoverAdapter mAdapter;
    private MainActivity parentActivity;

    /**
     * Returns a new instance on every call.
     */
    public static DiscoverFragmentNew newInstance() {
        return new DiscoverFragmentNew();
    }

    /**
     * 1-based page number sent as the pg parameter. Load-more increments it before the request,
     * and mHandler decrements it again if that append fails, so a retry asks for the same page.
     */
    private int page = 1;
    /**
     * Derived from the server's nums count at 20 topics per page. It keeps its last value when
     * nums is zero or negative, and it starts at 1 so load-more does nothing before the first
     * response.
     */
    private int totalPages = 1;
    /**
     * True for load-more, which appends the response to topics, and false for a fetch that
     * replaces them. mHandler also reads it to decide whether a failure goes to the list footer or
     * to the full-screen error.
     */
    private boolean isAdd = false;
    private boolean noMoreDatas = false;
    /**
     * True from the moment a request is sent until mHandler handles its outcome; onPause cancels
     * only while it is set.
     */
    private boolean requestPending = false;
    /**
     * Set when onPause cancels an in-flight request, so that onResume sends it again.
     */
    private boolean requestCancelled = false;

    /**
     * Stretches the image exactly to the view's bounds; used only for the single-cover row.
     */
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(
                R.layout.fragment_discover_fragment, container, false);
        // Injection has to happen before initContent, which uses the @ViewInject fields straight
        // away.
        ViewUtils.inject(this, view);
        options = new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        initContent(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled request never reaches mHandler, so requestPending stays true and
        // requestCancelled records that the fetch must be repeated.
        if (httpHandler != null && requestPending) {
            httpHandler.cancel();
            requestCancelled = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reissues the request that onPause cancelled. If a reload was also asked for meanwhile,
        // the fetch becomes a fresh page-1 replace, and clearing needTopicFresh here stops the
        // next block from starting a second refresh.
        if (requestCancelled) {
            requestCancelled = false;
            if (Datas.needTopicFresh) {
                page = 1;
                isAdd = false;
                Datas.needTopicFresh = false;
            }
            AsyncRequestData();
        }
        // Otherwise a pending reload starts the pull-to-refresh animation, whose onRefreshBegin
        // fetches page 1 with isAdd false.
        if (Datas.needTopicFresh) {
            mPtrFrameLayout.autoRefresh();
            Datas.needTopicFresh = false;
        }
        // Set by comment() before it opens the reply screen. The list is redrawn once on return,
        // then the marker is cleared so this runs only once.
        if (Datas.commentNewTopic != null) {
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
            Datas.commentNewTopic = null;
        }
    }

    private void initContent(View v) {
        // Throws ClassCastException if the fragment is attached to any activity other than a
        // MainActivity.
        parentActivity = (MainActivity) getActivity();

        // Retry action for the full-screen failed state: it shows the loader, then refetches the
        // current page, or falls straight back to failed when offline.
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(parentActivity)) {
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });

        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Checks the list view itself rather than the content view passed in, so a pull
                // only starts a refresh when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always restarts from page 1 and replaces the list. Offline, the
                // spinner is stopped at once, because no response will arrive to stop it.
                if (Helper.isNetworkAvailable(parentActivity)) {
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    mPtrFrameLayout.refreshComplete();
                }
            }
        });

        mLoadMoreListViewContainer.useDefaultFooter();
        mAdapter = new DiscoverAdapter();
        mListView.setAdapter(mAdapter);
        // Load-more fetches only while pages remain. With totalPages 3, pages 2 and 3 are
        // requested; at page 3 the footer is told that nothing more is available.
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                if (Helper.isNetworkAvailable(parentActivity)) {
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // Offline, the footer shows an error with code -1. page is left unchanged,
                    // since it is incremented only on the online path.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }
            }
        });
        // First load on creation. Offline, the full-screen failed state is shown so the user can
        // retry through the click listener above.
        if (Helper.isNetworkAvailable(parentActivity)) {
            AsyncRequestData();
        } else {
            mLoadableContainer.showFailed();
        }
    }

    /**
     * Builds the query for the current page and sends it. The callback reports one of three
     * outcomes to mHandler: 3 after topics is updated, 1 for an empty body, and 0 for a status
     * other than 1, a parse error or a transport failure. page and isAdd are read when the
     * response arrives, not when the request is sent, so both must already hold the values meant
     * for this request.
     */
    private void AsyncRequestData() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0023");
        // The token is added only for a logged-in user; anonymous requests go without it.
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }
        params.addQueryStringParameter("sortby", "new");
        params.addQueryStringParameter("pg", String.valueOf(page));
        params.addQueryStringParameter("typeid", "");
        // Set before sending, so onPause can cancel the request if the fragment pauses before
        // mHandler runs.
        requestPending = true;

        // The returned handle is kept so that onPause can cancel this call.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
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
                        // Any status other than 1 counts as a failure and sends message 0.
                        if (json.getInt("status") == 1) {
                            int num = json.getInt("nums");
                            if (num > 0) {
                                // Page count is the total item count at 20 per page, rounded up.
                                // nums 45 gives 45 / 20.0 = 2.25, so 3 pages; on page 3 the footer
                                // reports no more data, while on pages 1 and 2 it reports more to
                                // load.
                                totalPages = (int) Math.ceil(num / (float) 20);
                                if (page >= totalPages) {
                                    mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                } else {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                }
                            }
                            // A replacing fetch clears the list only here, after a successful
                            // status, so a failed refresh leaves the old list on screen.
                            if (!isAdd) {
                                topics.clear();
                            }
                            // Each listed field is required. A missing key or a wrong type throws
                            // JSONException and ends in message 0, and any topics added before
                            // that point stay in the list.
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject dataObject = array.getJSONObject(i);
                                Forum forum = new Forum();
                                forum.setTid(dataObject.getInt("tid"));
                                forum.setReadperm(dataObject.getInt("readperm"));
                                forum.setSubject(dataObject.getString("subject"));
                                forum.setAuthorid(dataObject.getInt("authorid"));
                                forum.setTypeName(dataObject.getString("typeName"));
                                forum.setTypeId(dataObject.getInt("typeid"));
                                forum.setAuthor(dataObject.getString("author"));
                                forum.setAvatar(dataObject.getString("avatar"));
                                forum.setDateline(dataObject.getString("dateline"));
                                forum.setLastpost(dataObject.getString("lastpost"));
                                forum.setDbdateline(dataObject.getString("dbdateline"));
                                forum.setDblastpost(dataObject.getString("dblastpost"));
                                forum.setRecommend_add(dataObject.getInt("recommend_add"));
                                forum.setViews(dataObject.getInt("views"));
                                forum.setReplies(dataObject.getInt("replies"));
                                forum.setIsPic(dataObject.getInt("isPic"));
                                forum.setIsRecommend(dataObject.getInt("isRecommend"));
                                forum.setIsAgree(dataObject.getInt("isAgree"));
                                forum.setIsHot(dataObject.getInt("isHot"));
                                forum.setIsUse(dataObject.getInt("isUse"));
                                forum.setIsNew(dataObject.getInt("isNew"));
                                forum.setIsDigest(dataObject.getInt("isDigest"));
                                // covers is optional. If the key is absent, or it holds a JSON
                                // null (which getString returns as the text null), the topic's
                                // covers stay unset, and getItemViewType then picks the grid
                                // layout.
                                if (dataObject.has("covers") && dataObject.getString("covers") != null && !"null".equals(dataObject.getString("covers"))) {
                                    JSONArray coversArray = dataObject.getJSONArray("covers");
                                    List<String> covers = new ArrayList<String>();
                                    for (int j = 0; j < coversArray.length(); j++) {
                                        covers.add(coversArray.getString(j));
                                    }
                                    forum.setCovers(covers);
                                }
                                topics.add(forum);
                            }
                            // Message 3 is sent even when the list is empty, so an empty page
                            // shows the content view rather than the empty state.
                            mHandler.sendEmptyMessage(3);
                        } else {
                            mHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);
                    }
                } else {
                    // Only an empty response body leads to the empty state.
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
     * Draws each topic with one of two row layouts and wires its share, like, comment, category
     * and row clicks.
     */
    class DiscoverAdapter extends BaseAdapter {
        public static final int ITEM_TYPE_IMAGE = 0;
        public static final int ITEM_TYPE_GRIDVIEW = 1;
        private LayoutInflater mInflater;
        public DiscoverAdapter() {
            mInflater = LayoutInflater.from(parentActivity);
        }
        @Override
        public int getCount() {
            return topics != null ? topics.size() : 0;
        }
        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the topic; the code here reads topics
            // directly.
            return position;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Only the holder that matches the row type gets filled; the other stays null.
            ViewHolder1 holder1 = null;
            ViewHolder2 holder2 = null;
            int type = getItemViewType(position);
            // The topic is looked up before the switch, so both layouts bind and capture the same
            // object.
            final Forum topic = topics.get(position);
            switch (type) {
                case ITEM_TYPE_IMAGE:
                    // A recycled convertView always has the same layout as this row, because
                    // getViewTypeCount reports two types, so the tag cast gets the matching
                    // holder.
                    if (convertView == null) {
                        holder1 = new ViewHolder1();
                        convertView = mInflater.inflate(R.layout.item_descover_view1, null);
                        holder1.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                        holder1.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                        holder1.sItemPostTime = (TextView) convertView.findViewById(R.id.post_time);
                        holder1.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
                        holder1.sItemImage = (ImageView) convertView.findViewById(R.id.item_image);
                        holder1.sItemType = (TextView) convertView.findViewById(R.id.type_name);
                        holder1.sItemShare = (LinearLayout) convertView.findViewById(R.id.share);
                        holder1.sItemComment = (LinearLayout) convertView.findViewById(R.id.comment);
                        holder1.sItemCommentCount = (TextView) convertView.findViewById(R.id.comment_count);
                        holder1.sItemZan = (LinearLayout) convertView.findViewById(R.id.zan);
                        holder1.sItemZanIv = (ImageView) convertView.findViewById(R.id.iv_descover_zan);
                        holder1.sitemZanCount = (TextView) convertView.findViewById(R.id.zan_count);
                        convertView.setTag(holder1);
                    } else {
                        holder1 = (ViewHolder1) convertView.getTag();
                    }                          
                    if (!TextUtils.isEmpty(topic.getAvatar())) {
                        ImageLoaderManager.displayImage(topic.getAvatar(), holder1.sItemPortrait);
                    }
                    holder1.sItemAuthor.setText(topic.getAuthor());
                    holder1.sItemPostTime.setText(topic.getLastpost());   
                    holder1.sItemSubject.setText(topic.getSubject());
                    holder1.sItemType.setText(topic.getTypeName());
                    // Listeners are set again on every bind because rows are recycled. This one
                    // and the row click look the topic up by the captured position when clicked,
                    // while share, like and comment keep the Forum object captured at bind time.
                    holder1.sItemType.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, TopicListActivity.class);
                            // Opens the topic list filtered by this topic's category id and name.
                            intent.putExtra("typeid", topics.get(position).getTypeId());
                            intent.putExtra("typename", topics.get(position).getTypeName());
                            startActivity(intent);
                        }
                    });
                    // This layout shows only the first cover, stretched by options; without covers
                    // the image view is hidden.
                    if (topic.getCovers() != null && topic.getCovers().size() > 0) {
                        ImageLoaderManager.displayImage(topic.getCovers().get(0), holder1.sItemImage, options);   
                        Helper.showView(holder1.sItemImage);
                    } else {
                        Helper.hideView(holder1.sItemImage);
                    }
                    holder1.sItemCommentCount.setText(String.valueOf(topic.getReplies()));
                    holder1.sitemZanCount.setText(String.valueOf(topic.getRecommend_add()));
                    // isRecommend 1 selects the checked like icon; any other value selects the
                    // plain one.
                    if (topic.getIsRecommend() == 1) {
                        holder1.sItemZanIv.setImageResource(R.drawable.ic_post_zan_checked);
                    } else {
                        holder1.sItemZanIv.setImageResource(R.drawable.ic_descover_zan);
                    }
                    // Share and like are passed to the parent DiscoverFragment through a cast of
                    // getParentFragment(); the like call is also given mAdapter.
                    holder1.sItemShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((DiscoverFragment)getParentFragment()).showShareDialog(topic);
                        }
                    });
                    holder1.sItemZan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((DiscoverFragment)getParentFragment()).zan(topic, 0, mAdapter);
                        }
                    });
                    holder1.sItemComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            comment(topic);
                        }
                    });
                    // The detail screen receives only the topic id, as the tid extra.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, TopicDetailActivity.class);
                            intent.putExtra("tid", topics.get(position).getTid());
                            startActivity(intent);
                        }
                    });                    
                    break;
                case ITEM_TYPE_GRIDVIEW:
                    if (convertView == null) {
                        holder2 = new ViewHolder2();
                        convertView = mInflater.inflate(R.layout.item_descover_view2, null);
                        holder2.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
                        holder2.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
                        holder2.sItemPostTime = (TextView) convertView.findViewById(R.id.post_time);
                        holder2.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
                        holder2.sItemGridView = (NoScrollGridView) convertView.findViewById(R.id.item_gridview);
                        holder2.sItemType = (TextView) convertView.findViewById(R.id.type_name);
                        holder2.sItemShare = (LinearLayout) convertView.findViewById(R.id.share);
                        holder2.sItemComment = (LinearLayout) convertView.findViewById(R.id.comment);
                        holder2.sItemCommentCount = (TextView) convertView.findViewById(R.id.comment_count);
                        holder2.sItemZan = (LinearLayout) convertView.findViewById(R.id.zan);
                        holder2.sItemZanIv = (ImageView) convertView.findViewById(R.id.iv_descover_zan);
                        holder2.sitemZanCount = (TextView) convertView.findViewById(R.id.zan_count);
                        
                        // 解决GridView会自动获取焦点问题
                        holder2.sItemGridView.setClickable(false);
                        holder2.sItemGridView.setPressed(false);
                        holder2.sItemGridView.setEnabled(false);
                        convertView.setTag(holder2);
                    } else {
                        holder2 = (ViewHolder2) convertView.getTag();
                    }                          
                    if (!TextUtils.isEmpty(topic.getAvatar())) {
                        ImageLoaderManager.displayImage(topic.getAvatar(), holder2.sItemPortrait);
                    }
                    holder2.sItemAuthor.setText(topic.getAuthor());
                    holder2.sItemPostTime.setText(topic.getLastpost());                
                    holder2.sItemSubject.setText(topic.getSubject());
                    holder2.sItemType.setText(topic.getTypeName());
                    holder2.sItemType.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, TopicListActivity.class);
                            intent.putExtra("typeid", topics.get(position).getTypeId());
                            intent.putExtra("typename", topics.get(position).getTypeName());
                            startActivity(intent);
                        }
                    });
                    // Every bind gives the grid a new ImageAdapter with one cell per cover URL.
                    // Rows with no covers also land in this layout, and for them the grid is
                    // hidden.
                    if (topic.getCovers() != null && topic.getCovers().size() > 0) {
                        List<String> picGrids = topic.getCovers();
                        holder2.sItemGridView.setAdapter(new ImageAdapter(picGrids));
                        Helper.showView(holder2.sItemGridView);
                    } else {
                        Helper.hideView(holder2.sItemGridView);
                    }
                    holder2.sItemCommentCount.setText(String.valueOf(topic.getReplies()));
                    holder2.sitemZanCount.setText(String.valueOf(topic.getRecommend_add()));
                    if (topic.getIsRecommend() == 1) {
                        holder2.sItemZanIv.setImageResource(R.drawable.ic_post_zan_checked);
                    } else {
                        holder2.sItemZanIv.setImageResource(R.drawable.ic_descover_zan);
                    }
                    holder2.sItemShare.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((DiscoverFragment)getParentFragment()).showShareDialog(topic);
                        }
                    });
                    holder2.sItemZan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((DiscoverFragment)getParentFragment()).zan(topic, 0, mAdapter);
                        }
                    });                  
                    holder2.sItemComment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            comment(topic);
                        }
                    });
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(parentActivity, TopicDetailActivity.class);
                            intent.putExtra("tid", topics.get(position).getTid());
                            startActivity(intent);
                        }
                    });                    
                    break;
            }
            return convertView;
        }
        /**
         * @Description: 单张封面用图片布局，其余用网格布局
         */
        @Override
        public int getItemViewType(int position) {
            // A covers list that is null counts the same as an empty one and gives the grid type,
            // for which getView hides the grid. A list of size 3 also gives ITEM_TYPE_GRIDVIEW.
            int type = ITEM_TYPE_IMAGE;
            if (topics != null && topics.size() >= position) {
                List<String> pics = topics.get(position).getCovers();
                if (pics != null && pics.size() == 1) {
                    type = ITEM_TYPE_IMAGE;
                } else {
                    type = ITEM_TYPE_GRIDVIEW;
                }
            }
            return type;
        }
        @Override
        public int getViewTypeCount() {
            // Must match the two ITEM_TYPE constants, so the list recycles rows only between rows
            // of the same layout.
            return 2;
        }
        
        /**
         * Child views of a single-image row, found once at inflation and stored as the row's tag.
         */
        class ViewHolder1 {
            CircleImageView sItemPortrait;
            TextView sItemAuthor;
            TextView sItemPostTime;
            TextView sItemSubject;
            ImageView sItemImage;
            TextView sItemType;
            LinearLayout sItemShare;
            ImageView sItemZanIv;
            TextView sitemZanCount;
            LinearLayout sItemComment;
            TextView sItemCommentCount;
            LinearLayout sItemZan;
        }
        /**
         * Same as ViewHolder1, but with the cover grid in place of the single image.
         */
        class ViewHolder2 {
            CircleImageView sItemPortrait;
            TextView sItemAuthor;
            TextView sItemPostTime;
            TextView sItemSubject;
            NoScrollGridView sItemGridView;
            TextView sItemType;
            LinearLayout sItemShare;
            ImageView sItemZanIv;
            TextView sitemZanCount;
            LinearLayout sItemComment;
            TextView sItemCommentCount;
            LinearLayout sItemZan;                                 
        }
    }
    /**
     * Backs the cover grid of a multi-cover row, with one cell per URL in the list it was given,
     * which is the topic's own covers list.
     */
    class ImageAdapter extends BaseAdapter {
        private List<String> mPics;
        private LayoutInflater mInflater;
        public ImageAdapter(List<String> pics) {
            mInflater = LayoutInflater.from(parentActivity);
            mPics = pics;
        }
        @Override
        public int getCount() {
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
            // Each call ignores convertView, inflates a new cell and loads the URL at that index
            // into it.
            View view = mInflater.inflate(R.layout.item_gridview_image, null);
            ImageView mImageView = (ImageView) view.findViewById(R.id.gridview_image);
            ImageLoaderManager.displayImage(mPics.get(position), mImageView);
            return view;
        }
    }
    
    /**
     * @Description: 评论
     */
    public void comment(Forum topic) {
        // A null topic does nothing. When logged out, a dialog offers a button that opens
        // LoginActivity. When logged in, the topic is stored in Datas.commentNewTopic for
        // onResume, and the reply screen opens with tid as a string, fid and replyId 0, and
        // isQuote 1.
        if (topic != null) {
            if (!mApp.getAccessTokenManager().isLogin()) {
                new AlertDialog(parentActivity).builder().setMsg(getResources().getString(R.string.no_login))
                    .setNegativeButton(getResources().getString(R.string.go_login),
                        new View.OnClickListener() { 
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(parentActivity, LoginActivity.class);
                                startActivity(intent);
                            }
                        }).show();
            } else {
                Datas.commentNewTopic = topic;
                Intent intent = new Intent(parentActivity, PublicViewActivity.class);
                intent.putExtra("fid", 0);
                intent.putExtra("tid", String.valueOf(topic.getTid()));
                intent.putExtra("typeid", topic != null ? topic.getTypeId() : 0);
                intent.putExtra("isQuote", 1);
                intent.putExtra("replyId", 0);
                startActivity(intent);
                // Slides the new screen in from the bottom, with no exit animation for this one.
                parentActivity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }
        }
    }

    /**
     * Receives the outcome code posted by the request callback. Every message clears
     * requestPending and stops the pull-to-refresh spinner before acting on the code; codes other
     * than 0, 1 and 3 do only that.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            requestPending = false;
            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.refreshComplete();
            }
            switch (msg.what) {
                case 0:
                    // A failed append rolls page back to what it was before load-more advanced it
                    // (for example 3 back to 2) and shows the error in the footer. A failed
                    // replace switches to the full-screen failed state.
                    if (isAdd) {
                        page--;
                        mLoadMoreListViewContainer.loadMoreError(-1, "加载失败");
                    } else {
                        mLoadableContainer.showFailed();
                    }
                    break;
                case 1:
                    // Sent only for an empty response body.
                    mLoadableContainer.showEmpty();
                    break;
                case 3:
                    // Success: show the list and redraw it from topics.
                    mLoadableContainer.showContent();
                    if (mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };
}
