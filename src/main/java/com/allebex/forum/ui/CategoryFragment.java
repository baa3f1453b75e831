/*
 * Shows the forum's category screen: a row of tab titles with a sliding cursor above a ViewPager,
 * filled from one network request. onCreateView starts AsyncRequestData, whose callback parses the
 * JSON into mTabTitle and mCategoryTypes and posts a code to mHandler. On the success code, the
 * handler calls initContent, which builds the tab views, the page fragments and the adapter.
 * setListener then moves the cursor under the selected tab. The fragment lists are shared fields
 * that the adapter reads by page position.
 */
package com.allebex.forum.ui;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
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
import com.allebex.forum.BaseFragment;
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

public class CategoryFragment extends BaseFragment implements View.OnClickListener {
	private static final int REDIRCET_TO_PUBLISH = 0;

	public static final int TAB_RECOMMENDS = 0;
	public static final int TAB_NEWS = 1;
	public static final int TAB_INTERACTIONL = 2;
	public static final int TAB_CHANNELS = 3;
	
	/**
	 * Cached instance handed out by newInstance, so every caller after the first gets the same
	 * fragment object.
	 */
	private static CategoryFragment mCircleFragment;
	
	private View view;
	@ViewInject(R.id.tabTitle)
	private LinearLayout mTabLayout;
	@ViewInject(R.id.cursor)
	private ImageView mCursor;
	@ViewInject(R.id.vPager)
	private ViewPager vPager;
	@ViewInject(R.id.loadableContainer)
	private LoadableContainer mLoadableContainer;

	@ViewInject(R.id.left)
	private Button mTopbarSearchBtn;
	@ViewInject(R.id.right)
	private Button mTopbarEditBtn;
	
	@ViewInject(R.id.title)
	private TextView mTitleView;
	

	private MainActivity parentActivity;
	private CircleTabFragmentAdapter mTabAdapter;
	private List<CategoryType> mCategoryTypes;
	
	/**
	 * Tab labels in page order; index 0 is the fixed first label, and each later label belongs to
	 * the page at the same index of mFragmentsList.
	 */
	private List<String> mTabTitle = new ArrayList<String>();
	private List<Fragment> mFragmentsList = new ArrayList<Fragment>();
	public static int mScreenWidth;
	public static int mScreenHeight;
	private int mTabColumnWidth = 0;
	private int cursorWidth = 0;
	/**
	 * Current horizontal translation of the cursor, in pixels; it is the start point of the next
	 * slide animation.
	 */
	private int mCurrentCheckedRadioLeft;
	private int offset = 0;

	public static CategoryFragment newInstance() {
		if (mCircleFragment == null) {
			mCircleFragment = new CategoryFragment();
		}
		return mCircleFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views must be injected before anything touches the annotated fields, including the retry
		// listener below.
		view = inflater.inflate(R.layout.fragment_category, container, false);
		ViewUtils.inject(this, view);
		parentActivity = (MainActivity) getActivity();
		// Tapping the container retries the same load; without a network it goes straight back to
		// the failed state instead of sending a request.
		mLoadableContainer.setOnLoadableClickListener(new LoadableContainer.OnLoadableClickListener() {
			@Override
			public void onClick() {
				if (Helper.isNetworkAvailable(parentActivity)) {
					mLoadableContainer.showLoading();
					AsyncRequestData();
				} else {
					mLoadableContainer.showFailed();
				}
			}
		});
		
		mTitleView.setText(R.string.circle_page);
		
		if (Helper.isNetworkAvailable(parentActivity)) {
			mLoadableContainer.showLoading();
			AsyncRequestData();
		} else {
			mLoadableContainer.showFailed();
		}
	
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels any request still pending from AsyncRequestData while the fragment is paused.
		if (httpHandler != null) {
			httpHandler.cancel();
		}
	}
	
