/*
 * Shows a pager of forum categories to pick from, with one tab per category group and a sliding
 * cursor under the tab titles. onCreate fetches the category list over HTTP, and the callback
 * parses the JSON into mTabTitle and mCategoryTypes. It then posts a result code to mHandler,
 * which on success calls initContent on the UI thread to build the tabs, fragments and adapter.
 * Page changes move the cursor. A RESULT_OK from a started screen is passed back to this screen's
 * caller, and this screen closes.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseCategoryFragmentActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.R;
import com.allebex.forum.model.Category;
import com.allebex.forum.model.CategoryType;
import com.allebex.forum.utils.DeviceUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.LoadableContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishSelectAllCategoryActivity extends BaseCategoryFragmentActivity implements OnClickListener {

	/**
	 * Reference to this activity, used as the Context inside anonymous listeners and callbacks.
	 */
	private PublishSelectAllCategoryActivity activity = this;

	@ViewInject(R.id.left)
	private ImageView mTopbarLeftBtn;

	@ViewInject(R.id.right)
	private ImageView mTopbarEditBtn;

	@ViewInject(R.id.title)
	private TextView mTitleView;

	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	@ViewInject(R.id.vPager)
	private ViewPager vPager;

	@ViewInject(R.id.cursor)
	private ImageView mCursor;

	@ViewInject(R.id.tabTitle)
	private LinearLayout mTabLayout;

	private CircleTabFragmentAdapter mTabAdapter;

	private CategoryRecommentFragment recommentFragment;

	private List<String> mTabTitle = new ArrayList<String>();

	private List<Fragment> mFragmentsList = new ArrayList<Fragment>();

	private List<CategoryType> mCategoryTypes;

	/**
	 * Width of one tab column, used to centre the cursor under the first tab.
	 */
	private int mTabColumnWidth = 0;

	private int cursorWidth = 0;

	private int offset = 0;

	private View view;

	public static int mScreenWidth;

	public static int mScreenHeight;

	private static PublishSelectAllCategoryActivity mCircleFragment;

	/**
	 * Left edge the cursor was last animated to, used as the start point of the next slide.
	 */
	private int mCurrentCheckedRadioLeft;

	public static final int TAB_RECOMMENDS = 0;

	public static final int TAB_NEWS = 1;

	public static final int TAB_INTERACTIONL = 2;

	public static final int TAB_CHANNELS = 3;

	/**
	 * Value of the "from" intent extra (0 if absent), passed unchanged to every category fragment.
	 */
	public int from;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_select_all_category);

		ViewUtils.inject(this);

		// Must be read before the request is started, since initContent hands it to the fragments.
		from = getIntent().getIntExtra("from", 0);

		// Retry tapping on the loading container repeats the same network check and request as the
		// first load.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {

			@Override
			public void onClick() {
				if (Helper.isNetworkAvailable(activity)) {
					mLoadableContainer.showLoading();
					AsyncRequestData();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});

		mTitleView.setText(R.string.circle_page);

		if (Helper.isNetworkAvailable(activity)) {
			mLoadableContainer.showLoading();

			AsyncRequestData();
		} else {
			mLoadableContainer.showFailed();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels any in-flight category request so its callback does not update views while the
		// screen is paused.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}

	/**
	 * Receives the result code posted by the request callback: 0 shows failure, 1 shows the empty
	 * state and 3 shows content and builds the tabs. Because the Handler is created on the main
	 * thread, initContent runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				mLoadableContainer.showEmpty();
				break;
			case 0:
				mLoadableContainer.showFailed();
				break;
			case 3:
				mLoadableContainer.showContent();

				initContent();
				break;
			}
		}
	};

	/**
	 * Builds the tab strip, cursor and pages from the lists filled by the last successful
	 * response. Each call appends to mTabLayout and mFragmentsList without clearing them.
	 */
	protected void initContent() {
		mScreenWidth = DeviceUtils.getScreenWidth(activity);
		mScreenHeight = DeviceUtils.getScreenHeight(activity);

		int item_width = 0;

		if (mTabTitle != null && mTabTitle.size() > 0) {
			// Splits the screen evenly between tab titles; for example, 1080 px with 4 titles
			// gives 270 px per tab.
			item_width = mScreenWidth / mTabTitle.size();
		}

		for (int i = 0; i < mTabTitle.size(); i++) {
			TextView tv = new TextView(activity);

			LayoutParams params = new LinearLayout.LayoutParams(item_width,
					LayoutParams.MATCH_PARENT);
			tv.setLayoutParams(params);
			tv.setGravity(Gravity.CENTER);
			tv.setTag(i);
			tv.setText(mTabTitle.get(i));
			tv.setTextColor(getResources().getColor(R.color.color_666666));

			tv.setOnClickListener(mTabClickListener);

			mTabLayout.addView(tv);
		}

		// Measures the cursor with unbounded specs so its natural image width is known before
		// layout.
		int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mCursor.measure(w, h);
		cursorWidth = mCursor.getMeasuredWidth();

		// With a 1080 px screen and 4 tabs this gives (1080 - 3) / 4 = 269. With a 60 px cursor,
		// paddingLeft is (269 - 60) / 2 = 104, which centres the cursor under the first tab.
		mTabColumnWidth = (mScreenWidth - (mTabTitle.size() - 1))
				/ mTabTitle.size();

		int paddingLeft = (mTabColumnWidth - cursorWidth) / 2;

		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layout.setMargins(paddingLeft, 0, 0, 0);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		mCursor.setLayoutParams(layout);

		// Page 0 must be built first so recommentFragment is set before it is handed to every
		// later CategoryItemFragment.
		for (int i = 0; i < mTabTitle.size(); i++) {
			if (i == 0) {
				// The recommended page gets only the groups with a negative gid, in reverse
				// response order.
				List<CategoryType> mSubCategoryTypes = new ArrayList<CategoryType>();
				for (CategoryType categoryType : mCategoryTypes) {
					if (categoryType.getGid() < 0) {
						mSubCategoryTypes.add(categoryType);
					}
				}

				Collections.reverse(mSubCategoryTypes);

				recommentFragment = new CategoryRecommentFragment(
						mSubCategoryTypes, 1, from);
				mFragmentsList.add(recommentFragment);
			} else {
				// Tab i uses the category group at index i - 1 in mCategoryTypes, because index 0
				// of the tabs is the recommended page.
				CategoryItemFragment fragment = new CategoryItemFragment(
						mCategoryTypes.get(i - 1), 1, from, recommentFragment);
				mFragmentsList.add(fragment);
			}
		}

		mTabAdapter = new CircleTabFragmentAdapter(getSupportFragmentManager(),
				activity);
		vPager.setAdapter(mTabAdapter);

		setListener();

		// Keeps one page on each side of the current page alive.
		vPager.setOffscreenPageLimit(1);
	}

	@Override
	public void AsyncRequestData() {
		// Builds the query with a fixed mzid, page 0, and the access token only when the user is
		// logged in.
		RequestParams params = new RequestParams();

		params.addQueryStringParameter("mzid", "0005");
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp
					.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(0));

		httpHandler = http.send(Constants.REQUEST_METHOD,
				"https://forum.example/app/index.php", params,
				new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// An empty body posts code 1 (empty). A non-1 status or any missing or
						// mistyped JSON key posts code 0 (failed). A full parse posts code 3.
						String response = responseInfo.result;
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// Reset before the status check, so a failed status leaves an
								// empty list rather than data from an earlier response.
								mCategoryTypes = new ArrayList<CategoryType>();
								if (json.getInt("status") == 1) {
									// The tab titles always start with a fixed first title for the
									// recommended page, so a successful parse yields at least one
									// tab.
									mTabTitle.clear();
									mTabTitle.add("推荐");

									JSONArray array = json.getJSONArray("data");
									for (int i = 0; i < array.length(); i++) {
										JSONObject dataObject = array
												.getJSONObject(i);
										CategoryType categoryType = new CategoryType();

										int gid = dataObject.getInt("gid");
										String gname = dataObject
												.getString("gname");
										// Only groups with a positive gid get their own tab title,
										// but every group, whatever its gid, is added to
										// mCategoryTypes.
										if (gid > 0) {
											mTabTitle.add(gname);
										}

										categoryType.setGid(gid);
										categoryType.setGname(gname);
										categoryType.setNums(dataObject
												.getInt("nums"));

										// Sub-categories are parsed only when the key exists and
										// its value is not the JSON null, which reads back as the
										// text "null".
										if (dataObject.has("subdata")
												&& !"null".equalsIgnoreCase(dataObject
														.getString("subdata"))) {
											if (dataObject
													.getJSONArray("subdata") != null) {
												JSONArray subArray = dataObject
														.getJSONArray("subdata");
												List<Category> categorys = new ArrayList<Category>();
												for (int j = 0; j < subArray
														.length(); j++) {
													Category category = new Category();
													category.setFid(subArray
															.getJSONObject(j)
															.getInt("fid"));
													category.setName(subArray
															.getJSONObject(j)
															.getString("name"));
													category.setDescription(subArray
															.getJSONObject(j)
															.getString(
																	"description"));
													category.setCovers(subArray
															.getJSONObject(j)
															.getString("covers"));
													category.setThreads(subArray
															.getJSONObject(j)
															.getInt("threads"));
													category.setTodayposts(subArray
															.getJSONObject(j)
															.getInt("todayposts"));
													category.setIsFav(subArray
															.getJSONObject(j)
															.getInt("isFav"));
													category.setHasType(subArray
															.getJSONObject(j)
															.getInt("hasType"));

													categorys.add(category);
												}

												categoryType
														.setCategorys(categorys);
											}
										}

										mCategoryTypes.add(categoryType);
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
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						mHandler.sendEmptyMessage(0);
					}

				});
	}

	private void setListener() {
		// Slides the cursor to the selected tab's left edge. For example, with 270 px tabs,
		// selecting page 2 moves it from its last offset to 540.
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// The offset is relative to the cursor's laid-out margin, and tab 0's left is 0,
				// so returning to page 0 puts the cursor back under the first tab.
				offset = mTabLayout.getChildAt(position).getLeft();
				try {
					TranslateAnimation animation = new TranslateAnimation(
							mCurrentCheckedRadioLeft, offset, 0f, 0f);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(100);
					// Keeps the cursor at the animation's end position, since the animation does
					// not move the view's layout.
					animation.setFillAfter(true);
					mCursor.startAnimation(animation);
					mCurrentCheckedRadioLeft = offset;
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				Fragment fragment = mFragmentsList.get(position);
			}
		});
	}

	private OnClickListener mTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tab's tag is its index, set when the tab is built, so a tap selects the
			// matching page.
			int tag = (Integer) v.getTag();
			vPager.setCurrentItem(tag);
		}
	};

	@Override
	@OnClick({ R.id.left, R.id.right })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			finish();
			break;
		}
	}

	/**
	 * Pages the pre-built fragments by their views. Each fragment is attached to the
	 * FragmentManager once, and its view is then added to or removed from the pager.
	 */
	class CircleTabFragmentAdapter extends PagerAdapter {
		private FragmentManager mFragmentManager;
		private Context mContext;

		public CircleTabFragmentAdapter(FragmentManager fm, Context context) {
			this.mContext = context;
			this.mFragmentManager = fm;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes only the view. The fragment stays added, so the next instantiateItem reuses
			// its existing view.
			container.removeView(mFragmentsList.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = mFragmentsList.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction transaction = mFragmentManager
						.beginTransaction();
				// The fragment is added under its class name without a container id. The pager
				// places the view itself.
				transaction.add(fragment, fragment.getClass().getSimpleName());
				transaction.commit();
				// Runs the add at once so the fragment's view can be read on the following lines.
				mFragmentManager.executePendingTransactions();
			}

			// Adding a view that already has a parent would throw, so the view is only attached
			// when it is detached.
			if (fragment.getView().getParent() == null) {
				container.addView(fragment.getView());
			}

			return fragment.getView();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the fragment's view as the page key, so identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public int getCount() {
			return mFragmentsList.size();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful result from a screen started here is passed back to this screen's caller,
		// and this screen closes.
		if (resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

}
