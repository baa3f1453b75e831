/*
 * Shows a paged list of nearby users, filtered by gender and fetched from a forum server using the
 * device's current location. initContent wires a retry tap, a pull-to-refresh header and an auto
 * load-more footer to AsyncRequestData, which sends the page number, coordinates, gender filter
 * and, when logged in, the access token. The HTTP callback parses the JSON into Friends objects in
 * the shared friends list, then posts a result code to mHandler, which ends the refresh and shows
 * the content, the empty state or a load-more error. page, totalPages and isAdd are shared between
 * those triggers, the callback and the handler, and each trigger sets them before it requests.
 * Tapping a row opens MemberHomeActivity for that user's uid.
 */
package com.allebex.forum.ui;

import android.annotation.SuppressLint;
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

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Friends;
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

@SuppressLint({ "WrongViewCast", "WrongViewCast", "WrongViewCast" }) public class MineNearbyFriendsFragment extends BaseFragment {

	// Gender filter: 1 sends gender=1, 2 sends gender=2, and any other value sends 0.
	private int type;
	private String tid;
	private View view;
	private NearbyAdapter mAdapter;
	private boolean isFresh = false;
	// page is the 1-based page being requested; totalPages comes from the response at 20 rows per
	// page and starts at 1, so a load-more before any response stops at once.
	private int page = 1, totalPages = 1;
	// isAdd true means the pending request appends to friends (load-more) rather than replacing it
	// (first load or refresh).
	private boolean isAdd = false, noMoreDatas = false;
	@ViewInject(R.id.loadableContainer) private LoadableContainer mLoadableContainer;
	private MineNearbyFriendsActivity parentActivity;
	@ViewInject(R.id.list_view) private ListView mListView;
	// 下拉刷新
	@ViewInject(com.allebex.forum.R.id.ptr_frame) private PtrClassicFrameLayout mPtrFrameLayout;
	// 上拉刷新
	@ViewInject(com.allebex.forum.R.id.ptr_container) private LoadMoreListViewContainer mLoadMoreListViewContainer;
	// Filled by the HTTP callback and read by NearbyAdapter; it is cleared only in replace mode
	// after a successful status.
	private List<Friends> friends = new ArrayList<Friends>();

	// Defaults to the all-genders filter; onCreate then restores the real filter from the
	// arguments bundle.
	public MineNearbyFriendsFragment() {
		this(MineNearbyFriendsActivity.TYPE_ALL);
	}

