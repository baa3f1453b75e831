/*
 * Shows the user's messages as two swipeable pages, one page per fragment, with a tab strip bound
 * to the ViewPager. The top-bar right button opens MyFollowsActivity with intentFrom set to 1.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.R;
import com.allebex.forum.widget.PagerSlidingTabStrip;

public class MessageActivity extends BaseFragmentActivity {

	private MessagesPagerAdapter adapter;

	@ViewInject(R.id.tabs)
	private PagerSlidingTabStrip tabs;
	@ViewInject(R.id.pager)
	private ViewPager pager;

	@ViewInject(R.id.title)
	private TextView mTopbarTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);

		ViewUtils.inject(this);

		mTopbarTitle.setText(R.string.mine_message);

		adapter = new MessagesPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		// With only two pages, a limit of 2 keeps both fragments alive whichever page is visible.
		pager.setOffscreenPageLimit(2);
		pager.setCurrentItem(0);
	}

	@OnClick({ R.id.right })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			Intent i = new Intent(MessageActivity.this, MyFollowsActivity.class);
			i.putExtra("intentFrom", 1);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	public void finish(View v) {
		this.finish();
	}

	/**
	 * FragmentPagerAdapter calls getItem only when no fragment exists yet for a position. The
	 * fragment field just keeps the last one created.
	 */
	public class MessagesPagerAdapter extends FragmentPagerAdapter {

		private Fragment fragment;

		private final String[] TITLES = { "私人消息", "公共消息" };

		public MessagesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Valid positions are 0 and 1, the range getCount reports.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				fragment = new MyMessageFragment();
				break;
			case 1:
				fragment = new MyPublicMessageFragment();
				break;
			// Never reached while getCount is 2; any other position gets the private message
			// fragment.
			default:
				fragment = new MyMessageFragment();
				break;
			}
			return fragment;
		}

	}

}
