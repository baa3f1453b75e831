/*
 * Shows a paged, pull-to-refresh list of the user's forum posts and of replies to them, fetched as
 * JSON. initContentView wires the loadable container's retry tap, the pull-to-refresh header and
 * the load-more footer so that each sets the shared page and isAdd state and then calls
 * AsyncRequestData. The request callback fills the shared posts list and reports the outcome to
 * mHandler as message 0, 1 or 3, and mHandler updates the views and undoes the page step after a
 * failed append. onPause cancels a request still in flight, and onResume sends it again.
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

public class MyPostFragment extends BaseFragment{
	
	/**
	 * Set from getActivity in initContentView and used for network checks, the adapter's inflater,
	 * the item intent and the unread marker.
	 */
	private MyPostActivity parentActivity;
	
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.list_view)
	private ListView mListView;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	
	/**
	 * Shared by the request callback and PostAdapter, so adapter positions index this list
	 * directly; it is replaced on a refresh and appended to on load more.
	 */
	private List<Mpost> posts = new ArrayList<Mpost>();
	private PostAdapter mAdapter;
	private View view;
	private boolean isVisible;
	
	/**
	 * One-based page sent as "pg"; totalPages is derived from the response's "nums" and bounds
	 * load more.
	 */
	private int page = 1;
	private int totalPages = 1;
	/**
	 * True when the current request appends a further page, false when it replaces the list.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * requesting is true between sending and either callback; requestCancelled records that
	 * onPause cut off such a request so onResume resends it.
	 */
	private boolean requesting = false;
	private boolean requestCancelled = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_my_post, container, false);
		ViewUtils.inject(this,view);
		initContentView(view);
        return view;
    } 
	
	@Override
	public void onPause() {
		super.onPause();
		// The flag is set only if a response was still pending, and the resent request reuses the
		// unchanged page and isAdd.
		if(httpHandler!=null){
			if(requesting)
				requestCancelled = true;
			httpHandler.cancel();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(requestCancelled){
			requestCancelled = false;
			AsyncRequestData();
		}
	}
	
	private void initContentView(View rootView) {
		parentActivity = (MyPostActivity)getActivity();
		// Retry tap on the loadable container; without a network it shows the failed state instead
		// of requesting.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if(!Helper.isNetworkAvailable(parentActivity))
					mLoadableContainer.showFailed();
				else
					AsyncRequestData();
			}
		});
		
		// Keeps the refresh header open for at least 1000 ms, even when the response comes back
		// sooner.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only while the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Without a network the header closes at once; otherwise paging restarts at page 1
				// in replace mode.
				if (!Helper.isNetworkAvailable(parentActivity))
					mPtrFrameLayout.refreshComplete();
				else{
					page = 1;
					isAdd = false;
					AsyncRequestData();
				}
			}
		});
		
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new PostAdapter();
		mListView.setAdapter(mAdapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageView sItemBadge = (ImageView)view.findViewById(R.id.badge); 
				Helper.hideView(sItemBadge);
    			Intent intent = new Intent(parentActivity, PostActivity.class);
    			intent.putExtra("tid",""+posts.get(position).getTid());
    			startActivity(intent);
			}
		});
		
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// Without a network the footer shows an error and page is left unchanged, so the
				// next attempt asks for the same page.
				if(!Helper.isNetworkAvailable(parentActivity)){
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
					return;
				}
				// For example, with page 2 of 3 this asks for page 3 in append mode; on the last
				// page the footer is marked finished with nothing more to load.
				if(page<totalPages){
					page++;
					isAdd = true;
					AsyncRequestData();
				}else
					mLoadMoreListViewContainer.loadMoreFinish(true, false);
			}
		});
		
		// Initial load; without a network, message 0 with isAdd false shows the empty state.
		if(Helper.isNetworkAvailable(parentActivity)){
			mLoadableContainer.showLoading();
			AsyncRequestData();
		}else
			mHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Sends one request for the current page; the token is added only when the user is logged in.
	 */
	private void AsyncRequestData() {
		requesting = true;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid","0038");
		if(mApp.getAccessTokenManager().isLogin())
			params.addQueryStringParameter("token",mApp.getAccessTokenManager().getAccessToken());
		params.addQueryStringParameter("pg", String.valueOf(page));
		params.addQueryStringParameter("type", "post");
		
		httpHandler = http.send(Constants.REQUEST_METHOD,"https://forum.example/app/index.php", params,
			    new RequestCallBack<String>() {
			        @Override
			        public void onStart() {
			        }
					
			        @Override
			        public void onLoading(long total, long current, boolean isUploading) {
					}

					@Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			             // Cleared first, so a pause during parsing does not mark the request as
			             // cancelled.
			             requesting = false;
			             String response = responseInfo.result;
			             if (!TextUtils.isEmpty(response)) {
			            	 try {
			            		 JSONObject json = new JSONObject(response);
			            		 int status = json.getInt("status");
			            		 // Only status 1 counts as success; any other status is reported
			            		 // as message 0.
			            		 if(status == 1){
			            			 int num = json.getInt("nums");
			            			 // When nums is 0, totalPages keeps its previous value and the
			            			 // footer is not updated.
			            			 if(num>0){
			            				 // 20 posts per page
			            				 totalPages = (int) Math.ceil(num / 20f);
			            				 // loadMoreFinish takes (empty, hasMore), so the footer
			            				 // stops at the last page and stays active before it.
			            				 if(page>=totalPages)
			            					 mLoadMoreListViewContainer.loadMoreFinish(true, false);
			            				 else
			            					 mLoadMoreListViewContainer.loadMoreFinish(false, true);
			            			 }
			            			 // The list is cleared only after a successful status, so a
			            			 // refresh that fails keeps the old items.
			            			 if(!isAdd)
			            				 posts.clear();
			            			 JSONArray array = json.getJSONArray("data");
			            			 for(int i=0;i<array.length();i++){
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
			            				 // Any unread post makes the parent activity show its
			            				 // marker.
			            				 if(post.getIsRead()==0)
			            					 parentActivity.showPoint(0);
			            				 post.setRepliedDate(dataObject.getString("repliedDate"));
			            				 posts.add(post);
			            			 }
			            			 // Message 3 shows the content even when "data" is an empty
			            			 // array.
			            			 mHandler.sendEmptyMessage(3);
			            		 }else
				            		 mHandler.sendEmptyMessage(0);
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(0);
							}
			             } else
			            	 mHandler.sendEmptyMessage(1);
			        }

			        @Override
			        public void onFailure(HttpException error, String msg) {
				        requesting = false;
				        mHandler.sendEmptyMessage(0);
			        }
			});
	}
	
	class PostAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		public PostAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		@Override
		public int getCount() {
			return posts!=null?posts.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the post; callers read posts directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
            // Row views are reused, with their child views cached in a ViewHolder tag.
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
            
            Mpost post = posts.get(position);
            // The badge is set both ways because a reused row may still carry the state of another
            // post.
            if(post.getIsRead()==0)
            	Helper.showView(holder.sItemBadge);
            else
            	Helper.hideView(holder.sItemBadge);
            
            holder.sItemTitle.setText(post.getSubject());
            String type = "";
            if(post.getReplyAuthorid()!=0){
            	type+=post.getReplyAuthor()+"回复了我的帖子";
            }else
            	type+="我发表了帖子";
            	
            holder.sItemType.setText(type);
            // The time shown is built by DateUtils from the repliedDate string.
            holder.sItemTime.setText(DateUtils.getTimestampString(post.getRepliedDate()));
            return convertView;
		}
		
		class ViewHolder {
			ImageView sItemBadge;
	        TextView sItemTitle;
	        TextView sItemType;
	        TextView sItemTime;
	    }
		
	}
	
	/**
	 * Codes: 0 means a failed request or a bad response, 1 means an empty body, 3 means success.
	 */
	private Handler mHandler = new Handler() {
	  public void handleMessage(Message msg) {
		  super.handleMessage(msg);
		  
		  // Every outcome closes the refresh header, whichever action started the request.
		  if(mPtrFrameLayout!=null)
		    mPtrFrameLayout.refreshComplete();
		  
		  switch (msg.what){
		  case 0:
			  // In replace mode a failure shows the empty state; in append mode page steps back,
			  // so after a failed page 3 it returns to 2 and the next load more asks for page 3
			  // again.
			  if(!isAdd)
				  mLoadableContainer.showEmpty();
			  else{
				  page--;
				  mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
			  }
			  break;
		  case 1:
			  if(!isAdd)
				  mLoadableContainer.showEmpty();
			  else{
				  page--;
				  mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
			  }
			  break;
		  case 3:
			  // Success shows the list and redraws it from the updated posts.
			  mLoadableContainer.showContent();
			  if(mAdapter!=null)
				  mAdapter.notifyDataSetChanged();
			  break;
		  } 
	  };
	};
}
