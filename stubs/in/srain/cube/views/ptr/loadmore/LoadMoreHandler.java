// Stand-in for the load-more part of the ultra-pull-to-refresh library, written for this app.
package in.srain.cube.views.ptr.loadmore;

/** Called when the next page should be loaded. */
public interface LoadMoreHandler {
	void onLoadMore(LoadMoreContainer loadMoreContainer);
}
