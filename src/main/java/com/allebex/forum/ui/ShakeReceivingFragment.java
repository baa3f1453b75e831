/*
 * Shows a paged, pull-to-refresh list of shake records fetched over HTTP, inside a
 * LoadableContainer that switches between loading, failed, empty and content states. Each refresh,
 * load-more or retry sets page and isAdd, then calls AsyncRequestData. The response callback
 * parses into the shared records list and posts a status code to mHandler. The handler then
 * updates the container, footer and adapter. isAdd tells the handler whether a failure belongs to
 * a first load (show the empty state) or to a load-more (roll back the page).
 */
package com.allebex.forum.ui;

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
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.ShakeRecord;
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

/**
 * @Description: 摇一摇红包待发放
 *
 */
public class ShakeReceivingFragment extends BaseFragment{
	private View view;
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.list_view)
	private ListView mListView;
	private ShakeReceivingAdapter mAdapter;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	private ShakeRecordsActivity parentActivity;
	private List<ShakeRecord> records = new ArrayList<ShakeRecord>();
	/**
	 * Page number of the next request, starting at 1; totalPages is recomputed from each
	 * successful response.
	 */
	private int page = 1;
	private int totalPages = 1;
	/**
	 * True while the pending request appends a further page, false when it replaces the list from
	 * page 1.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	private boolean isVisible;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_shake_records, container, false);
		// Must run before initContentView, since the @ViewInject fields stay null until injection
		// fills them.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}


	private void initContentView(View v) {
		// Requires the host to be a ShakeRecordsActivity, or the cast throws; the adapter below
		// also reads this field, so it has to be set first.
		parentActivity = (ShakeRecordsActivity) getActivity();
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

		// Keeps the refresh header visible for at least 1000 ms, even when the response arrives
		// sooner.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Tests mListView rather than the supplied content view, so a pull starts a
				// refresh only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}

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
		});

		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new ShakeReceivingAdapter();
		mListView.setAdapter(mAdapter);

		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// Example: with totalPages 3 and page 2, page becomes 3 and is appended; at
					// page 3 the footer is marked as having no more data.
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

		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			// Message 0 with isAdd still false takes the handler's first-load branch, so having no
			// network at startup shows the empty state.
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Created at field initialisation, so it is bound to the looper of the thread that constructs
	 * the fragment. Codes: 0 means failure, 1 means no data, 3 means success.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}
			switch (msg.what) {
			case 0:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					// Undoes the increment made in onLoadMore, so a retry asks for the same page
					// again.
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 1:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 3:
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
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any request still in flight, so its callback cannot reach this fragment's views
		// after destruction.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}


	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0063");
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("type", "1");
		params.addQueryStringParameter("pg", String.valueOf(page));
		// The request carries the current page as pg and adds the access token only when the user
		// is logged in.
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						if (json.getInt("status") == 1) {
							int num = json.getInt("nums");
							if(num > 0) {
								// Twenty records per page, e.g. nums 45 gives ceil(2.25) = 3
								// pages. When nums is 0 or less, totalPages and the footer are
								// left as they were.
								totalPages = (int) Math.ceil(num / 20f);
								if(page >= totalPages) {
									// set the flag for no more data
									mLoadMoreListViewContainer.loadMoreFinish(true, false);
								} else {
									mLoadMoreListViewContainer.loadMoreFinish(false, true);
								}
							}
							if(!isAdd) {
								// Cleared before the data check, so a refresh whose response has
								// no data leaves the list empty.
								records.clear();
							}
							// A JSON null value comes back from getString as the text "null", so
							// that case is treated like a missing key.
							if(!json.has("data") || json.getString("data") == null || "null".equals(json.getString("data"))) {
								mHandler.sendEmptyMessage(1);
								return;
							}
							JSONArray array = json.getJSONArray("data");
							for(int i = 0; i < array.length(); i++) {
								JSONObject dataObject = array.getJSONObject(i);
								ShakeRecord item = new ShakeRecord();
								item.setLid(dataObject.getInt("lid"));
								item.setName(dataObject.getString("name"));
								item.setTime(dataObject.getString("time"));
								item.setType(dataObject.getInt("type"));
								records.add(item);
							}
							mHandler.sendEmptyMessage(3);
						} else {
							mHandler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A missing or wrongly typed field aborts the whole parse. Records already
						// added by that point stay in the list.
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
	 * Reads the fragment's records list directly, so any change to it needs notifyDataSetChanged,
	 * which the handler's code 3 calls.
	 */
	class ShakeReceivingAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	    public ShakeReceivingAdapter() {
	    	this.mInflater = LayoutInflater.from(parentActivity);
	    }

		@Override
		public int getCount() {
			return records != null ? records.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a ShakeRecord, so callers of getItem cannot
			// read a record from it.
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
				// A null parent means the root's layout params from the item layout are not
				// applied.
				convertView = mInflater.inflate(R.layout.item_shake_records, null);
				holder.sItemName = (TextView) convertView.findViewById(R.id.name);
				holder.sItemType = (TextView) convertView.findViewById(R.id.type);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ShakeRecord item = records.get(position);
			holder.sItemName.setText(item.getName());
			// Every row shows the same fixed status label rather than anything derived from the
			// record's type field.
			holder.sItemType.setText("待发放");
			holder.sItemTime.setText(DateUtils.getTimestampString(item.getTime()));
			return convertView;
		}

		class ViewHolder {
			TextView sItemName;
			TextView sItemType;
			TextView sItemTime;
		}
	}
}
