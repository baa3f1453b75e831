/*
 * Shows the grid of forum boards a user can post to, as the first publishing step. initContent
 * sends one request, and its callback fills mCategorys and posts a code to mHandler. The handler
 * switches the LoadableContainer between failed, empty and content, and refreshes CategoryAdapter.
 * Tapping a cell checks login and follow state, may call fav to follow the board first, then opens
 * the next publishing screen for a result. A RESULT_OK from any child is passed on and closes this
 * screen, and a category load cut off by onPause is restarted in onResume.
 */
package com.allebex.forum.ui;

import android.content.Context;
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
import com.allebex.forum.BaseActivity;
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

public class PublishStep1Activity extends BaseActivity {
	/**
	 * Request code for every child started from here; onActivityResult does not check it.
	 */
	private static final int REDIRCET_TO_PUBLISH = 0x00;
	/**
	 * Caller-supplied "from" extra, 0 when absent, forwarded to the full board list and the
	 * type-selection screen.
	 */
	private int from;
	private Context mContext = this;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;
	@ViewInject(R.id.circle_layer)
	private LinearLayout mCircleLayer;
	@ViewInject(R.id.grid_view)
	private GridView mGridView;
	@ViewInject(R.id.title)
	private TextView mTopbarTitle;

	private CategoryAdapter mAdapter;
	private View view;
	private LoadingDialog mLoadingDialog;
	/**
	 * True from the start of AsyncRequestData until mHandler handles any of its result codes.
	 */
	private boolean mLoadingCategorys;
	/**
	 * Set in onPause when a category load was cancelled midway, so onResume knows to fetch again.
	 */
	private boolean mReloadOnResume;

