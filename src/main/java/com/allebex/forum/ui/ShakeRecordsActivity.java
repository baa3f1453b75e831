/*
 * Hosts the shake record pages in a ViewPager fed by ShakeRecordsAdapter, with a tab strip bound
 * to the pager showing the TITLES entries. Each tab's fragment is created by getItem for its
 * position.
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

/**
 * @Description: 摇一摇红包记录
 *
 */
public class ShakeRecordsActivity extends BaseFragmentActivity{
	@ViewInject(R.id.tabs)
	private PagerSlidingTabStrip tabs;
	@ViewInject(R.id.pager)
	private ViewPager pager;
	@ViewInject(R.id.title)
    private TextView mTopbarTitle;
	private ShakeRecordsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shake_records);
		ViewUtils.inject(this);
		mTopbarTitle.setText(R.string.shake_records);
		adapter = new ShakeRecordsAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		// A limit of 3 covers both other pages, so all three fragments stay alive and switching
		// tabs does not rebuild them or reload their lists.
		pager.setOffscreenPageLimit(3);
		pager.setCurrentItem(0);
	}
	/**
	 * Takes a View so it can serve as an onClick handler named in a layout.
	 */
	public void finish(View view) {
		this.finish();
	}
	public class ShakeRecordsAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = {"已发放", "未领取","待发放"};
		private Fragment fragment;

		public ShakeRecordsAdapter(FragmentManager fm) {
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
		 * FragmentPagerAdapter calls this only when no fragment exists yet for the position, and
		 * the field keeps just the last one created. The default case cannot be reached while
		 * getCount returns 3.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					fragment =   new ShakeReceivedFragment();
					break;
				case 1:
					fragment =   new ShakeNoReceiveFragment();
					break;
				case 2:
					fragment =   new ShakeReceivingFragment();
					break;
				default:
					fragment =   new ShakeReceivedFragment();
			}
			return fragment;
		}
	}
}
