/*
 * Abstract fragment for tabs; subclasses must reset their header view and list position, and can
 * report scrolling through baseListener.
 */
package com.allebex.forum.widget.headerviewpage;

import android.support.v4.app.Fragment;

public abstract class TabBaseFragment extends Fragment {

	public TabBaseFramentListener baseListener = null;

	public abstract void resetHeaderView(int StatusBarHeight);

	public abstract void resetListViewState(int top);

	public void setTabBaseFramentListener(TabBaseFramentListener actionListener) {
		baseListener = actionListener;
	}
}