	/**
	 * from is read before initContent so the click handlers set up there can forward it.
	 */
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_step1);
		ViewUtils.inject(PublishStep1Activity.this);
		from = getIntent().getIntExtra("from", 0);
		initContent();
	};

	public void onPause() {
		super.onPause();
		// httpHandler also holds the last fav request, so pausing cancels whichever request was
		// sent last. mReloadOnResume copies only the category-load flag, so a cancelled fav is not
		// resent.
		if (httpHandler != null) {
			mReloadOnResume = mLoadingCategorys;
			httpHandler.cancel();
		}
	};

	public void onResume() {
		super.onResume();
		// Cleared before refetching so one pause leads to at most one reload.
		if (mReloadOnResume) {
			mReloadOnResume = false;
			mLoadableContainer.showLoading();
			AsyncRequestData();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; the view argument is ignored.
	 */
	public void finish(View view) {
		this.finish();
	}

	private void initContent() {
		mTopbarTitle.setText("选择版块");

		// With no network nothing is requested and the failed state is shown, but the grid and
		// listeners below are still set up.
		if (Helper.isNetworkAvailable(mContext)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			mLoadableContainer.showFailed();
		}
		mCircleLayer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The full board list gets the same from value and a result request, so its
				// RESULT_OK also reaches onActivityResult.
				Intent intent = new Intent(mContext,
						PublishSelectAllCategoryActivity.class);
				intent.putExtra("from", from);
				startActivityForResult(intent, REDIRCET_TO_PUBLISH);
			}
		});
		// The adapter reads mCategorys directly, so it shows the list the callback fills later
		// once notifyDataSetChanged runs.
		mAdapter = new CategoryAdapter();
		mGridView.setAdapter(mAdapter);
	};

	/**
	 * Shared between the request callback, which clears and refills it, and CategoryAdapter, which
	 * reads it by position.
	 */
	private List<Category> mCategorys = new ArrayList<Category>();

	private void AsyncRequestData() {
		RequestParams params = new RequestParams();
		// Set before sending so that onPause sees the load as in flight.
		mLoadingCategorys = true;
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
						// An empty or null body sends code 1 (empty view); a parse error or a
						// status other than 1 sends code 0 (failed view).
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// Example: status 1 with a data array of two objects gives two
								// Category entries and code 3. An empty array also gives code 3,
								// so the content view shows an empty grid rather than the empty
								// view.
								if (json.getInt("status") == 1) {
									JSONArray array = json.getJSONArray("data");
									// Cleared only after status 1 is confirmed, so other responses
									// keep the previous list. A missing required field throws
									// mid-loop, leaving earlier items in the list while code 0
									// shows the failed state.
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

										// hasType is optional. When it is absent or JSON null it
										// is not set, and Category keeps its own value, which
										// decides the click route below.
										if (!array.getJSONObject(i).isNull(
												"hasType")) {
											category.setHasType(array
													.getJSONObject(i).getInt(
															"hasType"));
										}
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
	 * Grid adapter over mCategorys. Each cell shows the cover image and name and carries its own
	 * click routing.
	 */
	class CategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		public CategoryAdapter() {
		}

		@Override
		public int getCount() {
			return mCategorys != null ? mCategorys.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the Category; getView reads mCategorys itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// View recycling: a new cell is inflated and its child views cached in a ViewHolder
			// tag, and a recycled cell reuses that tag.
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
			// The listener is replaced on every bind, so a recycled cell acts on the category now
			// bound to it.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Not logged in goes to login. Logged in but not following shows a prompt
					// whose button calls fav. Following with hasType 1 goes to the type step with
					// the caller's from; otherwise it goes straight to PublishActivity with from
					// set to 2.
					if (mApp.getAccessTokenManager().isLogin()) {
						if (category.getIsFav() == 1) {
							if (category.getHasType() == 1) {
								Intent intent = new Intent(mContext,
										PublishStep2Activity.class);
								intent.putExtra("fid", category.getFid());
								intent.putExtra("from", from);
								startActivityForResult(intent,
										REDIRCET_TO_PUBLISH);
							} else {
								Intent intent = new Intent(mContext,
										PublishActivity.class);
								intent.putExtra("fid", category.getFid());
								intent.putExtra("from", 2);
								startActivityForResult(intent,
										REDIRCET_TO_PUBLISH);
							}
						} else {
							new AlertDialog(mContext).builder()
									.setMsg("你还没有关注此版块，请先关注")
									.setNegativeButton("去关注", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											fav(category);
										}
									}).show();
						}
					} else {
						Intent intent = new Intent(mContext,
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
	 * Follows the given board and, on status 1, marks it followed locally and opens the same next
	 * screen as a tap on a followed board. One LoadingDialog is created on first use and reused,
	 * and it is hidden on every outcome before the result is examined. Any failure shows the
	 * fav_category_fail toast and leaves isFav unchanged.
	 */
	public void fav(final Category category) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(PublishStep1Activity.this);
			mLoadingDialog.setTxt("关注中...");
		}
		mLoadingDialog.show();

		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0011");
		params.addQueryStringParameter("fid", String.valueOf(category.getFid()));
		params.addQueryStringParameter("action", "favorite");
		// The token is sent unconditionally; fav is reached only from the logged-in branch of the
		// cell click.
		params.addQueryStringParameter("token", mApp.getAccessTokenManager()
				.getAccessToken());
		// Overwrites httpHandler, so onPause after this point cancels this request rather than the
		// category load.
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
									// Local update only, so a later tap on this cell goes straight
									// through without another request.
									category.setIsFav(1);
									if (category.getHasType() == 1) {
										Intent intent = new Intent(mContext,
												PublishStep2Activity.class);
										intent.putExtra("fid",
												category.getFid());
										intent.putExtra("from", from);
										startActivityForResult(intent,
												REDIRCET_TO_PUBLISH);
									} else {
										Intent intent = new Intent(mContext,
												PublishActivity.class);
										intent.putExtra("fid",
												category.getFid());
										intent.putExtra("from", 2);
										startActivityForResult(intent,
												REDIRCET_TO_PUBLISH);
									}
								} else {
									Helper.showShortToast(
											PublishStep1Activity.this,
											R.string.fav_category_fail);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Helper.showShortToast(
										PublishStep1Activity.this,
										R.string.fav_category_fail);
							}
						} else {
							Helper.showShortToast(PublishStep1Activity.this,
									R.string.fav_category_fail);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mLoadingDialog.hide();
						Helper.showShortToast(PublishStep1Activity.this,
								R.string.fav_category_fail);
					}
				});
	}

	/**
	 * Any child returning RESULT_OK, whatever the request code, passes RESULT_OK to this screen's
	 * own caller and closes it, unwinding the publishing chain.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Built with no Looper argument, so it binds to the thread that constructs the activity, the
	 * main thread, and the view updates below run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Every code, failure included, ends the in-flight load as far as onPause is
			// concerned.
			mLoadingCategorys = false;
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
