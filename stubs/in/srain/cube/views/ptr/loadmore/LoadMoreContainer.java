// Stand-in for the load-more part of the ultra-pull-to-refresh library, written for this app.
package in.srain.cube.views.ptr.loadmore;

/** A view that asks its {@link LoadMoreHandler} for more items and shows the loading state. */
public interface LoadMoreContainer {
	/** Adds the built-in footer that shows the loading state and retries on tap. */
	void useDefaultFooter();

	/** When on, reaching the end of the list starts loading; when off, only a footer tap does. */
	void setAutoLoadMore(boolean autoLoadMore);

	void setLoadMoreHandler(LoadMoreHandler handler);

	/** Ends the current load. hasMore false stops further loads until a later call says otherwise. */
	void loadMoreFinish(boolean emptyResult, boolean hasMore);

	/** Ends the current load with an error; the footer shows the message and a tap retries. */
	void loadMoreError(int errorCode, String errorMessage);
}
