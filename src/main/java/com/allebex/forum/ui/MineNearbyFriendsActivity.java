/*
 * Shows three nearby-friends lists (all, male, female) as pages of a ViewPager, with a RadioGroup
 * of tabs kept in step with it. Checking a tab moves the pager, and swiping the pager checks the
 * matching tab, so each listener drives the other. Each page is a MineNearbyFriendsFragment built
 * with one of the TYPE_ constants.
 */
package com.allebex.forum.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseFragmentActivity;
import com.allebex.forum.R;
import com.allebex.forum.widget.LoadableContainer;

public class MineNearbyFriendsActivity extends BaseFragmentActivity {

    /**
     * 全部好友tab
     */
    public static final int TYPE_ALL = 0;

    /**
     * 男好友tab
     */
    public static final int TYPE_BOY = 1;

    /**
     * 女好友tab
     */
    public static final int TYPE_GIRL = 2;

    /**
     * These view fields are filled by ViewUtils.inject in onCreate and must not be used before
     * that call.
     */
    @ViewInject(R.id.title)
    private TextView mTopbarTitle;
    @ViewInject(R.id.nearby_friends_tabs)
    private RadioGroup mTabs;
    @ViewInject(R.id.vPager)
    private ViewPager mPager;
    @ViewInject(R.id.loadableContainer)
    private LoadableContainer mLoadableContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine_nearby_friends);
        ViewUtils.inject(this);

        // Replaces the shared top-bar title with the nearby-friends string.
        mTopbarTitle.setText(R.string.nearby_friends);

        initContent();
    }

    private void initContent() {
        // The tab listener is attached before the first setCurrentItem so both controls start in
        // step on page 0.
        mTabs.setOnCheckedChangeListener(new CheckedChangeListener());
        mPager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        mPager.setOnPageChangeListener(new PageChangeListener());
        // With only three pages, a limit of 3 keeps every page's fragment alive, so switching tabs
        // does not rebuild the lists.
        mPager.setOffscreenPageLimit(3);
        mPager.setCurrentItem(0);
    }

    /**
     * Takes a View so it can serve as a click handler; it only closes the activity.
     */
    public void finish(View view) {
        finish();
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new MineNearbyFriendsFragment(TYPE_ALL);
                    break;
                case 1:
                    fragment = new MineNearbyFriendsFragment(TYPE_BOY);
                    break;
                case 2:
                    fragment = new MineNearbyFriendsFragment(TYPE_GIRL);
                    break;
                default:
                    fragment = new MineNearbyFriendsFragment(TYPE_ALL);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private class CheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each tab id selects its page index. Ids not listed are ignored.
            switch (checkedId) {
                case R.id.tab_friends_all:
                    mPager.setCurrentItem(0);
                    break;
                case R.id.tab_friends_boy:
                    mPager.setCurrentItem(1);
                    break;
                case R.id.tab_friends_girl:
                    mPager.setCurrentItem(2);
                    break;
            }
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Mirrors the selected page onto the tabs. The check call fires onCheckedChanged,
            // which sets the pager to the page it is already on.
            switch (position) {
                case 0:
                    mTabs.check(R.id.tab_friends_all);
                    break;
                case 1:
                    mTabs.check(R.id.tab_friends_boy);
                    break;
                case 2:
                    mTabs.check(R.id.tab_friends_girl);
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