	/**
	 * <br>
	 * Description: 初始化整个界面
	 */
	protected void initContent() {
		// Runs only from mHandler's code 3, and onSuccess adds the first title before sending it,
		// so mTabTitle always holds at least one entry and the divisions below never divide by
		// zero. Example: a 1080 px screen with 4 titles gives item_width 270.
		mScreenWidth = DeviceUtils.getScreenWidth(parentActivity);
		mScreenHeight = DeviceUtils.getScreenHeight(parentActivity);
		int item_width = 0;
		if((mTabTitle!= null)&&(mTabTitle.size()>0)){
			item_width = mScreenWidth/mTabTitle.size();
		}
		for (int i = 0; i < mTabTitle.size(); i++) {
			TextView tv = new TextView(parentActivity);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(item_width, LinearLayout.LayoutParams.MATCH_PARENT);
			
			tv.setLayoutParams(params);
			tv.setGravity(Gravity.CENTER);
			tv.setTag(i);
			tv.setText(mTabTitle.get(i));
			tv.setTextColor((getResources().getColor(R.color.color_666666)));
			tv.setOnClickListener(mTabClickListener);
			mTabLayout.addView(tv);
		}
		
		// Measuring with UNSPECIFIED specs gives the cursor image's natural width before layout
		// has run.
		final int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		mCursor.measure(w, h);
		cursorWidth = mCursor.getMeasuredWidth();
		// With 1080 px and 4 tabs, (1080 - 3) / 4 = 269 by integer division; a 60 px cursor then
		// gets a left margin of (269 - 60) / 2 = 104, centring it under the first tab.
		mTabColumnWidth = (mScreenWidth - (mTabTitle.size() - 1)) / mTabTitle.size();
		final int paddingLeft = (mTabColumnWidth - cursorWidth) / 2;
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.setMargins(paddingLeft, 0, 0, 0);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mCursor.setLayoutParams(layout);

		mFragmentsList.clear();

		for (int i = 0; i < mTabTitle.size(); i++) {
			// Page 0 is built first because its fragment is passed to every later page. It
			// receives only the types with a negative gid, in reverse order of the response.
			if(i==0){
				final List<CategoryType> mSubCategoryTypes = new ArrayList<CategoryType>();
				for(CategoryType categoryType : mCategoryTypes){
					if(categoryType.getGid()<0 ){
						mSubCategoryTypes.add(categoryType);
					}
				}
				Collections.reverse(mSubCategoryTypes);
				recommentFragment = new CategoryRecommentFragment(mSubCategoryTypes,0,0);
				mFragmentsList.add(recommentFragment);
			}else{
				// Page i (i ≥ 1) receives entry i - 1 of mCategoryTypes.
				CategoryItemFragment itemFragment = new CategoryItemFragment(mCategoryTypes.get(i-1),0,0,recommentFragment);
				mFragmentsList.add(itemFragment);
			}
		}
		mTabAdapter = new CircleTabFragmentAdapter(getChildFragmentManager(), parentActivity);
		vPager.setAdapter(mTabAdapter);

		setListener();
		// Keeps one page on each side of the current one alive in the pager.
		vPager.setOffscreenPageLimit(1);
	}
	/**
	 * 标签点击ClickListener
	 */
	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the tab's index, set in initContent, so it doubles as the page position.
			int tag = (Integer) v.getTag();
			vPager.setCurrentItem(tag);
		}
	};
	CategoryRecommentFragment recommentFragment; 
	
	public void AsyncRequestData() {
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0005");
		// The token parameter is only added for a logged-in user; guests send just mzid and pg.
		if (mApp.getAccessTokenManager().isLogin()) {
			params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		}
		params.addQueryStringParameter("pg", String.valueOf(0));
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.portal.example/mzapp/index.php", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						// The list is replaced before the status check, so a failed status still
						// leaves an empty list behind.
						mCategoryTypes = new ArrayList<CategoryType>();
						if (json.getInt("status") == 1) {
							mTabTitle.clear();
							// The first tab label is fixed and has no entry in the response. A
							// type adds a tab label only when its gid is positive; types with gid
							// ≤ 0 are still stored in mCategoryTypes.
							mTabTitle.add("推荐");
							JSONArray array = json.getJSONArray("data");
							for (int i = 0; i < array.length(); i++) {
								JSONObject dataObject = array.getJSONObject(i);
								CategoryType categoryType = new CategoryType();
								int gid = dataObject.getInt("gid");
								String gname = dataObject.getString("gname");
								if(gid >0 ){
									mTabTitle.add(gname);
								}
								categoryType.setGid(gid);
								categoryType.setGname(gname);
								categoryType.setNums(dataObject.getInt("nums"));
								// subdata may be missing or be the literal string "null"; in
								// either case the type keeps no child categories.
								if (dataObject.has("subdata") && !"null".equalsIgnoreCase(dataObject.getString("subdata"))
										&& dataObject.getJSONArray("subdata") != null) {
									JSONArray subArray = dataObject.getJSONArray("subdata");
									List<Category> categorys = new ArrayList<Category>();
									for (int j = 0; j < subArray.length(); j++) {
										Category category = new Category();
										category.setFid(subArray.getJSONObject(j).getInt("fid"));
										category.setName(subArray.getJSONObject(j).getString("name"));
										category.setDescription(subArray.getJSONObject(j).getString("description"));
										category.setCovers(subArray.getJSONObject(j).getString("covers"));
										category.setThreads(subArray.getJSONObject(j).getInt("threads"));
										category.setTodayposts(subArray.getJSONObject(j).getInt("todayposts"));
										category.setIsFav(subArray.getJSONObject(j).getInt("isFav"));
										category.setHasType(subArray.getJSONObject(j).getInt("hasType"));
										// Each child category stores its parent group's gid.
										category.setTypeId(gid);
										categorys.add(category);
									}
									categoryType.setCategorys(categorys);
								}
								mCategoryTypes.add(categoryType);
							}
							// Codes sent to mHandler: 3 means parsed with status 1, 0 means an
							// HTTP failure, a status other than 1 or invalid JSON, and 1 means an
							// empty response body.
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
	 * Built without an explicit Looper, so messages are handled on the thread that constructs the
	 * fragment; the view updates below run there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mLoadableContainer.showFailed();
				break;
			case 1:
				mLoadableContainer.showEmpty();
				break;
			case 3:
				mLoadableContainer.showContent();
				// The content state is shown before the tabs and pages are built from the parsed
				// data.
				initContent();
				break;
			default:
				break;
			}
		}

	};

	private void setListener() {

		/**
		 * ViewPager页面切换监听
		 */
		vPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int id) {
				// The target is the left edge of the selected tab view. Because the cursor already
				// sits at its centring margin, translating by that edge centres it under the tab.
				// Example: tab 2 of four at 270 px each gives 540, moving the cursor from 104 to
				// 644 px.
				offset = mTabLayout.getChildAt(id).getLeft();
				try {
					TranslateAnimation animation = new TranslateAnimation(mCurrentCheckedRadioLeft, offset, 0, 0);
					animation.setInterpolator(new LinearInterpolator());
					animation.setDuration(100);
					// fillAfter keeps the cursor at the end position, since the animation does not
					// change its layout.
					animation.setFillAfter(true);
					mCursor.startAnimation(animation);
					mCurrentCheckedRadioLeft = offset;
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				Fragment currentFragment = mFragmentsList.get(id );
			}
		});

	}
	

	class CircleTabFragmentAdapter extends PagerAdapter {
		private FragmentManager mFragmentManager;
		private Context mContext;

		public CircleTabFragmentAdapter(FragmentManager fm, Context context) {
			mContext = context;
			mFragmentManager = fm;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only the page view is detached; the fragment stays added to the child
			// FragmentManager for reuse.
			container.removeView(mFragmentsList.get(position).getView());
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Adds the fragment without a container the first time. executePendingTransactions
			// runs the add at once so that getView() is available on the next lines.
			Fragment fragment = mFragmentsList.get(position);
			if (!fragment.isAdded()) {
				FragmentTransaction transaction = mFragmentManager.beginTransaction();
				transaction.add(fragment, fragment.getClass().getSimpleName());
				transaction.commit();

				mFragmentManager.executePendingTransactions();
			}

			// A view still attached from an earlier instantiation is not added a second time.
			if (fragment.getView().getParent() == null) {
				container.addView(fragment.getView());
			}
			// The fragment's view is the page key, which is why isViewFromObject compares by
			// identity.
			return fragment.getView();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return mFragmentsList.size();
		}
	}

	@Override
	@OnClick({ R.id.left, R.id.right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:			
			// Search is open to everyone.
			Intent intent = new Intent(parentActivity, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.right:
			// Publishing needs a login; a guest is sent to the login screen, and the extra "from"
			// = 1 goes only to the publish screen.
			if(mApp.getAccessTokenManager().isLogin()){
				intent = new Intent(parentActivity, PublishStep1Activity.class);
				intent.putExtra("from", 1);
				startActivity(intent);
			}else{
				intent = new Intent(parentActivity, LoginActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
