/*
 * Shows a paged list of topics fetched from the forum server sorted by "hot", with pull-to-refresh
 * and load-more at the bottom. initContent wires the refresh, load-more and retry handlers and
 * starts the first request. AsyncRequestData sends the current page and parses the JSON reply into
 * the shared topics list. It then posts a result code to mHandler, which resets the loading state
 * and either shows an error state or redraws the list. The fields page, isAdd, totalPages,
 * isLoading and requestCancelled coordinate refresh, paging and the lifecycle: onPause cancels a
 * request still in flight and onResume sends it again. DiscoverAdapter draws each topic as a
 * single-image row or an image-grid row, and ImageAdapter fills that grid.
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
import com.allebex.forum.model.Forum;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.NoScrollGridView;
import com.allebex.forum.widget.dialog.AlertDialog;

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

public class DiscoverFragmentHot extends BaseFragment {
	/**
	 * Created in initContent, so the handler and onResume check it for null before asking it to
	 * redraw.
	 */
	private DiscoverAdapter mAdapter;
	private View view;
	private MainActivity parentActivity;
	public static final int REQUEST_TOPIC_PUBLIC_VIEW = 63;

	// 话题列表
	private List<Forum> topics = new ArrayList<Forum>();
	/**
	 * One-based page number sent as "pg". It is raised before a load-more request, reset to 1 on
	 * refresh, and lowered again when a load-more request fails, so the same page is retried.
	 */
	private int page = 1;
	/**
	 * Recomputed from the "nums" count in each successful reply. Until then it is 1, so a
	 * load-more on page 1 reports the end of the list without sending anything.
	 */
	private int totalPages = 1;
	/**
	 * True while the request in flight appends a further page, false when it replaces the list. It
	 * decides whether topics is cleared on success and how a failure is shown.
	 */
	private boolean isAdd = false;
	private boolean noMoreDatas = false; // 判断 列表是否 加载完全部数据
	/**
	 * Set when a request is sent and cleared when mHandler receives any result code. onPause reads
	 * it to tell whether cancelling cut a request short.
	 */
	private boolean isLoading = false;
	/**
	 * Set by onPause only when it cancelled an unfinished request, so onResume knows to send that
	 * request again.
	 */
	private boolean requestCancelled = false;

	// 0：获取失败，1：返回为空，3：获取成功
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isLoading = false;
			if (mPtrFrameLayout != null) {
				mPtrFrameLayout.refreshComplete();
			}
			switch (msg.what) {
			// For a first load or refresh the empty state is shown. For load-more the page is
			// rolled back: a failed page 3 returns page to 2, so the next load-more asks for page
			// 3 again.
			case 0:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
					break;
				}
				page--;
				mLoadMoreListViewContainer.loadMoreError(-1,
						"\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
				break;
			// An empty response body gets the same handling as a failure.
			case 1:
				if (!isAdd) {
					mLoadableContainer.showEmpty();
					break;
				}
				page--;
				mLoadMoreListViewContainer.loadMoreError(-1,
						"\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
				break;
			// The callback has already filled topics, so this case only switches to the content
			// view and redraws the rows.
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

	/**
	 * These four views are null until ViewUtils.inject runs in onCreateView.
	 */
	@ViewInject(R.id.list_view)
	private ListView mListView;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.ptr_frame)
	private PtrClassicFrameLayout mPtrFrameLayout;
	@ViewInject(R.id.ptr_container)
	private LoadMoreListViewContainer mLoadMoreListViewContainer;

	public static DiscoverFragmentHot newInstance() {
		return new DiscoverFragmentHot();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_discover_fragment, container, false);
		// Injection has to run after inflation and before initContent, because initContent uses
		// the injected views at once.
		ViewUtils.inject(this, view);
		initContent(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A request cancelled in onPause is sent again here. If a fresh list is also wanted,
		// paging is reset to a page-1 replace first, and the flag is cleared so the autoRefresh
		// branch below does not start a second request.
		if (requestCancelled) {
			requestCancelled = false;
			if (Datas.needTopicFresh) {
				page = 1;
				isAdd = false;
				Datas.needTopicFresh = false;
			}
			AsyncRequestData();
		}
		if (Datas.needTopicFresh) {
			// Starting the refresh animation calls onRefreshBegin, which reloads page 1 and
			// replaces the list.
			mPtrFrameLayout.autoRefresh();
			Datas.needTopicFresh = false;
		}
		// comment() stores the topic here before opening the comment screen. On return the rows
		// are redrawn so any change to that shared Forum object shows, and the field is cleared so
		// this happens once.
		if (Datas.commentHotTopic != null) {
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
			Datas.commentHotTopic = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (httpHandler != null) {
			// requestCancelled takes the value of isLoading, so a request that had already
			// delivered its result is not sent again on resume.
			httpHandler.cancel();
			requestCancelled = isLoading;
		}
	}

	/**
	 * Initialize view
	 * 
	 * @param v
	 */
	private void initContent(View v) {
		// The host activity must be a MainActivity, or this cast throws. The adapters and dialogs
		// use parentActivity as their context.
		parentActivity = (MainActivity) getActivity();

		// Retry tap on the loadable container: it shows loading, then requests again, or shows the
		// failed state at once when offline.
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
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull starts a refresh only when mListView itself is scrolled to its top, so
				// pulling down in the middle of the list just scrolls it.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Refresh always reloads page 1 as a replacement. When offline the header is
				// simply closed and the current rows stay.
				if (Helper.isNetworkAvailable(parentActivity)) {
					page = 1;
					isAdd = false;
					AsyncRequestData();
				} else {
					mPtrFrameLayout.refreshComplete();
				}
			}
		});

		// The footer is set up before setAdapter because older ListView versions accept footer
		// views only before an adapter is attached.
		mLoadMoreListViewContainer.useDefaultFooter();
		mAdapter = new DiscoverAdapter();
		mListView.setAdapter(mAdapter);

		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {

			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				if (Helper.isNetworkAvailable(parentActivity)) {
					// With totalPages 3, page 2 moves to 3 and appends that page. At page 3 the
					// footer is marked finished and no request is sent.
					if (page < totalPages) {
						page++;
						isAdd = true;
						AsyncRequestData();
					} else {
						mLoadMoreListViewContainer.loadMoreFinish(true, false);
					}

				} else {
					// When offline, the footer shows its error message and page is left unchanged,
					// so a later load-more asks for the same next page.
					mPtrFrameLayout.refreshComplete();
					mLoadMoreListViewContainer.loadMoreError(-1,
							"\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc");
				}
			}
		});

		// 第一次请求是加载loading状态。
		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * 获取网络数据的方法
	 */
	private void AsyncRequestData() {
		// Marked before sending so that an onPause during the request knows it must be repeated.
		isLoading = true;
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0023");
		// 判断是否已经登录
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("sortby", "hot");
		// The page comes from the shared page field, already changed by the caller: set to 1 for a
		// refresh or raised for load-more.
		params.addQueryStringParameter("pg", String.valueOf(page));
		params.addQueryStringParameter("typeid", "");

		// The returned handle is kept so onPause can cancel it. Every callback outcome reaches the
		// UI only through mHandler codes.
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,
				new RequestCallBack<String>() {
			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				// An empty body posts code 1. A body that fails to parse, or whose status is not
				// 1, posts code 0.
				if (!TextUtils.isEmpty(response)) {
					JSONObject json;
					try {
						json = new JSONObject(response);
						if (json.getInt("status") == 1) { // 1 成功
							int num = json.getInt("nums");
							if (num > 0) {
								// 计算总页数，向上取整
								totalPages = (int) Math.ceil(num / 20f);
								// On the last page the footer is told there is no more data;
								// otherwise it is told more is available. When nums is 0 both
								// totalPages and the footer keep their old state.
								if (page >= totalPages) {
									mLoadMoreListViewContainer.loadMoreFinish(true, false);
								} else {
									mLoadMoreListViewContainer.loadMoreFinish(false, true);
								}
							}

							// A refresh or first load replaces the list; a load-more appends to
							// it.
							if (!isAdd) {
								topics.clear();
							}
							// Each key read below must be present: a missing one throws
							// JSONException, which posts code 0, and entries parsed before it stay
							// in topics.
							JSONArray array = json.getJSONArray("list"); // 数据列表
							for (int i = 0; i < array.length(); i++) {
								// 数据列表中的每一项都是一个对象
								JSONObject dataObject = array.getJSONObject(i);

								Forum forum = new Forum();
								forum.setTid(dataObject.getInt("tid"));
								forum.setReadperm(dataObject.getInt("readperm"));
								forum.setSubject(dataObject.getString("subject"));
								forum.setAuthorid(dataObject.getInt("authorid"));
								forum.setTypeName(dataObject.getString("typeName"));
								forum.setTypeId(dataObject.getInt("typeid"));
								forum.setAuthor(dataObject.getString("author"));
								forum.setAvatar(dataObject.getString("avatar"));
								forum.setDateline(dataObject.getString("dateline"));
								forum.setLastpost(dataObject.getString("lastpost"));
								forum.setDbdateline(dataObject.getString("dbdateline"));
								forum.setDblastpost(dataObject.getString("dblastpost"));
								forum.setRecommend_add(dataObject.getInt("recommend_add"));
								forum.setViews(dataObject.getInt("views"));
								forum.setReplies(dataObject.getInt("replies"));
								forum.setIsPic(dataObject.getInt("isPic"));
								forum.setIsRecommend(dataObject.getInt("isRecommend")); // 是否赞了 1：赞过
								forum.setIsAgree(dataObject.getInt("isAgree"));
								forum.setIsHot(dataObject.getInt("isHot"));
								forum.setIsUse(dataObject.getInt("isUse"));
								forum.setIsNew(dataObject.getInt("isNew"));
								forum.setIsDigest(dataObject.getInt("isDigest"));
								// covers 是个集合，判断有无
								if (dataObject.has("covers") && dataObject.getString("covers") != null
										&& !"null".equals(dataObject.getString("covers"))) {
									JSONArray coversArray = dataObject.getJSONArray("covers");
									List<String> covers = new ArrayList<String>();
									for (int j = 0; j < coversArray.length(); j++) {
										covers.add(coversArray.getString(j));
									}
									forum.setCovers(covers);
								}
								topics.add(forum);
							}
							// Posted only after the whole array has been parsed, so the list is
							// redrawn once per page.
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
	 * 发表评论
	 */
	public void comment(Forum topic) {
		// These fixed values travel as the isQuote and replyId extras on every comment request
		// from this list.
		int isQuote = 1;
		int replyId = 0;

		if (topic != null) {
			// A logged-out user only gets a dialog whose button opens LoginActivity; the comment
			// screen does not open.
			if (!mApp.getAccessTokenManager().isLogin()) {
				new AlertDialog(parentActivity).builder().setMsg(getResources().getString(R.string.no_login))
						.setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(parentActivity, LoginActivity.class);
								startActivity(intent);
							}
						}).show();
			} else {
				// Storing the topic lets onResume redraw the list when the user comes back from
				// the comment screen.
				Datas.commentHotTopic = topic;
				// 跳转到评论页面
				Intent intent = new Intent(parentActivity, PublicViewActivity.class);
				intent.putExtra("fid", 0);
				intent.putExtra("tid", String.valueOf(topic.getTid()));
				intent.putExtra("typeid", (topic != null) ? topic.getTypeId() : 0);
				intent.putExtra("isQuote", isQuote);
				intent.putExtra("replyId", replyId);
				startActivity(intent);
				// The comment screen slides in from the bottom, and the current screen gets no
				// exit animation.
				parentActivity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
			}
		}
	}

	/**
	 * Builds one of two row layouts for each entry in topics. The topic field is scratch space,
	 * overwritten by each getView call.
	 */
	class DiscoverAdapter extends BaseAdapter {
		public static final int ITEM_TYPE_IMAGE = 0;
		public static final int ITEM_TYPE_GRIDVIEW = 1;
		private LayoutInflater mInflater;
		private Forum topic;

		public DiscoverAdapter() {
			mInflater = LayoutInflater.from(parentActivity);
		}

		@Override
		public int getCount() {
			return topics != null ? topics.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a Forum; the click handlers read topics directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 这里是必须实现的方法，因为在Android里面listView的优化是通过重用item的view来实现的，
		// 所以就必须重写getView()方法，这个方法在每个item显示的时候都会被调用
		// 他的参数说明如下：
		// position：这个item在ListView中的位置索引，从零开始
		// convertView：这个参数就是一个View的实例，是Android显示的时候回收重复的view的实例
		// parent：这个参数表示一个ViewGroup的实例，也就是ListView本身。
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// getViewTypeCount is 2, so a recycled convertView always comes from a row of the same
			// type, and its tag casts to the matching holder class.
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			int type = getItemViewType(position);
			switch (type) {
			case ITEM_TYPE_IMAGE: // 第一种布局
				if (convertView == null) {
					holder1 = new ViewHolder1();
					convertView = mInflater.inflate(R.layout.item_descover_view1, null);
					holder1.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
					holder1.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
					holder1.sItemPostTime = (TextView) convertView.findViewById(R.id.post_time);
					holder1.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
					holder1.sItemImage = (ImageView) convertView.findViewById(R.id.item_image);
					holder1.sItemType = (TextView) convertView.findViewById(R.id.type_name);
					holder1.sItemShare = (LinearLayout) convertView.findViewById(R.id.share);
					holder1.sItemComment = (LinearLayout) convertView.findViewById(R.id.comment);
					holder1.sItemCommentCount = (TextView) convertView.findViewById(R.id.comment_count);
					holder1.sItemZan = (LinearLayout) convertView.findViewById(R.id.zan);
					holder1.sItemZanIv = (ImageView) convertView.findViewById(R.id.iv_descover_zan);
					holder1.sitemZanCount = (TextView) convertView.findViewById(R.id.zan_count);
					convertView.setTag(holder1);
				} else {
					holder1 = (ViewHolder1) convertView.getTag();
				}

				// Click listeners are set again on every bind and capture this position. A
				// recycled row therefore acts on the topic it now shows, looked up in topics at
				// the moment of the click.
				topic = topics.get(position);
				if (!TextUtils.isEmpty(topic.getAvatar())) {
					ImageLoaderManager.displayImage(topic.getAvatar(), holder1.sItemPortrait);
				}
				holder1.sItemAuthor.setText(topic.getAuthor());
				holder1.sItemPostTime.setText(topic.getLastpost());
				holder1.sItemSubject.setText(topic.getSubject());
				// 图片处理
				if (topic.getCovers() != null && topic.getCovers().size() > 0) {
					List<String> pics = topic.getCovers();
					ImageLoaderManager.displayImage(pics.get(0), holder1.sItemImage);
					Helper.showView(holder1.sItemImage);
				} else {
					Helper.hideView(holder1.sItemImage);
				}
				holder1.sItemType.setText(topic.getTypeName());
				holder1.sItemType.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(parentActivity, TopicListActivity.class);
						intent.putExtra("typeid", topics.get(position).getTypeId());
						intent.putExtra("typename", topics.get(position).getTypeName());
						startActivity(intent);
					}
				});
				holder1.sItemCommentCount.setText(String.valueOf(topic.getReplies()));
				holder1.sitemZanCount.setText(String.valueOf(topic.getRecommend_add()));

				if (topic.getIsRecommend() == 1) {
					holder1.sItemZanIv.setImageResource(R.drawable.ic_post_zan_checked);
				} else {
					holder1.sItemZanIv.setImageResource(R.drawable.ic_descover_zan);
				}

				// Share and like are passed to the parent fragment, so this fragment must sit
				// inside a DiscoverFragment. The like call also gets mAdapter, presumably so the
				// row can be redrawn.
				holder1.sItemShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DiscoverFragment) getParentFragment()).showShareDialog(topics.get(position));
					}
				});

				holder1.sItemZan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DiscoverFragment) getParentFragment()).zan(topics.get(position), 0, mAdapter);
					}
				});

				holder1.sItemComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						comment(topics.get(position));
					}
				});

				// A tap anywhere else on the row opens the topic detail screen for this topic's
				// tid.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(parentActivity, TopicDetailActivity.class);
						intent.putExtra("tid", topics.get(position).getTid());
						startActivity(intent);
					}
				});

				break;

			case ITEM_TYPE_GRIDVIEW: // 第二种布局
				if (convertView == null) {
					holder2 = new ViewHolder2();
					convertView = mInflater.inflate(R.layout.item_descover_view2, null);
					holder2.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
					holder2.sItemAuthor = (TextView) convertView.findViewById(R.id.author);
					holder2.sItemPostTime = (TextView) convertView.findViewById(R.id.post_time);
					holder2.sItemSubject = (TextView) convertView.findViewById(R.id.subject);
					holder2.sItemGridView = (NoScrollGridView) convertView.findViewById(R.id.item_gridview);
					holder2.sItemType = (TextView) convertView.findViewById(R.id.type_name);
					holder2.sItemShare = (LinearLayout) convertView.findViewById(R.id.share);
					holder2.sItemComment = (LinearLayout) convertView.findViewById(R.id.comment);
					holder2.sItemCommentCount = (TextView) convertView.findViewById(R.id.comment_count);
					holder2.sItemZan = (LinearLayout) convertView.findViewById(R.id.zan);
					holder2.sItemZanIv = (ImageView) convertView.findViewById(R.id.iv_descover_zan);
					holder2.sitemZanCount = (TextView) convertView.findViewById(R.id.zan_count);
					// The grid is made unclickable and disabled so its cells do not respond to
					// presses on their own.
					holder2.sItemGridView.setClickable(false);
					holder2.sItemGridView.setPressed(false);
					holder2.sItemGridView.setEnabled(false);
					convertView.setTag(holder2);
				} else {
					holder2 = (ViewHolder2) convertView.getTag();
				}

				topic = topics.get(position);
				if (!TextUtils.isEmpty(topic.getAvatar())) {
					ImageLoaderManager.displayImage(topic.getAvatar(), holder2.sItemPortrait);
				}
				holder2.sItemAuthor.setText(topic.getAuthor());
				holder2.sItemPostTime.setText(topic.getLastpost());
				holder2.sItemSubject.setText(topic.getSubject());
				holder2.sItemType.setText(topic.getTypeName());
				holder2.sItemType.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(parentActivity, TopicListActivity.class);
						intent.putExtra("typeid", topics.get(position).getTypeId());
						intent.putExtra("typename", topics.get(position).getTypeName());
						startActivity(intent);
					}
				});
				// 图片处理
				if (topic.getCovers() != null && topic.getCovers().size() > 0) {
					List<String> picGrids = topic.getCovers();
					// Each bind creates a new ImageAdapter for this topic's covers, so a recycled
					// grid never keeps the previous row's images.
					holder2.sItemGridView.setAdapter(new ImageAdapter(picGrids));
					Helper.showView(holder2.sItemGridView);
				} else {
					Helper.hideView(holder2.sItemGridView);
				}
				holder2.sItemCommentCount.setText(String.valueOf(topic.getReplies()));
				holder2.sitemZanCount.setText(String.valueOf(topic.getRecommend_add()));

				if (topic.getIsRecommend() == 1) {
					holder2.sItemZanIv.setImageResource(R.drawable.ic_post_zan_checked);
				} else {
					holder2.sItemZanIv.setImageResource(R.drawable.ic_descover_zan);
				}

				holder2.sItemShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DiscoverFragment) getParentFragment()).showShareDialog(topics.get(position));
					}
				});

				holder2.sItemZan.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((DiscoverFragment) getParentFragment()).zan(topics.get(position), 0, mAdapter);
					}
				});

				holder2.sItemComment.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						comment(topics.get(position));
					}
				});

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(parentActivity, TopicDetailActivity.class);
						intent.putExtra("tid", topics.get(position).getTid());
						startActivity(intent);
					}
				});

				break;

			default:
				break;
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// A null covers list or exactly one cover gives the image row. Two or more covers give
			// the grid row: three covers yield type 1. An empty list also gives the grid row, and
			// getView then hides the grid.
			int type = ITEM_TYPE_IMAGE;
			if (topics == null || topics.size() < position)
				return ITEM_TYPE_IMAGE;
			if (topics.get(position).getCovers() == null) {
				return ITEM_TYPE_IMAGE;
			}
			List<String> pics = topics.get(position).getCovers();
			if (pics == null || pics != null && pics.size() == 1) {
				type = ITEM_TYPE_IMAGE;
			} else {
				type = ITEM_TYPE_GRIDVIEW;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of type constants, 0 and 1, so the list recycles each row only
			// into a row of the same layout.
			return 2;
		}

		/**
		 * Stored as the row's tag so a recycled image row skips the findViewById lookups.
		 */
		class ViewHolder1 {
			public CircleImageView sItemPortrait; // 头像
			public TextView sItemAuthor; // 作者
			public TextView sItemPostTime; // 发表时间
			public TextView sItemSubject; // 标题
			public ImageView sItemImage; // 描述图片
			public TextView sItemType; // 话题类型
			public LinearLayout sItemShare; // 分享
			public LinearLayout sItemComment; // 评论
			public TextView sItemCommentCount; // 评论数量
			public LinearLayout sItemZan; // 点赞
			public ImageView sItemZanIv;
			public TextView sitemZanCount; // 点赞个数
		}

		/**
		 * Grid-row counterpart of ViewHolder1, with the grid in place of the single image.
		 */
		class ViewHolder2 {
			public CircleImageView sItemPortrait; // 头像
			public TextView sItemAuthor; // 作者
			public TextView sItemPostTime; // 发表时间
			public TextView sItemSubject; // 标题
			public NoScrollGridView sItemGridView; // 描述图片
			public TextView sItemType; // 话题类型
			public LinearLayout sItemShare; // 分享
			public LinearLayout sItemComment; // 评论
			public TextView sItemCommentCount; // 评论数量
			public LinearLayout sItemZan; // 点赞
			public ImageView sItemZanIv;
			public TextView sitemZanCount; // 点赞个数
		}
	}

	/**
	 * Fills the grid row with one cell per cover URL in the list it is given.
	 */
	class ImageAdapter extends BaseAdapter {

		/**
		 * parentActivity is set in initContent before any adapter is built, so this field
		 * initializer gets a valid context.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(parentActivity);
		private List<String> mPics;

		public ImageAdapter(List<String> pics) {
			this.mPics = pics;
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
			// Each cell is inflated fresh and convertView is ignored, so cells are never reused
			// between grid positions.
			View view = mInflater.inflate(R.layout.item_gridview_image, null);
			ImageView mImageView = (ImageView) view.findViewById(R.id.gridview_image);
			ImageLoaderManager.displayImage(mPics.get(position), mImageView);

			return view;
		}
	}

}
