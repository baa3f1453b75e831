// Stand-in for the load-more part of the ultra-pull-to-refresh library, written for this app.
package in.srain.cube.views.ptr.loadmore;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Wraps one ListView child and calls the {@link LoadMoreHandler} when the end of the list is
 * reached (auto load more) or the footer is tapped.
 */
public class LoadMoreListViewContainer extends LinearLayout implements LoadMoreContainer {

	private ListView mListView;
	private TextView mFooterText;
	private LoadMoreHandler mHandler;
	private boolean mAutoLoadMore = true;
	private boolean mHasMore;
	private boolean mEmptyResult;
	private boolean mLoading;
	private boolean mError;
	private String mErrorMessage;

	public LoadMoreListViewContainer(Context context) {
		super(context);
	}

	public LoadMoreListViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findListView();
	}

	/** Finds the wrapped ListView on first use and starts watching its scroll position. */
	private ListView findListView() {
		if (mListView == null) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child instanceof ListView) {
					mListView = (ListView) child;
					mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							checkReachedEnd(firstVisibleItem, visibleItemCount, totalItemCount);
						}
					});
					break;
				}
			}
		}
		return mListView;
	}

	private void checkReachedEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (!mAutoLoadMore || !mHasMore || mLoading || mError || mHandler == null) {
			return;
		}
		int footers = mListView.getFooterViewsCount();
		if (dataItemCount() <= 0) {
			return;
		}
		if (firstVisibleItem + visibleItemCount >= totalItemCount - footers) {
			// Marked as loading at once so later scroll callbacks do not start it again; the
			// handler itself runs after the current layout or scroll pass.
			mLoading = true;
			updateFooter();
			post(this::callHandler);
		}
	}

	private int dataItemCount() {
		if (mListView == null || mListView.getAdapter() == null) {
			return 0;
		}
		return mListView.getAdapter().getCount() - mListView.getHeaderViewsCount()
				- mListView.getFooterViewsCount();
	}

	private void startLoadMore() {
		if (mLoading || mHandler == null) {
			return;
		}
		mLoading = true;
		mError = false;
		updateFooter();
		callHandler();
	}

	private void callHandler() {
		if (mHandler != null) {
			mHandler.onLoadMore(this);
		}
	}

	@Override
	public void useDefaultFooter() {
		ListView listView = findListView();
		if (mFooterText != null || listView == null) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int padding = (int) (14 * density);
		mFooterText = new TextView(getContext());
		mFooterText.setGravity(Gravity.CENTER);
		mFooterText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mFooterText.setTextColor(Color.GRAY);
		mFooterText.setPadding(padding, padding, padding, padding);
		// The text sits in a wrapper so hiding it collapses the footer row to no height.
		FrameLayout footer = new FrameLayout(getContext());
		footer.addView(mFooterText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		footer.setOnClickListener(v -> {
			if (!mLoading && (mError || mHasMore)) {
				startLoadMore();
			}
		});
		// Not selectable, so the app's item click listener never receives the footer row.
		listView.addFooterView(footer, null, false);
		updateFooter();
	}

	@Override
	public void setAutoLoadMore(boolean autoLoadMore) {
		mAutoLoadMore = autoLoadMore;
	}

	@Override
	public void setLoadMoreHandler(LoadMoreHandler handler) {
		mHandler = handler;
		findListView();
	}

	@Override
	public void loadMoreFinish(boolean emptyResult, boolean hasMore) {
		mLoading = false;
		mError = false;
		mEmptyResult = emptyResult;
		mHasMore = hasMore;
		updateFooter();
	}

	@Override
	public void loadMoreError(int errorCode, String errorMessage) {
		mLoading = false;
		mError = true;
		mErrorMessage = TextUtils.isEmpty(errorMessage) ? "加载失败，点击重试" : errorMessage;
		updateFooter();
	}

	private void updateFooter() {
		if (mFooterText == null) {
			return;
		}
		String text;
		if (mLoading) {
			text = "加载中...";
		} else if (mError) {
			text = mErrorMessage;
		} else if (!mHasMore) {
			// Nothing at all was loaded: an empty list shows no footer.
			text = mEmptyResult && dataItemCount() <= 0 ? null : "没有更多了";
		} else {
			text = "加载更多";
		}
		mFooterText.setVisibility(text == null ? View.GONE : View.VISIBLE);
		mFooterText.setText(text);
	}
}
