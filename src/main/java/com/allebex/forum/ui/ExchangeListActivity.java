/*
 * Shows a paged list of exchange items loaded from the forum server, with the user's credit
 * balance taken from the launching intent. The first load in initContent, pull-to-refresh,
 * load-more, the retry tap and onResume each call AsyncRequestData. AsyncRequestData reads the
 * shared page and isAdd fields to build the query and to decide whether results replace or extend
 * mExchangelists. The response callback parses the JSON into that list and posts a code to
 * mHandler, which ends the refresh animation and picks the failed, empty or content state. onPause
 * cancels a pending request and onResume resends it; tapping a row opens PostActivity for that
 * item.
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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.Exchangelist;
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

public class ExchangeListActivity extends BaseActivity {
	
	@ViewInject(R.id.list_view)
	private ListView mListView;
	@ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
    @ViewInject(R.id.my_credits)
    private TextView myCreditsView;
	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	/**
	 * Backing data for the adapter; a first-page result clears it and a load-more result appends
	 * to it.
	 */
	private List<Exchangelist> mExchangelists = new ArrayList<Exchangelist>();
	/**
	 * One-based page sent as "pg"; onLoadMore advances it before a request, and mHandler steps it
	 * back when that request fails or returns an empty body.
	 */
	private int page = 1;
	/**
	 * Derived from the server's "nums" at 20 items per page; it starts at 1, so load-more sees no
	 * further pages until a successful response sets it.
	 */
	private int totalPages = 1;
	private ExchangeListAdapter mAdapter;
	/**
	 * True while the latest request is a load-more; onSuccess uses it to keep earlier items, and
	 * mHandler uses it to report failure in the footer instead of the full screen.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * Credit balance from the "goldNums" extra; it is shown in the header and forwarded to
	 * PostActivity.
	 */
	private int goldNums;
	/**
	 * Set before each send and cleared in both callbacks, so onPause can tell whether a cancelled
	 * request still owed a response.
	 */
	private boolean requestPending = false;
	/**
	 * Set by onPause only when it cancelled a pending request; onResume consumes it once.
	 */
	private boolean reloadOnResume = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange_list);
		ViewUtils.inject(this);
		// Defaults to 0 when the intent carries no "goldNums" extra.
		goldNums = getIntent().getIntExtra("goldNums", 0);
		initContent();
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it only closes the screen.
	 */
	public void finish(View v) {
		finish();
	}
	
	/**
	 * The strategy view closes the screen in the same way.
	 */
	@OnClick({R.id.strategy})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.strategy:
			finish();
			break;
		}
	}

	/**
	 * The retry, refresh and load-more callbacks and the adapter are all set before the first
	 * request, so the first response already finds mAdapter in place.
	 */
	private void initContent() {

		mTopbarTitle.setText("兑换");
		myCreditsView.setText(String.valueOf(goldNums));
		
		// Retry re-requests with the current page and isAdd as they stand; it does not reset them.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if (Helper.isNetworkAvailable(getApplicationContext())) {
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
				// A pull starts a refresh only when the list is already scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(getApplicationContext())) {
					// A refresh restarts at page 1 and replaces the list instead of appending to
					// it.
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					// With no network the header is dismissed at once, so the refresh does not
					// hang.
					mPtrFrameLayout.refreshComplete();
				}

			}
		});
		
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new ExchangeListAdapter();
		mListView.setAdapter(mAdapter);
		
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(getApplicationContext())) {
					// Example: with 45 items totalPages is 3, so from page 3 the else branch tells
					// the footer that no more pages remain.
					if(page < totalPages) {
						page = page + 1;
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

		// First load; with no network the full-screen failed state appears, and the retry handler
		// above can start it again.
		if (Helper.isNetworkAvailable(getApplicationContext())) {
			AsyncRequestData();
		} else {
			mLoadableContainer.showFailed();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Cancels any request still in flight when the screen is paused; it is sent again on resume.
		if (httpHandler != null) {
			httpHandler.cancel();
			// Only a request that had not yet answered is resent on resume; after a completed one
			// reloadOnResume stays false.
			reloadOnResume = requestPending;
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
	 * Builds the query from mzid "0067", the current page and, when logged in, the access token.
	 * It stores the handle in httpHandler so onPause can cancel it, and it reports results to the
	 * UI only through mHandler codes.
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0067");
		params.addQueryStringParameter("pg", String.valueOf(page));
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}

		requestPending = true;
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/app/index.php", params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				requestPending = false;
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						int status = json.getInt("status");
					    if (status == 1) {
					      // Page count rounds up at 20 per page: nums 45 gives 45 / 20f = 2.25,
					      // and the ceiling is 3.
					      totalPages = (int) Math.ceil(json.getInt("nums") / 20f);
					      // The second argument tells the footer whether more pages remain; it is
					      // false once page reaches totalPages.
					      if(page >= totalPages) {
					    	  mLoadMoreListViewContainer.loadMoreFinish(true, false);
					      } else {
					    	  mLoadMoreListViewContainer.loadMoreFinish(false, true);
					      }
					      // A first load or refresh replaces the list; a load-more keeps the
					      // earlier pages and appends.
					      if(!isAdd) {
					    	  mExchangelists.clear();
					      }
					      JSONArray datas = json.getJSONArray("data");
					      // A missing or mistyped field throws JSONException, which lands in the
					      // catch as code 0; items parsed before the throw stay in the list.
					      for (int i = 0; i < datas.length(); i++) {
					        JSONObject obj = datas.getJSONObject(i);
					        Exchangelist item = new Exchangelist();
					        item.setTid(obj.getInt("tid"));
					        item.setName(obj.getString("name"));
					        item.setImage(obj.getString("image"));
					        item.setCtype(obj.getInt("ctype"));
					        item.setCname(obj.getString("cname"));
					        item.setNumber(obj.getInt("number"));
					        item.setBegintime(obj.getString("begintime"));
					        item.setEndtime(obj.getString("endtime"));
					        item.setLefttime(obj.getString("lefttime"));
					        item.setLeftdbtime(obj.getInt("leftdbtime"));
					        item.setPrice(obj.getInt("price"));
					        item.setDelta_price(obj.getInt("delta_price"));
					        item.setTop_price(obj.getInt("top_price"));
					        item.setReal_price(obj.getInt("real_price"));
					        mExchangelists.add(item);
					      }
					      // Code 3 makes mHandler refresh the adapter on the main thread.
					      mHandler.sendEmptyMessage(3);
					    }else {
					    	// Any status other than 1 is reported as failure.
					    	mHandler.sendEmptyMessage(0);
					    }
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(0);
					}
				} else {
					// An empty body maps to code 1, which shows the empty state for a first page.
					mHandler.sendEmptyMessage(1);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Cleared here as in onSuccess, so a resend on resume only follows a request that
				// had not yet answered.
				requestPending = false;
				mHandler.sendEmptyMessage(0);
			}
		});

	}

	// what: 0 = failure, 1 = no data, 3 = success
	private Handler mHandler = new Handler() {
		// Every code first ends any pull-to-refresh animation and shows the content, then the
		// failure codes narrow the view.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}
			
			mLoadableContainer.showContent();
			switch (msg.what) {
			case 0:
				// For a load-more failure the page advanced in onLoadMore is rolled back, so the
				// next load-more asks for the same page again, and the footer shows a retry
				// message while the list stays as it is.
				if (!isAdd) {
					mLoadableContainer.showFailed();
				} else {
					page = page - 1;
					mLoadMoreListViewContainer.loadMoreError(-1, "数据加载失败，请重试");
				}
				break;
			case 1:
				// Same split for an empty body: the empty state for a first page, a footer error
				// for a load-more.
				if (!isAdd) {
					mLoadableContainer.showEmpty();
				} else {
					page = page - 1;
					mLoadMoreListViewContainer.loadMoreError(-1, "数据加载失败，请重试");
				}
				break;
			case 3:
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			}
		}
	};

	/**
	 * Renders mExchangelists directly as rows and opens PostActivity when a row is tapped.
	 */
	class ExchangeListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ExchangeListAdapter() {
			mInflater = LayoutInflater.from(getApplicationContext());
		}

		@Override
		public int getCount() {
			return mExchangelists != null ? mExchangelists.size() : 0;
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
			// Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
			// row is first inflated.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.item_exchange_list, null);
				viewHolder.sItemImage = (ImageView) convertView.findViewById(R.id.image);
				viewHolder.sItemTitle = (TextView) convertView.findViewById(R.id.title);
				viewHolder.sItemCName = (TextView) convertView.findViewById(R.id.cname);
				viewHolder.sItemPrice = (TextView) convertView.findViewById(R.id.price);
				viewHolder.sItemNumber = (TextView) convertView.findViewById(R.id.number);
				viewHolder.sItemLefttime = (TextView) convertView.findViewById(R.id.lefttime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The position always indexes mExchangelists, the same list getCount measures.
			final Exchangelist item = mExchangelists.get(position);

			if (!TextUtils.isEmpty(item.getImage())) {
		        if (item.getImage().startsWith("http://")) {
		          ImageLoaderManager.displayImage(item.getImage(), viewHolder.sItemImage);
		        } else {
		          ImageLoaderManager.displayImage(item.getImage(), viewHolder.sItemImage);
		        }
		    }
			
			viewHolder.sItemTitle.setText(item.getName());
			// The category name gets a trailing full-width colon.
			viewHolder.sItemCName.setText(item.getCname() + "：");
			viewHolder.sItemPrice.setText(String.valueOf(item.getPrice()));
			viewHolder.sItemNumber.setText(String.valueOf(item.getNumber()));
			viewHolder.sItemLefttime.setText(item.getLefttime());
			
			// Each bind installs a fresh listener that captures this row's item, so a recycled
			// view opens the item it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ExchangeListActivity.this, PostActivity.class);
					// The topic id is passed as a string, along with the credit balance.
					intent.putExtra("tid", String.valueOf(item.getTid()));
					intent.putExtra("goldNums", goldNums);
					startActivity(intent);
				}
			});
			
			return convertView;
		}

		/**
		 * Caches the six child views of one row.
		 */
		class ViewHolder {
			ImageView sItemImage;
			TextView sItemTitle;
			TextView sItemCName;
			TextView sItemPrice;
			TextView sItemNumber;
			TextView sItemLefttime;
		}
	}

}
