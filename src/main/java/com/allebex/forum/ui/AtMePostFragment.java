/*
 * Shows the paged list of posts in which the user was mentioned, inside MyPostActivity.
 * Pull-to-refresh reloads page 1 and replaces the list, and load-more requests the next page and
 * appends it. Each request's callback parses the JSON into atMePosts on the callback thread, then
 * posts a code to mHandler. The handler ends the refresh animation and switches the
 * LoadableContainer, footer and adapter. The shared fields page, totalPages and isAdd link the
 * refresh and load-more handlers with the callback; unread items also light a point in the parent
 * activity.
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
import com.allebex.forum.model.Mpost;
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

public class AtMePostFragment extends BaseFragment {
	@ViewInject(R.id.list_view)
    private ListView mListView;
	@ViewInject(R.id.ptr_frame)
    private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
    private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	
    /**
     * Assigned by casting getActivity(), so the fragment must be hosted by MyPostActivity or
     * initContentView throws ClassCastException.
     */
    private MyPostActivity parentActivity;
    private View view;
    private AtMePostAdapter mAdapter;
    /**
     * Backing list for the adapter. The network callback fills it, and the adapter is notified
     * later through message 3.
     */
    private List<Mpost> atMePosts = new ArrayList<Mpost>();
    /**
     * Page numbers are 1-based. totalPages is recomputed from each successful response, and isAdd
     * true means append (load-more) while false means replace (refresh or initial load).
     */
    private int page = 1;
    private int totalPages = 1;
    private boolean isAdd = false;
    private boolean noMoreDatas = false;
    private boolean isVisible;

	/**
	 * Every message first ends the pull-to-refresh animation. Codes 0 and 1 behave the same: a
	 * replace load shows the empty state, while a failed load-more rolls page back so the retry
	 * asks for the same page, for example page 3 failing returns page to 2 and the next load-more
	 * asks for 3 again.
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
				if (!isAdd) {
					mLoadableContainer.showEmpty();
					break;
				}
				page--;
				mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				break;
			case 1:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
					break;
				}
				page--;
				mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				break;
			case 3:
				// Success shows the list and redraws it from atMePosts, which the callback has
				// already updated.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	view = inflater.inflate(R.layout.fragment_my_post, container, false);
        ViewUtils.inject(this, view);
        initContentView(view);
    	return view;
    }
	
	@Override public void onDestroy() {
		super.onDestroy();
		// Cancels an in-flight page request so its callback does not update a destroyed fragment.
		if (httpHandler != null) {
            httpHandler.cancel();
        }
	}
	
	private void initContentView(View v) {
		parentActivity = (MyPostActivity) getActivity();
		// 设置加载页面加载数据时的点击事件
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
		
		// Keeps the refresh header visible for at least 1000 ms even when the response is faster.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Pulling is allowed only when mListView is scrolled to its top, so pulling
				// mid-list scrolls instead of refreshing.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView,
                        header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// Resetting page and isAdd makes the callback clear atMePosts and start again
					// from the first page. When offline the header is just released.
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					mPtrFrameLayout.refreshComplete();
				}
			}
		});
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new AtMePostAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {           
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	// Only the tapped row's view is changed; the item's isRead value is left as it is,
            	// and getView sets the badge again on each bind.
            	ImageView sItemBadge = (ImageView)view.findViewById(R.id.badge);
            	Helper.hideView(sItemBadge);
            	Intent intent = new Intent(parentActivity, PostActivity.class);
                // The thread id is passed to PostActivity as a string extra named tid.
                intent.putExtra("tid", atMePosts.get(position).getTid() + "");
                startActivity(intent);
            }
        });
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
            	if (Helper.isNetworkAvailable(parentActivity)) {
            		// Another page is requested only while page is below totalPages, for example
            		// page 2 of 3 requests page 3. Otherwise the footer is told there is nothing
            		// more.
            		if (page < totalPages) {
    					page++;
    					isAdd = true;
    					AsyncRequestData();
    				} else {
    					mLoadMoreListViewContainer.loadMoreFinish(true, false);
    				}
                } else {
                	// Offline load-more leaves page unchanged and shows a network error in the
                	// footer.
                	mPtrFrameLayout.refreshComplete();
    				 mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
                }
            }
        });
		
		// Initial load at view creation. When offline, message 0 runs with isAdd false and shows
		// the empty state.
		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Requests the current page of mention entries (type "at"). The token is added only for a
	 * logged-in user, and the handle is kept so onDestroy can cancel it.
	 */
	private void AsyncRequestData() {
		/*
		 * 发起异步请求获取数据
		 * */
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0038");
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(page));
		params.addQueryStringParameter("type", "at");
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://forum.example/app/index.php", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {
                // no use
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                //no use
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String response = responseInfo.result;
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getInt("status") == 1) {
                            /*
                             * 获取json集合
                             * */
                            int num = json.getInt("nums");
                            if (num > 0) {
                                // Pages hold 20 entries, so nums of 45 gives ceil(2.25) = 3 pages.
                                // When nums is 0, totalPages keeps its previous value and the
                                // footer is not updated here.
                                totalPages = (int) Math.ceil(num / 20f);
                                if (page >= totalPages) {
                                    mLoadMoreListViewContainer.loadMoreFinish(true, false);
                                } else {
                                    mLoadMoreListViewContainer.loadMoreFinish(false, true);
                                }
                            }
                            if (!isAdd) {
                            	// A replace load drops old entries only after a status of 1 has
                            	// been confirmed, so an error response keeps the previous list.
                            	atMePosts.clear();
                            }
                            JSONArray array = json.getJSONArray("data");
                            // Every field is read with getInt or getString, so a missing key
                            // throws. The catch then sends code 0, while entries parsed before the
                            // failure stay in atMePosts.
                            for (int i = 0; i < array.length(); i ++) {
                                JSONObject dataObject = array.getJSONObject(i);
                                Mpost post = new Mpost();
                                post.setFid(dataObject.getInt("fid"));
                                post.setTid(dataObject.getInt("tid"));
                                post.setForumname(dataObject.getString("forumname"));
                                post.setSubject(dataObject.getString("subject"));
                                post.setContent(dataObject.getString("content"));
                                post.setReplyContent(dataObject.getString("replyContent"));
                                post.setReplyPid(dataObject.getInt("replyPid"));
                                post.setReplyAuthor(dataObject.getString("replyAuthor"));
                                post.setReplyAuthorid(dataObject.getInt("replyAuthorid"));
                                post.setReplyAvatar(dataObject.getString("replyAvatar"));
                                post.setIsRead(dataObject.getInt("isRead"));
                                if (post.getIsRead() == 0) {
                                	// Each unread entry asks the parent to show its point on the
                                	// mention tab; this is called once per unread entry.
                                	parentActivity.showPoint(parentActivity.ATME_INDEX);
                                }
                                post.setRepliedDate(dataObject.getString("repliedDate"));
                                atMePosts.add(post);
                            }
                            mHandler.sendEmptyMessage(3);
                        } else {
                        	mHandler.sendEmptyMessage(0);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(0);
                    }
                } else {
                    // An empty body gets code 1, which mHandler treats the same as code 0.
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
	 * Reads atMePosts directly, so it reflects the list only after mHandler calls
	 * notifyDataSetChanged. getItem and getItemId both return the position, not the post.
	 */
	class AtMePostAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        public AtMePostAdapter(){
        	this.mInflater = LayoutInflater.from(parentActivity);
        }
        @Override
        public int getCount() {
        	return (atMePosts!=null) ? atMePosts.size():0;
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
        	// Rows are recycled: a new row is inflated only when no convertView is given, and its
        	// child views are cached in a ViewHolder tag.
        	if(convertView==null){
        		holder = new ViewHolder();	
        		convertView = mInflater.inflate(R.layout.item_mpost, null);
        		holder.sItemBadge = (ImageView)convertView.findViewById(R.id.badge);
        		holder.sItemTitle = (TextView)convertView.findViewById(R.id.title);
        		holder.sItemType = (TextView)convertView.findViewById(R.id.type);
        		holder.sItemTime = (TextView)convertView.findViewById(R.id.time);
        		convertView.setTag(holder);
        	}else {
        		holder = (ViewHolder)convertView.getTag();
        	}
        	Mpost post = atMePosts.get(position);
        	/*
        	 * 填充数据
        	 * */
        	if (post.getIsRead() == 0) {
        		Helper.showView(holder.sItemBadge);
        	} else {
				Helper.hideView(holder.sItemBadge);
			}
        	holder.sItemTitle.setText(post.getSubject());
        	String type = "";
        	if (post.getReplyAuthorid() != 0) {
    			type += post.getReplyAuthor() + "回复了我的帖子";
    		} else {
    			type = "我发表了帖子";
    		}
        	holder.sItemType.setText(type);
        	// repliedDate is kept as the server's string and converted for display by DateUtils on
        	// each bind.
        	holder.sItemTime.setText(DateUtils.getTimestampString(post.getRepliedDate()));
        	return convertView;
        }
        
        class ViewHolder{
        	ImageView sItemBadge;
        	TextView sItemTitle, sItemType, sItemTime;
        }
    }
}
