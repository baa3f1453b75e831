/*
 * Hosts a two-tab password recovery screen: a ViewPager backed by ForgetAdapter, and a
 * PagerSlidingTabStrip that takes its labels from the adapter's titles. Tab 0 holds the
 * mobile-number fragment and tab 1 the email fragment, and the pager opens on tab 0.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.R;
import com.allebex.forum.widget.PagerSlidingTabStrip;

public class FindPasswordActivity extends BaseFragmentActivity {

	@ViewInject(R.id.title)
	private TextView topbarTitle;
	@ViewInject(R.id.pager)
	private ViewPager pager;
	@ViewInject(R.id.tabs)
	private PagerSlidingTabStrip tabs;
	private ForgetAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		ViewUtils.inject(this);
		initContentView();
	}

	/**
	 * The adapter is set on the pager before the strip is attached, because the strip reads the
	 * page count and titles through the pager.
	 */
	private void initContentView() {
		topbarTitle.setText(R.string.find_password);
		adapter = new ForgetAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		pager.setCurrentItem(0);
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it only closes the screen.
	 */
	public void finish(View v) {
		finish();
	}

	public class ForgetAdapter extends FragmentPagerAdapter {
		/**
		 * Fixes the page count at two and supplies each tab label by index.
		 */
		private final String[] TITLES = {"手机号找回", "邮箱找回"};
		private Fragment fragment;
		public ForgetAdapter(FragmentManager fm) {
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
			// Creates a new fragment on each call; any position other than 0 or 1 falls back to
			// the mobile fragment.
			switch (position) {
			case 0:
				fragment = new FindPasswordMobileFragment();
				break;
			case 1:
				fragment = new FindPasswordEmailFragment();
				break;
			default:
				fragment = new FindPasswordMobileFragment();
				break;
			}
			return fragment;
		}

	}

}
