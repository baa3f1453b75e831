/*
 * Fragment form of the board picker, hosted in MainActivity: it loads the board list into a grid,
 * follows a board when needed, then opens the type-selection screen for it. initContent sends the
 * request, the callback fills mCategorys and posts a code to mHandler, and the handler switches
 * the LoadableContainer and refreshes CategoryAdapter. Screens are started with startActivity, so
 * no result comes back here. Every followed board goes to the same next screen with only its fid.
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
import android.widget.GridView;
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
import com.allebex.forum.R;
import com.allebex.forum.model.Category;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.allebex.forum.widget.CircleImageView;
import com.allebex.forum.widget.LoadableContainer;
import com.allebex.forum.widget.dialog.AlertDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishStep1Fragment extends BaseFragment {
	/**
	 * One cached instance, shared by every newInstance call for the life of the process.
	 */
	private static PublishStep1Fragment mPublishStep1Fragment;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.circle_layer)
	private LinearLayout mCircleLayer;
	@ViewInject(R.id.grid_view)
	private GridView mGridView;
	private MainActivity parentActivity;

	private CategoryAdapter mAdapter;
	private View view;
	private LoadingDialog mLoadingDialog;

	/**
	 * Creates the fragment on the first call and returns that same object afterwards, so fields
	 * such as mCategorys and parentActivity persist between uses.
	 */
	public static PublishStep1Fragment newInstance() {
		if (mPublishStep1Fragment == null) {
			mPublishStep1Fragment = new PublishStep1Fragment();
		}
		return mPublishStep1Fragment;
	}

	/**
	 * Views are inflated and injected each time the view is created, and initContent then requests
	 * the list again.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_publish_step1, container,
				false);
		ViewUtils.inject(PublishStep1Fragment.this, view);
		initContent();
		return view;
	};

	public void onPause() {
		super.onPause();
		// Cancels the last request sent, whether the category load or a fav. Unlike the activity,
		// no reload is scheduled for resume.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	};

	private void initContent() {
		// The cast throws ClassCastException if the fragment is attached to any other activity.
		// parentActivity then serves as the Context for intents, dialogs, the inflater and toasts.
		parentActivity = (MainActivity) getActivity();
		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			mLoadableContainer.showFailed();
		}
		// Opens the full board list with no from extra and no result request.
		mCircleLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parentActivity,
						PublishSelectAllCategoryActivity.class);
				startActivity(intent);
			}
		});
		mAdapter = new CategoryAdapter();
		mGridView.setAdapter(mAdapter);
	};

	/**
	 * Filled by the request callback and read by CategoryAdapter. As a field of the cached
	 * fragment, it keeps the last list across view recreation until a new status-1 response clears
	 * it.
	 */
	private List<Category> mCategorys = new ArrayList<Category>();

	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0007");
		// The token is added only when logged in; the list is requested either way.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager()
					.getAccessToken());
		}
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://forum.example/mzapp/index.php", params,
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
						// An empty body gives code 1, a status other than 1 or a parse error gives
						// code 0, and a parsed list gives code 3.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.getInt("status") == 1) {
									JSONArray array = json.getJSONArray("data");
									// Cleared only on status 1. hasType is not read here, and the
									// click routing below does not use it.
									mCategorys.clear();
									for (int i = 0; i < array.length(); i++) {
										Category category = new Category();
										category.setFid(array.getJSONObject(i)
												.getInt("fid"));
										category.setName(array.getJSONObject(i)
												.getString("name"));
										category.setDescription(array
												.getJSONObject(i).getString(
														"description"));
										category.setCovers(array.getJSONObject(
												i).getString("covers"));
										category.setThreads(array
												.getJSONObject(i).getInt(
														"threads"));
										category.setTodayposts(array
												.getJSONObject(i).getInt(
														"todayposts"));
										category.setIsFav(array.getJSONObject(i)
												.getInt("isFav"));
										mCategorys.add(category);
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
	 * Grid adapter over mCategorys: getItem returns the position, and getView binds the cover and
	 * name and sets the click routing on each bind.
	 */
	class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater
				.from(parentActivity);

		public CategoryAdapter() {
		}

		@Override
		public int getCount() {
			return mCategorys != null ? mCategorys.size() : 0;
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
			// A new cell is inflated with its child views cached in a ViewHolder tag; a recycled
			// cell reuses the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_publish_step1,
						null);

				holder.sItemCover = (CircleImageView) convertView
						.findViewById(R.id.iv_cover);
				holder.sItemName = (TextView) convertView
						.findViewById(R.id.name);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Category category = (Category) mCategorys.get(position);

			ImageLoaderManager.displayImage(category.getCovers(),
					holder.sItemCover);
			holder.sItemName.setText(category.getName());
			// Not logged in opens login. Logged in and following opens the type step with the fid.
			// Otherwise a prompt appears whose button calls fav.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mApp.getAccessTokenManager().isLogin()) {
						if (category.getIsFav() == 1) {
							Intent intent = new Intent(parentActivity,
									PublishStep2Activity.class);
							intent.putExtra("fid", category.getFid());
							startActivity(intent);
						} else {
							new AlertDialog(parentActivity).builder()
									.setMsg("你还没有关注此版块，请先关注")
									.setNegativeButton("去关注", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											fav(category);
										}
									}).show();
						}
					} else {
						Intent intent = new Intent(parentActivity,
								LoginActivity.class);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

		class ViewHolder {
			CircleImageView sItemCover;
			TextView sItemName;
		}
	}

	/**
	 * Sends the follow request with the login token and hides the shared LoadingDialog on every
	 * outcome. On status 1 it marks the board followed locally and opens the type step; otherwise
	 * it shows the fav_category_fail toast.
	 */
	public void fav(final Category category) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(parentActivity);
			mLoadingDialog.setTxt("关注中...");
		}
		mLoadingDialog.show();

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0011");
		params.addQueryStringParameter("fid", String.valueOf(category.getFid()));
		params.addQueryStringParameter("action", "favorite");
		params.addQueryStringParameter("token", mApp.getAccessTokenManager()
				.getAccessToken());
		// Replaces httpHandler, so onPause now cancels this request instead of the category load.
		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://forum.example/mzapp/index.php", params,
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
						mLoadingDialog.hide();
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								if (json.getInt("status") == 1) {
									// Local update only, so a later tap on this cell opens the
									// type step without another request.
									category.setIsFav(1);
									Intent intent = new Intent(parentActivity,
											PublishStep2Activity.class);
									intent.putExtra("fid", category.getFid());
									startActivity(intent);
								} else {
									Helper.showShortToast(parentActivity,
											R.string.fav_category_fail);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Helper.showShortToast(parentActivity,
										R.string.fav_category_fail);
							}
						} else {
							Helper.showShortToast(parentActivity,
									R.string.fav_category_fail);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mLoadingDialog.hide();
						Helper.showShortToast(parentActivity,
								R.string.fav_category_fail);
					}
				});
	}

	/**
	 * Maps result codes onto the container: 0 shows failed, 1 shows empty, and 3 shows content and
	 * refreshes the adapter; any other code is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: // loading failed
				mLoadableContainer.showFailed();
				break;
			case 1: // empty response
				mLoadableContainer.showEmpty();
				break;
			case 3: // loaded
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
}
