/*
 * Callback for forwarding a tab list's scroll events and resetting scroll state.
 */
package com.allebex.forum.widget.headerviewpage;

import android.widget.AbsListView;

public interface TabBaseFramentListener {

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount);

	public void restScrollState();
}
