/*
 * Shows a paged list of the logged-in user's posts and of replies to them, fetched from the
 * server, with pull-to-refresh and automatic load-more. initContent wires the retry, refresh and
 * load-more handlers, then starts the first load. AsyncRequestData sends the current page and
 * parses the response into mTopics. The adapter reads mTopics directly. Each outcome is posted to
 * mHandler, which ends the refresh, switches the loading container and redraws the list. page and
 * isAdd are shared state that every entry point sets before requesting. onPause cancels an
 * unfinished request, and onResume sends it again.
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
import android.widget.AdapterView;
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
import com.allebex.forum.model.Mpost;
import com.allebex.forum.utils.DateUtils;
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

/***
 * 
 * @Description 我的帖子页面
 * 
 */
public class MyTopicsActivity extends BaseActivity {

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
	 * Adapter over mTopics; it reads the list directly, so any change to mTopics must be followed
	 * by notifyDataSetChanged on the main thread, which mHandler does for message 3.
	 */
	private MyFavsAdapter mAdapter;

	private String tid;

	private boolean isFresh = false;

	/**
	 * page is the 1-based page sent as pg; totalPages comes from the server's nums at 20 items per
	 * page and starts at 1, so load-more sends nothing until a response raises it.
	 */
	private int page = 1, totalPages = 1;

	/**
	 * isAdd is true while the current request appends a further page, and false for the first load
	 * or a pull-to-refresh, which replace the list.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * requestPending is set when a request is sent and cleared only in mHandler once a result
	 * arrives; reloadOnResume copies it in onPause.
	 */
	private boolean requestPending = false;
	private boolean reloadOnResume = false;

