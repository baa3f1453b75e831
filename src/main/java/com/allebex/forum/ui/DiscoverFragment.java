/*
 * Hosts a three-page tab pager of topic lists and supplies the like/unlike request and the share
 * dialog that those pages call. onCreateView inflates the layout, injects the views with xUtils,
 * links the pager to the tab strip and keeps every page alive. zan posts one request and, only on
 * a status of 1, flips the topic's like flag and count in place before redrawing the caller's
 * adapter. newInstance hands out one shared instance, and a single LoadingDialog is created on
 * first use and then reused.
 */
package com.allebex.forum.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.R;
import com.allebex.forum.model.Forum;
import com.allebex.forum.model.ThreadInfo;
import com.allebex.forum.utils.DialogUtils;
import com.allebex.forum.utils.GuideUtils;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.widget.PagerSlidingTabStrip;
import com.allebex.forum.widget.dialog.AlertDialog;
import com.allebex.forum.widget.dialog.LoadingDialog;

import org.json.JSONObject;

/**
 * 发现：最新、热门、关注三个话题列表（子页面），左上角进入话题分类，右上角发布话题；第一次打开时显示引导。
 * 子页面通过 getParentFragment() 调用这里的 zan 与 showShareDialog。
 */
public class DiscoverFragment extends BaseFragment {

	/**
	 * Holds the one instance newInstance creates; it stays referenced after the fragment leaves
	 * the screen.
	 */
	private static DiscoverFragment mDiscoverFragment;

	@ViewInject(R.id.tabs)
	private PagerSlidingTabStrip tabs;
	@ViewInject(R.id.pager)
	private ViewPager pager;
	@ViewInject(R.id.discover_guide)
	private View mGuideView;

	private LoadingDialog mLoadingDialog;

