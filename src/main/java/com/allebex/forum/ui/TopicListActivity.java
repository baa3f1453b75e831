/*
 * Loads one category's topics page by page from the forum API and shows them in a pull-to-refresh
 * list with a load-more footer. Every load goes through load(pg, add): add false replaces the list
 * (first open, pull, retry tap) and add true appends the next page. The request callback parses
 * the JSON into Forum items on the shared topics list, then posts a code to mHandler. Only
 * mHandler switches the LoadableContainer state and refreshes the adapter. page and totalPages
 * change only after a status-1 answer, so load-more always asks for the page after the last one
 * received.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.allebex.forum.model.Forum;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

/**
 * 某一话题分类下的话题（extra typeid、typename），最新的在前，每页 20 条；点开进入 TopicDetailActivity。
 * 与发现页的列表用同一个接口（0023），只带上分类。
 */
public class TopicListActivity extends BaseActivity {

	@ViewInject(R.id.title)
	private TextView mTitle;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.list_view)
	private ListView mListView;

	/**
	 * Category sent with every request; 0 when the intent has no typeid extra.
	 */
	private int typeid;
	/**
	 * Last page received successfully; starts at 1 and is set from pg in the callback.
	 */
	private int page = 1;
	private int totalPages = 1;
	/**
	 * Set by each load call and read by the callback and mHandler to choose between replacing and
	 * appending, and between footer and full-screen errors.
	 */
	private boolean isAdd = false;
	private final List<Forum> topics = new ArrayList<Forum>();
	private ArrayAdapter<Forum> mAdapter;

	/** 0 失败，1 空，3 有数据 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Called for every outcome so the pull header always retracts, whatever started the
			// load.
			mPtrFrameLayout.refreshComplete();
			if (msg.what == 3) {
				mLoadableContainer.showContent();
				mAdapter.notifyDataSetChanged();
			} else if (isAdd) {
				mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
			} else if (msg.what == 1) {
				mLoadableContainer.showEmpty();
			} else {
				mLoadableContainer.showFailed();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_list);
		ViewUtils.inject(this);
		typeid = getIntent().getIntExtra("typeid", 0);
		mTitle.setText(getIntent().getStringExtra("typename"));

		mAdapter = new ArrayAdapter<Forum>(this, android.R.layout.simple_list_item_2, android.R.id.text1, topics) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView builds or reuses the two-line row; both texts are then overwritten
				// from the Forum item.
				View row = super.getView(position, convertView, parent);
				Forum topic = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(topic.getSubject());
				((TextView) row.findViewById(android.R.id.text2)).setText(Html.fromHtml(
						topic.getAuthor() + "  " + topic.getDateline() + "  评论 " + topic.getReplies()));
				return row;
			}
		};
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(TopicListActivity.this, TopicDetailActivity.class);
				// position is used directly as an index into topics.
				intent.putExtra("tid", topics.get(position).getTid());
				startActivity(intent);
			}
		});
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Pull-to-refresh always reloads page 1 and replaces the list.
				load(1, false);
			}
		});
		mLoadMoreListViewContainer.useDefaultFooter();
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// Example: with totalPages 3 and page 2, page 3 is requested; at page 3 the footer
				// is told there is nothing more.
				if (page < totalPages) {
					load(page + 1, true);
				} else {
					mLoadMoreListViewContainer.loadMoreFinish(topics.isEmpty(), false);
				}
			}
		});
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				load(1, false);
			}
		});
		// The loading view shows until mHandler reports the first result.
		mLoadableContainer.showLoading();
		load(1, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (httpHandler != null) {
			// Cancels the pending request so its callback does not touch views after the activity
			// is gone.
			httpHandler.cancel();
		}
	}

	private void load(final int pg, boolean add) {
		isAdd = add;
		// With no network, code 0 is posted at once; a load-more then shows the footer error and a
		// first load shows the failed view.
		if (!Helper.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(0);
			return;
		}
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0023");
		// The token is added only when logged in; otherwise the request is sent without it.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("sortby", "new");
		params.addQueryStringParameter("pg", String.valueOf(pg));
		params.addQueryStringParameter("typeid", String.valueOf(typeid));
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						// An empty body counts as an empty list (code 1), not as a failure.
						if (TextUtils.isEmpty(response)) {
							mHandler.sendEmptyMessage(1);
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							// Any status other than 1 is treated as a failure and leaves page,
							// totalPages and the list unchanged.
							if (json.getInt("status") != 1) {
								mHandler.sendEmptyMessage(0);
								return;
							}
							page = pg;
							// 20 items per page. Example: nums 45 gives 45/20 = 2.25, rounded up
							// to 3; nums 0 gives 0, lifted to 1 so the page count is never 0.
							totalPages = Math.max(1, (int) Math.ceil(json.getInt("nums") / 20f));
							// The list is cleared only here, after a good answer, so a failed
							// refresh keeps the old topics visible.
							if (!isAdd) {
								topics.clear();
							}
							JSONArray array = json.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = array.getJSONObject(i);
								Forum topic = new Forum();
								topic.setTid(item.getInt("tid"));
								topic.setSubject(item.getString("subject"));
								topic.setAuthor(item.getString("author"));
								topic.setDateline(item.getString("dateline"));
								topic.setReplies(item.getInt("replies"));
								topics.add(topic);
							}
							// The second argument tells the footer whether more pages remain.
							mLoadMoreListViewContainer.loadMoreFinish(topics.isEmpty(), page < totalPages);
							mHandler.sendEmptyMessage(topics.isEmpty() ? 1 : 3);
						} catch (JSONException e) {
							e.printStackTrace();
							// A missing key or wrong type in any item fails the whole page. Items
							// parsed before the error stay in topics.
							mHandler.sendEmptyMessage(0);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(0);
					}
				});
	}

	public void finish(View view) {
		finish();
	}
}
