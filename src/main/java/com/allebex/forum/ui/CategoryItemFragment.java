/*
 * Shows the categories of one CategoryType as rows with a follow button, and sends follow or
 * unfollow requests to the forum server. Every follow change goes through fav(): it checks login,
 * sends the request, and on status 1 updates the category, redraws the list, tells
 * recommentFragment and may continue to publishing. Tapping a row opens the forum when type is
 * TYPE_NORMAL; otherwise it opens publishing step 2, but only for a followed category. Follow
 * states changed on other screens come in through the static Datas.circleFavMap and
 * needCircleItemFresh, which onResume reads.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryItemFragment extends BaseFragment {

	@ViewInject(R.id.listview)
	private ListView mListView;
	private View view;
	/**
	 * Receives onFav(category, state) after each follow change; it may be null, and each call site
	 * checks for that.
	 */
	private CategoryRecommentFragment recommentFragment;
	private LoadingDialog mLoadingDialog;
	private CategoryItemAdapter mAdpater;
	private CategoryType mCategoryType;
	/**
	 * Read directly by the adapter; while it is null, getCount returns 0 and the list shows no
	 * rows.
	 */
	private List<Category> mCategorys;
	/**
	 * Passed on unchanged as the "from" extra to PublishStep2Activity.
	 */
	private int from;
	/**
	 * A row tap treats 0 (TYPE_NORMAL) as browse mode and any other value as publish mode, while
	 * fav() only continues to publishing when this equals 1.
	 */
	private int type;

	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_PUBLISH = 1;

	private static final int REDIRCET_TO_PUBLISH = 0;

	/**
	 * With this constructor mCategoryType and mCategorys stay null, so the list is empty.
	 */
	public CategoryItemFragment() {
	}

	public CategoryItemFragment(CategoryType pCategoryType, int pType,
			int pFrom, CategoryRecommentFragment fragment) {
		mCategoryType = pCategoryType;
		from = pFrom;
		type = pType;
		// A null category type leaves mCategorys null, which the adapter shows as zero rows.
		if (mCategoryType != null)

			mCategorys = mCategoryType.getCategorys();

		this.recommentFragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_category_item, container,
				false);
		// Injection must come first, because mListView is only set by it and initContentView calls
		// setAdapter on it.
		ViewUtils.inject(this, view);
		initContentView(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// circleFavMap maps a fid to its follow state; for example, an entry for fid 12 with value
		// 1 marks the category with fid 12 as followed. The flag is only cleared inside the loop,
		// when a match is found and recommentFragment is set, so otherwise the sync runs again on
		// the next resume.
		if (Datas.needCircleItemFresh) {
			if (Datas.circleFavMap.size() > 0 && mCategorys != null) {
				for (Category c : mCategorys) {
					if (Datas.circleFavMap.containsKey(c.getFid())) {
						c.setIsFav(Datas.circleFavMap.get(c.getFid()));
						if (recommentFragment != null) {
							recommentFragment.onFav(c, c.getIsFav());
							Datas.needCircleItemFresh = false;
						}
					}
				}
			}
			// The list is redrawn whenever the flag was set, even if the map was empty or nothing
			// matched.
			if (mAdpater != null) {
				mAdpater.notifyDataSetChanged();
			}
		}
	}

	private void initContentView(View v) {
		mAdpater = new CategoryItemAdapter();
		mListView.setAdapter(mAdpater);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any follow request still in progress when the fragment pauses.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * Sends a follow request when pType is 1 and an unfollow request for any other value; the
	 * category changes only after the server answers with status 1.
	 */
	public void fav(final Category category, final int pType) {
		if (!mApp.getAccessTokenManager().isLogin()) {
			// go login
			new AlertDialog(getActivity())
					.builder()
					.setMsg(getResources().getString(R.string.no_login))
					.setNegativeButton(
							getResources().getString(R.string.go_login),
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(),
											LoginActivity.class);
									startActivity(intent);
								}
							}).show();

		} else {
			// Created on first use and then reused for later requests.
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog(getActivity());
				mLoadingDialog.setTxt("");
			}
			mLoadingDialog.show();
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("mzid", "0011");
			params.addQueryStringParameter("fid",
					String.valueOf(category.getFid()));
			if (pType == 1) {
				params.addQueryStringParameter("action", "favorite");
			} else {
				params.addQueryStringParameter("action", "delfavorite");
			}
			params.addQueryStringParameter("token", mApp
					.getAccessTokenManager().getAccessToken());
			// The handler is kept so that onPause can cancel this request.
			httpHandler = http.send(Constants.REQUEST_METHOD,
					"https://bbs.forum.example/mzapp/index.php", params, new RequestCallBack<String>() {
						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							mLoadingDialog.hide();
							String response = responseInfo.result;
							if (!TextUtils.isEmpty(response)) {
								try {
									// Success requires a JSON body with status equal to 1. An
									// empty body, bad JSON or any other status shows the fail
									// toast and leaves the category unchanged.
									if (new JSONObject(response)
											.getInt("status") == 1) {
										if (pType == 1) {
											category.setIsFav(1);
											// homeIsFav only goes from 0 to 1 here, with a home
											// refresh requested; unfollowing never sets it back.
											if (Datas.homeIsFav == 0) {
												// 当前首页是没有关注频道的
												Datas.homeIsFav = 1;
												Datas.needHomeFresh = true;
											}
										} else {
											category.setIsFav(0);
										}
										if (mAdpater != null) {
											mAdpater.notifyDataSetChanged();
										}
										if (recommentFragment != null) {
											recommentFragment.onFav(category,
													pType);
										}

										// In publish mode (type 1), a successful follow (pType 1)
										// goes straight to PublishStep2Activity with the same
										// extras a row tap sends.
										if (type == 1 && pType == 1) {
											// 如果是发帖选频道进入，则直接进入发帖页面
											Intent intent = new Intent(
													getActivity(),
													PublishStep2Activity.class);
											intent.putExtra("fid",
													category.getFid());
											intent.putExtra("from", from);
											startActivityForResult(intent,
													REDIRCET_TO_PUBLISH);
										}
									} else {
										Helper.showShortToast(getActivity(),
												R.string.fav_category_fail);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Helper.showShortToast(getActivity(),
											R.string.fav_category_fail);
								}
							} else {
								Helper.showShortToast(getActivity(),
										R.string.fav_category_fail);
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A network failure hides the dialog and shows the same toast, with no
							// change to any state.
							mLoadingDialog.hide();
							Helper.showShortToast(getActivity(),
									R.string.fav_category_fail);
						}
					});
		}
	}

	class CategoryItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public CategoryItemAdapter() {
			mInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mCategorys != null ? mCategorys.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position as an Integer, not the Category; getView reads mCategorys
			// itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// New rows are inflated and their child views cached in a ViewHolder kept in the tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.item_category_content, null);
				holder.sItemPortrait = (CircleImageView) convertView
						.findViewById(R.id.iv_poster);
				holder.sItemName = (TextView) convertView
						.findViewById(R.id.name);
				holder.sItemPosts = (TextView) convertView
						.findViewById(R.id.todayposts);
				holder.sItemFav = (Button) convertView.findViewById(R.id.fav);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Listeners are set again on every bind, because a recycled row still holds the
			// listeners of the category it showed before.
			final Category category = mCategorys.get(position);
			ImageLoaderManager.displayImage(category.getCovers(),
					holder.sItemPortrait);
			holder.sItemName.setText(category.getName());
			holder.sItemPosts.setText("今日贴 "
					+ String.valueOf(category.getTodayposts()));
			// When isFav is 1, the button is grey, shows R.string.fav and unfollows (pType 0) when
			// tapped. Any other value gives a green button showing R.string.unfav that follows
			// (pType 1).
			if (category.getIsFav() == 1) {
				holder.sItemFav.setBackgroundResource(R.drawable.selector_btn_grey_cacaca);
				holder.sItemFav.setTextColor(getResources().getColor(
						R.color.gray));
				holder.sItemFav.setText(R.string.fav);
				holder.sItemFav.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fav(category, 0);
					}
				});
			} else {
				holder.sItemFav.setBackgroundResource(R.drawable.selector_btn_green);
				holder.sItemFav.setTextColor(getResources().getColor(
						R.color.white_ffffff));
				holder.sItemFav.setText(R.string.unfav);
				holder.sItemFav.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						fav(category, 1);
					}
				});
			}

			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (type == TYPE_NORMAL) {
						Intent intent = new Intent(getActivity(),
								ForumActivity.class);
						intent.putExtra("category", category);
						startActivity(intent);
					} else {
						// An unfollowed category first shows a dialog that offers to follow; if
						// that follow succeeds, fav() opens publishing itself, since type is then
						// non-zero.
						if (category.getIsFav() == 0) {
							// 选择的频道还没有关注，要先关注，然后才能进发帖
							new AlertDialog(getActivity())
									.builder()
									.setMsg(getResources()
											.getString(R.string.follow_fourm_tip_content))
									.setNegativeButton("去关注",
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													fav(category, 1);
												}
											}).show();
						} else {
							Intent intent = new Intent(getActivity(),
									PublishStep2Activity.class);
							intent.putExtra("fid", category.getFid());
							intent.putExtra("from", from);
							startActivityForResult(intent,
									REDIRCET_TO_PUBLISH);
						}
					}
				}
			});
			return convertView;
		}

		/**
		 * Holds a row's child views so they are looked up only once, when the row is inflated.
		 */
		class ViewHolder {
			CircleImageView sItemPortrait;
			TextView sItemName;
			TextView sItemPosts;
			Button sItemFav;
		}
	}
}
