/*
 * Shows one member's profile and that member's threads in a single list with a pinned section. Row
 * 0 is a profile header built from the member stored on the host activity, row 1 is a tab bar that
 * stays pinned, and each later row is one post. When the network is available, the first load
 * shows a dialog and fetches the member info first if the activity has none, then the first page
 * of threads. The request callbacks parse JSON and send message codes to mHandler, which hides the
 * dialog, refreshes the list, rolls back a failed load-more, or starts the thread request once
 * member info has arrived. Load-more steps through pages until totalPages is reached, and isAdd
 * decides whether results are appended or replace the list.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.allebex.forum.model.Member;
import com.allebex.forum.model.Post;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.PinnedSectionListView;
import com.allebex.forum.widget.dialog.LoadingDialog;

import in.srain.cube.views.ptr.loadmore.LoadMoreContainer;
import in.srain.cube.views.ptr.loadmore.LoadMoreHandler;
import in.srain.cube.views.ptr.loadmore.LoadMoreListViewContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberThreadsFragment extends BaseFragment {
	private View view;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	@ViewInject(R.id.list_view)
	private PinnedSectionListView mListView;
	private View mWarningview;
	private MemberThreadsAdapter mAdapter;
	private LoadingDialog mLoadingDialog;
	/**
	 * Set in initContentView from getActivity(). The header row reads its member field, and
	 * getMemberInfo fills that field.
	 */
	private MemberHomeActivity parentActivity;
	/**
	 * Backing data for the post rows. Adapter position p shows posts.get(p - 2), because the first
	 * two rows are the header and the tabs.
	 */
	private List<Post> posts = new ArrayList<Post>();
	/**
	 * Page number, starting at 1, sent as "pg". Load-more raises it before the request, and
	 * messages 0 and 1 lower it again so a failed page is asked for again on the next attempt.
	 */
	private int page = 1;
	/**
	 * Derived from the server's "nums" as nums/20 rounded up. For example, 45 threads gives 45/20F
	 * = 2.25, which rounds up to 3 pages.
	 */
	private int totalPages = 1;
	/**
	 * False on the first load, so the response replaces posts. The load-more handler sets it to
	 * true so later responses are appended.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	
	/**
	 * What codes mHandler handles for the member-info request. The thread request uses the plain
	 * codes 0, 1 and 3 instead.
	 */
	public static final int GET_MEMBER_INFO_SUCCESS = 70;  
	public static final int GET_MEMBER_INFO_FAIL = 71; 
	public static final int GET_MEMBER_INFO_EMPTY = 72;  
	/**
	 * Id of the member being shown. It is sent as "uid" in both requests and compared with the
	 * logged-in user to choose which header buttons appear. The no-argument constructor leaves it
	 * at 0.
	 */
	private int uid;
	public MemberThreadsFragment() {
	}
	public MemberThreadsFragment(int uid) {
		this.uid = uid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Datas.needMemberHomeFresh is a shared flag. When it is set, the rows are redrawn from
		// data already loaded, with no new request, and the flag is cleared so this happens once
		// for each time it is set.
		if (Datas.needMemberHomeFresh) {
			// refresh
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			Datas.needMemberHomeFresh = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_memberhome_threads,
				container, false);
		// Fills the @ViewInject fields from the inflated view. This must run before
		// initContentView, which uses mLoadMoreListViewContainer and mListView straight away.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the request whose handle is stored in httpHandler. Each send overwrites that
		// field, so only the most recent request is cancelled.
		if(httpHandler != null)
			httpHandler.cancel();
	}

	private void initContentView(View v) {
		// The cast needs the host to be MemberHomeActivity. With any other host it throws a
		// ClassCastException.
		parentActivity = (MemberHomeActivity) getActivity();
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new MemberThreadsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 and 1 are the header and the tab rows and do not open a post. For
				// example, a tap at position 5 opens posts.get(3).
				if (position < 2)
					return;
				Intent intent = new Intent(parentActivity, PostActivity.class);
				intent.putExtra("tid", posts.get(position - 2).getTid());
				startActivity(intent);
			}
		});
		mLoadMoreListViewContainer.useDefaultFooter();
		// With auto load enabled, reaching the end of the list calls the handler below without the
		// user tapping the footer.
		mLoadMoreListViewContainer.setAutoLoadMore(true);
		mLoadMoreListViewContainer
				.setLoadMoreHandler(new LoadMoreHandler() {
					@Override
					public void onLoadMore(LoadMoreContainer loadMoreContainer) {
						if (Helper.isNetworkAvailable(parentActivity)) {
							if(page < totalPages){
								page++;
								isAdd = true;
								AsyncRequestData();
							}else{
								mLoadMoreListViewContainer.loadMoreFinish(true, false);
							}
						} else {
							// error
							mLoadMoreListViewContainer.loadMoreError(-1,
									"网络连接失败，请检查网络");
						}
					}
				});
		if (Helper.isNetworkAvailable(parentActivity)) {
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(parentActivity);
			}
			// autoHide is turned off, so the dialog stays up until mHandler hides it on a success
			// or failure message.
			mLoadingDialog.setTxt("");
			mLoadingDialog.setAutoHide(false);
			mLoadingDialog.show();

			// Any member already cached on the activity is reused. Otherwise getMemberInfo runs
			// first, and its success message starts AsyncRequestData, so the header data exists
			// before the posts arrive.
			if (parentActivity.member == null) {
				// 先获取用户信息
				getMemberInfo();
			} else {
				AsyncRequestData();
			}
		} else {
			// With no network, message 0 arrives while isAdd is still false and the dialog is
			// still null. Nothing is requested, and the list shows only the header and tab rows.
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Requests member info with mzid 0030 and the uid, adding the access token when a user is
	 * logged in. On status 1 it builds a Member from the "data" object and sends
	 * GET_MEMBER_INFO_SUCCESS. Any other status, an empty body, a JSON error or an HTTP failure
	 * sends GET_MEMBER_INFO_FAIL instead.
	 */
	public void getMemberInfo(){
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0030");
		params.addQueryStringParameter("uid", String.valueOf(uid));
		if(mApp.getAccessTokenManager().isLogin())
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		// The handle is stored so that onDestroy can cancel this request.
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://bbs.forum.example/mzapp/index.php", params,
				new RequestCallBack<String>() {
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
								int status = json.getInt("status");
								if (status == 1) {
									JSONObject data = json.getJSONObject("data");
									// The new Member is set on the activity before its fields are
									// read. If a required key is missing, getInt or getString
									// throws, FAIL is sent, and this partly filled Member stays in
									// place.
									parentActivity.member = new Member();
									parentActivity.member.setIsBlack(data.getInt("isBlack"));
									parentActivity.member.setIsFollow(data.getInt("isFollow"));
									parentActivity.member.setAvatar(data.getString("avatar"));
									parentActivity.member.setUsername(data.getString("username"));
									parentActivity.member.setEmail(data.getString("email"));
									parentActivity.member.setStatus(data.getInt("status"));
									parentActivity.member.setGender(data.getInt("gender"));
									parentActivity.member.setScore(data.getInt("score"));
									parentActivity.member.setGoldNum(data.getInt("goldNum"));
									parentActivity.member.setThreadNum(data.getInt("threadNum"));
									parentActivity.member.setPostNum(data.getInt("postNum"));
									parentActivity.member.setFansNum(data.getInt("FansNum"));
									parentActivity.member.setFollowNum(data.getInt("followNum"));
									parentActivity.member.setGroupid(data.getInt("groupid"));
									parentActivity.member.setLevel(data.getString("level"));
									parentActivity.member.setMood(data.getString("mood"));
									// Shows the fetched username as the activity's title before
									// the thread request starts.
									parentActivity.setTopbarTitle(parentActivity.member.getUsername());
									mHandler.sendEmptyMessage(GET_MEMBER_INFO_SUCCESS);
								}else{
									mHandler.sendEmptyMessage(GET_MEMBER_INFO_FAIL);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(GET_MEMBER_INFO_FAIL);
							}
						} else {
							mHandler.sendEmptyMessage(GET_MEMBER_INFO_FAIL);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(GET_MEMBER_INFO_FAIL);
					}
				});
	}

	/**
	 * Requests one page of the member's threads with mzid 0032, the current page as "pg" and the
	 * uid, plus the token when a user is logged in. It parses the posts into the posts list and
	 * reports the result to mHandler: 3 for success, 0 for a bad status, a JSON error or an HTTP
	 * failure, and 1 for an empty body.
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0032");
		params.addQueryStringParameter("pg", String.valueOf(page));
		params.addQueryStringParameter("uid", String.valueOf(uid));
		if(mApp.getAccessTokenManager().isLogin())
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://bbs.forum.example/mzapp/index.php", params,
				new RequestCallBack<String>() {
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
								int status = json.getInt("status");
								if (status == 1) {
									// "nums" is the member's total thread count, at 20 per page.
									// When it is 0, totalPages and the footer state are left as
									// they were.
									int nums = json.getInt("nums");
									if(nums > 0){
										totalPages = (int)Math.ceil(nums/20F);
										// On the last page or beyond it, the footer is marked as
										// having no more pages. Otherwise it is marked as having
										// more, which re-arms auto load-more.
										if(page >= totalPages){
											mLoadMoreListViewContainer.loadMoreFinish(true, false);
										}else{
											mLoadMoreListViewContainer.loadMoreFinish(false, true);
										}
									}
									// A first load clears the old rows. A load-more keeps them, so
									// the new page is appended after them.
									if (!isAdd) {
										posts.clear();
									}
									JSONArray list = json.getJSONArray("data");
									for (int i = 0; i < list.length(); i++) {
										JSONObject item = list.getJSONObject(i);
										Post post = new Post();
										post.setTid(item.getString("tid"));
										post.setFid(item.getString("fid"));
										post.setForumname(item.getString("forumname"));
										post.setAuthor(item.getString("author"));
										post.setAuthorid(item.getString("authorid"));
										// The avatar key and the tag are optional in each item.
										// The other keys are required, and a missing one throws
										// and sends message 0.
										if(item.has("avator")){
											post.setAvatar(item.getString("avator"));
										}
										post.setSubject(item.getString("subject"));
										post.setDateline(item.getString("dateline"));
										post.setDbdateline(item.getLong("dbdateline"));
										if(item.has("tag")){
											post.setTag(item.getString("tag"));
										}
										post.setViews(item.getString("views"));
										post.setReplies(item.getString("replies"));
										// Covers are parsed only when the key exists and its text
										// is not "null". Each array element is stored as its
										// string form.
										if(item.has("covers") && item.getString("covers") != null && !"null".equals(item.getString("covers"))){
											List<String> pics = new ArrayList<String>();
											JSONArray covers = item.getJSONArray("covers");
											for(int j=0;j<covers.length();j++){
												pics.add(covers.get(j).toString());
											}
											post.setCovers(pics);
										}
										posts.add(post);
									}
									// A first page with no posts shows "暂无记录" in the footer
									// instead of an empty list with no message.
									if (page == 1 && posts.size() == 0) {
										mLoadMoreListViewContainer.loadMoreError(-1, "暂无记录");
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
	 * Handles the message codes sent by both request callbacks and runs their results on the
	 * handler's thread, where the dialog, the adapter and the footer are updated.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 0:
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				// Only a load-more is rolled back. For example, if page 3 fails, page returns to
				// 2, and the next onLoadMore asks for page 3 again. A failed first load only hides
				// the dialog.
				if (isAdd) {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case 1:
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				if (isAdd) {
					page--;
					mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
				}
				break;
			case GET_MEMBER_INFO_SUCCESS:
				// Member info has arrived, so the thread request starts. The dialog stays up until
				// that request reports back.
				AsyncRequestData();				
				break;
			case GET_MEMBER_INFO_EMPTY:
			// Both codes hide the dialog and show the toast "获取用户信息失败". No thread request is made
			// after this.
			case GET_MEMBER_INFO_FAIL:
				if (mLoadingDialog != null) {
					mLoadingDialog.hide();
				}
				Helper.showLongToast(parentActivity, "获取用户信息失败");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Supplies the header row, the pinned tab row and one row per post. It picks a layout for each
	 * post by how many cover images the post has.
	 */
	class MemberThreadsAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {
		private LayoutInflater mInflater;

		public MemberThreadsAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		@Override
		public int getCount() {
			// Always two more than the number of posts. For example, 20 posts gives 22 rows.
			return posts != null ? posts.size() + 2 : 2;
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
			// The header and tab rows are inflated again on every call and ignore convertView.
			// Post rows reuse convertView through its tagged holder. That reuse is correct because
			// each layout has its own view type, so a recycled view always comes from the same
			// layout.
			View view = null;
			int type = getItemViewType(position);

			switch (type) {
			case ITEM_TYPE_HEADER:
				view = mInflater.inflate(R.layout.view_member_home_header, null);
				CircleImageView mAvatarView = (CircleImageView)view.findViewById(R.id.avatar);
				ImageView mGenderView = (ImageView)view.findViewById(R.id.iv_gender);
				TextView mNameView = (TextView)view.findViewById(R.id.name);
				TextView mLevView = (TextView)view.findViewById(R.id.lev);
				final Button mBtnFollow = (Button)view.findViewById(R.id.btn_follow);
				Button mBtnPm = (Button)view.findViewById(R.id.btn_pm);
				Button mEditInfoView = (Button)view.findViewById(R.id.edit_info);
				TextView mSignView = (TextView)view.findViewById(R.id.sign);
				LinearLayout mFollowsLayer = (LinearLayout)view.findViewById(R.id.follows_layer);
				TextView mFollowsCountView = (TextView)view.findViewById(R.id.tv_follows_count);
				LinearLayout mFansLayer = (LinearLayout)view.findViewById(R.id.fans_layer);
				TextView mFansCountView = (TextView)view.findViewById(R.id.tv_fans_count);
				LinearLayout mThreadsLayer = (LinearLayout)view.findViewById(R.id.threads_layer);
				TextView mThreadsCountView = (TextView)view.findViewById(R.id.tv_threads_count);
				LinearLayout mCreditsLayer = (LinearLayout)view.findViewById(R.id.credits_layer);
				TextView mCreditsCountView = (TextView)view.findViewById(R.id.tv_credits_count);

				// Until member info has loaded, the header is inflated but left unfilled.
				if(parentActivity.member != null){
					if (!TextUtils.isEmpty(parentActivity.member.getAvatar())) {
						ImageLoaderManager.displayImage(parentActivity.member.getAvatar(), mAvatarView);
					}
					if (parentActivity.member.getGender() == 1)
						mGenderView.setBackgroundResource(R.drawable.ic_gender_male);
					else if (parentActivity.member.getGender() == 2)
						mGenderView.setBackgroundResource(R.drawable.ic_gender_female);
					else
						mGenderView.setBackgroundResource(R.drawable.ic_gender_sercer);
					
					mNameView.setText(parentActivity.member.getUsername());
					mLevView.setText(parentActivity.member.getLevel());
					// The follow button's background shows the current isFollow state. A click
					// passes the button and that state to the activity's follow method.
					if(parentActivity.member.getIsFollow() == 1)
						mBtnFollow.setBackgroundResource(R.drawable.selector_btn_memberhome_followed);
					else
						mBtnFollow.setBackgroundResource(R.drawable.selector_btn_memberhome_follow);
					mBtnFollow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 关注
							parentActivity.follow(mBtnFollow, parentActivity.member.getIsFollow());
						}
					});
					
					// A logged-in user viewing their own profile sees the edit button, which opens
					// SettingActivity, instead of follow and private message. Anyone else,
					// including a user who is not logged in, sees follow and private message.
					if(mApp.getAccessTokenManager().getUser() != null){
						if(mApp.getAccessTokenManager().getUser().getUid() == uid){
							Helper.hideView(mBtnFollow);
							Helper.hideView(mBtnPm);
							Helper.showView(mEditInfoView);
							mEditInfoView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// go setting
									Intent intent = new Intent(parentActivity,SettingActivity.class);
									startActivityForResult(intent, 0);
								}
							});
						}else{
							Helper.hideView(mEditInfoView);
							Helper.showView(mBtnPm);
							Helper.showView(mBtnFollow);
							mBtnPm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// 私信
									parentActivity.toChatActivity();
								}
							});
						}
					}else {
						Helper.hideView(mEditInfoView);
						Helper.showView(mBtnPm);
						Helper.showView(mBtnFollow);
						mBtnPm.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// 私信
								parentActivity.toChatActivity();
							}
						});
					}
					
					mSignView.setText(parentActivity.member.getMood());
					mFollowsCountView.setText(String.valueOf(parentActivity.member.getFollowNum()));
					mFansCountView.setText(String.valueOf(parentActivity.member.getFansNum()));
					mThreadsCountView.setText(String.valueOf(parentActivity.member.getThreadNum()));
					mCreditsCountView.setText(String.valueOf(parentActivity.member.getGoldNum()));
					mFollowsLayer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							parentActivity.toFollowsActivity();
						}
					});
					mFansLayer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							parentActivity.toFansActivity();
						}
					});
					// The credits block responds only when the logged-in user is viewing their own
					// profile. Otherwise a tap does nothing.
					mCreditsLayer.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(mApp.getAccessTokenManager().getUser() != null){
								if(mApp.getAccessTokenManager().getUser().getUid() == uid){
									parentActivity.toCreditsActivity();
								}
							}
						}
					});
				}
				
				// Setting a listener makes the header view clickable, so taps on its background
				// are taken here and do nothing.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});
				break;
			case ITEM_TYPE_TAB:
				view = mInflater.inflate(R.layout.view_member_home_tabs, null);
				final FrameLayout mTabBtnThreads = (FrameLayout) view.findViewById(R.id.tab_btn_threads);
				final TextView mTabThreads = (TextView) view.findViewById(R.id.tab_threads);
				final View mTabThreadsUnderline = view.findViewById(R.id.tab_threads_underline);
				final FrameLayout mTabBtnTopics = (FrameLayout) view.findViewById(R.id.tab_btn_topics);
				final TextView mTabTopics = (TextView) view.findViewById(R.id.tab_topics);
				final View mTabTopicsUnderline = view.findViewById(R.id.tab_topics_underline);
				
				// A tab tap colours the chosen tab blue, colours the other tab grey with a white
				// underline, and asks the activity to show the fragment matching the tapped tab's
				// id.
				mTabBtnThreads.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTabThreads.setTextColor(getResources().getColor(R.color.blue_1fa1e2));
						mTabThreadsUnderline.setBackgroundColor(getResources().getColor(R.color.blue_1fa1e2));
						mTabTopics.setTextColor(getResources().getColor(R.color.color_666666));
						mTabTopicsUnderline.setBackgroundColor(getResources().getColor(R.color.white_ffffff));
						parentActivity.setFragment(R.id.tab_btn_threads);
					}
				});
				
				mTabBtnTopics.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mTabTopics.setTextColor(getResources().getColor(R.color.blue_1fa1e2));
						mTabTopicsUnderline.setBackgroundColor(getResources().getColor(R.color.blue_1fa1e2));
						mTabThreads.setTextColor(getResources().getColor(R.color.color_666666));
						mTabThreadsUnderline.setBackgroundColor(getResources().getColor(R.color.white_ffffff));
						parentActivity.setFragment(R.id.tab_btn_topics);
					}
				});
				break;

			// Used for a post with exactly one cover, which getItemViewType checks. The content
			// text view is hidden once, when the holder is created.
			case ITEM_TYPE_IMAGE:
				final ViewHolder1 holder1;
				if (convertView == null) {
					holder1 = new ViewHolder1();
					view = mInflater.inflate(R.layout.item_view1, null);
					holder1.sItemPortrait = (CircleImageView) view
							.findViewById(R.id.iv_poster);
					holder1.sItemAuthor = (TextView) view
							.findViewById(R.id.author);
					holder1.sItemAttentioned = (ImageView) view
							.findViewById(R.id.attentioned);
					holder1.sItemReplyCount = (TextView) view
							.findViewById(R.id.reply_count);
					holder1.sItemLastUpdateTime = (TextView) view
							.findViewById(R.id.last_update_time);
					holder1.sItemFrom = (TextView) view.findViewById(R.id.from);
					holder1.sItemJian = (TextView) view.findViewById(R.id.jian);
					holder1.sItemSubject = (TextView) view.findViewById(R.id.subject);
					holder1.sItemContent = (TextView) view.findViewById(R.id.content);
					holder1.sItemImage = (ImageView) view.findViewById(R.id.item_image);

					Helper.hideView(holder1.sItemContent);
					view.setTag(holder1);
				} else {
					view = convertView;
					holder1 = (ViewHolder1) view.getTag();
				}

				// The offset of 2 skips the header and tab rows.
				final Post post = posts.get(position - 2);
				if(!TextUtils.isEmpty(post.getAvatar()))
					ImageLoaderManager.displayImage(post.getAvatar(), holder1.sItemPortrait);
				holder1.sItemAuthor.setText(post.getAuthor());
				holder1.sItemReplyCount.setText(String.valueOf(post.getReplies()));
				if(!TextUtils.isEmpty(post.getTag())){
					holder1.sItemJian.setText(post.getTag());
					Helper.showView(holder1.sItemJian);
				}else{
					Helper.hideView(holder1.sItemJian);
				}
				holder1.sItemFrom.setText(post.getForumname());
				holder1.sItemLastUpdateTime.setText(post.getDateline());
				if(!TextUtils.isEmpty(post.getTag()))
					Helper.showView(holder1.sItemJian);
				else
					Helper.hideView(holder1.sItemJian);
				holder1.sItemSubject.setText(post.getSubject());
				holder1.sItemReplyCount.setText(String.valueOf(post.getReplies()));
				List<String> pics = post.getCovers();
				// The cover is drawn only when there is exactly one image, which matches the case
				// where getItemViewType returns this type.
				if(pics != null && pics.size() == 1){
					ImageLoaderManager.displayImage(pics.get(0), holder1.sItemImage);
				}
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(parentActivity, PostActivity.class);
						intent.putExtra("tid", post.getTid());
						startActivity(intent);
					}
				});
				break;
			// Used for a post with no covers, a null cover list, or two or more covers. Each bind
			// creates a new ImageAdapter, and a null list gives a grid with no cells.
			case ITEM_TYPE_GRIDVIEW:
				final ViewHolder2 holder2;
				if (convertView == null) {
					holder2 = new ViewHolder2();
					view = mInflater.inflate(R.layout.item_view2, null);
					holder2.sItemPortrait = (CircleImageView) view
							.findViewById(R.id.iv_poster);
					holder2.sItemAuthor = (TextView) view
							.findViewById(R.id.author);
					holder2.sItemAttentioned = (ImageView) view
							.findViewById(R.id.attentioned);
					holder2.sItemReplyCount = (TextView) view
							.findViewById(R.id.reply_count);
					holder2.sItemLastUpdateTime = (TextView) view
							.findViewById(R.id.last_update_time);
					holder2.sItemFrom = (TextView) view.findViewById(R.id.from);
					holder2.sItemJian = (TextView) view.findViewById(R.id.jian);
					holder2.sItemSubject = (TextView) view.findViewById(R.id.subject);
					holder2.sItemContent = (TextView) view.findViewById(R.id.content);
					holder2.sItemGridView = (GridView) view.findViewById(R.id.item_gridview);
					// The grid is made unclickable and disabled. A tap on the row opens the post
					// through the row's own listener set below.
					holder2.sItemGridView.setClickable(false);
					holder2.sItemGridView.setPressed(false);
					holder2.sItemGridView.setEnabled(false);
					Helper.hideView(holder2.sItemContent);
					view.setTag(holder2);
				} else {
					view = convertView;
					holder2 = (ViewHolder2) view.getTag();
				}

				final Post post2 = posts.get(position - 2);
				if(!TextUtils.isEmpty(post2.getAvatar()))
					ImageLoaderManager.displayImage(post2.getAvatar(), holder2.sItemPortrait);
				holder2.sItemAuthor.setText(post2.getAuthor());
				holder2.sItemReplyCount.setText(String.valueOf(post2.getReplies()));
				if(!TextUtils.isEmpty(post2.getTag())){
					holder2.sItemJian.setText(post2.getTag());
					Helper.showView(holder2.sItemJian);
				}else{
					Helper.hideView(holder2.sItemJian);
				}
				holder2.sItemFrom.setText(post2.getForumname());
				holder2.sItemLastUpdateTime.setText(post2.getDateline());
				holder2.sItemSubject.setText(post2.getSubject());
				List<String> picGrids = post2.getCovers();
				holder2.sItemGridView.setAdapter(new ImageAdapter(picGrids));
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(parentActivity, PostActivity.class);
						intent.putExtra("tid", post2.getTid());
						startActivity(intent);
					}
				});
				break;
			}
			return view;
		}

		class ViewHolder1 {
			CircleImageView sItemPortrait;
			TextView sItemAuthor;
			ImageView sItemAttentioned;
			TextView sItemReplyCount;
			TextView sItemLastUpdateTime;
			TextView sItemFrom;
			TextView sItemJian;
			TextView sItemSubject;
			TextView sItemContent;
			ImageView sItemImage;
		}
		
		class ViewHolder2 {
			CircleImageView sItemPortrait;
			TextView sItemAuthor;
			ImageView sItemAttentioned;
			TextView sItemReplyCount;
			TextView sItemLastUpdateTime;
			TextView sItemFrom;
			TextView sItemJian;
			TextView sItemSubject;
			TextView sItemContent;
			GridView sItemGridView;
		}

		/**
		 * ListView needs view types from 0 up to getViewTypeCount() - 1. These four constants are
		 * 0 to 3, matching the 3 + 1 returned below.
		 */
		public static final int ITEM_TYPE_IMAGE = 2;
		public static final int ITEM_TYPE_GRIDVIEW = 3;
		public static final int ITEM_TYPE_HEADER = 0;
		public static final int ITEM_TYPE_TAB = 1;

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Only the tab row is pinned, so it stays at the top of the list while the posts
			// scroll under it.
			return viewType == ITEM_TYPE_TAB;
		}

		@Override
		public int getViewTypeCount() {
			return 3 + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0)
				return ITEM_TYPE_HEADER;
			if (position == 1)
				return ITEM_TYPE_TAB;
			
			if(posts == null || posts.size() < position -2)
				return ITEM_TYPE_IMAGE;
			
			List<String> pics = posts.get(position - 2).getCovers();
			if (pics == null || pics.size() != 1)
				return ITEM_TYPE_GRIDVIEW;
			else
				return ITEM_TYPE_IMAGE;
		}
	}
	
	
	/**
	 * Supplies one grid cell per image URL, inflating a new cell and loading the image on every
	 * getView call.
	 */
	class ImageAdapter extends BaseAdapter {
		private List<String> mPics ;
		private LayoutInflater mInflater;

		public ImageAdapter(List<String> pics) {
			mInflater = LayoutInflater.from(parentActivity);
			this.mPics = pics;
		}

		@Override
		public int getCount() {
			// A null list gives 0 cells, so getView is not called and mPics.get is never reached.
			return mPics != null ? mPics.size() : 0;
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
			View view = mInflater.inflate(R.layout.item_gridview_image, null);
			ImageView mImageView = (ImageView) view.findViewById(R.id.gridview_image);
			ImageLoaderManager.displayImage(mPics.get(position), mImageView);
			return view;
		}
	}
}