	private List<Mpost> mTopics = new ArrayList<Mpost>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_topics);
		ViewUtils.inject(this);
		mTopbarTitle.setText(R.string.mine_topic);
		initContent();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Records whether a request was still waiting for its result before cancelling it, so
		// onResume can send it again with the same page and isAdd.
		if (httpHandler != null) {
			reloadOnResume = requestPending;
			httpHandler.cancel();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (reloadOnResume) {
			reloadOnResume = false;
			AsyncRequestData();
		}
	}

	/**
	 * Wires the retry click, pull-to-refresh and load-more handlers to AsyncRequestData, then
	 * starts the first load; each of these paths checks the network first.
	 */
	private void initContent() {
		// 设置点击
		mLoadableContainer
				.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
					@Override
					public void onClick() {
						// Retry from the loading container shows the spinner again and reloads
						// with the current page and isAdd.
						mLoadableContainer.showLoading();
						if (Helper.isNetworkAvailable(MyTopicsActivity.this)) {
							AsyncRequestData();
						} else {
							mLoadableContainer.showFailed();
						}
					}
				});

		// 下拉刷新
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Tests mListView rather than the given content view, so a pull only starts a
				// refresh when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						mListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(MyTopicsActivity.this)) {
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
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ImageView sItemBadge;
				// Hides the unread badge on the tapped row, then opens the topic detail with that
				// item's tid.
				sItemBadge = (ImageView) view.findViewById(R.id.badge);
				Helper.hideView(sItemBadge);
				Intent intent = new Intent(MyTopicsActivity.this,
						TopicDetailActivity.class);
				intent.putExtra("tid", mTopics.get(position).getTid());
				startActivity(intent);
			}
		});
		mLoadMoreListViewContainer.setAutoLoadMore(true);
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(MyTopicsActivity.this)) {
					// With totalPages 3, a load-more on page 2 requests page 3; once page equals
					// totalPages, the footer is finished instead of a request being sent.
					if (page < totalPages) {
						page++;
						isAdd = true;
						AsyncRequestData();
					} else {
						mLoadMoreListViewContainer.loadMoreFinish(true, false);
					}
				} else {
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1,
							"网络连接失败，请检查网络");
				}
			}
		});

		if (Helper.isNetworkAvailable(MyTopicsActivity.this)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			// Without a network, message 0 is posted at once; since isAdd is false, the handler
			// shows the empty state.
			mHandler.sendEmptyMessage(0);
		}
	}

	public void finish(View view) {
		finish();
	}

	/**
	 * Sends one request for the current page, adding the token only when the user is logged in;
	 * every outcome ends in a message to mHandler, which clears requestPending.
	 */
	private void AsyncRequestData() {
		requestPending = true;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0049");
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager()
					.getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));
		// The returned handler is kept so onPause can cancel the request.
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://forum.example/app/index.php", params, new RequestCallBack<String>() {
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
								String message = json.getString("message");
								int status = json.getInt("status");
								if (status == 1) {
									int num = json.getInt("nums");
									if (num > 0) {
										// Example: nums 45 gives 45 / 20 = 2.25, rounded up to 3
										// pages; on page 3 the footer is told nothing more
										// follows, while on pages 1 and 2 more can load. When nums
										// is 0 or less, totalPages and the footer keep their
										// previous state.
										totalPages = (int) Math
												.ceil((float) num / 20.0f);
										if (page >= totalPages) {
											mLoadMoreListViewContainer
													.loadMoreFinish(true, false);
										} else {
											mLoadMoreListViewContainer
													.loadMoreFinish(false, true);
										}
									}
									// 判断是否是加载更多
										if (!isAdd) {
											mTopics.clear();
										}
									JSONArray array = json.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										JSONObject dataObject = array
												.getJSONObject(i);
										// Each field is read only when its key is present, so
										// missing keys leave the Mpost defaults in place.
										Mpost topic = new Mpost();
										if (dataObject.has("forumname")) {
											topic.setForumname(dataObject
													.getString("forumname"));
										}
										if (dataObject.has("fid")) {
											topic.setFid(dataObject
													.getInt("fid"));
										}
										if (dataObject.has("tid")) {
											topic.setTid(dataObject
													.getInt("tid"));
										}
										if (dataObject.has("subject")) {
											topic.setSubject(dataObject
													.getString("subject"));
										}
										if (dataObject.has("content")) {
											topic.setContent(dataObject
													.getString("content"));
										}
										if (dataObject.has("replyContent")) {
											topic.setReplyContent(dataObject
													.getString("replyContent"));
										}
										if (dataObject.has("replyPid")) {
											topic.setReplyPid(dataObject
													.getInt("replyPid"));
										}
										if (dataObject.has("replyAuthor")) {
											topic.setReplyAuthor(dataObject
													.getString("replyAuthor"));
										}
										if (dataObject.has("replyAuthorid")) {
											topic.setReplyAuthorid(dataObject
													.getInt("replyAuthorid"));
										}
										if (dataObject.has("replyAvatar")) {
											topic.setReplyAvatar(dataObject
													.getString("replyAvatar"));
										}
										if (dataObject.has("isRead")) {
											topic.setIsRead(dataObject
													.getInt("isRead"));
										}
										if (dataObject.has("repliedDate")) {
											topic.setRepliedDate(dataObject
													.getString("repliedDate"));
										}
										mTopics.add(topic);
									}
									// Status 1 posts 3 even when data is empty. Any other status,
									// or a JSONException such as a missing data key, posts 0, and
									// an empty body posts 1.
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
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(0);
					}
				});
	}

	/**
	 * Runs on the main thread and turns the request outcome into UI. Every message clears
	 * requestPending and ends the pull-to-refresh animation.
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
				// A failed first load or refresh shows the empty state. A failed load-more steps
				// page back so the next try asks for the same page again.
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1,
							"获取数据失败，请重试");
				}
				break;
			case 1:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1,
							"获取数据失败，请重试");
				}
				break;
			case 3:
				// Message 3 reveals the list and redraws it from mTopics.
				mLoadableContainer.showContent();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Binds each Mpost in mTopics to an item_mpost row, reusing row views through ViewHolder.
	 */
	class MyFavsAdapter extends BaseAdapter {
		private android.view.LayoutInflater mInflater;

		public MyFavsAdapter() {
			mInflater = android.view.LayoutInflater.from(MyTopicsActivity.this);
		}

		@Override
		public int getCount() {
			return mTopics != null ? mTopics.size() : 0;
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_mpost, null);
				holder.sItemBadge = (ImageView) convertView
						.findViewById(R.id.badge);
				holder.sItemTitle = (TextView) convertView
						.findViewById(R.id.title);
				holder.sItemType = (TextView) convertView
						.findViewById(R.id.type);
				holder.sItemTime = (TextView) convertView
						.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Mpost topic = mTopics.get(position);

			// isRead 0 shows the badge and any other value hides it, which also resets the badge
			// on recycled rows.
			if (topic.getIsRead() == 0) {
				Helper.showView(holder.sItemBadge);
			} else {
				Helper.hideView(holder.sItemBadge);
			}
			holder.sItemTitle.setText(topic.getSubject());
			String type = "";
			if (topic.getReplyAuthorid() != 0) {
				type += topic.getReplyAuthor() + "回复了我的帖子";
			} else {
				type = "我发表了帖子";
			}
			holder.sItemType.setText(type);
			// repliedDate is passed as the raw string from the response to DateUtils for display.
			holder.sItemTime.setText(DateUtils.getTimestampString(topic
					.getRepliedDate()));
			return convertView;
		}

		class ViewHolder {
			ImageView sItemBadge;
			TextView sItemTitle;
			TextView sItemType;
			TextView sItemTime;
		}
	}
}
