/*
 * Shows a paged feed of recommendation groups fetched from a forum server, where each group has a
 * date header, an image carousel for its picture entries and a small list for its text entries.
 * Pull-to-refresh asks for page 1 and replaces the data, while reaching the list bottom asks for
 * the next page and appends to it. The network callback parses the JSON into Hot and HotSub
 * objects in the shared hots list, then posts a message code to a Handler that updates the loading
 * container, the refresh header and the load-more footer. The page, isAdd and totalPages fields
 * carry state between the refresh and load-more triggers, the callback and the Handler. onPause
 * cancels any request in flight and onResume sends it again.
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
import com.allebex.forum.R;
import com.allebex.forum.model.Hot;
import com.allebex.forum.model.HotSub;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.ImageCycleView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.SquareListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeRecomFragment extends BaseFragment {
	private View view;

	@ViewInject(R.id.list_view)
	private ListView recomListView;

	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;

	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	
	private MainActivity parentActivity;

	private RecomAdapter mAdapter;

	private boolean isVisible;

	/**
	 * Written only by the network callback and read by RecomAdapter; a refresh clears and refills
	 * it, and a load-more appends to it.
	 */
	private List<Hot> hots = new ArrayList<Hot>();

	/**
	 * 1-based page number sent as "pg". It is incremented before a load-more and decremented again
	 * by the Handler on failure, so a retry asks for the same page.
	 */
	private int page = 1;

	/**
	 * Derived from the response's "nums" count; load-more stops once page reaches it.
	 */
	private int totalPages = 1;

	/**
	 * True while the current request is a load-more append. This decides both whether hots is
	 * cleared and how a failure is shown.
	 */
	private boolean isAdd = false;

	private boolean noMoreDatas = false;

	/**
	 * Set when a request starts and cleared in both the success and failure callbacks; onPause
	 * copies it into pendingRequest.
	 */
	private boolean isRequesting = false;

	private boolean pendingRequest = false;

	/**
	 * Every message first ends the pull-to-refresh animation, so no path leaves the header
	 * spinning. Code 0x00 covers HTTP failure, a non-1 status and JSON errors; 0x01 is an empty
	 * body. Both are handled the same way.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mPtrFrameLayout != null)
				mPtrFrameLayout.refreshComplete();

			switch (msg.what) {
			case 0x00:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					// Undoes the page increment made in onLoadMore, since that page never arrived.
					page = page - 1;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 0x01:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page = page - 1;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 0x03:
				// Success: the list replaces the loading or empty view and rebinds from hots.
				mLoadableContainer.showContent();
				if (mAdapter != null)
					mAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_home_list, container, false);
		ViewUtils.inject(this, view);

		initContentView(view);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Records whether a request was cut off before cancelling it, so that onResume can repeat
		// it with the same page and isAdd values.
		pendingRequest = isRequesting;
		if (httpHandler != null)
			httpHandler.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (pendingRequest) {
			pendingRequest = false;
			AsyncRequestData();
		}
	}

	private void initContentView(View v) {
		parentActivity = (MainActivity) getActivity();

		// Retry tap on the empty or failed view shows the spinner and reloads. With no network it
		// shows the failed state without sending anything.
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
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Checks the list view rather than the content view passed in, so a pull only
				// starts when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						recomListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// Refresh always restarts from the first page in replace mode, whatever page
					// load-more had reached.
					page = 1;
					isAdd = false;

					AsyncRequestData();
				} else {
					// Offline refresh only closes the header and leaves the current data as it is.
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		mLoadMoreListViewContainer.useDefaultFooter();

		mAdapter = new RecomAdapter();
		recomListView.setAdapter(mAdapter);

		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// Example: with totalPages 3, page 2 becomes 3 and is fetched; at page 3 the
					// footer is told there is no more.
					if (page < totalPages) {
						page = page + 1;
						isAdd = true;

						AsyncRequestData();
					} else {
						mLoadMoreListViewContainer
								.loadMoreFinish(true, false);
					}
				} else {
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
				}
			}
		});

		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();

			AsyncRequestData();
		} else {
			// Offline first load reuses the failure path; isAdd is still false, so the empty view
			// is shown.
			mHandler.sendEmptyMessage(0x00);
		}
	}

	private void AsyncRequestData() {
		isRequesting = true;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0002");
		params.addQueryStringParameter("pg", String.valueOf(page));

		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp
					.getAccessTokenManager().getAccessToken());
		}

		// The returned handle is kept so that onPause can cancel the request.
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Cleared before parsing so that any outcome counts the request as
						// finished.
						isRequesting = false;
						String response = responseInfo.result;

						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);

								int returnCode = json.getInt("status");
								// Any status other than 1 falls through to the 0x00 failure
								// message below.
								if (returnCode == 1) {
									// total
									int num = json.getInt("nums");
									if (num > 0) {
										// Three groups per page, so for example nums 7 gives
										// ceil(7/3.0) = 3 pages. When nums is 0 or less,
										// totalPages and the footer keep their old state.
										totalPages = (int) Math.ceil(num / 3.0); // 每页3条数据
										if (page < totalPages) {
											mLoadMoreListViewContainer
													.loadMoreFinish(false, true);
										} else {
											mLoadMoreListViewContainer
													.loadMoreFinish(true, false);
										}
									}

									// 刷新时替换旧数据
									if (!isAdd) {
										// Old data is only dropped once the server has answered
										// with status 1.
										hots.clear();
									}

									JSONArray array = json.getJSONArray("data");
									// A missing key in any group or sub-entry throws JSONException
									// and ends in message 0x00.
									for (int i = 0; i < array.length(); i++) {
										JSONObject dataObject = array
												.getJSONObject(i);
										Hot hot = new Hot();
										hot.setDateline(dataObject
												.getString("dateline"));
										hot.setDbdateline(dataObject
												.getLong("dbdateline"));
										hot.setPicNums(dataObject
												.getInt("picNums"));
										hot.setTextNums(dataObject
												.getInt("textNums"));

										JSONArray subdataArray = dataObject
												.getJSONArray("subdata");
										List<HotSub> hotSubs = new ArrayList<HotSub>();
										for (int j = 0; j < subdataArray
												.length(); j++) {
											HotSub hotSub = new HotSub();
											hotSub.setIspics(subdataArray
													.getJSONObject(j).getInt(
															"ispics"));
											hotSub.setTid(subdataArray
													.getJSONObject(j).getString(
															"tid"));
											hotSub.setSubject(subdataArray
													.getJSONObject(j)
													.getString("subject"));
											hotSub.setCover(subdataArray
													.getJSONObject(j)
													.getString("cover"));
											hotSubs.add(hotSub);
										}

										hot.setHotSubs(hotSubs);

										hots.add(hot);
									}

									mHandler.sendEmptyMessage(0x03);
									// Returns so that the failure message after this block is not
									// also sent.
									return;
								}

								mHandler.sendEmptyMessage(0x00);
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(0x00);
							}
						} else {
							mHandler.sendEmptyMessage(0x01);
						}
					}

					@Override
					public void onFailure(HttpException error, String errorMsg) {
						isRequesting = false;
						mHandler.sendEmptyMessage(0x00);
					}

				});
	}

	/**
	 * Binds one row per Hot, reading the fragment's hots list directly.
	 */
	class RecomAdapter extends BaseAdapter {

		private LayoutInflater mInflater = LayoutInflater
				.from(parentActivity);

		public RecomAdapter() {

		}

		@Override
		public int getCount() {
			return hots != null ? hots.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return hots != null ? hots.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_home_recom, null);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				holder.sItemPage = (ImageCycleView) convertView.findViewById(R.id.pager_view);
				holder.sItemList = (SquareListView) convertView.findViewById(R.id.listview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Hot hot = hots.get(position);
			
			List<HotSub> hotSubs = hot.getHotSubs();
			
			// Sub-entries with ispics equal to 1 go to the carousel and all others go to the text
			// list, keeping server order.
			ArrayList<HotSub> pages = new ArrayList<HotSub>();
			List<HotSub> lists = new ArrayList<HotSub>();
			for (HotSub hotSub : hotSubs) {
				if (hotSub.isIspics() == 1) {
					pages.add(hotSub);
				} else {
					lists.add(hotSub);
				}
			}
			
			// dbdateline is in seconds and Date needs milliseconds, so it is multiplied by 1000.
			holder.sItemTime.setText(formatTime(hot.getDbdateline() * 1000L));
			
			// 图片轮播
			if (pages != null && pages.size() > 0) {
				holder.sItemPage.setParentLayout(mPtrFrameLayout, recomListView);
				holder.sItemPage.setImageResources(pages, mAdCycleViewListener);
			}
			
			// 文字列表
			SubAdapter mSubAdapter = new SubAdapter(lists);
			holder.sItemList.setAdapter(mSubAdapter);
			
			return convertView;
		}

		class ViewHolder {
			TextView sItemTime;
			ImageCycleView sItemPage;
			SquareListView sItemList;
		}
	}

	/**
	 * Lists one group's text entries; tapping a row opens PostActivity with that entry's tid.
	 */
	class SubAdapter extends BaseAdapter {

		private LayoutInflater mInflater = LayoutInflater
				.from(parentActivity);
		
		private List<HotSub> mLists;
		
		public SubAdapter(List<HotSub> lists) {
			this.mLists = lists;
		}
		
		@Override
		public int getCount() {
			return mLists != null ? mLists.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Unlike RecomAdapter, this returns the position itself when there is no list.
			return mLists != null ? mLists.get(position): Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.item_home_recom_item, null);
				holder.sItemText = (TextView) convertView.findViewById(R.id.text);
				holder.sItemImage = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HotSub hotSub = mLists.get(position);
			
			holder.sItemText.setText(hotSub.getSubject() != null ? hotSub.getSubject() : "");
			ImageLoaderManager.displayImage(hotSub.getCover(), holder.sItemImage);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parentActivity, PostActivity.class);
					intent.putExtra("tid", hotSub.getTid());
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
			TextView sItemText;
			ImageView sItemImage;
		}
	}

	/**
	 * Carousel taps open the tapped picture entry's post, in the same way as text rows.
	 */
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

		@Override
		public void onImageClick(int position, HotSub mHotSub, View imageView) {
			Intent intent = new Intent(parentActivity, PostActivity.class);
			intent.putExtra("tid", String.valueOf(mHotSub.getTid()));
			startActivity(intent);
		}

	};

	/**
	 * Picks a "today", "yesterday" or full-date pattern by comparing the time with today's 00:00.
	 * Example: at 10:00, a post from 08:30 today is after midnight, so it uses the today pattern;
	 * one from 23:00 the day before is after yesterday's 00:00, so it uses the yesterday pattern.
	 */
	private String formatTime(long time) {
		final Date timeData = new Date(time);
		final String todySDF = "今天 HH:mm";
		final String yesterDaySDF = "昨天 HH:mm";
		final String otherSDF = "yyyy年M月d日 HH:mm";
		SimpleDateFormat sfd = null;

		final Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(timeData);

		Date now = new Date();
		final Calendar targetCalendar = Calendar.getInstance();
		targetCalendar.setTime(now);
		// Only the hour and minute are zeroed, so the boundary keeps the current seconds and
		// milliseconds.
		targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
		targetCalendar.set(Calendar.MINUTE, 0);
		String timeStr;

		if (dateCalendar.after(targetCalendar)) {
			/* 属于今天的数据 格式为 今天 5:12 */
			sfd = new SimpleDateFormat(todySDF);
			timeStr = sfd.format(timeData);
		} else {
			// Moves the boundary back one day to yesterday's 00:00.
			targetCalendar.add(Calendar.DATE, -1);
			if (dateCalendar.after(targetCalendar)) {
				// 属于昨天的数据 格式为 昨天 5:12
				sfd = new SimpleDateFormat(yesterDaySDF);
				timeStr = sfd.format(timeData);
			} else {
				sfd = new SimpleDateFormat(otherSDF);
				timeStr = sfd.format(timeData);
			}
		}
		return timeStr;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Rebinding the rows when the fragment becomes visible again restarts their carousels with
		// fresh data.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mAdapter != null) {
			// Only rows currently attached to the ListView are visited, and the carousel in each
			// is stopped.
			for (int position = 0; position < recomListView.getChildCount(); position++) {
				View view = recomListView.getChildAt(position);
				ImageCycleView mImageCycleView = (ImageCycleView) view.findViewById(R.id.pager_view);
				if (mImageCycleView != null)
					mImageCycleView.stopImageCycle();
			}
		}
	}
}
