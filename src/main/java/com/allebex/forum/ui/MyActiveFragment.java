/*
 * Shows a paged list of the user's messages, fetched from the forum server and shown inside a
 * pull-to-refresh frame with a load-more footer. initContentView wires the retry, refresh,
 * load-more and row-click listeners, then starts the first AsyncRequestData. Each request reads
 * the shared page and isAdd fields to choose which page to ask for and whether to replace or
 * extend mActiveMessages. Results go through mHandler's codes 0, 1 and 3, or through
 * onRequestFailed, which undoes the page step after a failed load-more. onPause cancels the
 * running request and remembers whether one was pending, so onResume can send it again.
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
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.ActiveMessage;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActiveFragment extends BaseFragment {
	
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.list_view)
    private ListView mListView;
	
	/**
	 * Reads mActiveMessages directly, so each change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	private ActiveMessageAdapter mAdapter;
    
    private View view;
    /**
     * Set in initContentView by casting the host activity, so the fragment only works inside a
     * MyPostActivity; any other host throws ClassCastException.
     */
    private MyPostActivity parentActivity;
    
    /**
     * Backing list for the adapter: replaced on a first-page load, extended on a load-more.
     */
    private List<ActiveMessage> mActiveMessages = new ArrayList<ActiveMessage>();
    
    /**
     * 1-based page sent with each request; onLoadMore raises it before requesting, and
     * onRequestFailed lowers it again if that load-more fails.
     */
    private int page = 1;
    /**
     * Starts at 1, so load-more ends at once until a response reports an item count above zero.
     */
    private int totalPages = 1;
	private boolean isVisible;
	
	/**
	 * True while the latest request is a load-more; it picks append versus replace on success and
	 * footer error versus full-screen failure on error.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * True from the moment a request is sent until either callback runs; onPause copies it into
	 * reloadOnResume.
	 */
	private boolean requestPending = false;
	private boolean reloadOnResume = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my_post, container, false);
		// Injection must run before initContentView, because the @ViewInject fields are still null
		// until this call.
		ViewUtils.inject(this, view);
		initContentView(view);
		
		return view;
	}

	@Override
    public void onPause() {
	    super.onPause();
		if(httpHandler != null) {
			// Copied before cancel so that only a request cut off by the pause is sent again; a
			// request that already finished leaves this false.
			reloadOnResume = requestPending;
			httpHandler.cancel();
		}
    }

	@Override
    public void onResume() {
	    super.onResume();
		if(reloadOnResume) {
			reloadOnResume = false;
			// Sends again with the page and isAdd values the cancelled request had, so a cut-off
			// load-more retries the same page.
			AsyncRequestData();
		}
    }

	private void initContentView(View v) {    
        parentActivity = (MyPostActivity) getActivity();
        
        // Retry tap on the failed or empty state: shows the spinner, then requests if online, else
        // goes straight back to failed.
        mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
            @Override
            public void onClick() {
                mLoadableContainer.showLoading();
                if(Helper.isNetworkAvailable(parentActivity)) {
                	AsyncRequestData();
                } else {
                	mLoadableContainer.showFailed();
                }
            }
        });
        
        // Keeps the refresh header open for at least 1000 ms, even when the reply arrives sooner.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            	if(Helper.isNetworkAvailable(parentActivity)) {
            		// Refresh restarts at page 1 in replace mode; offline, it just closes the
            		// header.
            		page = 1;
            		isAdd = false;
            		AsyncRequestData();
            	} else {
            		mPtrFrameLayout.refreshComplete();
            	}
            }
        });
        
        mLoadMoreListViewContainer.useDefaultFooter();
        
        mAdapter = new ActiveMessageAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Hides the badge on the tapped row's view, then opens the thread with the item's
				// tid passed as a string extra.
				ImageView sItemBadge = (ImageView)view.findViewById(R.id.badge);
				Helper.hideView(sItemBadge);
				
				Intent intent = new Intent(parentActivity, PostActivity.class);
				intent.putExtra("tid", mActiveMessages.get(position).getTid()+"");
				MyActiveFragment.this.startActivity(intent);
            }
			
		});
        
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
    		@Override
    		public void onLoadMore(LoadMoreContainer loadMoreContainer) {
    			if(Helper.isNetworkAvailable(parentActivity)) {
	    			// With totalPages 3: at page 2 it moves to page 3 and appends; at page 3 it
	    			// marks the footer as finished with no more to load.
	    			if(page < totalPages) {
	    				page ++;
	    				isAdd = true;
		    			AsyncRequestData();
	    			} else {
	    				mLoadMoreListViewContainer.loadMoreFinish(true, false);
	    			}
    			} else {
    				// Offline: closes any open refresh header and shows the network error in the
    				// footer.
    				mPtrFrameLayout.refreshComplete();
    				mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
    			}
    		}
        });
        
        if(Helper.isNetworkAvailable(parentActivity)) {
        	mLoadableContainer.showLoading();
        	AsyncRequestData();
        } else {
        	// Starting offline skips the request and shows the failed state through code 0.
        	mHandler.sendEmptyMessage(0);
        }
    }
	
	// 0: 加载失败, 1: 无数据, 3: 加载成功
	private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each outcome first closes the refresh header, so a pull-to-refresh never stays open
            // whatever code arrives.
            if(mPtrFrameLayout != null) mPtrFrameLayout.refreshComplete();
            switch (msg.what) {
                case 3:
                	mLoadableContainer.showContent();
                	// Code 3 swaps the spinner or error view for the list and redraws it from
                	// mActiveMessages.
                	if(mAdapter != null) mAdapter.notifyDataSetChanged();
                	break;
                case 0:
                	mLoadableContainer.showFailed();
                	break;
                case 1:
                	mLoadableContainer.showEmpty();
                	break;
            }
        }
    };
	
	/**
	 * Builds the query from a fixed mzid value, the access token only when logged in, and the
	 * current page; the reply is parsed in the callback below.
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0039");
		if(mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));
		requestPending = true;
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/forumapp/index.php", params, new RequestCallBack<String>() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					requestPending = false;
					String response = responseInfo.result;

					if(!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							if(json.getInt("status") == 1) {
								int num = json.getInt("nums");
								if(num > 0) {
									// 20 items per page, rounded up: nums 45 gives 45/20f = 2.25,
									// so 3 pages, and footer more-to-load stays on until page 3.
									// When nums is 0, totalPages keeps its old value and the
									// footer is left as it was.
									totalPages = (int)Math.ceil(num/20f);
									if(page >= totalPages) {
										//加载完毕
										mLoadMoreListViewContainer.loadMoreFinish(true, false);
									} else {
										mLoadMoreListViewContainer.loadMoreFinish(false, true);
									}
								}
								
								// Rows are parsed into a separate list first, so a JSONException
								// part way through the array leaves mActiveMessages as it was.
								List<ActiveMessage> items = new ArrayList<ActiveMessage>();
								
								JSONArray array = json.getJSONArray("data");
								for(int i=0;i<array.length();i++) {
									JSONObject dataObject = array.getJSONObject(i);
									ActiveMessage item = new ActiveMessage();
									item.setDateline(dataObject.getString("dateline"));
									item.setType(dataObject.getString("type"));
									item.setNote(dataObject.getString("note"));
									item.setFromId(dataObject.getInt("fromId"));
									item.setFromIdType(dataObject.getString("fromIdType"));
									item.setAuthor(dataObject.getString("author"));
									item.setAuthorId(dataObject.getInt("authorId"));
									item.setAuthorAvatar(dataObject.getString("authorAvatar"));
									item.setTid(dataObject.getString("tid"));
									item.setTitle(dataObject.getString("title"));
									// isRead is optional here: when absent or null, neither the
									// setter nor the parent's tab dot is touched; a present 0
									// flags the tab as unread.
									if(!dataObject.isNull("isRead")){
										item.setIsRead(dataObject.getInt("isRead"));
										if(item.getIsRead()==0){
											//有未读消息
											parentActivity.showPoint(parentActivity.MYACTIVE_INDEX);
										}
									}
									
									items.add(item);
								}
								
								// A first-page load or refresh replaces the list; a load-more
								// appends after the rows already shown.
								if(!isAdd) {
									mActiveMessages.clear();
								}
								mActiveMessages.addAll(items);
								if(mAdapter != null) mAdapter.notifyDataSetChanged();
								mHandler.sendEmptyMessage(3);
							} else {
								// A status other than 1 is handled the same way as a network
								// failure.
								onRequestFailed();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							onRequestFailed();
						}
					} else {
						// An empty body is shown as the full-screen empty state through code 1.
						mHandler.sendEmptyMessage(1);
					}
				}

				@Override
				public void onStart() {
					
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					requestPending = false;
					onRequestFailed();
				}
		});
	}
	
	/**
	 * For a load-more, undoes onLoadMore's page increment so the next scroll asks for the same
	 * page again, and keeps the rows already shown; otherwise shows the full-screen failed state.
	 */
	private void onRequestFailed() {
		if(isAdd) {
			page--;
			mLoadMoreListViewContainer.loadMoreError(-1, "加载失败");
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Binds rows straight from the fragment's mActiveMessages, using item_mpost with the unread
	 * badge.
	 */
	class ActiveMessageAdapter extends BaseAdapter {
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private LayoutInflater mInflater;

		public ActiveMessageAdapter() {
			// The adapter is built after parentActivity is set in initContentView, so the inflater
			// has a context here.
			mInflater = LayoutInflater.from(parentActivity);
		}
		
		@Override
        public int getCount() {
            return (mActiveMessages != null) && (mActiveMessages.size() > 0) ? mActiveMessages.size() : 0;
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
			// Rows are inflated once and their child views cached in a ViewHolder tag; recycled
			// rows reuse them.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_mpost, null);
				holder.sItemBadge = (ImageView) convertView.findViewById(R.id.badge);
				holder.sItemTitle = (TextView) convertView.findViewById(R.id.title);
				holder.sItemType = (TextView) convertView.findViewById(R.id.type);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ActiveMessage item = mActiveMessages.get(position);
			//是否显示未读标示
			if(item.getIsRead() == 0){
				// The badge is set both ways on each bind, because a recycled row still has the
				// previous item's badge state.
				Helper.showView(holder.sItemBadge);
			} else {
				Helper.hideView(holder.sItemBadge);
			}
			holder.sItemTitle.setText(item.getTitle());
			holder.sItemType.setText(item.getNote());
			// dateline goes to DateUtils as the raw server string.
			holder.sItemTime.setText(DateUtils.getTimestampString(item.getDateline()));
			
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
