/*
 * Shows a paged list of activities fetched from a forum server, with pull-to-refresh, load-more on
 * scroll and a retry click on the loading container. onCreateView injects the views, and
 * initContentView wires the three triggers, which all end in AsyncRequestData. The request
 * callback parses the JSON into the shared actives list and posts a message code to mHandler,
 * which closes the pull header and switches the container or footer state. The fields page,
 * totalPages and isAdd carry state between calls: each request sends page, and isAdd decides
 * whether a result replaces or extends the list and where a failure is reported.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.Active;
import com.allebex.forum.utils.DateUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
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

public class HomeActiveFragment extends BaseFragment {

	private View view;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;

	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;

	@ViewInject(R.id.list_view)
	private ListView activeListView;

	private ActiveAdapter mAdapter;

	private MainActivity parentActivity;

	private List<Active> actives = new ArrayList<Active>();

	/**
	 * One-based page sent with the next request; a failed load-more decrements it again in
	 * mHandler.
	 */
	private int page = 1;
	/**
	 * Recomputed from "nums" on each successful response; keeps its previous value when nums is
	 * zero or negative.
	 */
	private int totalPages = 1;
	/**
	 * True for load-more requests, so success appends to actives and failure is shown in the
	 * footer instead of the whole container.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;

	/* 图片加载控制器 */
	private DisplayImageOptions options;

	/**
	 * Builds the image options once; the same placeholder drawable is used while loading, for an
	 * empty URI and on failure, and the adapter passes these options to every cover image.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 加载图片的imageLoader组件
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_loading)
				.showImageForEmptyUri(R.drawable.ic_loading)
				.showImageOnFail(R.drawable.ic_loading)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_home_list, container, false);
		// Must run before initContentView, because the annotated view fields stay null until
		// injection.
		ViewUtils.inject(this, view);
		initContentView(view);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 取消未完成的请求
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	private void initContentView(View v) {
		// The cast throws ClassCastException if the host activity is not a MainActivity.
		parentActivity = (MainActivity) getActivity();
		mLoadableContainer
				.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
					@Override
					public void onClick() {
						// The retry click reuses the current page and isAdd values rather than
						// resetting them.
						mLoadableContainer.showLoading();
						if (Helper.isNetworkAvailable(parentActivity)) {
							AsyncRequestData();
						} else {
							mLoadableContainer.showFailed("暂无最新活动");
						}
					}
				});

		mPtrFrameLayout.disableWhenHorizontalMove(true);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Tests activeListView rather than the content argument, so a pull starts only
				// when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						activeListView, header);
			}

			// 下拉刷新
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// A refresh restarts at page 1 with isAdd false, so a successful response
					// replaces the whole list.
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					// Without network the header is closed at once, since no response will arrive
					// to close it.
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new ActiveAdapter();
		activeListView.setAdapter(mAdapter);

		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (!Helper.isNetworkAvailable(parentActivity)) {
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
					return;
				}

				// Example: on page 2 of 3 the next scroll requests page 3; once page equals
				// totalPages the footer is told there is no more data.
				if (page < totalPages) {
					page++;
					isAdd = true;
					AsyncRequestData();
				} else {
					mLoadMoreListViewContainer.loadMoreFinish(true, false);
				}
			}
		});

		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			// With no network on first load, code 0 is posted, which shows the failed state
			// because isAdd is still false.
			mHandler.sendEmptyMessage(0);
		}
	}

	private void AsyncRequestData() {
		// 构造网络请求参数类RequestParams
		RequestParams params = new RequestParams();
		// Sends the fixed mzid value, the page number, and the access token only when the user is
		// logged in.
		params.addQueryStringParameter("mzid", "0003");
		params.addQueryStringParameter("pg", String.valueOf(page));
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp
					.getAccessTokenManager().getAccessToken());
		}
		// 向服务器异步请求数据
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php",
				params, new RequestCallBack<String>() {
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
						// An empty body posts code 1: the empty state on first load or refresh, a
						// footer error on load-more.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								int status = json.getInt("status");

								if (status == 1) {
									int num = json.getInt("nums");
									if (num > 0) {
										// Assumes 20 items per page and divides as float so a
										// partial page counts: nums 45 gives 2.25, rounded up to 3
										// pages.
										totalPages = (int) Math
												.ceil((float) num / 20);
										// At or past the last page the footer is marked as having
										// no more data; otherwise it stays ready for another load.
										if (page >= totalPages) {
											mLoadMoreListViewContainer
													.loadMoreFinish(true, false);
										} else {
											mLoadMoreListViewContainer
													.loadMoreFinish(false, true);
										}
									}
									// The list is cleared only after status 1 is confirmed, so a
									// failed refresh leaves the rows already shown.
									if (!isAdd) {
										actives.clear();
									}

									if (json.has("data")
											&& !json.isNull("data")) {
										JSONArray dataArray = json
												.getJSONArray("data");
										// A missing or mistyped key throws JSONException, which
										// ends parsing and posts code 0.
										for (int i = 0; i < dataArray.length(); i++) {
											// 创建对象
											JSONObject dataObject = dataArray
													.getJSONObject(i);
											Active active = new Active();
											active.setTid(dataObject.getString("tid"));
											active.setSubject(dataObject.getString("subject"));
											active.setBegintime(dataObject.getLong("begintime"));
											active.setEndtime(dataObject.getLong("endtime"));
											active.setTag(dataObject.getString("tag"));
											active.setCovers(dataObject.getString("covers"));
											actives.add(active);
										}
									}
									// Every view change goes through mHandler with a code instead
									// of touching views in the callback.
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
						// Network and HTTP errors are handled the same as a status other than 1.
						mHandler.sendEmptyMessage(0);
					}

				});
	}

	/**
	 * Message codes: 0 shows the failed state, 1 the empty state, 3 the list; a failed load-more
	 * reports 0 and 1 to the footer instead. The pull header is closed first for every code, so a
	 * refresh never stays spinning.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}

			switch (msg.what) {
			case 0:
				if (isAdd) {
					// Undoes the increment made in onLoadMore, so the next scroll asks for the
					// same page again.
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
					break;
				}
				mLoadableContainer.showFailed("暂无最新活动");
				break;
			case 1:
				if (isAdd) {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
					break;
				}
				mLoadableContainer.showEmpty("暂无最新活动");
				break;
			case 3:
				// Code 3 shows the content view even when actives is empty.
				mLoadableContainer.showContent();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			default:
			}
		}
	};

	/**
	 * Reads the fragment's actives list directly, so rows change only after notifyDataSetChanged,
	 * which mHandler calls for code 3.
	 */
	class ActiveAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ActiveAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		@Override
		public int getCount() {
			return actives != null ? actives.size() : 0;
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
			// A recycled row keeps its holder in the view tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_home_active, null);

				holder.sItemLabel = (TextView) convertView.findViewById(R.id.label_image);
				holder.sItemTitle = (TextView) convertView.findViewById(R.id.title);
				holder.sItemImage = (ImageView) convertView.findViewById(R.id.item_image);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Active active = actives.get(position);
			// A tag containing "结束" gets the grey background; any other tag, including an empty
			// one, gets green.
			if (!TextUtils.isEmpty(active.getTag())
					&& active.getTag().contains("结束")) {
				holder.sItemLabel.setBackgroundResource(R.drawable.active_grey_bg);
			} else {
				holder.sItemLabel.setBackgroundResource(R.drawable.active_green_bg);
			}
			holder.sItemLabel.setText(active.getTag());
			
			// The subject is rendered as HTML; a null subject shows as empty text.
			holder.sItemTitle
					.setText(active.getSubject() != null ? Html.fromHtml(active
							.getSubject()) : "");
			ImageLoaderManager.displayImage(active.getCovers(),
					holder.sItemImage, options);

			// Begin and end times are formatted separately by DateUtils and joined with "至".
			String time = DateUtils.getTimestampString(String.valueOf(active
					.getBegintime()))
					+ "至"
					+ DateUtils.getTimestampString(String
							.valueOf(active.getEndtime()));
			holder.sItemTime.setText("活动时间：" + time);

			// 点击监听
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent intent = new Intent(parentActivity, PostActivity.class);
					 intent.putExtra("tid", active.getTid());
					 startActivity(intent);
				}
			});

			return convertView;
		}

		/**
		 * Caches the four child views of one row between binds.
		 */
		class ViewHolder {
			TextView sItemLabel;
			TextView sItemTitle;
			ImageView sItemImage;
			TextView sItemTime;
		}
	}
}