	public MineNearbyFriendsFragment(int _type) {
		super();
		type = _type;
		Bundle args = new Bundle();
		args.putInt("type", _type);
		setArguments(args);
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the filter back from the arguments, which the framework keeps when it recreates
		// the fragment through the no-argument constructor.
		type = getArguments().getInt("type");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_mine_nearby_friends, container, false);
		com.lidroid.xutils.ViewUtils.inject(MineNearbyFriendsFragment.this, view);
		initContent();
		return view;
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// Cancels any pending request so its callback does not post results after the fragment is
		// destroyed.
		if (httpHandler != null) httpHandler.cancel();
	}

	private void initContent() {

		// The cast requires the host to be MineNearbyFriendsActivity; any other host throws
		// ClassCastException here.
		parentActivity = (MineNearbyFriendsActivity) getActivity();

		mLoadableContainer.setOnLoadableClickListener(new com.allebex.forum.widget.LoadableContainer.OnLoadableClickListener() {

			@Override public void onClick() {
				// Retry from the failed or empty state; without a network it goes straight back to
				// the failed state.
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(parentActivity)) {
					AsyncRequestData();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});

		// 下拉刷新
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {

			@Override public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull only starts a refresh when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}

			@Override public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// Refresh restarts at page 1 in replace mode; without a network the header is
					// closed at once.
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		// 上拉刷新
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new NearbyAdapter();
		mListView.setAdapter(mAdapter);
		mLoadMoreListViewContainer.setAutoLoadMore(true);
		// 上拉刷新
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// Advances only while pages remain: with totalPages 3, pages 2 and 3 are
					// fetched, then the footer reports no more data.
					if (page < totalPages) {
						page++;
						isAdd = true;
						AsyncRequestData();
					} else mLoadMoreListViewContainer.loadMoreFinish(true, false);
				} else {
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
				}
			}
		});

		// Without a location the first request is never sent; a later retry tap sends coordinates
		// 0,0.
		if(Datas.mBDLocation == null){
			mLoadableContainer.showFailed("获取不到当前位置");
		}else{
			if (Helper.isNetworkAvailable(parentActivity)) {
				mLoadableContainer.showLoading();
				AsyncRequestData();
			} else {
				// Code 0 with isAdd false shows the empty state.
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	// 请求服务器数据
	private void AsyncRequestData() {
		// Reads page, type and the login state at call time, so callers must set page and isAdd
		// before calling.
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0052");
		if(mApp.getAccessTokenManager().isLogin()){
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));
		if(Datas.mBDLocation != null){
			params.addQueryStringParameter("longitude", String.valueOf(Datas.mBDLocation.getLongitude()));
			params.addQueryStringParameter("latitude", String.valueOf(Datas.mBDLocation.getLatitude()));
		}else{
			// Fallback coordinates used when no location is known, for example after a retry tap.
			params.addQueryStringParameter("longitude", String.valueOf(0));
			params.addQueryStringParameter("latitude", String.valueOf(0));
		}
		if(type == 1){//男
			params.addQueryStringParameter("gender", String.valueOf(1));
		}else if(type == 2){//女
			params.addQueryStringParameter("gender", String.valueOf(2));
		}else{//全部
			params.addQueryStringParameter("gender", String.valueOf(0));
		}
		
		// Keeps the request handle so onDestroy can cancel it.
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {

			@Override public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override public void onStart() {
			}

			@Override public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						int num = json.getInt("nums");
						// ListView总页数
						if (num > 0) {
							// Rounds up to whole pages: nums 45 gives 45/20f = 2.25 and so 3
							// pages; when nums is 0 or less, totalPages keeps its previous value.
							totalPages = (int) Math.ceil(num / 20f);
							// 判断加载更多时的总页数
							if (page >= totalPages) {
								mLoadMoreListViewContainer.loadMoreFinish(true, false);
							} else {
								// 正常加载更多
								mLoadMoreListViewContainer.loadMoreFinish(false, true);
							}
						}
						// The value is discarded, but getString throws JSONException when
						// "message" is absent, so such a response is handled as a failure.
						json.getString("message");
						int status = json.getInt("status");
						// 根据状态码判断请求是否成功
						if (status == 1) {
							if (!isAdd) {
								friends.clear();
							}
							// A null or missing "data", or an empty array, sends code 1 (no data).
							if (!json.isNull("data")) {
								JSONArray array = json.getJSONArray("data");
								if (array != null && array.length() > 0) {
									for (int i = 0; i < array.length(); i++) {
										JSONObject dataObject = array.getJSONObject(i);
										Friends friend = new Friends();
										// Every field is required; one missing key throws, keeps
										// the rows already added and sends code 0.
										friend.setDistance(dataObject.getString("distance"));
										friend.setLocation(dataObject.getString("location"));
										friend.setIsFriend(dataObject.getInt("isFriend"));
										friend.setIsFollow(dataObject.getInt("isFollow"));
										friend.setUid(dataObject.getInt("uid"));
										friend.setName(dataObject.getString("name"));
										friend.setIsBlack(dataObject.getInt("isBlack"));
										friend.setGender(dataObject.getInt("gender"));
										friend.setAvatar(dataObject.getString("avatar"));
										friend.setLevel(dataObject.getString("level"));
										friend.setLastLogin(dataObject.getString("lastLogin"));
										friend.setDateline(dataObject.getString("dateline"));
										friend.setMood(dataObject.getString("mood"));
										friend.setCredits(dataObject.getInt("credits"));
										friends.add(friend);
									}
									// Code 3 tells the handler that rows were added and the list
									// must redraw.
									mHandler.sendEmptyMessage(3);
								} else {
									mHandler.sendEmptyMessage(1);
								}
							} else {
								mHandler.sendEmptyMessage(1);
							}
						} else {
							// 接口返回码非成功
							mHandler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(0);
					}
				} else {
					// An empty response body is treated as no data rather than as a failure.
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override public void onFailure(HttpException error, String msg) {
				mHandler.sendEmptyMessage(0);
			}
		});
	}

	private Handler mHandler = new Handler() {

		@Override public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the pull-to-refresh header for every result code, success or not.
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}
			switch (msg.what) {
			// Failure: in replace mode shows the empty state; in append mode page-- undoes the
			// increment, so after a failed move from 2 to 3 the next load-more asks for page 3
			// again.
			case 0:
				// 加载失败
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			// No data is handled the same way as failure.
			case 1:
				// 暂无数据
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 2:
				break;
			case 3:
				// Success: switches from the loading state to the list and redraws it from
				// friends.
				mLoadableContainer.showContent();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	private void createDatas(){
		if(type == 1){
			for(Friends f : Datas.mNearbys){
				if(f.getGender() == 0){
					friends.add(f);
				}
			}
		}else if(type == 2){
			friends = new ArrayList<Friends>();
			for(Friends f : Datas.mNearbys){
				if(f.getGender() == 1){
					friends.add(f);
				}
			}
		}else{
			friends = Datas.mNearbys;
		}
	}
	
	// 附近的人的适配器
	class NearbyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public NearbyAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		@Override public int getCount() {
			// A null list counts as zero rows.
			return friends != null ? friends.size() : 0;
		}

		@Override public Object getItem(int position) {
			// Returns the position itself, not the Friends object, so callers must index friends
			// directly.
			return position;
		}

		@Override public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses recycled rows through ViewHolder so findViewById runs only when a row is first
		 * inflated.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_nearby_friends, null);
				holder.sItemAvatar = (com.allebex.forum.widget.CircleImageView) convertView.findViewById(R.id.avatar);
				holder.sItemName = (TextView) convertView.findViewById(R.id.name);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				holder.sItemMood = (TextView) convertView.findViewById(R.id.mood);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Friends friend = (Friends) friends.get(position);
			if(!TextUtils.isEmpty(friend.getAvatar())){
				ImageLoaderManager.displayImage(friend.getAvatar(), holder.sItemAvatar);
			}
			holder.sItemName.setText(friend.getName());
			if(!TextUtils.isEmpty(friend.getDateline())){
				// The dateline string is formatted by DateUtils without the year; an empty
				// dateline clears the text left from a recycled row.
				holder.sItemTime.setText(DateUtils.getTimestampNoYearString(friend.getDateline()));
			}else{
				holder.sItemTime.setText("");
			}
			if(!TextUtils.isEmpty(friend.getMood())){
				holder.sItemMood.setText(friend.getMood());
			}else{
				holder.sItemMood.setText("");
			}
			// The listener is set on every bind so that a recycled row opens the friend it now
			// shows, not the one it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MemberHomeActivity.class);
					intent.putExtra("uid", friend.getUid());
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Caches the four child views of a row for reuse in getView.
		 */
		class ViewHolder {
			com.allebex.forum.widget.CircleImageView sItemAvatar;
			TextView sItemName, sItemTime, sItemMood;
		}
	}
}
