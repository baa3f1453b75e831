/*
 * Shows one member's profile page: a header with the member's details, a pinned tab bar, and a
 * paged list of that member's topics fetched from the forum server. On creation it shows a loading
 * dialog. It fetches the member's details into the parent activity when none are held there, then
 * requests the first page of topics; each later page is requested when the user scrolls to the
 * bottom. Network callbacks do not touch the list directly. They post message codes to mHandler,
 * which hides the dialog, refreshes the adapter or rolls the page back. The adapter reads both
 * mTopics and the parent activity's member, so these are shared between the request code and the
 * rows.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Member;
import com.allebex.forum.model.Topic;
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

/**
 * Must be hosted by a MemberHomeActivity, since initContentView casts getActivity() to that type
 * and the adapter calls its navigation and follow methods.
 */
public class MemberTopicsFragment extends BaseFragment {
	
	/**
	 * Message codes posted to mHandler by getMemberInfo; they differ from the 0, 1 and 3 codes
	 * used by the topic request, so one switch can handle both.
	 */
	public static final int GET_MEMBER_INFO_SUCCESS = 70;
	public static final int GET_MEMBER_INFO_FAIL = 71;
	public static final int GET_MEMBER_INFO_EMPTY = 72;
	
	private MemberHomeActivity parentActivity;
	@ViewInject(R.id.list_view)
	private PinnedSectionListView mListView;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;
	
	private View view;
	private MemberTopicsAdapter mAdapter;
	private LoadingDialog mLoadingDialog;
	
	/**
	 * Topics in server order; list position p shows mTopics.get(p - 2), because two fixed rows
	 * come first.
	 */
	private List<Topic> mTopics = new ArrayList<Topic>();
	/**
	 * One-based number of the last requested page; it is raised before a load-more request and
	 * lowered again when that request fails.
	 */
	private int page = 1;
	/**
	 * Derived from the server's total count in AsyncRequestData; it starts at 1, so a load-more
	 * before any reply marks the footer finished instead of sending a request.
	 */
	private int totalPages = 1;
	/**
	 * False for the first load, so a reply replaces mTopics; once a load-more starts it is set
	 * true and later replies are appended.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false;
	/**
	 * Member whose profile and topics are requested; the no-argument constructor leaves it at 0.
	 */
	private int uid;
	
	public MemberTopicsFragment() {
	}
	
