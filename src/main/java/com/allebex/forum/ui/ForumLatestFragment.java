/*
 * Shows one forum board as a pull-to-refresh, load-more list: a header row with the board's cover,
 * name, description, favourite button, sub-boards and pinned threads, followed by the newest
 * threads page by page. A load runs as a chain of three HTTP requests to the same endpoint: board
 * info, then pinned threads, then one page of threads. The callbacks post messages to mHandler,
 * whose handler starts the next request. The fields page, totalPages and isAdd are shared by the
 * refresh, load-more and handler code to decide whether a page replaces or extends forums and how
 * to roll back on failure. The footer adapter draws the header from forumInfo, or from mCategory
 * until info arrives, and the thread rows from forums; fav toggles the favourite state and raises
 * refresh flags in Datas.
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
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Category;
import com.allebex.forum.model.Forum;
import com.allebex.forum.model.ForumInfo;
import com.allebex.forum.model.ForumTop;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.SquareListView;
import com.allebex.forum.widget.dialog.LoadingDialog;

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
 * @ClassName: ForumLatestFragment  
 * @Description: 最新数据列表Fragment
 * 
 */
public class ForumLatestFragment extends BaseFragment{
	/**
	 * Filled by ViewUtils.inject in onCreateView, so these views are null before then.
	 */
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.footerlistview)
	private ListView mFooterListView;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	
	/**
	 * A new instance is created each time the header row is drawn, bound to the nested
	 * pinned-thread list.
	 */
	private ForumHeaderAdapter mHeaderAdapter;
	private ForumFooterAdapter mFooterAdapter;
	
	/**
	 * Threads shown below the header: replaced on a refresh, appended on load-more, and read by
	 * the footer adapter at index position - 1.
	 */
	private List<Forum> forums = new ArrayList<Forum>();
	/**
	 * Pinned threads for the header list; cleared and refilled by each pinned request that returns
	 * status 1.
	 */
	private List<ForumTop> forumTops = new ArrayList<ForumTop>();
	
	private View view;
	private ForumActivity parentActivity;
	private static ForumLatestFragment mFragment;
	/**
	 * One-based page sent as pg. Load-more increments it before requesting, and the handler
	 * decrements it again when an appended page fails, so it keeps naming the last page actually
	 * loaded.
	 */
	private int page = 1;
	/**
	 * Derived from the server's nums at 20 threads per page; load-more stops once page reaches it.
	 */
	private int totalPages = 1;
	/**
	 * False for a first load or refresh, true while a load-more runs. It decides whether a failure
	 * shows the empty state or a footer error, and whether new threads replace or extend forums.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * Null until the board info request succeeds with status 1; while null, the header falls back
	 * to mCategory.
	 */
	private ForumInfo forumInfo;
	private LoadingDialog mLoadingDialog;
	private Category mCategory;
	public ForumLatestFragment(){
	}
	/**
	 * Keeps the values in fields and also in the arguments bundle, so onCreate can restore them
	 * when the system recreates the fragment through the no-arg constructor.
	 */
	public ForumLatestFragment(Category category, int pFid){
		mCategory = category;
		fid = pFid;
		Bundle args = new Bundle();
		args.putSerializable("category", category);
		args.putInt("fid", pFid);
		setArguments(args);
	}
	/**
	 * Zero means the board id comes from mCategory when one is set; every request builds its fid
	 * parameter this way.
	 */
	private int fid;
	
	/**
	 * Message codes for the request chain: board info done, so fetch pinned threads; pinned done,
	 * so fetch the thread page. Codes 0, 1 and 3 report the thread page result.
	 */
	public static final int REQUEST_FORUM_INFO = 20;
	public static final int REQUEST_FORUM_TOP = 21;
	
	/**
	 * Built with the no-argument constructor, so it handles messages on the looper of the thread
	 * that creates the fragment. Every message first ends any running pull-to-refresh animation,
	 * including the chain steps.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(mPtrFrameLayout != null){
				mPtrFrameLayout.refreshComplete();
			}
			
			switch (msg.what) {
			// Failure and empty response are handled alike. On a first load the container shows
			// its empty state; on load-more the page counter steps back so the next scroll retries
			// the same page.
			case 0:// 请求失败
				if(!isAdd){
					mLoadableContainer.showEmpty();
				}else{
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 1:// 返回内容为空
				if(!isAdd){
					mLoadableContainer.showEmpty();
				}else{
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			// The new threads are already in forums; notifying rebuilds both the header row and
			// the thread rows.
			case 3:// 列表数据加载成功
				mLoadableContainer.showContent();
				if(mFooterAdapter != null){
					mFooterAdapter.notifyDataSetChanged();
				}
				break;
			// The info and pinned callbacks post these after a network failure as well, so the
			// thread list can still load without board info or pinned threads.
			case REQUEST_FORUM_INFO:
				AsyncRequestDataTop();
				break;
			case REQUEST_FORUM_TOP:
				AsyncRequestDataList();
				break;
			default:
				break;
			}
			
		}
		
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads back what the two-argument constructor stored; when fid is absent getInt returns
		// 0, which routes requests through mCategory's fid.
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mCategory = (Category) getArguments().getSerializable("category");
			fid = getArguments().getInt("fid");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Another screen can set Datas.needForumFresh. The flag is cleared right after autoRefresh
		// starts the pull-to-refresh reload, so one request triggers one reload.
		if(Datas.needForumFresh){
			mPtrFrameLayout.autoRefresh();
			Datas.needForumFresh = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_forum_list, container, false);
		// inject must run before initContentView, which uses every injected view.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// httpHandler holds only the most recent info, pinned or favourite request, because the
		// thread-page request does not store its handle.
		if(httpHandler != null){
			httpHandler.cancel();
		}
	}
	
	/**
	 * Wires up retry, pull-to-refresh and load-more, then starts the first load; runs once for
	 * each view creation.
	 */
	private void initContentView(View v){
		// The cast requires the host to be a ForumActivity, whose setTopbarTitle the info callback
		// uses.
		parentActivity = (ForumActivity) this.getActivity();
		
		// Tapping the empty or failed state restarts the full chain without resetting page or
		// isAdd.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				mLoadableContainer.showLoading();
				if(Helper.isNetworkAvailable(parentActivity)){
					AsyncRequestForum();
				}else{
					mLoadableContainer.showFailed();
				}
			}
		});
		
		// The refresh header stays visible for at least 5000 ms, even if the chain finishes
		// sooner.
		mPtrFrameLayout.setLoadingMinTime(5000);
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A refresh goes back to page 1 in replace mode and reloads board info, pinned
				// threads and the first page; offline it only closes the header.
				if(Helper.isNetworkAvailable(parentActivity)){
					page = 1;
					isAdd = false;
					AsyncRequestForum();
				}else{
					mPtrFrameLayout.refreshComplete();
				}
				
				
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Checks the thread ListView rather than the content view passed in, so a pull
				// only starts when that list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mFooterListView, header);
				
			}
		});

		// 加载更多
		mLoadMoreListViewContainer.useDefaultFooter();
		// The whole screen is drawn by this single adapter; the header is its row at position 0.
		mFooterAdapter = new ForumFooterAdapter();
		mFooterListView.setAdapter(mFooterAdapter);
		
		mLoadMoreListViewContainer.setAutoLoadMore(true);
		
		// 加载更多处理
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler(){
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// Load-more fetches only the next thread page, not info or pinned threads. On page
				// 2 of 3 it requests page 3; on page 3 it tells the footer nothing more is left.
				if(Helper.isNetworkAvailable(parentActivity)){
					if(page < totalPages){
						page++;
						isAdd = true;
						AsyncRequestDataList();
					}else{
						mLoadMoreListViewContainer.loadMoreFinish(true, false);
					}
				}else{
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
				}
			}
		});
		
		// Offline, message 0 arrives with isAdd still false, so the container shows its empty
		// state.
		if(Helper.isNetworkAvailable(parentActivity)){// 网络可用
			AsyncRequestForum();
		}else{// 网络不可用
			mHandler.sendEmptyMessage(0);
		}
	
	}
	
	/**
	 * First link of the chain: fetches the board's details from the shared endpoint, with mzid
	 * selecting the request kind.
	 */
	private void AsyncRequestForum() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0008");
		if(fid == 0 && mCategory != null){
			params.addQueryStringParameter("fid", String.valueOf(mCategory.getFid()));
		}else{
			params.addQueryStringParameter("fid", String.valueOf(fid));
		}
		// The token is optional here, so logged-out users still get the board data.
		if(mApp.getAccessTokenManager().isLogin()){
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}

		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/api/index.php",
				params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure still moves the chain on to pinned threads and the
						// thread page.
						mHandler.sendEmptyMessage(REQUEST_FORUM_INFO);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// Only status 1 fills forumInfo; any other status keeps the
								// previous forumInfo and moves on.
								if (json.getInt("status") == 1) {
									forumInfo = new ForumInfo();
									forumInfo.setFid(json.getInt("fid"));
									forumInfo.setFup(json.getInt("fup"));
									forumInfo.setName(json.getString("name"));
									forumInfo.setCovers(json.getString("covers"));
									forumInfo.setDescription(json.getString("description"));
									forumInfo.setThreads(json.getInt("threads"));
									forumInfo.setTodayposts(json.getInt("todayposts"));
									forumInfo.setIsFav(json.getInt("isFav"));
									// hasType may be missing or null, in which case forumInfo
									// keeps its default.
									if(!json.isNull("hasType")){
										forumInfo.setHasType(json.getInt("hasType"));
									}
									// subdata is optional; the header hides the sub-board strip
									// when getSubdata returns null.
									if(json.has("subdata")){// 是否存在子版块信息
										JSONArray array = json.getJSONArray("subdata");
										ForumInfo.Subdata item = null;
										List<ForumInfo.Subdata> subDatas = new ArrayList<ForumInfo.Subdata>();
										for(int i = 0; i < array.length(); i++){
											item = new ForumInfo.Subdata();
											item.setFid(array.getJSONObject(i).getInt("fid"));
											item.setName(array.getJSONObject(i).getString("name"));
											item.setHasType(array.getJSONObject(i).getInt("hasType"));
											subDatas.add(item);
										}
										forumInfo.setSubdata(subDatas);
									}
									parentActivity.setTopbarTitle(forumInfo.getName());
									// When the fragment was opened with only an fid, mCategory is
									// built from this response, so later requests, the header
									// fallback and fav have a category to use.
									if(mCategory == null){
										mCategory = new Category();
										mCategory.setFid(json.getInt("fid"));
										mCategory.setName(json.getString("name"));
										mCategory.setDescription(json.getString("description"));
										mCategory.setCovers(json.getString("covers"));
										mCategory.setThreads(json.getInt("threads"));
										mCategory.setTodayposts(json.getInt("todayposts"));
										mCategory.setIsFav(json.getInt("isFav"));
										mCategory.setHasType(json.getInt("hasType"));
									}
								}
								// Sent after a successful parse whatever the status, which moves
								// the chain to the pinned request.
								mHandler.sendEmptyMessage(REQUEST_FORUM_INFO);
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(REQUEST_FORUM_INFO);
							}
						}
					}
				});
	}
	
	/**
	 * Toggles the favourite state: type 1 favourites the board and any other value removes it.
	 * Logged-out users are sent to LoginActivity instead. The button argument is not read; after
	 * success the header is redrawn from mCategory and forumInfo.
	 */
	public void fav(final int type, final Button mFavBtn){
		if(!mApp.getAccessTokenManager().isLogin()){
			Intent intent = new Intent(parentActivity, LoginActivity.class); 
			startActivity(intent);
		}else{
			// The dialog is created once and reused by later calls.
			if(mLoadingDialog == null){
				mLoadingDialog = new LoadingDialog(parentActivity);
				mLoadingDialog.setTxt("关注中...");
			}
			mLoadingDialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mzid", "0011");
			if(fid == 0 && mCategory != null){
				params.addQueryStringParameter("fid", String.valueOf(mCategory.getFid()));
			}else{
				params.addQueryStringParameter("fid", String.valueOf(fid));
			}
			if(type == 1){
				params.addQueryStringParameter("action", "favorite");
			}else{
				params.addQueryStringParameter("action", "delfavorite");
			}
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());

			httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/api/index.php",
					params, new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mLoadingDialog.hide();
							Helper.showShortToast(parentActivity, R.string.fav_category_fail);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							mLoadingDialog.hide();
							String response = responseInfo.result;
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject json = new JSONObject(response);
									if(json.getInt("status") == 1){
										if(type == 1){
											// Both models are updated because the header reads
											// forumInfo when present and mCategory otherwise.
											mCategory.setIsFav(1);
											if(forumInfo != null){
												forumInfo.setIsFav(1);
											}
											// Only a favourite made while homeIsFav is 0 flips it
											// to 1 and asks the home screen to refresh; removing a
											// favourite leaves it alone.
											if(Datas.homeIsFav == 0){
												Datas.homeIsFav = 1;
												Datas.needHomeFresh = true;
											}
										}else{
											mCategory.setIsFav(0);
											if(forumInfo != null){
												forumInfo.setIsFav(0);
											}
										}
										if(mFooterAdapter != null){
											mFooterAdapter.notifyDataSetChanged();
										}
										// A negative type id marks the recommendation list for
										// refresh, any other value the item list.
										if(mCategory.getTypeId() < 0){
											Datas.needCircleRecommentFresh = true;
										}else{
											Datas.needCircleItemFresh = true;
										}
										//记录收藏发生变化
										Datas.circleFavMap.clear();
										Datas.circleFavMap.put(mCategory.getFid(), mCategory.getIsFav());
									}else{
										Helper.showShortToast(parentActivity, R.string.fav_category_fail);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Helper.showShortToast(parentActivity, R.string.fav_category_fail);
								}
							}else{
								Helper.showShortToast(parentActivity, R.string.fav_category_fail);
							}
						}
					});
		}
	}
	
	/**
	 * Second link: fetches pinned threads and posts REQUEST_FORUM_TOP on every outcome, including
	 * network failure, empty body, bad status and parse errors, so the thread page request follows
	 * in each case.
	 */
	private void AsyncRequestDataTop() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0047");
		if(fid == 0 && mCategory != null){
			params.addQueryStringParameter("fid", String.valueOf(mCategory.getFid()));
		}else{
			params.addQueryStringParameter("fid", String.valueOf(fid));
		}
		if(mApp.getAccessTokenManager().isLogin()){
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/api/index.php",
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
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.getInt("status") == 1) {
									int num = json.getInt("nums");
									if(num > 0){
										// Pages hold 20 threads: nums 45 gives 2.25, rounded up to
										// 3 pages. With nums 0, totalPages keeps its earlier
										// value.
										totalPages = (int) Math.ceil(num / 20F);
										// Tells the load-more footer whether any page remains
										// beyond the current one.
										if (page >= totalPages) {
											mLoadMoreListViewContainer.loadMoreFinish(true, false);
										} else {
											mLoadMoreListViewContainer.loadMoreFinish(false, true);
										}
									}
									
									// Cleared only under status 1, so a failed response keeps the
									// previous pinned threads.
									forumTops.clear();
									JSONArray array = json.getJSONArray("list");
									JSONObject dataObject = null;
									ForumTop mForumTop = null;
									for(int i = 0; i < array.length(); i++){
										dataObject = array.getJSONObject(i);

										mForumTop = new ForumTop();
										mForumTop.setTid(dataObject.getInt("tid"));
										mForumTop.setReadperm(dataObject.getInt("readperm"));
										mForumTop.setSubject(dataObject.getString("subject"));
										mForumTop.setAuthorid(dataObject.getInt("authorid"));
										mForumTop.setAuthor(dataObject.getString("author"));
										mForumTop.setAvatar(dataObject.getString("avatar"));
										mForumTop.setDateline(dataObject.getString("dateline"));
										mForumTop.setLastpost(dataObject.getString("lastpost"));
										mForumTop.setDbdateline(dataObject.getString("dbdateline"));
										mForumTop.setDblastpost(dataObject.getString("dblastpost"));
										mForumTop.setTop(dataObject.getInt("top"));
										forumTops.add(mForumTop);
									}
								}
								mHandler.sendEmptyMessage(REQUEST_FORUM_TOP);
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(REQUEST_FORUM_TOP);
							}
						} else {
							mHandler.sendEmptyMessage(REQUEST_FORUM_TOP);
						}
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(REQUEST_FORUM_TOP);
					}
				});
	}
	
	/**
	 * Last link, and also the load-more request: fetches page number page of threads sorted newest
	 * first. It reports 3 on success, 0 on network failure, bad status or parse error, and 1 on an
	 * empty body.
	 */
	private void AsyncRequestDataList() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0009");
		if(fid == 0 && mCategory != null){
			params.addQueryStringParameter("fid", String.valueOf(mCategory.getFid()));
		}else{
			params.addQueryStringParameter("fid", String.valueOf(fid));
		}
		params.addQueryStringParameter("sortby", "new");
		params.addQueryStringParameter("pg", String.valueOf(page));
		if(mApp.getAccessTokenManager().isLogin()){
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		
		http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/api/index.php",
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
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.getInt("status") == 1) {
									int num = json.getInt("nums");
									if(num > 0){
										totalPages = (int) Math.ceil(num / 20F);
										if (page >= totalPages) {
											mLoadMoreListViewContainer.loadMoreFinish(true, false);
										} else {
											mLoadMoreListViewContainer.loadMoreFinish(false, true);
										}
									}
									
									// Threads are parsed into a separate list first, so a JSON
									// error midway leaves forums as it was.
									List<Forum> parsed = new ArrayList<Forum>();
									JSONArray array = json.getJSONArray("list");
									JSONObject dataObject = null;
									Forum forum = null;
									for(int i = 0; i < array.length(); i++){
										dataObject = array.getJSONObject(i);

										forum = new Forum();
										forum.setTid(dataObject.getInt("tid"));
										forum.setReadperm(dataObject.getInt("readperm"));
										forum.setSubject(dataObject.getString("subject"));
										forum.setAuthorid(dataObject.getInt("authorid"));
										forum.setAuthor(dataObject.getString("author"));
										forum.setAvatar(dataObject.getString("avatar"));
										forum.setDateline(dataObject.getString("dateline"));
										forum.setLastpost(dataObject.getString("lastpost"));
										forum.setDbdateline(dataObject.getString("dbdateline"));
										forum.setDblastpost(dataObject.getString("dblastpost"));
										forum.setViews(dataObject.getInt("views"));
										forum.setReplies(dataObject.getInt("replies"));
										forum.setIsPic(dataObject.getInt("isPic"));
										forum.setIsRecommend(dataObject.getInt("isRecommend"));
										forum.setIsAgree(dataObject.getInt("isAgree"));
										forum.setIsHot(dataObject.getInt("isHot"));
										forum.setIsUse(dataObject.getInt("isUse"));
										forum.setIsNew(dataObject.getInt("isNew"));
										forum.setIsDigest(dataObject.getInt("isDigest"));
										parsed.add(forum);
									}
									// A refresh replaces the list, while load-more appends; page
									// 2's 20 threads go after page 1's 20.
									if(!isAdd){
										forums.clear();
									}
									forums.addAll(parsed);
									mHandler.sendEmptyMessage(3);
								}else{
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
				});
	}
	/**
	 * Combines the board header and the thread rows in one ListView using two view types.
	 */
	class ForumFooterAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_LIST = 1;
		ViewHolder holder;
		
		public ForumFooterAdapter(){
			mInflater = LayoutInflater.from(parentActivity);
			
		}
		
		@Override
		public int getCount() {
			// One extra row for the header, so with no threads the count is 1 and only the header
			// shows.
			return forums != null?forums.size() + 1:1;
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the position itself; clicks are handled by listeners set in getView.
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder{
			ImageView sItemIsPic;
			TextView sItemIconJian;
			TextView sItemIconAddPoint;
			TextView sItemIconCai;
			TextView sItemIconEssence;
			TextView sItemIconHot;
			TextView sItemSubject;
			TextView sItemIsNew;
			TextView sItemAuthor;
			TextView sItemTime;
			TextView sItemReplyCount;
			
		}
		
		@Override
		public int getItemViewType(int position) {
			if(position == 0){
				return TYPE_HEADER;
			}
			return TYPE_LIST;
		}
		
		@Override
		public int getViewTypeCount() {
			// 两种类型的item
			return 2;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch(type) {
				case TYPE_HEADER:
					// The header ignores convertView and inflates a fresh layout each time, so the
					// sub-board views added below start in an empty container on every draw.
					convertView = mInflater.inflate(R.layout.view_forum_new_header, null);
					final CircleImageView mAvatarView = (CircleImageView) convertView.findViewById(R.id.iv_poster);
					final Button mFavBtn = (Button) convertView.findViewById(R.id.fav);
					TextView mNameView = (TextView) convertView.findViewById(R.id.name);
					TextView mThreadCountView = (TextView) convertView.findViewById(R.id.thread_count);
					TextView mDescView = (TextView) convertView.findViewById(R.id.desc);
					HorizontalScrollView mSubForumLayout = (HorizontalScrollView) convertView.findViewById(R.id.sub_forum_layout);
					LinearLayout mSubForum = (LinearLayout) convertView.findViewById(R.id.sub_forum);
					SquareListView mHeaderListView = (SquareListView) convertView.findViewById(R.id.headerlistview);
					// forumInfo is preferred. Before it arrives, mCategory supplies the cover,
					// name, description, thread count and favourite state, and the sub-board strip
					// stays hidden.
					if(forumInfo != null){
						ImageLoaderManager.displayImage(forumInfo.getCovers(), mAvatarView);
						mNameView.setText(forumInfo.getName());
						mDescView.setText(forumInfo.getDescription());
						mThreadCountView.setText("(主题：" + forumInfo.getThreads() + ")");
						// isFav 1 shows the grey favourited style, and a click removes the
						// favourite through fav(0); otherwise the button shows the green style and
						// calls fav(1).
						if(forumInfo.getIsFav() == 1){
							mFavBtn.setBackgroundResource(R.drawable.selector_btn_grey_cacaca);
							mFavBtn.setTextColor(getResources().getColor(R.color.gray));
							mFavBtn.setText(R.string.fav);
							mFavBtn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									fav(0, mFavBtn);
								}
							});
						}else{
							mFavBtn.setBackgroundResource(R.drawable.selector_btn_green);
							mFavBtn.setTextColor(getResources().getColor(R.color.white_ffffff));
							mFavBtn.setText(R.string.unfav);
							mFavBtn.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									fav(1, mFavBtn);
								}
							});
						}
						if(forumInfo.getSubdata() != null){// 存在二级版块
							LinearLayout.LayoutParams params;
							// One to three sub-boards share the screen width equally: on a 1080 px
							// screen three get 360 each, set as 359. Zero, or four and more, wrap
							// their text inside the horizontal scroller.
							if(forumInfo.getSubdata().size() > 0 && forumInfo.getSubdata().size() < 4){// 小于等于3个平分一行
								int width = Helper.getScreenWidth(parentActivity) / forumInfo.getSubdata().size();
								params = new LinearLayout.LayoutParams(width - 1, LinearLayout.LayoutParams.WRAP_CONTENT);
							}else{// 其余情况按内容宽度显示
								params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							}
							for(final ForumInfo.Subdata item : forumInfo.getSubdata()){
								View view = mInflater.inflate(R.layout.item_sub_forum,null);
								TextView subForumName = (TextView) view.findViewById(R.id.subforum_name);
								subForumName.setLayoutParams(params);
								subForumName.setText(item.getName());
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Opens a new ForumActivity for the sub-board, passing its
										// fid and hasType as extras.
										Intent intent = new Intent(parentActivity, ForumActivity.class);
										intent.putExtra("fid", item.getFid());
										intent.putExtra("hasType", item.getHasType());
										startActivity(intent);
										
									}
								});
								mSubForum.addView(view);
							};
							Helper.showView(mSubForumLayout);
						}else{
							Helper.hideView(mSubForumLayout);
						}
					}else{
						if(mCategory != null){
							ImageLoaderManager.displayImage(mCategory.getCovers(), mAvatarView);
							mNameView.setText(mCategory.getName());
							mDescView.setText(mCategory.getDescription());
							mThreadCountView.setText("(主题：" + mCategory.getThreads() + ")");
							if(mCategory.getIsFav() == 1){
								mFavBtn.setBackgroundResource(R.drawable.selector_btn_grey_cacaca);
								mFavBtn.setTextColor(getResources().getColor(R.color.gray));
								mFavBtn.setText(R.string.fav);
								mFavBtn.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										fav(0, mFavBtn);
									}
								});
							}else{
								mFavBtn.setBackgroundResource(R.drawable.selector_btn_green);
								mFavBtn.setTextColor(getResources().getColor(R.color.white_ffffff));
								mFavBtn.setText(R.string.unfav);
								mFavBtn.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										fav(1, mFavBtn);
									}
								});
							}
						}
						Helper.hideView(mSubForumLayout);
						
					}
					// Pinned threads appear inside the header row through a nested list with its
					// own adapter.
					mHeaderAdapter = new ForumHeaderAdapter();
					mHeaderListView.setAdapter(mHeaderAdapter);
				break;
				
				case TYPE_LIST:
					// Thread rows reuse convertView through the ViewHolder tag; the view-type
					// split keeps header views from being handed in here.
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.item_forum_list, null);
						holder.sItemIconJian = (TextView) convertView.findViewById(R.id.icon_jian);
						holder.sItemIconAddPoint = (TextView) convertView.findViewById(R.id.icon_add_point);
						holder.sItemIconCai = (TextView) convertView.findViewById(R.id.icon_cai);
						holder.sItemIconHot = (TextView) convertView.findViewById(R.id.icon_hot);
						holder.sItemIconEssence = (TextView) convertView.findViewById(R.id.icon_essence);
						holder.sItemIsPic = (ImageView) convertView.findViewById(R.id.isPic);
						holder.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
						holder.sItemIsNew = (TextView) convertView.findViewById(R.id.isNew);
						holder.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
						holder.sItemTime = (TextView) convertView.findViewById(R.id.time);
						holder.sItemReplyCount = (TextView) convertView.findViewById(R.id.reply_count);
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder) convertView.getTag();
					}

					// Row positions start at 1 because of the header, so position 1 shows forums
					// index 0.
					final Forum forum = forums.get(position - 1);
					
					// Each badge is shown or hidden explicitly, so a reused row does not keep the
					// previous thread's badges.
					if(forum.getIsHot() == 1){
						Helper.showView(holder.sItemIconHot);
					}else{
						Helper.hideView(holder.sItemIconHot);
					}
					if(forum.getIsUse() == 1){
						Helper.showView(holder.sItemIconCai);
					}else{
						Helper.hideView(holder.sItemIconCai);
					}
					if(forum.getIsRecommend() == 1){
						Helper.showView(holder.sItemIconJian);
					}else{
						Helper.hideView(holder.sItemIconJian);
					}
					if(forum.getIsDigest() == 1){
						Helper.showView(holder.sItemIconAddPoint);
					}else{
						Helper.hideView(holder.sItemIconAddPoint);
					}
					if(forum.getIsAgree() == 1){
						Helper.showView(holder.sItemIconEssence);
					}else{
						Helper.hideView(holder.sItemIconEssence);
					}
					if(forum.getIsPic() == 1){
						Helper.showView(holder.sItemIsPic);
					}else{
						Helper.hideView(holder.sItemIsPic);
					}
					holder.sItemSubject.setText(forum.getSubject());
					if(forum.getIsNew() == 1){
						Helper.showView(holder.sItemIsNew);
					}else{
						Helper.hideView(holder.sItemIsNew);
					}
					holder.sItemAuthor.setText(forum.getAuthor());
					holder.sItemTime.setText(forum.getDateline());
					holder.sItemReplyCount.setText(String.valueOf(forum.getReplies()));
					convertView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The thread id is passed to PostActivity as a string extra named tid.
							Intent intent = new Intent(parentActivity, PostActivity.class); 
							intent.putExtra("tid", String.valueOf(forum.getTid()));
							startActivity(intent);
						}
					});
				break;
			}
			return convertView;
		}
		
	}
	
	/**
	 * Draws forumTops in the header's nested list; tapping a row opens that pinned thread in
	 * PostActivity.
	 */
	class ForumHeaderAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ViewHolder holder;
		
		public ForumHeaderAdapter(){
			mInflater = LayoutInflater.from(parentActivity);
			
		}
		
		@Override
		public int getCount() {
			return forumTops != null?forumTops.size():0;
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder{
			ImageView sItemIcon;
			TextView sItemSubject;
			
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_forum_header_list, null);
				holder.sItemIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			final ForumTop mForumTop = forumTops.get(position);
			
			holder.sItemSubject.setText(mForumTop.getSubject());
			// top values 0, 1, 4 and 5 pick the label image; any other value sets none, so the
			// icon keeps whatever image the layout or an earlier use of the row left.
			if(mForumTop.getTop() == 0){
				holder.sItemIcon.setImageResource(R.drawable.label_totop);
			}
			if(mForumTop.getTop() == 1){
				holder.sItemIcon.setImageResource(R.drawable.label_note);
			}else if(mForumTop.getTop() == 4){
				holder.sItemIcon.setImageResource(R.drawable.label_huodong);
			}else if(mForumTop.getTop() == 5){
				holder.sItemIcon.setImageResource(R.drawable.label_pianlun);
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(parentActivity, PostActivity.class); 
					intent.putExtra("tid", String.valueOf(mForumTop.getTid()));
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		
	}
}
