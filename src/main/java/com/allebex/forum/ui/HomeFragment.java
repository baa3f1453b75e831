/*
 * Hosts the home screen: a three-page ViewPager of child fragments tied to a tab strip, a search
 * button, a publish button that needs a login, a red badge and a first-run guide overlay.
 * onCreateView inflates and injects the views, then initContent wires the pager, and selecting the
 * second page hides the badge. Publishing is started for a result. An OK result with no data sets
 * the shared Datas.needHomeFresh flag, which onHiddenChanged later consumes to refresh the first
 * child page. newInstance keeps one instance in a static field and reuses it.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.utils.GuideUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.PagerSlidingTabStrip;

import java.util.List;

/**
 * 首页：我的关注、今日推荐、最新活动
 */
public class HomeFragment extends BaseFragment {
	/**
	 * Request code for the publish screen, also sent to it as the "from" extra.
	 */
	private static final int REDIRCET_TO_PUBLISH = 0;

	private View view;

	private MainActivity parentActivity;

	@ViewInject(R.id.tabs)
	private PagerSlidingTabStrip tabs;

	@ViewInject(R.id.pager)
	private ViewPager pager;

	private HomePagerAdapter adapter;

	/**
	 * Set by the first newInstance call; every later call returns this same object.
	 */
	private static HomeFragment mHomeFragment;

	@ViewInject(R.id.badge)
	private ImageView mBadgeView;

	@ViewInject(R.id.home_guide)
	private RelativeLayout mHomeGideView;

	public static HomeFragment newInstance() {
		if (mHomeFragment == null) {
			mHomeFragment = new HomeFragment();
		}
		return mHomeFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_home, container, false);
		// Injection must run before initContent, because it fills the @ViewInject fields (pager,
		// tabs, badge, guide) that initContent uses.
		ViewUtils.inject(this, view);

		// initContent also sets parentActivity, which the guide check below reads, so it has to
		// run first.
		initContent(view);

		// 是否展示指南页
		if (GuideUtils.isFirstOpenHome(parentActivity)) {
			Helper.showView(mHomeGideView);
			// Any tap anywhere on the overlay dismisses it.
			mHomeGideView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hideGuideView();
				}
			});
		}
		return view;
	}

	private void initContent(View v) {
		parentActivity = (MainActivity) getActivity();

		adapter = new HomePagerAdapter(getChildFragmentManager());

		pager.setAdapter(adapter);
		// The strip is bound after the adapter is set so it can read the page titles from it.
		tabs.setViewPager(pager);

		// With three pages, a limit of 2 keeps every page alive once created, so switching tabs
		// does not rebuild them.
		pager.setOffscreenPageLimit(2);
		pager.setCurrentItem(0);

		// 隐藏小红点
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Only the second page (index 1) hides the badge; in this class only showBadgeView
				// shows it again.
				if (position == 1) {
					Helper.hideView(mBadgeView);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Both title-bar buttons are routed here by the xUtils annotation: left opens search, and
	 * right opens publishing when logged in, otherwise login.
	 */
	@OnClick({ R.id.left, R.id.right })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			Intent intent = new Intent(parentActivity, SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.right:
			if (mApp.getAccessTokenManager().isLogin()) {
				Intent intent_publish = new Intent(parentActivity,
						PublishStep1Activity.class);
				intent_publish.putExtra("from", REDIRCET_TO_PUBLISH);
				startActivityForResult(intent_publish, REDIRCET_TO_PUBLISH);
			} else {
				Intent intent_login = new Intent(parentActivity,
						LoginActivity.class);
				startActivity(intent_login);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (Datas.needHomeFresh) {
			// The flag is cleared before refreshing, so one set flag causes at most one refresh.
			Datas.needHomeFresh = false;
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			if (fragments != null) {
				// Index 0 is taken as the first pager page, which HomePagerAdapter creates as a
				// HomeAttentionFragment; the cast relies on that.
				Fragment mFragment = fragments.get(0);
				if (mFragment.isVisible()) {
					((HomeAttentionFragment) mFragment).refresh();
				}
			}
		}
	}

	public boolean isGuideViewShow() {
		// False before the view exists, since the field is still null then.
		return mHomeGideView != null
				&& mHomeGideView.getVisibility() == View.VISIBLE;
	}

	public void hideGuideView() {
		if (mHomeGideView != null) {
			Helper.hideView(mHomeGideView);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result that carries data switches the main activity to the forum tab when its
		// "allCircles" extra is true. An OK result with no data marks the home list for refresh
		// instead.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == REDIRCET_TO_PUBLISH) {
			if (null != data) {
				boolean checkAllCircles = data.getBooleanExtra("allCircles",
						false);
				if (checkAllCircles)
					parentActivity.check(R.id.tab_forum);
			} else {
				Datas.needHomeFresh = true;
			}
		}
	}

	public void showBadgeView() {
		Helper.showView(mBadgeView);
	}

	/**
	 * Titles and fragments line up by index, so the tab labels match the pages.
	 */
	public class HomePagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "我的关注", "今日推荐", "最新活动" };
		private Fragment fragment;

		public HomePagerAdapter(FragmentManager fm) {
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

		/**
		 * Builds a new fragment for a position when FragmentPagerAdapter has none stored for it
		 * yet. Positions outside 0–2 fall back to the attention page.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				fragment = new HomeAttentionFragment();
				break;
			case 1:
				fragment = new HomeRecomFragment();
				break;
			case 2:
				fragment = new HomeActiveFragment();
				break;
			default:
				fragment = new HomeAttentionFragment();
				break;
			}
			return fragment;
		}

	}

}
