/*
 * Shows category groups and their categories in one ListView, with a follow button on each
 * category that asks the server to follow or unfollow and then updates the local lists. The
 * constructor flattens the given groups into mSelection, with each group header followed by its
 * categories, and the inner adapter renders that flat list with two row types. fav sends the
 * request, and when the status is 1, freshView sets the category's isFav, adds it to or removes it
 * from the group whose gid is -2, re-flattens, notifies the adapter and sets shared flags in
 * Datas. onFav makes the same list change without a request, and onResume replays changes recorded
 * in Datas.circleFavMap.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.allebex.forum.model.CategoryType;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.dialog.AlertDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryRecommentFragment extends BaseFragment {
	private View view;
	@ViewInject(R.id.listview)
	private ListView mListView;
	private CategoryRecommendsAdapter mAdpater;
	/**
	 * Stored by reference from the constructor, so freshView and onFav edit the caller's group
	 * lists in place.
	 */
	private List<CategoryType> mCategoryTypes;

	/**
	 * Flat mix of CategoryType headers and Category rows, rebuilt by sort after every list change;
	 * adapter positions index straight into it.
	 */
	private List<Object> mSelection;
	private LoadingDialog mLoadingDialog;
	private int from;
	/**
	 * TYPE_NORMAL makes a row tap open the forum, and TYPE_PUBLISH makes it lead to the publish
	 * step; from is only passed through to that step.
	 */
	private int type;
	/**
	 * Request code for startActivityForResult; it has the same value as TYPE_NORMAL, but the two
	 * are unrelated.
	 */
	private static final int REDIRCET_TO_PUBLISH = 0;
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_PUBLISH = 1;

	public CategoryRecommentFragment() {
		this(new ArrayList<CategoryType>(), TYPE_NORMAL, 0);
	}

	/**
	 * sort runs here so mSelection is filled before onCreateView builds the adapter.
	 */
	public CategoryRecommentFragment(List<CategoryType> pCategoryTypes, int pType, int pFrom) {
		this.mCategoryTypes = pCategoryTypes;
		this.from = pFrom;
		this.type = pType;
		sort();
	}

	// 将分类组及其下的分类展开为列表项
	private void sort() {
		// A new list is built rather than cleared, so a caller iterating the old one is
		// unaffected. Example: groups A(a1, a2), B(null) and C(empty) give [A, a1, a2, C]; a group
		// with a null list loses even its header.
		mSelection = new ArrayList<Object>();
		for (CategoryType categoryType : mCategoryTypes) {
			if (categoryType.getCategorys() != null) {
				mSelection.add(categoryType);
				for (Category category : categoryType.getCategorys()) {
					mSelection.add(category);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Datas.circleFavMap maps fid to an isFav value recorded elsewhere. The loop walks the old
		// mSelection object, which stays intact when freshView has sort assign a new list.
		if (Datas.needCircleRecommentFresh && Datas.circleFavMap.size() > 0) {
			for (Object o : mSelection) {
				if (o instanceof Category) {
					Category c = (Category) o;
					if (Datas.circleFavMap.containsKey(c.getFid())) {
						freshView(c, Datas.circleFavMap.get(c.getFid()));
						Datas.needCircleRecommentFresh = false;
					}
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_category_item, container, false);
		// Fills mListView from its @ViewInject annotation; this must happen before initContentView
		// sets the adapter on it.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}

	private void initContentView(View v) {
		// 设置数据适配器
		mAdpater = new CategoryRecommendsAdapter();
		mListView.setAdapter(mAdpater);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels a follow request still pending in httpHandler when the fragment pauses.
		if (httpHandler != null)
			httpHandler.cancel();
	}

	/**
	 * pType 1 follows and any other value unfollows. When not logged in, only a dialog offering
	 * LoginActivity appears and no request is sent.
	 */
	public void fav(final Category category, final int pType) {
		if (!mApp.getAccessTokenManager().isLogin()) {
			AlertDialog dialog = new AlertDialog(getActivity()).builder();
			dialog.setMsg(getResources().getString(R.string.no_login))
					.setNegativeButton(getResources().getString(R.string.go_login), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
						}
					}).show();
		} else {
			// Created once and reused for later requests.
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(getActivity());
				mLoadingDialog.setTxt("");
			}
			mLoadingDialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mzid", "0011");
			params.addQueryStringParameter("fid", String.valueOf(category.getFid()));
			if (pType == 1) {
				params.addQueryStringParameter("action", "favorite");
			} else {
				params.addQueryStringParameter("action", "delfavorite");
			}
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
			// The handle is kept so onPause can cancel this request.
			httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The dialog is hidden first, so it closes on every outcome, including
							// empty or malformed replies.
							mLoadingDialog.hide();
							String response = responseInfo.result;
							Log.e("response", response);
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject json = new JSONObject(response);
									// getInt throws when status is missing, which lands in the
									// catch and shows the failure toast.
									int status = json.getInt("status");
									if (status == 1) {
										freshView(category, pType);
										// Only a 0 to 1 change is recorded here, which flags the
										// home screen to refresh; an unfollow never sets it back.
										if (Datas.homeIsFav == 0) {
											Datas.homeIsFav = 1;
											Datas.needHomeFresh = true;
										}
										// In publish mode, a successful follow goes straight on to
										// the publish step for this fid.
										if (type == TYPE_PUBLISH && pType == 1) {
											Intent intent = new Intent(getActivity(), PublishStep2Activity.class);
											intent.putExtra("fid", category.getFid());
											intent.putExtra("from", from);
											startActivityForResult(intent, REDIRCET_TO_PUBLISH);
										}
									} else {
										Helper.showShortToast(getActivity(), R.string.fav_category_fail);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Helper.showShortToast(getActivity(), R.string.fav_category_fail);
								}
							} else {
								Helper.showShortToast(getActivity(), R.string.fav_category_fail);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							mLoadingDialog.hide();
							Helper.showShortToast(getActivity(), R.string.fav_category_fail);
						}
					});
		}
	}

	/**
	 * For pType 1, marks the category followed and appends it to the -2 group. For anything else,
	 * marks it unfollowed and removes it from that group: by object when its typeId is -2,
	 * otherwise by matching fid. Each removal also records fid to 0 in Datas.circleFavMap and sets
	 * needCircleItemFresh. Both branches end with sort and an adapter refresh.
	 */
	private void freshView(final Category category, final int pType) {
		if (pType == 1) {
			category.setIsFav(1);
			// 只检查第一个分类组
			for (CategoryType mCategoryType : mCategoryTypes) {
				// Because of the break below, isFav is set even when the first group's gid is not
				// -2, but then the category is added nowhere.
				if (mCategoryType.getGid() == -2) {
					// A null list is replaced with a new one-element list instead of appended to.
					if (mCategoryType.getCategorys() == null) {
						List<Category> list = new ArrayList<Category>();
						list.add(category);
						mCategoryType.setCategorys(list);
					} else {
						mCategoryType.getCategorys().add(category);
					}
				}
				break;
			}
			sort();
			// mAdpater is null before onCreateView; the data is still updated, and the adapter
			// reads it when it is created.
			if (mAdpater != null) {
				mAdpater.notifyDataSetChanged();
			}
		} else {
			category.setIsFav(0);
			if (category.getTypeId() == -2) {
				int fid = category.getFid();
				for (CategoryType mCategoryType : mCategoryTypes) {
					if (mCategoryType.getGid() == -2) {
						List<Category> list = mCategoryType.getCategorys();
						if (list != null) {
							// contains and remove go through Category.equals to find the entry.
							if (list.contains(category)) {
								list.remove(category);
								Datas.needCircleItemFresh = true;
								// The map is cleared first, so it only ever holds the latest
								// removal; the value stored is 0, which was set above.
								Datas.circleFavMap.clear();
								Datas.circleFavMap.put(category.getFid(), category.getIsFav());
							}
						}
					} else {
						List<Category> list = mCategoryType.getCategorys();
						if (list != null) {
							// Other groups can hold an entry with the same fid; its isFav is
							// cleared so its button redraws as unfollowed after the refresh.
							for (Category c : list) {
								if (c.getFid() == fid) {
									c.setIsFav(0);
									break;
								}
							}
						}
					}
				}
			} else {
				int fid = category.getFid();
				for (CategoryType mCategoryType : mCategoryTypes) {
					if (mCategoryType.getGid() == -2) {
						List<Category> list = mCategoryType.getCategorys();
						if (list != null) {
							for (Category c : list) {
								if (c.getFid() == fid) {
									// The break right after remove is required, because continuing
									// a for-each over a list it just modified would throw
									// ConcurrentModificationException.
									list.remove(c);
									Datas.needCircleItemFresh = true;
									Datas.circleFavMap.clear();
									Datas.circleFavMap.put(category.getFid(), category.getIsFav());
									break;
								}
							}
						}
					}
				}
			}
			sort();
			if (mAdpater != null) {
				mAdpater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Makes the same -2 group edit as freshView for a change made elsewhere, but leaves isFav and
	 * the Datas flags untouched; removal always matches by fid.
	 */
	public void onFav(Category category, int type) {
		if (type == 1) {
			// 只检查第一个分类组
			for (CategoryType mCategoryType : mCategoryTypes) {
				if (mCategoryType.getGid() == -2) {
					if (mCategoryType.getCategorys() == null) {
						List<Category> list = new ArrayList<Category>();
						list.add(category);
						mCategoryType.setCategorys(list);
					} else {
						mCategoryType.getCategorys().add(category);
					}
				}
				break;
			}
			sort();
			if (mAdpater != null) {
				mAdpater.notifyDataSetChanged();
			}
		} else {
			int fid = category.getFid();
			for (CategoryType mCategoryType : mCategoryTypes) {
				if (mCategoryType.getGid() == -2) {
					List<Category> list = mCategoryType.getCategorys();
					if (list != null) {
						for (Category c : list) {
							if (c.getFid() == fid) {
								list.remove(c);
								break;
							}
						}
					}
				}
			}
			sort();
			if (mAdpater != null) {
				mAdpater.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads mSelection directly, so every change to it must be followed by notifyDataSetChanged.
	 */
	class CategoryRecommendsAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		public static final int ITEM_TYPE_HEAD = 0;
		public static final int ITEM_TYPE_CONTENT = 1;

		public CategoryRecommendsAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of ITEM_TYPE values, so ListView recycles header and content
			// rows separately and the tag casts in getView match.
			return 2;
		}

		@Override
		public int getCount() {
			return mSelection != null ? mSelection.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the boxed position, not the element at that position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Only CategoryType elements become headers; every other element, and a null list,
			// counts as content.
			return mSelection != null && mSelection.get(position) != null ? mSelection.get(position) instanceof CategoryType ? ITEM_TYPE_HEAD : ITEM_TYPE_CONTENT
					: 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int viewType = getItemViewType(position);
			ViewHolder1 holder1 = null;
			ViewHolder2 holder2 = null;
			switch (viewType) {
			case ITEM_TYPE_HEAD:
				// ListView passes only a convertView of the same view type, so the stored tag is
				// always the matching holder.
				if (convertView == null) {
					holder1 = new ViewHolder1();
					convertView = mInflater.inflate(R.layout.item_category_header, null);
					holder1.sItemTitle = (TextView) convertView.findViewById(R.id.list_header);
					convertView.setTag(holder1);
				} else {
					holder1 = (ViewHolder1) convertView.getTag();
				}
				CategoryType categoryType = (CategoryType) mSelection.get(position);
				holder1.sItemTitle.setText(categoryType.getGname());
				break;
			case ITEM_TYPE_CONTENT:
				if (convertView == null) {
					holder2 = new ViewHolder2();
					convertView = mInflater.inflate(R.layout.item_category_content, null);
					holder2.sItemPortrait = (CircleImageView) convertView.findViewById(R.id.iv_poster);
					holder2.sItemName = (TextView) convertView.findViewById(R.id.name);
					holder2.sItemPosts = (TextView) convertView.findViewById(R.id.todayposts);
					holder2.sItemFav = (Button) convertView.findViewById(R.id.fav);
					convertView.setTag(holder2);
				} else {
					holder2 = (ViewHolder2) convertView.getTag();
				}
				final Category category = (Category) mSelection.get(position);
				ImageLoaderManager.displayImage(category.getCovers(), holder2.sItemPortrait);
				holder2.sItemName.setText(category.getName());
				holder2.sItemPosts.setText("今日贴 " + String.valueOf(category.getTodayposts()));
				// Click listeners are set again on every bind because recycled rows would
				// otherwise keep the previous category's listener. When isFav is 1, the grey
				// button unfollows; otherwise the green button follows.
				if (category.getIsFav() == 1) {
					holder2.sItemFav.setBackgroundResource(R.drawable.selector_btn_grey_cacaca);
					holder2.sItemFav.setTextColor(getResources().getColor(R.color.gray));
					holder2.sItemFav.setText(R.string.fav);
					holder2.sItemFav.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fav(category, 0);
						}
					});
				} else {
					holder2.sItemFav.setBackgroundResource(R.drawable.selector_btn_green);
					holder2.sItemFav.setTextColor(getResources().getColor(R.color.white_ffffff));
					holder2.sItemFav.setText(R.string.unfav);
					holder2.sItemFav.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							fav(category, 1);
						}
					});
				}
				// In publish mode, an unfollowed category first asks the user to follow it; fav's
				// success path then opens the publish step.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (type == TYPE_NORMAL) {
							Intent intent = new Intent(getActivity(), ForumActivity.class);
							intent.putExtra("category", category);
							startActivity(intent);
						} else {
							if (category.getIsFav() == 0) {// 未关注
								new AlertDialog(getActivity()).builder()
										.setMsg(getResources().getString(R.string.follow_fourm_tip_content))
										.setNegativeButton("去关注", new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												fav(category, 1);
											}
										}).show();
							} else {
								Intent intent = new Intent(getActivity(), PublishStep2Activity.class);
								intent.putExtra("fid", category.getFid());
								intent.putExtra("from", from);
								startActivityForResult(intent, REDIRCET_TO_PUBLISH);
							}
						}
					}
				});
				break;
			default:
				break;
			}
			return convertView;
		}

		class ViewHolder1 {
			TextView sItemTitle;
		}

		class ViewHolder2 {
			TextView sItemName;
			TextView sItemPosts;
			CircleImageView sItemPortrait;
			Button sItemFav;
		}

	}

}
