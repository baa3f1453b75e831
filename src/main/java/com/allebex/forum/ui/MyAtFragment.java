/*
 * Shows a paged list of posts involving the user, requested from the forum server with type "at",
 * inside a pull-to-refresh frame with a load-more footer. It follows the same flow as a list
 * fragment hosted in MainActivity: initContentView wires the listeners and fires the first
 * AsyncRequestData, and page and isAdd choose which page to fetch and whether to replace or extend
 * posts. Every outcome is reported through mHandler, which on a failed load-more undoes the page
 * step. onPause cancels the in-flight request and, if one was loading, flags it to be sent again
 * in onResume.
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
import com.allebex.forum.model.Mpost;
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
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAtFragment extends BaseFragment {
	
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.list_view)
    private ListView mListView;
	
	private AtAdapter mAdapter;
    
    private View view;
    /**
     * The fragment casts its host to this type in initContentView, so any other host activity
     * throws ClassCastException.
     */
    private MainActivity parentActivity;
    
    /**
     * Backing list read directly by AtAdapter; parsing writes into it in place.
     */
    private List<Mpost> posts = new ArrayList<Mpost>();
    
    /**
     * 1-based page sent with each request; onLoadMore raises it, and handler codes 0 and 1 lower
     * it again after a failed load-more.
     */
    private int page = 1;
    /**
     * Stays 1 until a reply reports a positive item count, so load-more is finished until then.
     */
    private int totalPages = 1;
	private boolean isVisible;
	
	/**
	 * True while the latest request is a load-more; it picks append versus replace, and footer
	 * error versus full-screen state.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * True while a request is in flight; onPause clears it when it turns that request into a
	 * pending reload.
	 */
	private boolean loading = false;
	private boolean reloadOnResume = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my_post, container, false);
		ViewUtils.inject(this, view);
		initContentView(view);
		
		return view;
	}

	@Override
    public void onPause() {
	    super.onPause();
		if(httpHandler != null) {
			// Only a request still loading at pause time is remembered; a finished one is not sent
			// again.
			if(loading) {
				reloadOnResume = true;
				loading = false;
			}
			httpHandler.cancel();
		}
    }

	@Override
    public void onResume() {
	    super.onResume();
		if(reloadOnResume) {
			reloadOnResume = false;
			// Repeats the cut-off request with the same page and isAdd values.
			AsyncRequestData();
		}
    }

	private void initContentView(View v) {    
        parentActivity = (MainActivity) getActivity();
        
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
        
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Refresh may start only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
            }
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
            	if(Helper.isNetworkAvailable(parentActivity)) {
            		// Refresh goes back to page 1 in replace mode; offline, it just closes the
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
        
        mAdapter = new AtAdapter();
		mListView.setAdapter(mAdapter);
        
        mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
    		@Override
    		public void onLoadMore(LoadMoreContainer loadMoreContainer) {
    			if(Helper.isNetworkAvailable(parentActivity)) {
	    			// With totalPages 2: page 1 moves to 2 and appends; at page 2 the footer is
	    			// marked finished.
	    			if(page < totalPages) {
	    				page ++;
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
        
        if(Helper.isNetworkAvailable(parentActivity)) {
        	mLoadableContainer.showLoading();
        	AsyncRequestData();
        } else {
        	// Starting offline goes straight to handler code 0, which in replace mode shows the
        	// empty state.
        	mHandler.sendEmptyMessage(0);
        }
    }
	
	// 0: 加载失败, 1: 无数据, 3: 加载成功
	private Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The refresh header is closed first for every code.
            if(mPtrFrameLayout != null) mPtrFrameLayout.refreshComplete();
            switch (msg.what) {
                case 3:
                	mLoadableContainer.showContent();
                	if(mAdapter != null) mAdapter.notifyDataSetChanged();
                	break;
                case 0:
                	// For a first-page load, a failure shows the empty state; for a load-more, the
                	// page step is undone so the next scroll retries it, and the footer shows the
                	// error.
                	if(!isAdd) {
                		mLoadableContainer.showEmpty();
                	} else {
                		page--;
                		mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                	}
                	break;
                case 1:
                	// An empty body is handled the same way as a failure: empty state in replace
                	// mode, page rollback and footer error in append mode.
                	if(!isAdd) {
                		mLoadableContainer.showEmpty();
                	} else {
                		page--;
                		mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
                	}
                	break;
            }
        }
    };
	
	/**
	 * Builds the query from a fixed mzid value, the token only when logged in, the current page
	 * and type "at"; the callback parses the reply into posts.
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0038");
		if(mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));
		params.addQueryStringParameter("type", "at");
		loading = true;
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/forumapp/index.php", params, new RequestCallBack<String>() {
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					loading = false;
					String response = responseInfo.result;

					if(!TextUtils.isEmpty(response)) {
						try {
							JSONObject json = new JSONObject(response);
							if(json.getInt("status") == 1) {
								int num = json.getInt("nums");
								if(num > 0) {
									// 20 posts per page, rounded up: nums 41 gives 41/20f = 2.05,
									// so 3 pages. When nums is 0, totalPages and the footer keep
									// their previous state.
									totalPages = (int)Math.ceil(num/20f);
									if(page >= totalPages) {
										//加载完毕
										mLoadMoreListViewContainer.loadMoreFinish(true, false);
									} else {
										mLoadMoreListViewContainer.loadMoreFinish(false, true);
									}
								}
								
								// Cleared before parsing, so on a first-page load a parse error
								// leaves only the rows added before it.
								if(!isAdd) {
									posts.clear();
								}
								
								JSONArray array = json.getJSONArray("data");
								for(int i=0;i<array.length();i++) {
									JSONObject dataObject = array.getJSONObject(i);
									Mpost mpost = new Mpost();
									mpost.setFid(dataObject.getInt("fid"));
									mpost.setTid(dataObject.getInt("tid"));
									mpost.setForumname(dataObject.getString("forumname"));
									mpost.setSubject(dataObject.getString("subject"));
									mpost.setContent(dataObject.getString("content"));
									mpost.setReplyContent(dataObject.getString("replyContent"));
									mpost.setReplyPid(dataObject.getInt("replyPid"));
									mpost.setReplyAuthor(dataObject.getString("replyAuthor"));
									mpost.setReplyAuthorid(dataObject.getInt("replyAuthorid"));
									mpost.setReplyAvatar(dataObject.getString("replyAvatar"));
									// isRead is required here; a missing key throws JSONException
									// and the reply is handled as failure code 0.
									mpost.setIsRead(dataObject.getInt("isRead"));
									mpost.setRepliedDate(dataObject.getString("repliedDate"));
									posts.add(mpost);
								}
								
								mHandler.sendEmptyMessage(3);
							} else {
								// A status other than 1 goes through the same code 0 path as a
								// network failure.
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
				public void onStart() {
					
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					loading = false;
					mHandler.sendEmptyMessage(0);
				}
		});
	}
	
	class AtAdapter extends BaseAdapter {
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		private LayoutInflater mInflater;

		public AtAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}
		
		@Override
        public int getCount() {
            // Count comes straight from posts, so rows added during parsing are counted at once.
            return (posts != null) ? posts.size() : 0;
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
				// This layout's badge view is not bound, so its visibility stays as inflated.
				convertView = mInflater.inflate(R.layout.item_mpost, null);
				holder.sItemTitle = (TextView) convertView.findViewById(R.id.title);
				holder.sItemType = (TextView) convertView.findViewById(R.id.type);
				holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Mpost post = posts.get(position);
			holder.sItemTitle.setText(post.getSubject());
			String type = "";
			if(post.getReplyAuthorid() != 0) {
				type += (post.getReplyAuthor() + "回复了我的帖子");
			} else {
				type = "我发表了帖子";
			}
			holder.sItemType.setText(type);
			// repliedDate is read as whole seconds: parsed to int, multiplied by 1000L to get
			// milliseconds, then formatted as yyyy-MM-dd HH:mm; a non-numeric value throws
			// NumberFormatException while binding.
			holder.sItemTime.setText(format.format(new Date(Integer.parseInt(post.getRepliedDate())*1000l)));
			
			return convertView;
        }
		
		class ViewHolder {
			TextView sItemTitle;
			TextView sItemType;
			TextView sItemTime;
		}
	}
}
