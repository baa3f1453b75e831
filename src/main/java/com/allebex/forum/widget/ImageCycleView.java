/*
 * Shows cover images from a list of HotSub posts in a ViewPager that turns one page every
 * CYCLE_DELAY milliseconds, with a row of dots drawn over the bottom. setImageResources fills
 * items and the dots, sets a fresh adapter and starts the cycle. cycleTask then reposts itself
 * through the handler while cycling is on, no finger is down and there is more than one item. A
 * touch, a hidden window or detaching drops the pending post, and lifting the finger or the window
 * becoming visible posts it again. Pager positions are virtual and map to items by modulo, so the
 * pager can keep moving forward.
 */
package com.allebex.forum.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.allebex.forum.model.HotSub;
import com.allebex.forum.utils.ImageLoaderManager;

import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

/**
 * 首页推荐里自动轮播的图片横幅：每 3 秒翻一页，下方一排小圆点标出当前页，点图片回调监听
 */
public class ImageCycleView extends FrameLayout {

	private static final long CYCLE_DELAY = 3000;
	private static final int LOOPS = 200; // 多于一张时虚拟页数为张数的这么多倍，可以一直往后翻

	private final ViewPager viewPager;
	private final LinearLayout dotLayout;
	private final Handler handler = new Handler();
	private final ArrayList<HotSub> items = new ArrayList<HotSub>();
	private ImageCycleViewListener listener;
	private ListView parentListView;
	private boolean cycling; // 是否应当轮播（stopImageCycle 后为 false）
	private boolean touching;
	private float downX;
	private float downY;

	/**
	 * Each run turns one page and schedules the next. When any condition fails it does not repost,
	 * so the chain stays stopped until startImageCycle or onWindowVisibilityChanged posts it
	 * again.
	 */
	private final Runnable cycleTask = new Runnable() {
		@Override
		public void run() {
			if (cycling && !touching && items.size() > 1) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				handler.postDelayed(this, CYCLE_DELAY);
			}
		}
	};

	public ImageCycleView(Context context) {
		this(context, null);
	}

	public ImageCycleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewPager = new ViewPager(context);
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dotLayout = new LinearLayout(context);
		dotLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams dotParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		dotParams.bottomMargin = dp(8);
		addView(dotLayout, dotParams);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectDot(position);
			}
		});
	}

	/**
	 * 横向拖动横幅时，不让下拉刷新框和外层列表抢走这次滑动
	 */
	public void setParentLayout(PtrFrameLayout ptrFrameLayout, ListView listView) {
		if (ptrFrameLayout != null) {
			ptrFrameLayout.disableWhenHorizontalMove(true);
		}
		this.parentListView = listView;
	}

	/**
	 * 显示这些帖子的封面并开始轮播
	 */
	public void setImageResources(ArrayList<HotSub> hotSubs, ImageCycleViewListener listener) {
		// Stopping first drops any turn still queued for the old list before items change under
		// it.
		stopImageCycle();
		this.listener = listener;
		items.clear();
		if (hotSubs != null) {
			items.addAll(hotSubs);
		}
		dotLayout.removeAllViews();
		// With one item or none, no dots are made and the pager does not cycle.
		if (items.size() > 1) {
			for (int i = 0; i < items.size(); i++) {
				View dot = new View(getContext());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(6), dp(6));
				params.leftMargin = dp(3);
				params.rightMargin = dp(3);
				dotLayout.addView(dot, params);
			}
		}
		viewPager.setAdapter(new CycleAdapter());
		// Starting in the middle leaves room to swipe both ways: with 5 items the count is 1000
		// and start is 500, and 500 % 5 = 0 shows the first image with its dot.
		int start = items.size() > 1 ? items.size() * (LOOPS / 2) : 0;
		viewPager.setCurrentItem(start, false);
		selectDot(start);
		startImageCycle();
	}

	/**
	 * 开始（或恢复）自动轮播
	 */
	private void startImageCycle() {
		cycling = true;
		// Removing first keeps a repeated call from queuing two turns at once.
		handler.removeCallbacks(cycleTask);
		if (items.size() > 1) {
			handler.postDelayed(cycleTask, CYCLE_DELAY);
		}
	}

	/**
	 * 停止自动轮播
	 */
	public void stopImageCycle() {
		cycling = false;
		handler.removeCallbacks(cycleTask);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			downX = ev.getX();
			downY = ev.getY();
			// No page turns while a finger is down; ACTION_UP or ACTION_CANCEL restarts the full
			// delay.
			handler.removeCallbacks(cycleTask);
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向为主时请外层列表别拦截；落下时不请求，竖向滑动仍交给列表
			if (parentListView != null && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
				parentListView.requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			if (parentListView != null) {
				// Hands interception back to the list once the gesture ends.
				parentListView.requestDisallowInterceptTouchEvent(false);
			}
			if (cycling) {
				startImageCycle();
			}
			break;
		default:
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// It always clears before reposting, so visibility changes never stack posts, and nothing
		// stays queued while the window is hidden.
		handler.removeCallbacks(cycleTask);
		if (visibility == VISIBLE && cycling && items.size() > 1) {
			handler.postDelayed(cycleTask, CYCLE_DELAY);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(cycleTask);
		super.onDetachedFromWindow();
	}

	private void selectDot(int position) {
		int count = dotLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			// position is a virtual page, so taking it modulo the dot count picks the real one.
			// With no dots the loop never runs, so the modulo by a zero count is never reached.
			circle.setColor(i == position % count ? Color.WHITE : 0x80FFFFFF);
			dotLayout.getChildAt(i).setBackgroundDrawable(circle);
		}
	}

	private int dp(int value) {
		// Adds 0.5 before truncating to round to the nearest pixel: at density 1.5, dp(3) is 4.5 +
		// 0.5 = 5.
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 点击轮播图片的回调
	 */
	public interface ImageCycleViewListener {
		void onImageClick(int position, HotSub hotSub, View imageView);
	}

	private class CycleAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			// Only a list of more than one image is repeated LOOPS times; a single image gives one
			// page and none gives an empty pager.
			return items.size() > 1 ? items.size() * LOOPS : items.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView itself, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The listener receives this real index, not the virtual pager position.
			final int index = position % items.size();
			final HotSub hotSub = items.get(index);
			final ImageView imageView = new ImageView(getContext());
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoaderManager.displayImage(hotSub.getCover(), imageView);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onImageClick(index, hotSub, imageView);
					}
				}
			});
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
