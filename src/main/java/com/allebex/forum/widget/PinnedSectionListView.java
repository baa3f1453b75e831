/*
 * Draws the nearest pinned row at or above the top of the list as a copy over the list's top edge,
 * and handles taps on that copy. Each dispatchDraw calls updateShadow, which finds that row,
 * builds or reuses its view from the adapter, and works out how far the next pinned row pushes it
 * up. The cached view is dropped when the data or the size changes. dispatchTouchEvent presses and
 * then clicks what lies under a tap on the copy, and sends the list a cancel so the row beneath is
 * not clicked.
 */
package com.allebex.forum.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 吸顶的 ListView：列表滚过“吸顶”类型的行（如标签栏、帖子标题栏）后，把这一行画在列表顶部；
 * 下一个吸顶行上来时把它顶上去。顶部是由 adapter 另做的一份视图，点它时点击交给其中可点的控件，
 * 没有可点控件时当作点了这一行。
 */
public class PinnedSectionListView extends ListView {

	/** 由 adapter 说明哪些行类型要吸顶 */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private ListAdapter mAdapter;
	private View mShadow; // 画在顶部的那一行
	private int mShadowPosition = -1; // 它在 adapter 里的位置
	private int mShadowType;
	private int mShadowOffset; // 被下一个吸顶行顶上去的距离（<=0）
	private boolean mTouchOnShadow; // 这次触摸是从顶部那一行开始的
	private View mTouchTarget;
	private float mDownX;
	private float mDownY;
	private final int mTouchSlop;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// The cached view and its position may no longer match the data, so the next draw
			// builds them again.
			clearShadow();
		}

		@Override
		public void onInvalidated() {
			clearShadow();
		}
	};

	public PinnedSectionListView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		super.setAdapter(adapter);
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		clearShadow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clearShadow();
	}

	private void clearShadow() {
		mShadow = null;
		mShadowPosition = -1;
		invalidate();
	}

	private boolean isPinned(int position) {
		// Callers must first check that mAdapter is a PinnedSectionListAdapter, as updateShadow
		// does, or this cast fails.
		return ((PinnedSectionListAdapter) mAdapter).isItemViewTypePinned(mAdapter.getItemViewType(position));
	}

	/** 找出要吸顶的行并做好它的视图；不需要吸顶时 mShadow 为 null */
	private void updateShadow() {
		// first is an adapter position, so it is negative while a header view is at the top, and
		// no row is pinned then.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (!(mAdapter instanceof PinnedSectionListAdapter) || getChildCount() == 0
				|| first < 0 || first >= mAdapter.getCount()) {
			mShadow = null;
			mShadowPosition = -1;
			return;
		}
		int pinned = -1;
		for (int i = first; i >= 0; i--) {
			if (isPinned(i)) {
				pinned = i;
				break;
			}
		}
		if (pinned < 0 || (pinned == first && getChildAt(0).getTop() >= getPaddingTop())) {
			mShadow = null; // 这一行本身还完整地在顶部
			mShadowPosition = -1;
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (mShadow == null || mShadowPosition != pinned) {
			int type = mAdapter.getItemViewType(pinned);
			// The previous view is passed as convertView only when it has the same view type, so
			// the adapter never gets a view of the wrong type.
			View view = mAdapter.getView(pinned, mShadow != null && mShadowType == type ? mShadow : null, this);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// A positive fixed height in the row's layout params is used exactly; otherwise the
			// row measures its own height.
			int heightSpec = lp != null && lp.height > 0
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			mShadow = view;
			mShadowPosition = pinned;
			mShadowType = type;
		}
		// 下一个吸顶行上来时把顶部这一行顶上去
		mShadowOffset = 0;
		int bottom = getPaddingTop() + mShadow.getHeight();
		// Starts at child 1 because child 0 is the row under the copy. For example, with top
		// padding 0, a copy 48 high and the next pinned row's top at 30, mShadowOffset is 30 - 48
		// = -18, so the copy is drawn from -18 to 30 and meets that row.
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position >= mAdapter.getCount()) {
				break;
			}
			if (isPinned(position)) {
				int top = getChildAt(i).getTop();
				if (top < bottom) {
					mShadowOffset = top - bottom;
				}
				break;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		updateShadow();
		if (mShadow != null) {
			int saved = canvas.save();
			// Clipping to the padding area keeps a pushed-up copy from drawing over the top
			// padding.
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			canvas.translate(getPaddingLeft(), getPaddingTop() + mShadowOffset);
			mShadow.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}

	private boolean isOnShadow(float x, float y) {
		if (mShadow == null) {
			return false;
		}
		float top = getPaddingTop() + mShadowOffset;
		// The lower bound uses the larger of the two tops because any part of the copy pushed
		// above the padding is clipped and cannot be touched.
		return x >= getPaddingLeft() && x < getPaddingLeft() + mShadow.getWidth()
				&& y >= Math.max(top, getPaddingTop()) && y < top + mShadow.getHeight();
	}

	/** 点下位置上最里层的可点控件 */
	private static View findClickable(View view, float x, float y) {
		if (view.getVisibility() != VISIBLE) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are searched last to first, the order in which they are drawn on top, with
			// the coordinates shifted into each child's frame.
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				float cx = x + group.getScrollX() - child.getLeft();
				float cy = y + group.getScrollY() - child.getTop();
				if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()) {
					View found = findClickable(child, cx, cy);
					if (found != null) {
						return found;
					}
				}
			}
		}
		// Returns this view only when no child under the point is clickable, so the deepest
		// clickable view wins.
		return view.isClickable() && view.isEnabled() ? view : null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// 列表也收到按下，这样从顶部那一行开始拖动也能滚动
				mTouchOnShadow = isOnShadow(x, y);
				if (mTouchOnShadow) {
					mDownX = x;
					mDownY = y;
					mTouchTarget = findClickable(mShadow, x - getPaddingLeft(), y - getPaddingTop() - mShadowOffset);
					setTargetPressed(true);
					// The list still gets the down event so that a drag starting on the copy can
					// scroll it; the early return keeps the event from going to super a second
					// time.
					super.dispatchTouchEvent(ev);
					return true;
				}
				break;
			// Leaving the copy or moving past the touch slop turns the tap into a scroll, and
			// later events reach the list unchanged.
			case MotionEvent.ACTION_MOVE:
				if (mTouchOnShadow && (!isOnShadow(x, y)
						|| Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
					setTargetPressed(false);
					mTouchOnShadow = false;
					mTouchTarget = null;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mTouchOnShadow) {
					setTargetPressed(false);
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					// The list gets a cancel instead of the up, so it does not click the row lying
					// under the copy.
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
					if (mTouchTarget != null) {
						mTouchTarget.performClick();
					} else if (mShadow != null && mShadowPosition >= 0) {
						// With no clickable child, the whole pinned row counts as clicked. The
						// adapter position is shifted by the header count to the list position
						// that performItemClick expects.
						performItemClick(mShadow, mShadowPosition + getHeaderViewsCount(), mAdapter.getItemId(mShadowPosition));
					}
					mTouchOnShadow = false;
					mTouchTarget = null;
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setTargetPressed(false);
				mTouchOnShadow = false;
				mTouchTarget = null;
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void setTargetPressed(boolean pressed) {
		if (mTouchTarget != null) {
			mTouchTarget.setPressed(pressed);
			invalidate();
		}
	}
}
