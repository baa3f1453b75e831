/*
 * Shows the user's private-message conversations in a list with pull-to-refresh and load-more.
 * Initial load, retry, pull and load-more all call AsyncRequestData, which sends the page number
 * and token as query parameters. It parses the JSON reply into Pmessage items and posts a result
 * code to mHandler. The handler ends the refresh and updates either the loadable container or the
 * load-more footer. The fields page, totalPages and isAdd decide whether a reply replaces or
 * extends the list, and onPause/onResume re-issue a request that was cut off.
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
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Pmessage;
import com.allebex.forum.utils.DateUtils;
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

public class MyMessageFragment extends BaseFragment {

	private View view;
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;

	@ViewInject(R.id.list_view)
	private ListView mListView;

	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	private MessageActivity parentActivity;

	private MessageAdapter mAdapter;

	/**
	 * Backing list read directly by MessageAdapter; a page-1 reply replaces it and a later page is
	 * appended.
	 */
	private List<Pmessage> messages = new ArrayList<Pmessage>();

	/**
	 * One-based page index sent as "pg"; load-more increments it and a failed load-more decrements
	 * it back.
	 */
	private int page = 1;
	private int totalPages = 1;
	/**
	 * True while the current request is a load-more, so results append and failures go to the
	 * footer instead of the empty view.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * Set when a request is sent and cleared only in mHandler, so it stays true while a reply is
	 * outstanding.
	 */
	private boolean requestPending = false;
	private boolean reloadOnResume = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_message, container, false);
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A request cancelled in onPause never reaches the handler, so it is sent again here.
		if (reloadOnResume) {
			reloadOnResume = false;
			AsyncRequestData();
		}
		// A nonzero Datas.chatFromUid marks the user just chatted with; their conversations lose
		// the unread dot, and it is reset to 0 so this runs once.
		if (Datas.chatFromUid != 0) {
			for (Pmessage item : messages) {
				if (item.getToUserId() == Datas.chatFromUid) {
					item.setIsNew(0);
				}
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			Datas.chatFromUid = 0;
		}
	}

	private void initContentView(View v) {
		// The fragment must be hosted by MessageActivity or this cast throws.
		parentActivity = (MessageActivity) getActivity();

		/* 内容加载失败需要重新加载 */
		mLoadableContainer
				.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

					@Override
					public void onClick() {
						// Retry from the failed or empty state shows the spinner first, then falls
						// back to the failed view if there is no network.
						mLoadableContainer.showLoading();
						if (Helper.isNetworkAvailable(parentActivity)) {
							AsyncRequestData();
						} else {
							mLoadableContainer.showFailed();
						}
					}
				});

		// Keeps the refresh header visible for at least 1000 ms even when the reply is quick.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Pulling is allowed only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						mListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// A pull restarts from page 1 in replace mode.
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new MessageAdapter();
		mListView.setAdapter(mAdapter);

		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// With nums 45 the reply sets totalPages to 3, so from page 2 a load-more
					// fetches page 3, and on page 3 the footer reports no more data.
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

		// Without a network the first load goes straight to code 0, which shows the empty view
		// because isAdd is still false.
		if (Helper.isNetworkAvailable(parentActivity)) {
			AsyncRequestData();
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// httpHandler and http are not declared here and so are inherited; this cancels the
		// request in flight.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
		reloadOnResume = requestPending;
	}

	private void AsyncRequestData() {
		requestPending = true;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0040");
		// The token is added only for a logged-in user.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp
					.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));

		params.addQueryStringParameter("action", "privatepm");
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://forum.example/app/index.php", params, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						/**
						 * 判断的返回的源代码是否为空
						 */
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);

								if (json.getInt("status") == 1) {
									int num = json.getInt("nums");
									// The count assumes 20 items per page: 45 gives 45/20f = 2.25,
									// and ceil gives 3 pages. A count of 0 leaves totalPages and
									// the footer as they were.
									if (num > 0) {
										totalPages = (int) Math.ceil(num / 20f);
										if (page >= totalPages) {
											mLoadMoreListViewContainer
													.loadMoreFinish(true, false);
										} else {
											mLoadMoreListViewContainer
													.loadMoreFinish(false, true);
										}
									}
									if (!isAdd) {
										messages.clear();
									}
									Pmessage item;
									JSONArray array = json.getJSONArray("data");
									JSONObject jsonItem;
									// Each field read with getInt or getString throws
									// JSONException if its key is missing, which ends the loop and
									// sends code 0.
									for (int i = 0; i < array.length(); i++) {
										jsonItem = array.getJSONObject(i);
										item = new Pmessage();
										item.setPlid(jsonItem.getInt("plid"));
										item.setPmid(jsonItem.getInt("pmid"));
										item.setLastUserId(jsonItem
												.getInt("lastUserId"));
										item.setLastUserName(jsonItem
												.getString("lastUserName"));
										item.setLastSummary(jsonItem
												.getString("lastSummary"));
										item.setLastDateline(jsonItem
												.getString("lastDateline"));
										item.setToUserId(jsonItem
												.getInt("toUserId"));
										item.setToUserAvatar(jsonItem
												.getString("toUserAvatar"));
										item.setToUserName(jsonItem
												.getString("toUserName"));
										item.setToUserIsBlack(jsonItem
												.getInt("toUserIsBlack"));

										item.setIsNew(jsonItem.getInt("isNew"));

										messages.add(item);
									}

									// The list changes on this callback, but the adapter is told
									// only when mHandler handles code 3.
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

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}
				});
	}

	/**
	 * Every code clears requestPending and ends the pull-to-refresh before updating the view.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			requestPending = false;
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}
			switch (msg.what) {
			case 3: // data loaded
				mLoadableContainer.showContent();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 0: // request or parse failed
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					// Undoes the page++ from onLoadMore, so the next load-more asks for the same
					// page again.
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}

				break;
			case 1: // empty response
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

	/**
	 * Renders one row per Pmessage; getItem and getItemId return the position, not the message.
	 */
	class MessageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		public MessageAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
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
			// Reused rows keep their looked-up child views in a ViewHolder tag, so findViewById
			// runs only for newly inflated rows.
			if (convertView == null) {
				holder = new ViewHolder();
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
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Pmessage item = messages.get(position);
			if (!TextUtils.isEmpty(item.getToUserAvatar())) {
				ImageLoaderManager.displayImage(item.getToUserAvatar(),
						holder.sItemFromFace);
			}
			// The unread dot shows only when isNew is 1.
			if (item.getIsNew() == 1) {
				Helper.showView(holder.sItemMsgTip);
			} else {
				Helper.hideView(holder.sItemMsgTip);
			}
			holder.sItemFrom.setText(item.getToUserName());
			holder.sItemContent.setText(item.getLastSummary());
			holder.sItemMessageTime.setText(DateUtils.getTimestampString(item
					.getLastDateline()));
			// A tap clears the item's unread flag locally and redraws the list, then opens
			// ChatActivity with the other user's id as "uid".
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					item.setIsNew(0);
					notifyDataSetChanged();
					Intent intent = new Intent(parentActivity,
							ChatActivity.class);
					intent.putExtra("uid", item.getToUserId());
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
