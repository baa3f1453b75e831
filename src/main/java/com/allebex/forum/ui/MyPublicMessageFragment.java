/*
 * Shows a pull-to-refresh, load-more list of announcement messages fetched page by page from the
 * forum server. onCreateView injects the views, and initContentView wires a retry click, a
 * pull-down handler and a load-more handler, each of which sets page and isAdd before calling
 * AsyncRequestData. The request callback parses the JSON into Announce objects, updates totalPages
 * and the footer, and reports the outcome to mHandler as message 0, 1 or 3. mHandler then ends the
 * pull animation and either shows the content, shows the empty state or rolls back the page
 * number. MessageAdapter renders the shared messages list and opens PublicMessageActivity for a
 * tapped row.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.Announce;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPublicMessageFragment extends BaseFragment {

    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

    @ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;

    @ViewInject(R.id.list_view)
    private ListView mListView;

    @ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;

    /**
     * Created in initContentView and reads messages directly, so it only sees changes after
     * notifyDataSetChanged is called from message 3.
     */
    private MessageAdapter mAdapter;

    private View view;

    /**
     * Backing list for MessageAdapter; a refresh or first load replaces its contents and a
     * load-more appends to them.
     */
    private List<Announce> messages = new ArrayList<Announce>();

    private boolean isVisible;

    /**
     * One-based page number sent as pg; load-more increments it before the request and mHandler
     * decrements it again if that request fails.
     */
    private int page = 1;

    /**
     * Derived from the server's nums field; it starts at 1, so load-more makes no request until a
     * response reports more than one page.
     */
    private int totalPages = 1;

    /**
     * True while the pending request is a load-more, which decides whether results are appended or
     * replace the list and how a failure is shown.
     */
    private boolean isAdd = false;

    private boolean noMoreDatas = false;

    private MessageActivity parentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_message, container, false);
        // Injection has to run before initContentView, which uses every @ViewInject field.
        ViewUtils.inject(this, view);
        initContentView(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the most recent request when the fragment is destroyed, so its callback does not
        // update views afterwards.
        if (httpHandler != null) {
            httpHandler.cancel();
        }
    }

    private void initContentView(View v) {
        // The cast requires the host to be MessageActivity; parentActivity is later used for
        // network checks, the adapter's inflater and launching the detail screen.
        parentActivity = (MessageActivity) getActivity();
        mLoadableContainer
                .setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
                    @Override
                    public void onClick() {
                        // Retry from the empty or failed state shows the spinner first, then
                        // switches to the failed view if there is still no network.
                        mLoadableContainer.showLoading();
                        if (Helper.isNetworkAvailable(parentActivity)) {
                            AsyncRequestData();
                        } else {
                            mLoadableContainer.showFailed();
                        }
                    }
                });
        // 下拉刷新相关
        mPtrFrameLayout.setLoadingMinTime(1000);
        // Pulling down resets to page 1 in replace mode; without a network the header is closed at
        // once so it does not keep spinning.
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (Helper.isNetworkAvailable(parentActivity)) {
                    page = 1;
                    isAdd = false;
                    AsyncRequestData();
                } else {
                    mPtrFrameLayout.refreshComplete();
                }
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                    View content, View header) {
                // Refresh is allowed only when mListView is scrolled to its top, checked against
                // the list rather than the content view passed in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        mListView, header);
            }
        });
        // ListView 加载更多
        mLoadMoreListViewContainer.useDefaultFooter();
        // The adapter is built here, after parentActivity is assigned, because its inflater field
        // reads parentActivity when the adapter is constructed.
        mAdapter = new MessageAdapter();
        mListView.setAdapter(mAdapter);
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(final LoadMoreContainer loadMoreContainer) {
                if (Helper.isNetworkAvailable(parentActivity)) {
                    // Example: with totalPages 3, pages 1 and 2 request the next page, while at
                    // page 3 the footer is told there is no more data.
                    if (page < totalPages) {
                        page++;
                        isAdd = true;
                        AsyncRequestData();
                    } else {
                        mLoadMoreListViewContainer.loadMoreFinish(true, false);
                    }
                } else {
                    // Offline, page is not incremented, so the next attempt asks for the same
                    // page.
                    mPtrFrameLayout.refreshComplete();
                    mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }
            }
        });
        // First load; offline it goes through message 0, which with isAdd still false shows the
        // empty state.
        if (Helper.isNetworkAvailable(parentActivity)) {
            AsyncRequestData();
        } else {
            mHandler.sendEmptyMessage(0);
        }
    }

    private void AsyncRequestData() {
        // Fixed parameters select the server action; the token is added only for a logged-in user,
        // and pg carries the current page.
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("mzid", "0040");
        if (mApp.getAccessTokenManager().isLogin()) {
            params.addQueryStringParameter("token", mApp.getAccessTokenManager()
                    .getAccessToken());
        }
        params.addQueryStringParameter("pg", String.valueOf(page));
        params.addQueryStringParameter("action", "announcepm");
        httpHandler = http.send(Constants.REQUEST_METHOD,
                "https://bbs.forum.example/app/index.php", params, new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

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
                                // Any status other than 1, a missing key or malformed JSON ends in
                                // message 0.
                                int status = json.getInt("status");
                                if (status == 1) {
                                    int totalItems = json.getInt("nums");
                                    // When nums is 0 or less, totalPages and the footer keep their
                                    // previous state.
                                    if (totalItems > 0) {
                                        // Twenty items per page: 45 items gives ceil(2.25) = 3
                                        // pages, so a response for page 3 closes the footer with
                                        // no more data, while pages 1 and 2 leave it open.
                                        totalPages = (int) (Math.ceil(totalItems / 20f));
                                        if (page >= totalPages) {
                                            mLoadMoreListViewContainer
                                                    .loadMoreFinish(true, false);
                                        } else {
                                            mLoadMoreListViewContainer
                                                    .loadMoreFinish(false, true);
                                        }
                                    }
                                    // A refresh or first load replaces the list, while a load-more
                                    // request appends to it. If parsing fails partway through the
                                    // array, messages stays as it was.
                                    List<Announce> parsed = new ArrayList<Announce>();
                                    JSONArray array = json.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject dataObject = array
                                                .getJSONObject(i);
                                        // Every field is required; a single missing key throws and
                                        // the whole response is treated as failed.
                                        Announce message = new Announce();
                                        message.setTitle(dataObject
                                                .getString("title"));
                                        message.setAuthorid(dataObject
                                                .getInt("authorid"));
                                        message.setAuthor(dataObject
                                                .getString("author"));
                                        message.setMessage(dataObject
                                                .getString("message"));
                                        message.setDateline(dataObject
                                                .getString("dateline"));
                                        message.setDbdateline(dataObject
                                                .getString("dbdateline"));
                                        parsed.add(message);
                                    }
                                    if (!isAdd) {
                                        messages.clear();
                                    }
                                    messages.addAll(parsed);
                                    // Message 3 tells mHandler to show the content and refresh the
                                    // adapter.
                                    mHandler.sendEmptyMessage(3);
                                } else {
                                    mHandler.sendEmptyMessage(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                mHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // An empty body is reported separately as message 1, though mHandler
                            // handles it the same way as a failure.
                            mHandler.sendEmptyMessage(1);
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Network and HTTP errors take the same path as parse failures.
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    /**
     * Created as a field with the no-argument constructor, so it runs handleMessage on the looper
     * of the thread that constructs the fragment.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The pull header is closed for every outcome, success or failure.
            if (mPtrFrameLayout != null)
                mPtrFrameLayout.refreshComplete();
            switch (msg.what) {
            case 0: // 请求失败或数据解析失败
                // In replace mode a failure shows the empty state, even if older items were
                // already on screen.
                if (!isAdd) {
                    mLoadableContainer.showEmpty();
                } else {
                    // Undoes the increment made in onLoadMore so a retry asks for the same page;
                    // for example, a failed request for page 3 leaves page at 2.
                    page--;
                    mLoadMoreListViewContainer
                            .loadMoreError(-1, "获取数据失败，请重试");
                }
                break;
            case 1: // 返回数据为空
                if (!isAdd) {
                    mLoadableContainer.showEmpty();
                } else {
                    page--;
                    mLoadMoreListViewContainer
                            .loadMoreError(-1, "获取数据失败，请重试");
                }
                break;
            case 3: // 刷新界面
                mLoadableContainer.showContent();
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;
            }
        }

    };

    class MessageAdapter extends BaseAdapter {

        private SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        private LayoutInflater mInflater = LayoutInflater
                .from(parentActivity);

        public MessageAdapter() {
        }

        @Override
        public int getCount() {
            return messages != null ? messages.size() : 0;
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
            // Child views are looked up only when a row is inflated; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so the layout parameters on the item's root are
                // ignored.
                convertView = mInflater.inflate(R.layout.item_message, null);
                holder.sItemFaceLayout = (RelativeLayout) convertView
                        .findViewById(R.id.con);
                holder.sItemFromFace = (CircleImageView) convertView
                        .findViewById(R.id.from_face);
                holder.sItemMsgTip = (ImageView) convertView
                        .findViewById(R.id.message_tip);
                holder.sItemFrom = (TextView) convertView
                        .findViewById(R.id.from);
                holder.sItemMessageTime = (TextView) convertView
                        .findViewById(R.id.message_time);
                holder.sItemContent = (TextView) convertView
                        .findViewById(R.id.content);

                // 隐藏头像
                Helper.hideView(holder.sItemFaceLayout);

                // The avatar area hidden above stays hidden when the row is recycled, because no
                // binding code shows it again.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Announce message = messages.get(position);
            holder.sItemFrom.setText(message.getAuthor());
            holder.sItemContent.setText(message.getMessage());
            holder.sItemMessageTime.setText(message.getDateline());
            // The listener is replaced on every bind, so a recycled row opens the message now at
            // its position rather than the one it first showed.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity,
                            PublicMessageActivity.class);
                    // The whole Announce object is handed to PublicMessageActivity under the key
                    // announce.
                    intent.putExtra("announce", message);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ViewHolder {
            RelativeLayout sItemFaceLayout;
            CircleImageView sItemFromFace;
            ImageView sItemMsgTip;
            TextView sItemFrom;
            TextView sItemMessageTime;
            TextView sItemContent;
        }
    }

}
