/*
 * Shows one forum's posts in two tabs and turns the top-bar right button into a path to posting.
 * Logged-out users are sent to login. When a Category is known and not yet followed, the user is
 * first asked to follow it; otherwise a publish screen opens directly. The forum is identified by
 * a Category object, a fid number, or both from the launching intent, with hasType as a fallback
 * flag. fav sends the follow request and, on success, updates the category's follow flag, raises
 * refresh flags in Datas and opens the same publish screen the button would.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.Constants;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Category;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.PagerSlidingTabStrip;
import com.allebex.forum.widget.dialog.AlertDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumActivity extends BaseFragmentActivity {

	@ViewInject(R.id.title)
	private TextView mTopbarTitle;
	@ViewInject(R.id.left)
	private ImageView mTopbarLeft;
	@ViewInject(R.id.right)
	private ImageView mTopbarRight;
	@ViewInject(R.id.vp_list)
	private ViewPager mViewPager;
	@ViewInject(R.id.indicator)
	private PagerSlidingTabStrip mIndicator;

	private ForumPagerAdapter mAdapter;
	private LoadingDialog mLoadingDialog;
	private Category mCategory;
	/**
	 * Shared by every publish launch, whether from the button or after a successful follow.
	 */
	private static final int REDIRCET_TO_PUBLISH = 0;
	private int fid;
	/**
	 * Stays -1 when the extra is absent; a value of 1 routes publishing to PublishStep2Activity
	 * even without a Category.
	 */
	private int hasType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forum);
		ViewUtils.inject(this);

		mCategory = (Category) getIntent().getSerializableExtra("category");
		fid = getIntent().getIntExtra("fid", 0);
		hasType = getIntent().getIntExtra("hasType", -1);
		// Example: a category with fid 7 and no "fid" extra gives 0 here, which becomes 7; if both
		// are given, the intent's value is kept.
		if (fid == 0 && mCategory != null) {
			fid = mCategory.getFid();
		}
		initContentView();
	}

	private void initContentView() {
		mAdapter = new ForumPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mViewPager);
		// With only two pages, this keeps both tab fragments alive while swiping.
		mViewPager.setOffscreenPageLimit(2);
		mViewPager.setCurrentItem(0);
	}

	public void setTopbarTitle(String title) {
		mTopbarTitle.setText(title);
	}

	/**
	 * Only the two top-bar ids are handled; any other view id is ignored.
	 */
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		case R.id.left:
			finish();
			break;
		case R.id.right:
			if (mApp.getAccessTokenManager().isLogin()) {
				// With no Category, the follow prompt is skipped and publishing opens directly.
				if (mCategory != null && mCategory.getIsFav() == 0) {
					AlertDialog dialog = new AlertDialog(this)
							.builder()
							.setTitle(getResources().getString(R.string.tip_title))
							.setMsg(getResources().getString(R.string.follow_fourm_tip_content))
							.setPositiveButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// Confirm follows and then publishes through fav(1); cancel
									// does nothing.
									fav(1);
								}
							}).setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
								@Override
								public void onClick(View v) {

								}
							});
					dialog.show();
				} else {
					// The PublishStep2Activity branch prefers the category's fid, while the
					// PublishActivity branch always sends the fid field; both pass "from" 2.
					if ((mCategory != null && mCategory.getHasType() == 1) || hasType == 1) {
						Intent intent = new Intent(ForumActivity.this, PublishStep2Activity.class);
						intent.putExtra("from", 2);
						if (mCategory != null) {
							intent.putExtra("fid", mCategory.getFid());
						} else {
							intent.putExtra("fid", fid);
						}
						startActivityForResult(intent, REDIRCET_TO_PUBLISH);
					} else {
						Intent intent = new Intent(ForumActivity.this, PublishActivity.class);
						intent.putExtra("fid", fid);
						intent.putExtra("from", 2);
						startActivityForResult(intent, REDIRCET_TO_PUBLISH);
					}
				}
			} else {
				// No result is awaited, so the user has to tap again after logging in.
				Intent intent = new Intent(ForumActivity.this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REDIRCET_TO_PUBLISH) {
			// Static flag, presumably read by the forum lists to reload after a new post.
			Datas.needForumFresh = true;
		}
	}

	/**
	 * pType 1 marks the category followed locally and any other value marks it unfollowed, while
	 * the request always sends action "favorite".
	 */
	public void fav(final int pType) {
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(this);
			// The dialog text is set only when the dialog is first created.
			mLoadingDialog.setTxt("正在关注...");
		}
		mLoadingDialog.show();
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("mzid", "0011");
		// Prefers the category's fid over the intent fid, the same rule used for
		// PublishStep2Activity.
		params.addQueryStringParameter("fid", mCategory != null ? String.valueOf(mCategory.getFid()) : String.valueOf(fid));
		params.addQueryStringParameter("action", "favorite");
		params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		httpHandler = http.send(Constants.REQUEST_METHOD, "https://bbs.forum.example/app/index.php", params, new RequestCallBack<String>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				// The dialog is hidden in both outcomes, since onStart does nothing.
				mLoadingDialog.hide();
				Helper.showShortToast(ForumActivity.this, R.string.fav_category_fail);
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				mLoadingDialog.hide();
				String response = responseInfo.result;
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject json = new JSONObject(response);
						int status = json.getInt("status");
						if (status == 1) {
							if (mCategory != null) {
								if (pType == 1) {
									mCategory.setIsFav(1);
								} else {
									mCategory.setIsFav(0);
								}
								Datas.needForumFresh = true;
								// A negative typeId flags the recommended list for refresh, and
								// any other value flags the item list.
								if (mCategory.getTypeId() < 0) {
									Datas.needCircleRecommentFresh = true;
								} else {
									Datas.needCircleItemFresh = true;
								}
								// Clearing first leaves the map holding only this forum, for
								// example {7: 1} after following fid 7.
								Datas.circleFavMap.clear();
								Datas.circleFavMap.put(mCategory.getFid(), mCategory.getIsFav());
							}

							// After a successful follow, routing uses the same rule as the button,
							// and it also runs when mCategory is null.
							if ((mCategory != null && mCategory.getHasType() == 1) || hasType == 1) {
								Intent intent = new Intent(ForumActivity.this, PublishStep2Activity.class);
								intent.putExtra("from", 2);
								if (mCategory != null) {
									intent.putExtra("fid", mCategory.getFid());
								} else {
									intent.putExtra("fid", fid);
								}
								startActivityForResult(intent, REDIRCET_TO_PUBLISH);
							} else {
								Intent intent = new Intent(ForumActivity.this, PublishActivity.class);
								intent.putExtra("fid", fid);
								intent.putExtra("from", 2);
								startActivityForResult(intent, REDIRCET_TO_PUBLISH);
							}
						} else {
							Helper.showShortToast(ForumActivity.this, R.string.fav_category_fail);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Helper.showShortToast(ForumActivity.this, R.string.fav_category_fail);
					}
				} else {
					Helper.showShortToast(ForumActivity.this, R.string.fav_category_fail);
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onStart() {
			}

		});
	}

	public class ForumPagerAdapter extends FragmentPagerAdapter {

		/**
		 * The order of the titles fixes the positions: 0 is the latest tab and 1 is the hot tab.
		 */
		private final String[] TITLES = { "最新", "热门" };
		private Fragment fragment;

		public ForumPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Each new fragment gets the current mCategory and fid; the default case cannot be
			// reached while getCount returns 2.
			switch (position) {
			case 0:
				fragment = new ForumLatestFragment(mCategory, fid);
				break;
			case 1:
				fragment = new ForumHotFragment(mCategory, fid);
				break;
			default:
				fragment = new ForumLatestFragment(mCategory, fid);
				break;
			}
			return fragment;
		}

	}

}