	/**
	 * The first call creates the fragment and every later call returns that same object; no
	 * arguments bundle is set.
	 */
	public static DiscoverFragment newInstance() {
		if (mDiscoverFragment == null) {
			mDiscoverFragment = new DiscoverFragment();
		}
		return mDiscoverFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
		// Injection must come before any use of tabs, pager or mGuideView, which are null until it
		// runs.
		ViewUtils.inject(this, view);
		// The child fragment manager makes the list pages children of this fragment, which is how
		// getParentFragment() in those pages resolves to this object.
		pager.setAdapter(new DiscoverPagerAdapter(getChildFragmentManager()));
		tabs.setViewPager(pager);
		// With three pages, a limit of 2 from any position covers both other pages, so once built
		// none of the lists is destroyed when the user switches tabs.
		pager.setOffscreenPageLimit(2);
		// The guide view is shown, and given its tap-to-hide listener, only when GuideUtils
		// reports a first opening; otherwise it keeps its layout visibility.
		if (GuideUtils.isFirstOpenDiscover(getActivity())) {
			Helper.showView(mGuideView);
			mGuideView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideGuideView();
				}
			});
		}
		return view;
	}

	/**
	 * False before onCreateView has injected the view, because mGuideView is still null then.
	 */
	public boolean isGuideViewShow() {
		return mGuideView != null && mGuideView.getVisibility() == View.VISIBLE;
	}

	public void hideGuideView() {
		Helper.hideView(mGuideView);
	}

	@OnClick({ R.id.left, R.id.right })
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left:
			startActivity(new Intent(getActivity(), TopicTypeListActivity.class));
			break;
		case R.id.right:
			// Publishing needs a signed-in account; without one the login screen opens instead of
			// the publish screen.
			if (mApp.getAccessTokenManager().isLogin()) {
				startActivity(new Intent(getActivity(), TopicPublishActivity.class));
			} else {
				startActivity(new Intent(getActivity(), LoginActivity.class));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 赞 / 取消赞一个话题（type 0：按 tid），成功后更新该行
	 */
	public void zan(final Forum topic, int type, final BaseAdapter adapter) {
		// When signed out, the user gets a dialog with a login button and no request is sent.
		if (!mApp.getAccessTokenManager().isLogin()) {
			new AlertDialog(getActivity()).builder().setMsg(getString(R.string.no_login))
					.setNegativeButton(getString(R.string.go_login), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getActivity(), LoginActivity.class));
						}
					}).show();
			return;
		}
		// Without a network the method stops here, before the loading dialog appears.
		if (!Helper.isNetworkAvailable(getActivity())) {
			Helper.showShortToast(getActivity(), R.string.network_noconnect);
			return;
		}
		// The dialog is built on the first call and reused by every later request.
		if (mLoadingDialog == null) {
			mLoadingDialog = new LoadingDialog(getActivity());
			mLoadingDialog.setTxt("请求中...");
		}
		mLoadingDialog.show();
		// The direction is fixed when the request is sent, so both callbacks judge like versus
		// unlike by the state at that moment.
		final boolean liked = topic.getIsRecommend() == 1;
		RequestParams params = new RequestParams();
		// Nothing in the parameters says whether this is a like or an unlike; the same request
		// goes out in both cases.
		params.addQueryStringParameter("mzid", "0015");
		params.addQueryStringParameter("token", mApp.getAccessTokenManager().getAccessToken());
		// Type 0 sends getTid() as tid, and any other type sends that same value under the name
		// pid; for example, type 1 with tid 42 sends pid=42.
		params.addQueryStringParameter(type == 0 ? "tid" : "pid", String.valueOf(topic.getTid()));
		params.addQueryStringParameter("int", "topic");
		httpHandler = http.send(HttpRequest.HttpMethod.POST, "https://bbs.forum.example/mzapp/index.php", params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						mLoadingDialog.hide();
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// On success the flag and count are flipped in place. For example, a
							// liked topic with a count of 5 becomes unliked with 4, and
							// notifyDataSetChanged redraws the row from the changed object.
							if (json.getInt("status") == 1) {
								topic.setIsRecommend(liked ? 0 : 1);
								topic.setRecommend_add(topic.getRecommend_add() + (liked ? -1 : 1));
								adapter.notifyDataSetChanged();
								Helper.showShortToast(getActivity(), liked ? R.string.unzan_topic_success : R.string.zan_topic_success);
							} else if (!TextUtils.isEmpty(json.optString("message"))) {
								Helper.showShortToast(getActivity(), json.getString("message"));
							} else {
								Helper.showShortToast(getActivity(), liked ? R.string.unzan_topic_fail : R.string.zan_topic_fail);
							}
						} catch (Exception e) {
							Helper.showShortToast(getActivity(), liked ? R.string.unzan_topic_fail : R.string.zan_topic_fail);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On a network failure the dialog is hidden and the topic is not touched.
						mLoadingDialog.hide();
						Helper.showShortToast(getActivity(), liked ? R.string.unzan_topic_fail : R.string.zan_topic_fail);
					}
				});
	}

	/**
	 * 分享一个话题：用帖子的分享面板
	 */
	public void showShareDialog(Forum topic) {
		// Only the id and subject are copied, which is all this call fills in before reusing the
		// thread share dialog; the other ThreadInfo fields keep their defaults.
		ThreadInfo thread = new ThreadInfo();
		thread.setTid(topic.getTid());
		thread.setSubject(topic.getSubject());
		DialogUtils.showShareDialog(getActivity(), thread);
	}

	class DiscoverPagerAdapter extends FragmentPagerAdapter {
		/**
		 * The array fixes both the page count and the order, so getItem must keep position 0 as
		 * latest, 1 as hot and 2 as following.
		 */
		private final String[] TITLES = { "最新", "热门", "关注" };

		public DiscoverPagerAdapter(FragmentManager fm) {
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
			// The default branch covers position 0 as well as any out-of-range index.
			switch (position) {
			case 1:
				return DiscoverFragmentHot.newInstance();
			case 2:
				return DiscoverFragmentFollow.newInstance();
			default:
				return DiscoverFragmentNew.newInstance();
			}
		}
	}
}
