/*
 * Hosts three tabbed pages in a ViewPager, each driven by the index constants, with a badge image
 * per tab. showPoint and hidePoint toggle those badges. The adapter hides a tab's badge whenever
 * it creates that tab's fragment.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.PagerSlidingTabStrip;

public class MyPostActivity extends BaseFragmentActivity {

	@ViewInject(R.id.title)
	private TextView mTopbarTitle;

	@ViewInject(R.id.tabs)
	private PagerSlidingTabStrip tabs;

	@ViewInject(R.id.pager)
	private ViewPager pager;

	@ViewInject(R.id.mypost_badge)
	private ImageView myPostPoint;

	@ViewInject(R.id.myactive_badge)
	private ImageView myActivePoint;
	@ViewInject(R.id.atme_badge)
	private ImageView atMePoint;

	private MessagesPagerAdapter adapter;

	/**
	 * These indices match the TITLES order and the cases in getItem.
	 */
	public final int MYPOST_INDEX = 0;
	public final int MYACTIVE_INDEX = 1;
	public final int ATME_INDEX = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_post);
		ViewUtils.inject(this);
		mTopbarTitle.setText(R.string.mine_thread);
		adapter = new MessagesPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		// With only three pages, a limit of 3 keeps every page's fragment alive once it has been
		// created.
		pager.setOffscreenPageLimit(3);
		pager.setCurrentItem(MYPOST_INDEX);
	}

	public void finish(View view) {
		finish();
	}

	/**
	 * Shows only the badge whose index matches and that is not already visible. Any other index
	 * changes nothing.
	 */
	public void showPoint(int index) {
		if (index == MYPOST_INDEX && myPostPoint.getVisibility() != View.VISIBLE) {
			Helper.showView(myPostPoint);
		}
		if (index == MYACTIVE_INDEX
				&& myActivePoint.getVisibility() != View.VISIBLE) {
			Helper.showView(myActivePoint);
		}
		if (index == ATME_INDEX
				&& atMePoint.getVisibility() != View.VISIBLE) {
			Helper.showView(atMePoint);
		}
	}

	/**
	 * Hides the matching badge unless it is already GONE.
	 */
	public void hidePoint(int index) {
		if (index == MYPOST_INDEX && myPostPoint.getVisibility() != View.GONE) {
			Helper.hideView(myPostPoint);
		}
		if (index == MYACTIVE_INDEX
				&& myActivePoint.getVisibility() != View.GONE) {
			Helper.hideView(myActivePoint);
		}
		if (index == ATME_INDEX
				&& atMePoint.getVisibility() != View.GONE) {
			Helper.hideView(atMePoint);
		}
	}

	public class MessagesPagerAdapter extends FragmentPagerAdapter {

		private Fragment fragment;

		private final String[] TITLES = { "我发表的", "我参与的", "提到我的" };

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		public MessagesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * FragmentPagerAdapter calls this only when it has no fragment for the position. Creating
		 * a page therefore also clears its badge. Unknown positions fall back to MyPostFragment.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case MYPOST_INDEX:
				hidePoint(MYPOST_INDEX);
				fragment = new MyPostFragment();
				break;
			case MYACTIVE_INDEX:
				hidePoint(MYACTIVE_INDEX);
				fragment = new MyActiveFragment();
				break;
			case ATME_INDEX:
				hidePoint(ATME_INDEX);
				fragment = new AtMePostFragment();
				break;
			default:
				fragment = new MyPostFragment();
				break;
			}

			return fragment;
		}

	}
}