	public MemberTopicsFragment(int uid) {
		this.uid = uid;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared after one redraw, so each time it is set the header and rows are
		// rebuilt only once, on the next resume.
		if(Datas.needMemberHomeFresh) {
			if(mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			Datas.needMemberHomeFresh = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_memberhome_threads, container, false);
		// Injection binds the @ViewInject fields from the inflated view; it must run before
		// initContentView, which uses mListView and mLoadMoreListViewContainer.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Cancels the request held in httpHandler, which is the one most recently sent by either
		// request method, since each send overwrites it.
		super.onDestroy();
		if(httpHandler != null) {
			httpHandler.cancel();
		}
	}
	
	/**
	 * Wires the list, its load-more footer and the first request; the adapter is set before any
	 * data arrives, so the header and tab rows appear at once with no topics.
	 */
	private void initContentView(View v) {
		parentActivity = (MemberHomeActivity)getActivity();
		
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new MemberTopicsAdapter();
		mListView.setAdapter(mAdapter);
		mLoadMoreListViewContainer.setAutoLoadMore(true);
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if(Helper.isNetworkAvailable(parentActivity)) {
					// Example: with totalPages 3 and page 1, a scroll raises page to 2 and
					// requests it; at page 3 the footer is marked finished with no more pages.
					if(page < totalPages) {
						page++;
						isAdd = true;
						AsyncRequestData();
					} else {
						mLoadMoreListViewContainer.loadMoreFinish(true, false);
					}
				} else {
					// Without a network the page is not changed, so the next scroll retries the
					// same page.
					mLoadMoreListViewContainer.loadMoreError(-1, "网络连接失败，请检查网络");
				}
			}
		});
		if(Helper.isNetworkAvailable(parentActivity)) {
			if(mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(parentActivity);
			}
			mLoadingDialog.setTxt("");
			mLoadingDialog.setAutoHide(false);
			mLoadingDialog.show();
			// The member may already be held by the parent activity. Only when it is missing is it
			// fetched, and the topic request then follows from the GET_MEMBER_INFO_SUCCESS
			// message.
			if(parentActivity.member == null) {
				getMemberInfo();
			} else {
				AsyncRequestData();
			}
		} else {
			// Code 0 takes the same path as a failed request: the dialog is hidden and, for a
			// load-more, the page is rolled back.
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Fetches the member's profile and stores it on the parent activity; every outcome posts one
	 * of the GET_MEMBER_INFO codes to mHandler.
	 */
	public void getMemberInfo() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0030");
		params.addQueryStringParameter("uid", String.valueOf(uid));
		// The token is added only when logged in; otherwise the request goes without it.
		if(mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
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
				if(!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						// Only status 1 counts as success; any other status, a missing key or a
						// malformed body is reported as GET_MEMBER_INFO_FAIL.
						if(json.getInt("status") == 1) {
							JSONObject object = json.getJSONObject("data");
							parentActivity.member = new Member();
							parentActivity.member.setIsBlack(object.getInt("isBlack"));
							parentActivity.member.setIsFollow(object.getInt("isFollow"));
							parentActivity.member.setAvatar(object.getString("avatar"));
							parentActivity.member.setUsername(object.getString("username"));
							parentActivity.member.setEmail(object.getString("email"));
							parentActivity.member.setStatus(object.getInt("status"));
							parentActivity.member.setGender(object.getInt("gender"));
							parentActivity.member.setScore(object.getInt("score"));
							parentActivity.member.setGoldNum(object.getInt("goldNum"));
							parentActivity.member.setThreadNum(object.getInt("threadNum"));
							parentActivity.member.setPostNum(object.getInt("postNum"));
							parentActivity.member.setFansNum(object.getInt("FansNum"));
							parentActivity.member.setFollowNum(object.getInt("followNum"));
							parentActivity.member.setGroupid(object.getInt("groupid"));
							parentActivity.member.setLevel(object.getString("level"));
							// The title is set from the parsed name before the success message is
							// posted, so the topbar shows the member before topics load.
							parentActivity.setTopbarTitle(parentActivity.member.getUsername());
							mHandler.sendEmptyMessage(MemberTopicsFragment.GET_MEMBER_INFO_SUCCESS);
						} else {
							mHandler.sendEmptyMessage(MemberTopicsFragment.GET_MEMBER_INFO_FAIL);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(MemberTopicsFragment.GET_MEMBER_INFO_FAIL);
					}
				} else {
					mHandler.sendEmptyMessage(MemberTopicsFragment.GET_MEMBER_INFO_FAIL);
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				mHandler.sendEmptyMessage(MemberTopicsFragment.GET_MEMBER_INFO_FAIL);
			}
		});
	}
	
	
	
	/**
	 * Created with the default constructor, so messages run on the looper of the thread that built
	 * the fragment; all list and dialog updates from the request callbacks pass through here.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case MemberTopicsFragment.GET_MEMBER_INFO_SUCCESS:
					AsyncRequestData();
					break;
				case MemberTopicsFragment.GET_MEMBER_INFO_FAIL:
				// EMPTY is treated like FAIL: the dialog is hidden, an error toast is shown, and
				// no topic request is made.
				case MemberTopicsFragment.GET_MEMBER_INFO_EMPTY:
					if(mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					Helper.showLongToast(parentActivity, "获取用户信息失败");
					break;
				// topics loaded
				case 3:
					if(mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					if(mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
					break;
				// nothing loaded
				case 1:
					if(mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					// Rolling back the page undoes the increment made in onLoadMore. A failed page
					// 2 returns page to 1, so the next scroll asks for page 2 again.
					if(isAdd) {
						page--;
						mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
					}
					break;
				// request failed or no network
				case 0:
					if(mLoadingDialog != null) {
						mLoadingDialog.hide();
					}
					if(isAdd) {
						page--;
						mLoadMoreListViewContainer.loadMoreError(-1, "获取数据失败，请重试");
					}
					break;
			}
		};
	};
	
	
	/**
	 * Requests one page of topics for uid. On success it fills mTopics, updates totalPages and the
	 * footer state, then posts 3; it posts 1 or 0 when nothing usable arrived.
	 */
	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0033");
		params.addQueryStringParameter("pg", String.valueOf(page));
		params.addQueryStringParameter("uid", String.valueOf(uid));
		if(mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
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
				if(!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						json.getString("message");
						if(json.getInt("status") == 1) {
							int num = json.getInt("nums");
							if(num > 0) {
								// The page size is taken as 20. For example, nums 45 gives
								// ceil(2.25) = 3 pages, so page 3 marks the footer as having no
								// more pages, while pages 1 and 2 leave it open. When nums is 0,
								// the previous totalPages and footer state are kept.
								totalPages = (int) Math.ceil(num / 20.0F);
								if(page >= totalPages) {
									mLoadMoreListViewContainer.loadMoreFinish(true, false);
								} else {
									mLoadMoreListViewContainer.loadMoreFinish(false, true);
								}
							}
							// A first load replaces the list; a load-more keeps the earlier pages
							// and appends this one.
							if(!isAdd) {
								mTopics.clear();
							}
							JSONArray array = json.getJSONArray("data");
							if(array.length() > 0) {
								for(int i=0;i<array.length();i++) {
									JSONObject object = array.getJSONObject(i);
									Topic topic = new Topic();
									topic.setTid(object.getInt("tid"));
									topic.setFid(object.getInt("fid"));
									topic.setForumname(object.getString("forumname"));
									topic.setSubject(object.getString("subject"));
									topic.setAuthorid(object.getInt("authorid"));
									topic.setAuthor(object.getString("author"));
									topic.setData_m(object.getString("data_m"));
									topic.setData_d(object.getString("data_d"));
									topic.setDbdateline(object.getString("dbdateline"));
									topic.setViews(object.getInt("views"));
									topic.setReplies(object.getInt("replies"));
									// In org.json a JSON null in covers reads back as the string
									// "null". That case and a missing key both leave covers unset,
									// so only a real array is copied.
									if(object.has("covers") && object.getString("covers") != null && !"null".equalsIgnoreCase(object.getString("covers"))) {
										JSONArray covers = object.getJSONArray("covers");
										List<String> list = new ArrayList<String>();
										for(int j=0;j<covers.length();j++) {
											list.add(covers.getString(j));
										}
										topic.setCovers(list);
									}
									topic.setCoverNums(object.getInt("coverNums"));
									mTopics.add(topic);
								}
								mHandler.sendEmptyMessage(3);
							} else {
								// Only an empty first page, with no topics held at all, shows the
								// empty-record message in the footer; an empty later page just
								// posts code 1.
								if(page == 1 && mTopics.size() == 0) {
									mLoadMoreListViewContainer.loadMoreError(-1, "暂无记录");
								}
								mHandler.sendEmptyMessage(1);
							}
						} else {
							mHandler.sendEmptyMessage(0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(0);
					}
				} else {
					// An empty body is posted as "nothing loaded" rather than as a failed request,
					// though the handler treats both codes alike.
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
	 * Lays out the list with row 0 as the member header, row 1 as the tab bar, and rows from 2
	 * onward as topics; the tab type is pinned so it stays at the top while topics scroll.
	 */
	class MemberTopicsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
		
		public static final int ITEM_TYPE_HEADER = 0;
		public static final int ITEM_TYPE_TAB = 1;
		public static final int ITEM_TYPE_NORMAL = 2;
		
		private LayoutInflater mInflater;
		
		public MemberTopicsAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}
		
		@Override
		public int getCount() {
			// Two fixed rows are always counted: 3 topics give 5 rows, and an empty list still
			// shows the header and tabs.
			return mTopics != null ? mTopics.size() + 2 : 2;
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
		public int getItemViewType(int position) {
			int itemType = MemberTopicsAdapter.ITEM_TYPE_NORMAL;
			if(position == 0) {
				itemType = MemberTopicsAdapter.ITEM_TYPE_HEADER;
			} else if(position == 1) {
				itemType = MemberTopicsAdapter.ITEM_TYPE_TAB;
			} else {
				itemType = MemberTopicsAdapter.ITEM_TYPE_NORMAL;
			}
			return itemType;
		}
		
		@Override
		public int getViewTypeCount() {
			// Three view types match the three values getItemViewType returns, so ListView hands
			// each branch only a recycled view of its own type.
			return 3;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			switch(type) {
				case ITEM_TYPE_HEADER:
					// The header and tab rows are inflated anew on every call and ignore
					// convertView, so their listeners and colors are always rebuilt from current
					// state.
					convertView = mInflater.inflate(R.layout.view_member_home_header, null);
					CircleImageView mAvatarView = (CircleImageView) convertView.findViewById(R.id.avatar);
					ImageView mGenderView = (ImageView) convertView.findViewById(R.id.iv_gender);
					TextView mNameView = (TextView) convertView.findViewById(R.id.name);
					TextView mLevView = (TextView) convertView.findViewById(R.id.lev);
					final Button mBtnFollow = (Button) convertView.findViewById(R.id.btn_follow);
					Button mBtnPm = (Button) convertView.findViewById(R.id.btn_pm);
					Button mEditInfoView = (Button) convertView.findViewById(R.id.edit_info);
					TextView mSignView = (TextView) convertView.findViewById(R.id.sign);
					LinearLayout mFollowsLayer = (LinearLayout) convertView.findViewById(R.id.follows_layer);
					TextView mFollowsCountView = (TextView) convertView.findViewById(R.id.tv_follows_count);
					LinearLayout mFansLayer = (LinearLayout) convertView.findViewById(R.id.fans_layer);
					TextView mFansCountView = (TextView) convertView.findViewById(R.id.tv_fans_count);
					LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.threads_layer);
					TextView mThreadsCountView = (TextView) convertView.findViewById(R.id.tv_threads_count);
					LinearLayout mCreditsLayer = (LinearLayout) convertView.findViewById(R.id.credits_layer);
					TextView mCreditsCountView = (TextView) convertView.findViewById(R.id.tv_credits_count);
					
					// Before the member is loaded, the header shows only the layout's defaults and
					// has no listeners.
					if(parentActivity.member != null) {
						if(!TextUtils.isEmpty(parentActivity.member.getAvatar())) {
							ImageLoaderManager.displayImage(parentActivity.member.getAvatar(), mAvatarView);
						}
						// Gender 1 and 2 pick the male and female icons; any other value uses the
						// third icon.
						if(parentActivity.member.getGender() == 1) {
							mGenderView.setBackgroundResource(R.drawable.ic_gender_male);
						} else if(parentActivity.member.getGender() == 2) {
							mGenderView.setBackgroundResource(R.drawable.ic_gender_female);
						} else {
							mGenderView.setBackgroundResource(R.drawable.ic_gender_sercer);
						}
						mNameView.setText(parentActivity.member.getUsername());
						mLevView.setText(parentActivity.member.getLevel());
						if(parentActivity.member.getIsFollow() == 1) {
							mBtnFollow.setBackgroundResource(R.drawable.selector_btn_memberhome_followed);
						} else {
							mBtnFollow.setBackgroundResource(R.drawable.selector_btn_memberhome_follow);
						}
						mBtnFollow.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The follow state is read when clicked rather than when bound, so
								// the value passed reflects the member as it stands at the click.
								parentActivity.follow(mBtnFollow, parentActivity.member.getIsFollow());
							}
						});
						// When the logged-in user owns this profile, the follow and message
						// buttons are hidden and an edit button opens settings. Anyone else,
						// including a visitor who is not logged in, sees the follow and message
						// buttons.
						if(mApp.getAccessTokenManager().getUser() != null) {
							if(mApp.getAccessTokenManager().getUser().getUid() == uid) {
								Helper.hideView(mBtnFollow);
								Helper.hideView(mBtnPm);
								Helper.showView(mEditInfoView);
								mEditInfoView.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(parentActivity, SettingActivity.class);
										startActivityForResult(intent, 0);
									}
								});
							} else {
								Helper.hideView(mEditInfoView);
								Helper.showView(mBtnPm);
								Helper.showView(mBtnFollow);
								mBtnPm.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										parentActivity.toChatActivity();
									}
								});
							}
						} else {
							Helper.hideView(mEditInfoView);
							Helper.showView(mBtnPm);
							Helper.showView(mBtnFollow);
							mBtnPm.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									parentActivity.toChatActivity();
								}
							});
						}
						mSignView.setText(parentActivity.member.getMood());
						mFollowsCountView.setText(String.valueOf(parentActivity.member.getFollowNum()));
						mFansCountView.setText(String.valueOf(parentActivity.member.getFansNum()));
						mThreadsCountView.setText(String.valueOf(parentActivity.member.getThreadNum()));
						mCreditsCountView.setText(String.valueOf(parentActivity.member.getGoldNum()));
						mFollowsLayer.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								parentActivity.toFollowsActivity();
								
							}
						});
						mFansLayer.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								parentActivity.toFansActivity();
							}
						});
						mCreditsLayer.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The credits screen opens only for the profile's owner; for
								// anyone else the tap does nothing.
								if(mApp.getAccessTokenManager().getUser() != null && mApp.getAccessTokenManager().getUser().getUid() == uid) {
									parentActivity.toCreditsActivity();
								}
							}
						});
					}
					break;
				case ITEM_TYPE_TAB:
					convertView = mInflater.inflate(R.layout.view_member_home_tabs, null);
					FrameLayout mTabBtnThreads = (FrameLayout) convertView.findViewById(R.id.tab_btn_threads);
					final TextView mTabThreads = (TextView) convertView.findViewById(R.id.tab_threads);
					final View mTabThreadsUnderline = (View) convertView.findViewById(R.id.tab_threads_underline);
					FrameLayout mTabBtnTopics = (FrameLayout) convertView.findViewById(R.id.tab_btn_topics);
					final TextView mTabTopics = (TextView) convertView.findViewById(R.id.tab_topics);
					final View mTabTopicsUnderline = (View) convertView.findViewById(R.id.tab_topics_underline);
					
					// Rebuilding the tab row always marks the topics tab as selected.
					mTabTopics.setTextColor(getResources().getColor(R.color.blue_1fa1e2));
					mTabTopicsUnderline.setBackgroundColor(getResources().getColor(R.color.blue_1fa1e2));
					mTabThreads.setTextColor(getResources().getColor(R.color.color_666666));
					mTabThreadsUnderline.setBackgroundColor(getResources().getColor(R.color.white_ffffff));
					
					// Each tab recolors both labels and underlines, then asks the parent activity
					// to switch fragments using the tapped tab's id.
					mTabBtnThreads.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							mTabThreads.setTextColor(getResources().getColor(R.color.blue_1fa1e2));
							mTabThreadsUnderline.setBackgroundColor(getResources().getColor(R.color.blue_1fa1e2));
							mTabTopics.setTextColor(getResources().getColor(R.color.color_666666));
							mTabTopicsUnderline.setBackgroundColor(getResources().getColor(R.color.white_ffffff));
							parentActivity.setFragment(R.id.tab_btn_threads);
						}
					});
					mTabBtnTopics.setOnClickListener(new OnClickListener() {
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
				case ITEM_TYPE_NORMAL:
					// Only topic rows reuse views; the ViewHolder tag caches their child views so
					// a recycled row skips the lookups.
					ViewHolder holder = null;
					if(convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.item_my_topic, null);
						holder.sItemDateM = (TextView) convertView.findViewById(R.id.data_m);
						holder.sItemDateD = (TextView) convertView.findViewById(R.id.data_d);
						holder.sItemCover = (ImageView) convertView.findViewById(R.id.cover);
						holder.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
						holder.sItemCoverCount = (TextView) convertView.findViewById(R.id.cover_nums);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					// The offset of two skips the header and tab rows, so position 2 shows the
					// first topic.
					final Topic topic = mTopics.get(position-2);
					holder.sItemDateM.setText(topic.getData_m() + "月");
					holder.sItemDateD.setText(topic.getData_d());
					if(topic.getCovers() != null && topic.getCovers().size() > 0) {
						ImageLoaderManager.displayImage(topic.getCovers().get(0), holder.sItemCover);
					} else {
						// Any pending load is cancelled before the image is cleared, so an image
						// requested for this recycled row's earlier topic does not appear on a
						// topic without covers.
						ImageLoader.getInstance().cancelDisplayTask(holder.sItemCover);
						holder.sItemCover.setImageDrawable(null);
					}
					holder.sItemSubject.setText(topic.getSubject());
					// The count shown comes from coverNums, a field separate from the parsed
					// covers list, of which only the first URL is displayed.
					holder.sItemCoverCount.setText("共" + String.valueOf(topic.getCoverNums()) + "张");
					convertView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(parentActivity, TopicDetailActivity.class);
							// The topic detail screen receives the topic's tid as an extra.
							intent.putExtra("tid", topic.getTid());
							startActivity(intent);
						}
					});
					break;
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView sItemDateM;
			TextView sItemDateD;
			ImageView sItemCover;
			TextView sItemSubject;
			TextView sItemCoverCount;
		}

		/**
		 * Only the tab row is pinned; the header scrolls away while the tabs stay visible.
		 */
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == MemberTopicsAdapter.ITEM_TYPE_TAB;
		}
	}
	
	/**
	 * Grid adapter over a list of image URLs; each call inflates a fresh cell and loads the URL at
	 * that position, and a null list gives zero cells.
	 */
	class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<String> mPics = null;
		public ImageAdapter(List<String> pics) {
			mInflater = LayoutInflater.from(parentActivity);
			mPics = pics;
		}
		@Override
		public int getCount() {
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
