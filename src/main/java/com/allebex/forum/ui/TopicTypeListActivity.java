/*
 * Shows a pull-to-refresh list of topic categories fetched over HTTP, with a load-more footer and
 * a container that switches between loading, empty, failed and content states. onCreate injects
 * the views, then initContent wires the retry, refresh and load-more listeners and starts the
 * first request. AsyncRequestData sends the request, and its callback parses the JSON into the
 * shared mTopicTypes list and posts a code to mHandler. The handler updates the containers and has
 * the adapter redraw. The page and isAdd fields are set by the refresh and load-more handlers
 * before each request, and they decide whether results replace or extend the list and where errors
 * appear.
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
import com.allebex.forum.model.TopicType;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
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

public class TopicTypeListActivity extends BaseActivity {

    @ViewInject(R.id.title)
    private TextView mTopbarTitle;

    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
    @ViewInject(R.id.list_view)
    private ListView mListView;

    /**
     * Current page number, compared against totalPages in onLoadMore; a pull-to-refresh resets it
     * to 1.
     */
    private int page = 1;
    private int totalPages = 1;
    /**
     * True while an appending (load-more) request is pending: onSuccess then keeps the existing
     * items, and failures go to the footer instead of replacing the whole view with the empty
     * state.
     */
    private boolean isAdd = false;
    private boolean noMoreDatas = false;
    private TopicTypeAdapter mAdapter;
    /**
     * Shared by the network callback and the adapter; the adapter reads it directly, so additions
     * only appear on screen after notifyDataSetChanged runs in case 3.
     */
    private List<TopicType> mTopicTypes = new ArrayList<TopicType>();

    // what: 0 = request failed, 1 = empty response, 3 = data loaded
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The refresh header is collapsed for every message code, so a failed pull-to-refresh
            // does not leave the spinner showing.
            super.handleMessage(msg);
            if (mPtrFrameLayout != null) {
                mPtrFrameLayout.refreshComplete();
            }
            switch (msg.what) {
                case 0:
                    // A failed first load or refresh hides the list behind the empty state, while
                    // a failed load-more keeps the loaded items and reports the error on the
                    // footer.
                    if (!isAdd) {
                        mLoadableContainer.showEmpty();
                    } else {
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                // Handled exactly like code 0; only the message code differs.
                case 1:
                    if (!isAdd) {
                        mLoadableContainer.showEmpty();
                    } else {
                        mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                    }
                    break;
                case 3:
                    mLoadableContainer.showContent();
                    // Reports a non-empty result with more data available, so the footer can
                    // trigger another load-more when the user scrolls to the end.
                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_type_list);
        ViewUtils.inject(this);
        mTopbarTitle.setText(R.string.topic);
        initContent();
    }

    private void initContent() {
        // Tapping the container retries. It shows the loading state first, then either requests
        // again or switches straight to the failed state when there is no network.
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if (Helper.isNetworkAvailable(TopicTypeListActivity.this)) {
                    AsyncRequestData();
                } else {
                    mLoadableContainer.showFailed();
                }
            }
        });
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // Passes mListView as the content view, so a pull starts a refresh only when the
                // list itself is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, mListView, view1);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                if (Helper.isNetworkAvailable(TopicTypeListActivity.this)) {
                    // Reset before the request so onSuccess clears the old items and errors go to
                    // the empty view rather than the footer.
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    mPtrFrameLayout.refreshComplete();
                }
            }
        });

        mLoadMoreListViewContainer.useDefaultFooter();
        mAdapter = new TopicTypeAdapter();
        mListView.setAdapter(mAdapter);

        mLoadMoreListViewContainer.setAutoLoadMore(true);
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                if (Helper.isNetworkAvailable(TopicTypeListActivity.this)) {
                    // Fetches the next page only while page is below totalPages; otherwise the
                    // footer is marked as finished with nothing more to load.
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // Offline load-more shows a network error on the footer and leaves the loaded
                    // items in place.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }
            }
        });

        // Initial load. When offline it reuses message 0, and because isAdd is still false the
        // empty state is shown.
        if (Helper.isNetworkAvailable(this)) {
            mLoadableContainer.showLoading();
            AsyncRequestData();
        } else {
            mHandler.sendEmptyMessage(0);
        }
    }

    public void finish(View view) {
        this.finish();
    }

    @Override
    public void onDestroy() {
        // Cancels the request still in flight so its callback does not post results after the
        // activity is destroyed.
        super.onDestroy();
        // Cancels the request still in flight so its callback does not post results after the
        // activity is destroyed.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    private void AsyncRequestData() {
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0022");
        // The token parameter is added only for a logged-in user; anonymous requests carry the
        // other parameter alone.
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
        }
        // The returned handler is kept in httpHandler so onDestroy can cancel this request.
        httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String jsonStr = responseInfo.result;
                // An empty body maps to message 1, while a body that is not valid JSON or has a
                // status other than 1 maps to message 0.
                if (!TextUtils.isEmpty(jsonStr)) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        jsonObject.getString("message");
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // The list is cleared only for non-appending requests, so a refresh
                            // replaces the items and a load-more adds to them.
                            if (!isAdd) {
                                mTopicTypes.clear();
                            }
                            JSONArray jArr = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jArr.length(); i++) {
                                TopicType topicType = new TopicType();
                                // Each entry must have typeid, typename, icons and lastThread. A
                                // missing key throws JSONException and stops the loop partway. For
                                // example, with three entries where the third lacks icons, the
                                // first two stay appended to mTopicTypes and message 0 is still
                                // sent.
                                topicType.setTypeid(jArr.getJSONObject(i).getInt("typeid"));
                                topicType.setTypename(jArr.getJSONObject(i).getString("typename"));
                                topicType.setIcon(jArr.getJSONObject(i).getString("icons"));
                                topicType.setLastThread(jArr.getJSONObject(i).getString("lastThread"));
                                mTopicTypes.add(topicType);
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
            public void onFailure(HttpException e, String s) {
                // Transport-level failures share message 0 with bad status and parse errors.
                mHandler.sendEmptyMessage(0);
            }
        });
    }


    class TopicTypeAdapter extends BaseAdapter {
        private LayoutInflater mInflater = LayoutInflater.from(TopicTypeListActivity.this);

        public TopicTypeAdapter() {
        }


        @Override
        public int getCount() {
            // Returns zero rather than throwing if the list reference is null.
            return mTopicTypes != null ? mTopicTypes.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mTopicTypes != null ? mTopicTypes.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Uses the row position as its id, so ids shift whenever items are cleared or
            // reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Inflates a row and caches its child views in a tag only when no recycled view is
            // supplied; recycled rows reuse the cached holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_topic_type, null);
                holder.sItemAvatar = (CircleImageView) convertView.findViewById(R.id.avatar);
                holder.sItemName = (TextView) convertView.findViewById(R.id.name);
                holder.sItemLastThread = (TextView) convertView.findViewById(R.id.lastThread);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final TopicType item = mTopicTypes.get(position);

            ImageLoaderManager.displayImage(item.getIcon(), holder.sItemAvatar);
            holder.sItemName.setText(item.getTypename());
            holder.sItemLastThread.setText(item.getLastThread());

            // The click listener is replaced on every bind, so a recycled row opens the item it
            // currently shows instead of the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopicTypeListActivity.this, TopicListActivity.class);
                    // The next screen receives the category id and name as the extras typeid and
                    // typename.
                    intent.putExtra("typeid", item.getTypeid());
                    intent.putExtra("typename", item.getTypename());
                    startActivity(intent);
                }
            });

            return convertView;
        }

        /**
         * Holds the three child views looked up once per inflated row, so scrolling does not
         * repeat the findViewById calls.
         */
        class ViewHolder {
            CircleImageView sItemAvatar;
            TextView sItemName;
            TextView sItemLastThread;
        }
    }
}
