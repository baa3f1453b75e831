/*
 * List view that always measures tall enough to show every row, leaving the scrolling to the
 * parent it sits in.
 */
package com.allebex.forum.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 不滚动的 ListView：高度撑满所有行，放在列表项或 ScrollView 里用
 */
public class SquareListView extends ListView {

	public SquareListView(Context context) {
		super(context);
	}

	public SquareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Swaps the parent's height spec for AT_MOST with the largest size a MeasureSpec can hold,
		// so the list lays out all its rows at full height instead of a scrolling window.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
