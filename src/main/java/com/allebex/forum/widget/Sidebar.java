/*
 * Draws the 27 entries of LETTERS in equal cells down the view. On touch, it makes the attached
 * list jump to the group of the letter under the finger, through the adapter's SectionIndexer.
 */
package com.allebex.forum.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * 通讯录右侧的字母索引条：按住或滑到一个字母，列表跳到该字母分组的第一项（列表的 adapter 实现
 * SectionIndexer，section 即字母的字符）
 */
public class Sidebar extends View {

	public static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public Sidebar(Context context) {
		super(context);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getHeight() / (float) LETTERS.length;
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		// Text fills at most 80% of a cell's height and 60% of the width. At height 540 a cell is
		// 20 high, the size is at most 16, and each letter's baseline is at 20 × (i + 1) − 4.
		paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.6f));
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 1) - cell * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps y to a cell: y = 100 in a 540-high view gives 100 / 540 × 27 = 5, the letter E. A
		// finger dragged above or below the view falls outside the range and is ignored.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (index >= 0 && index < LETTERS.length) {
			jumpTo(LETTERS[index]);
		}
		// Returning true for every event keeps move events coming while the finger slides.
		return true;
	}

	/**
	 * 列表跳到该字母分组的第一项；没有这一组时不动
	 */
	public void jumpTo(String letter) {
		if (listView == null) {
			return;
		}
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof SectionIndexer) {
			// The section passed is the letter's first char widened to int, so 'A' is passed as
			// 65.
			int position = ((SectionIndexer) adapter).getPositionForSection(letter.charAt(0));
			if (position != -1) {
				listView.setSelection(position);
			}
		}
	}
}
