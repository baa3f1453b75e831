/*
 * Shows a paged, pull-to-refresh list of the users that a given uid follows, fetched from a forum
 * endpoint 20 entries per page. onCreate reads the intent extras and calls initContentView, which
 * wires the retry, pull-down and load-more listeners and starts the first request.
 * AsyncRequestData parses each response into the shared follows list and posts a code to mHandler,
 * which updates the list, empty view or footer. Field page, with isAdd, decides whether a response
 * replaces or extends follows. Tapping a row opens either a chat or a member page, chosen by the
 * launch origin.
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
import com.allebex.forum.model.Follow;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowsActivity extends BaseActivity {

	/**
	 * Values of the "intentFrom" extra; only FROM_MESSAGE_WITE_PM changes the row click target, to
	 * ChatActivity.
	 */
	public static final int FROM_NORMAL = 0;
	public static final int FROM_MESSAGE_WITE_PM = 1;

	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.list_view)
	private ListView mListView;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	private FollowsAdapter mAdapter;
	private List<Follow> follows = new ArrayList<Follow>();

	/**
	 * 1-based number of the page being requested; it is sent as "pg".
	 */
	private int page = 1;

	/**
	 * Derived from the server's "nums" count; load-more stops once page reaches it.
	 */
	private int totalPages = 1;

	/**
	 * True while a load-more request is in flight, so results are appended and failures roll back
	 * page; false for the first load and pull-to-refresh, which replace the list.
	 */
	private boolean isAdd = false;
	@SuppressWarnings("unused")
	private boolean noMoreDatas = false;

	private int uid;
	private String username;
	private int from;

	/**
	 * Created on the main thread, so every request outcome is applied to the views there. Codes
	 * are 3 for success, 1 for an empty body and 0 for other failures.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// Runs for every code so the pull-down header is always released, whether the request
			// succeeded or not.
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}

			switch (msg.what) {
			case 3:
				mLoadableContainer.showContent();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;

			case 1:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					// Undoes the page++ from onLoadMore so a retry asks for the same page again
					// instead of skipping it.
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 0:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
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
		setContentView(R.layout.activity_my_follows);
		ViewUtils.inject(this);

		// A uid of 0 means no uid extra was given; it is then left out of the request and the
		// title reads as the user's own list.
		uid = getIntent().getIntExtra("uid", 0);
		username = getIntent().getStringExtra("username");
		from = getIntent().getIntExtra("intentFrom", FROM_NORMAL);

		mTopbarTitle.setText(R.string.myFollows);

		initContentView();
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels the request still held in httpHandler when the activity is destroyed.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * init content view
	 */
	private void initContentView() {
		// Own-list title when uid is 0 or matches the logged-in user; otherwise the username is
		// prefixed. If nobody is logged in and uid is non-zero, the string resource set in
		// onCreate stays.
		if (uid == 0) {
			mTopbarTitle.setText("我的关注");
		} else if (mApp.getAccessTokenManager().getUser() != null) {
			if (mApp.getAccessTokenManager().getUser().getUid() == uid) {
				mTopbarTitle.setText("我的关注");
			} else {
				mTopbarTitle.setText(username + "的关注");
			}
		}

		// Retry from the empty or failed state; offline it goes straight to the failed view
		// without a request.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(MyFollowsActivity.this)) {
					AsyncRequestData();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});

		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull-down is allowed only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(MyFollowsActivity.this)) {
					// A refresh restarts at page 1 and replaces the list, discarding earlier
					// pages.
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		mLoadMoreListViewContainer.useDefaultFooter();

		mAdapter = new FollowsAdapter();
		mListView.setAdapter(mAdapter);

		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(MyFollowsActivity.this)) {
					// Example: with totalPages 3 and page 3, no request is sent and the footer is
					// marked finished.
					if (page < totalPages) {
						page++;
						isAdd = true;
						AsyncRequestData();
					} else {
						mLoadMoreListViewContainer.loadMoreFinish(true, false);
					}
				} else {
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
				}
			}
		});

		// Offline at start, code 0 with isAdd false shows the empty view.
		if (Helper.isNetworkAvailable(MyFollowsActivity.this)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}

	public void finish(View view) {
		MyFollowsActivity.this.finish();
	}

	/**
	 * to request data
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		// The token is added only when logged in; "pg" always carries the current page.
		params.addQueryStringParameter("mzid", "0050");
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));
		if (uid > 0) {
			params.addQueryStringParameter("uid", String.valueOf(uid));
		}
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params, new RequestCallBack<String>() {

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
						JSONObject jsonObject = new JSONObject(response);
						int status = jsonObject.getInt("status");

						if (status == 1) {
							int nums = jsonObject.getInt("nums");

							if (nums > 0) {
								// Pages hold 20 entries: nums 45 gives 45 / 20f = 2.25, rounded up
								// to 3. When nums is 0, totalPages keeps its previous value and
								// the footer is not updated.
								totalPages = (int) Math.ceil(nums / 20f);

								if (page >= totalPages) {
									mLoadMoreListViewContainer.loadMoreFinish(true, false);
								} else {
									mLoadMoreListViewContainer.loadMoreFinish(false, true);
								}
							}
							// Replace mode empties the list right before parsing, so a failed
							// response leaves the old rows in place.
							if (!isAdd) {
								follows.clear();
							}
							JSONArray positionArray = jsonObject.getJSONArray("data");
							for (int pCount = 0; pCount < positionArray.length(); pCount++) {
								JSONObject dataObject = positionArray.getJSONObject(pCount);
								Follow follow = new Follow();
								follow.setDistance(dataObject.getString("distance"));
								follow.setLocation(dataObject.getString("location"));
								follow.setIsFriend(dataObject.getInt("isFriend"));
								follow.setIsFollow(dataObject.getInt("isFriend"));
								follow.setUid(dataObject.getInt("uid"));
								follow.setName(dataObject.getString("name"));
								follow.setIsBlack(dataObject.getInt("isBlack"));
								follow.setGender(dataObject.getInt("gender"));
								follow.setAvatar(dataObject.getString("avatar"));
								if (dataObject.has("level")) {
									// A JSON null comes back from getString as the text "null", so
									// level is set only for a real value.
									if (dataObject.getString("level") != null && !"null".equalsIgnoreCase(dataObject.getString("level"))) {
										follow.setLevel(dataObject.getString("level"));
									}
								}
								follow.setLastLogin(dataObject.getString("lastLogin"));
								follow.setDateline(dataObject.getString("dateline"));
								follow.setMood(dataObject.getString("mood"));
								follow.setCredits(dataObject.getInt("credits"));
								follows.add(follow);
							}
							// Posted after every row is added, so the adapter is notified once per
							// page.
							mHandler.sendEmptyMessage(3);
						} else {
							mHandler.sendEmptyMessage(0);
						}
					} catch (JSONException exception) {
						exception.printStackTrace();
						mHandler.sendEmptyMessage(0);
					}
				} else {
					// An empty body is reported as code 1, handled the same way as code 0.
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	class FollowsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		public FollowsAdapter() {
			mInflater = LayoutInflater.from(MyFollowsActivity.this);
		}

		@Override
		public int getCount() {
			// The adapter reads the activity's follows list directly, so it must be notified after
			// each change.
			return follows != null ? follows.size() : 0;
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
			// Rows are recycled: a new view is inflated only when none is offered, and its child
			// views are cached in a ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_follows, null);
				holder.sItemAvatar = (CircleImageView) convertView.findViewById(R.id.avatar);
				holder.sItemName = (TextView) convertView.findViewById(R.id.name);
				holder.sItemLevel = (TextView) convertView.findViewById(R.id.level);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Follow follow = follows.get(position);

			// The avatar is loaded only when a URL is present.
			if (!TextUtils.isEmpty(follow.getAvatar())) {
				ImageLoaderManager.displayImage(follow.getAvatar(), holder.sItemAvatar);
			}
			holder.sItemName.setText(follow.getName());
			holder.sItemLevel.setText(follow.getLevel());
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The launch origin decides the target; both targets receive the followed
					// user's uid.
					if (from == FROM_MESSAGE_WITE_PM) {
						Intent intent = new Intent(MyFollowsActivity.this, ChatActivity.class);
						intent.putExtra("uid", follow.getUid());
						startActivity(intent);
					} else {
						Intent intent = new Intent(MyFollowsActivity.this, MemberHomeActivity.class);
						intent.putExtra("uid", follow.getUid());
						startActivity(intent);
					}

				}
			});

			return convertView;
		}

		class ViewHolder {
			CircleImageView sItemAvatar;
			TextView sItemName;
			TextView sItemLevel;
		}
	}
}
