/*
 * Hosts the bottom tab bar and swaps six content fragments in one container, hiding all of them
 * and then showing or lazily adding the chosen one in a single transaction. On creation it
 * re-binds any fragments the FragmentManager restored, starts NoticeService and registers a
 * receiver for "noticeAction" broadcasts. Each broadcast raises tip flags and shows the badge on
 * the mine tab, and the home fragment's badge when the today-hot count is positive. The shared
 * Datas.cleanNotice flag, checked in onResume, clears those flags and the badge. The "loginIntent"
 * extra picks the first tab, and Back either closes a guide view or asks before ending the
 * process.
 */
package com.allebex.forum.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.allebex.forum.Datas;
import com.allebex.forum.R;
import com.allebex.forum.model.Notice;
import com.allebex.forum.service.NoticeService;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.dialog.AlertDialog;

public class MainActivity extends FragmentActivity {

    /**
     * Passed to both onPageStart in onResume and onPageEnd in onPause, so each page-timing start
     * has a matching end.
     */
    private final String mPageName = "AnalyticsMain";

    private RadioGroup mTabsRg;

    private FragmentManager fragmentManager;
    /**
     * Replaced on every setFragment call, because a committed transaction cannot be reused.
     */
    private FragmentTransaction transaction;

    /**
     * Each tab fragment is null until it is first shown or restored in onCreate. Null means "add
     * on first show"; non-null means the fragment is already in the container and is only shown or
     * hidden.
     */
    private HomeFragment mHomeFragment;
    private CategoryFragment mCategoryFragment;
    private BianMinFragment mBianMinFragment;
    private DiscoverFragment mDiscoverFragment;
    private MineFragment mMineFragment;
    private PublishStep2Fragment mPublishStep2Fragment;

    private Context mContext;
    /**
     * Read by onKeyDown to pick which guide view Back should close. It is kept in step by the tab
     * listener and by check().
     */
    private int mCurrentCheckId = R.id.tab_home;

    private ImageView mBadgeMineView;
    private NoticeReceiver mReceiver;
    private IntentFilter intentFilter;
    /**
     * The receiver replaces this notice and raises the four flags below. The flags are only
     * lowered in onResume, when Datas.cleanNotice is set.
     */
    public Notice mNotice;
    public boolean isPmTips = false;
    public boolean isTopicTips = false;
    public boolean isFollowerTips = false;
    public boolean isThreadTips = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = MainActivity.this;

        fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager brings back the fragments it had added. Without
        // re-binding them here, setFragment would add a second instance of each tab, and
        // hideFragments could not hide the restored copies.
        if (savedInstanceState != null && fragmentManager.getFragments() != null) {
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof HomeFragment) {
                    mHomeFragment = (HomeFragment) fragment;
                } else if (fragment instanceof CategoryFragment) {
                    mCategoryFragment = (CategoryFragment) fragment;
                } else if (fragment instanceof BianMinFragment) {
                    mBianMinFragment = (BianMinFragment) fragment;
                } else if (fragment instanceof DiscoverFragment) {
                    mDiscoverFragment = (DiscoverFragment) fragment;
                } else if (fragment instanceof MineFragment) {
                    mMineFragment = (MineFragment) fragment;
                } else if (fragment instanceof PublishStep2Fragment) {
                    mPublishStep2Fragment = (PublishStep2Fragment) fragment;
                }
            }
        }

        mTabsRg = (RadioGroup) findViewById(R.id.tabs_rg);
        // Every change of the checked radio button switches the fragment. check() reaches
        // setFragment through this listener.
        mTabsRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                mCurrentCheckId = checkedId;
                setFragment(checkedId);
            }
        });

        // Turns off automatic activity duration tracking, so timing comes only from the manual
        // onPageStart/onPageEnd calls.
        MobclickAgent.openActivityDurationTrack(false);

        mBadgeMineView = (ImageView) findViewById(R.id.badge_mine);

        Intent intent = new Intent();
        intent.setClass(this, NoticeService.class);
        startService(intent);

        // Registered once per instance and unregistered in onDestroy.
        if (mReceiver == null) {
            mReceiver = new NoticeReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("noticeAction");
            registerReceiver(mReceiver, intentFilter);
        }

        // 从登陆页过来的Intent
        int loginIntent = getIntent().getIntExtra("loginIntent", 0);
        // Values 1, 2 and 3 select the mine, publish and forum tabs through check(), which also
        // updates the RadioGroup. Any other value, including 0 when the extra is absent, shows
        // home directly without touching the RadioGroup.
        if (loginIntent == 1) {
            check(R.id.tab_mine);
        } else if (loginIntent == 2) {
            check(R.id.tab_publish);
        } else if (loginIntent == 3) {
            check(R.id.tab_forum);
        } else {
            setFragment(R.id.tab_home);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // When another screen sets the static Datas.cleanNotice, the next resume drops the notice,
        // lowers all four flags and hides the badge. It then resets the flag so this runs only
        // once per request.
        if (Datas.cleanNotice) {
            mNotice = null;
            isPmTips = false;
            isTopicTips = false;
            isFollowerTips = false;
            isThreadTips = false;
            Helper.hideView(mBadgeMineView);
            Datas.cleanNotice = false;
        }

        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(mContext);

    }

    /**
     * RadioGroup.check fires no change event when the id is already checked, so calling this for
     * the current tab switches no fragment.
     */
    public void check(int resourceId) {
        mCurrentCheckId = resourceId;
        mTabsRg.check(resourceId);
    }

    /**
     * Hides every fragment already created, then shows the chosen one or creates it and adds it to
     * R.id.content. For example, tapping discover while on home hides home and adds discover;
     * tapping home again hides discover and shows the same home instance, so its state is kept.
     */
    private void setFragment(int checkedId) {
        transaction = fragmentManager.beginTransaction();
        hideFragments(transaction);
        switch (checkedId) {
            case R.id.tab_home:
                if (mHomeFragment == null) {
                    mHomeFragment = HomeFragment.newInstance();
                    transaction.add(R.id.content, mHomeFragment);
                } else {
                    transaction.show(mHomeFragment);
                }
                break;
            case R.id.tab_forum:
                if (mCategoryFragment == null) {
                    mCategoryFragment = CategoryFragment.newInstance();
                    transaction.add(R.id.content, mCategoryFragment);
                } else {
                    transaction.show(mCategoryFragment);
                }
                break;
            case R.id.tab_bianmin:
                if (mBianMinFragment == null) {
                    mBianMinFragment = BianMinFragment.newInstance();
                    transaction.add(R.id.content, mBianMinFragment);
                } else {
                    transaction.show(mBianMinFragment);
                }
                break;
            case R.id.tab_discover:
                if (mDiscoverFragment == null) {
                    mDiscoverFragment = DiscoverFragment.newInstance();
                    transaction.add(R.id.content, mDiscoverFragment);
                } else {
                    transaction.show(mDiscoverFragment);
                }
                break;
            case R.id.tab_mine:
                // Opening the mine tab hides its badge but leaves mNotice and the tip flags as
                // they are.
                Helper.hideView(mBadgeMineView);
                if (mMineFragment == null) {
                    mMineFragment = MineFragment.newInstance();
                    transaction.add(R.id.content, mMineFragment);
                } else {
                    transaction.show(mMineFragment);
                }
                break;
            case R.id.tab_publish:
                if (mPublishStep2Fragment == null) {
                    mPublishStep2Fragment = PublishStep2Fragment.newInstance();
                    transaction.add(R.id.content, mPublishStep2Fragment);
                } else {
                    transaction.show(mPublishStep2Fragment);
                }
                break;
            // Unknown ids fall back to the home tab.
            default:
                if (mHomeFragment == null) {
                    mHomeFragment = HomeFragment.newInstance();
                    transaction.add(R.id.content, mHomeFragment);
                } else {
                    transaction.show(mHomeFragment);
                }
                break;
        }
        // All hides, shows and adds take effect together on commit.
        transaction.commit();

    }

    /**
     * Only non-null fragments have been added to the transaction manager, so only those are
     * hidden.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if (mHomeFragment != null) {
            transaction.hide(mHomeFragment);
        }
        if (mCategoryFragment != null) {
            transaction.hide(mCategoryFragment);
        }
        if (mBianMinFragment != null) {
            transaction.hide(mBianMinFragment);
        }
        if (mDiscoverFragment != null) {
            transaction.hide(mDiscoverFragment);
        }
        if (mMineFragment != null) {
            transaction.hide(mMineFragment);
        }
        if (mPublishStep2Fragment != null) {
            transaction.hide(mPublishStep2Fragment);
        }
    }

    public void showBadgeView() {
        Helper.showView(mBadgeMineView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press is handled here; key repeats from a held key go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            boolean interruptFinish = false;

            // A guide view showing on the current home or discover tab takes priority: Back closes
            // it instead of offering to exit.
            if (mCurrentCheckId == R.id.tab_home) {
                if (mHomeFragment != null && mHomeFragment.isGuideViewShow()) {
                    interruptFinish = true;
                }
            } else if (mCurrentCheckId == R.id.tab_discover) {
                if (mDiscoverFragment != null && mDiscoverFragment.isGuideViewShow()) {
                    interruptFinish = true;
                }
            }

            if (interruptFinish) {
                if (mCurrentCheckId == R.id.tab_home) {
                    mHomeFragment.hideGuideView();
                } else if (mCurrentCheckId == R.id.tab_discover) {
                    mDiscoverFragment.hideGuideView();
                }
            } else {
                // Confirming finishes the activity, kills the process and exits the VM; cancelling
                // only dismisses the dialog.
                new AlertDialog(MainActivity.this)
                        .builder()
                        .setTitle(getResources().getString(R.string.logout_app_title))
                        .setMsg(getResources().getString(R.string.logout_app_content))
                        .setPositiveButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MainActivity.this.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
            }

            // Back is handled in this method and never passed to super.onKeyDown.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }

    /**
     * Drops the notice and hides the mine badge, but leaves the four tip flags set.
     */
    public void clearNotice() {
        if (mNotice != null) {
            mNotice = null;
            Helper.hideView(mBadgeMineView);
        }
    }

    /**
     * 广播接收器
     */
    class NoticeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The tip flags are only ever raised here, never lowered. A later notice with no
            // private messages therefore leaves an earlier isPmTips true. If the "notice" extra is
            // missing, mNotice becomes null and nothing else changes.
            if (intent.getAction().equals("noticeAction")) {
                mNotice = (Notice) intent.getSerializableExtra("notice");

                if (mNotice != null) {
                    if (mNotice.getPmInfos() != null && mNotice.getPmInfos().size() > 0) {
                        isPmTips = true;
                    }
                    if (mNotice.getTopicInfo() != null && mNotice.getTopicInfo().getCount() > 0) {
                        isTopicTips = true;
                    }
                    if (mNotice.getFollowerInfo() != null && mNotice.getFollowerInfo().getCount() > 0) {
                        isFollowerTips = true;
                    }
                    // Activity, at-me and reply counts are summed into one thread tip. For
                    // example, counts of 0, 2 and 1 give 3, which is greater than 0, so
                    // isThreadTips becomes true.
                    int count = 0;
                    if (mNotice.getActiviyInfo() != null) {
                        count += mNotice.getActiviyInfo().getCount();
                    }
                    if (mNotice.getAtMeInfo() != null) {
                        count += mNotice.getAtMeInfo().getCount();
                    }
                    if (mNotice.getReplyInfo() != null) {
                        count += mNotice.getReplyInfo().getCount();
                    }
                    if (count > 0) {
                        isThreadTips = true;
                    }
                    if (isPmTips || isTopicTips || isFollowerTips || isThreadTips) {
                        showBadgeView();
                    }

                    // The home badge depends only on the today-hot count, and is shown only if the
                    // home fragment has already been created.
                    if (mNotice.getTodayHotInfo() > 0) {
                        if (mHomeFragment != null) {
                            mHomeFragment.showBadgeView();
                        }
                    }

                }
            }
        }
    }
}
