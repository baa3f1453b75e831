/*
 * Wraps a content child with an overlay, inflated from a separate layout, that holds loading,
 * failed and empty panels, and switches which of them is visible. Each constructor inflates the
 * overlay in init. onFinishInflate then finds the content child by the id read from the Loadable
 * styleable, looks up the panels inside the overlay and appends the overlay as the last child.
 * Every show method except showContent hides the content and reveals the overlay with one panel;
 * showContent does the reverse. Clicks on the failed or empty panel go to the registered
 * OnLoadableClickListener, which is read at click time.
 */
package com.allebex.forum.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;

/**
 * container for loading
 * 
 */
public class LoadableContainer extends RelativeLayout {

	private TextView mEmptyTextView;
	private View mContent;
	private View mLoading;
	private View mEmptyView;
	private View mFailedView;
	private View mLoadingView;

	/**
	 * Resource id of the content child; it is set only by the constructors that receive an
	 * AttributeSet and stays 0 otherwise.
	 */
	private int mContentId;

	private TextView mFailTextView;
	private TextView mFailSubTextView;

	public LoadableContainer(Context context) {
		super(context);
		init(context);
	}

	public LoadableContainer(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public LoadableContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes come from the layout tag, with defStyle as the default style attribute; the
		// array must be recycled after reading, as done below.
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Loadable, defStyle, 0);
		// first attribute of the Loadable styleable: id of the content view
		mContentId = a.getResourceId(0, 0);
		a.recycle();
		init(context);
	}

	private void init(Context context) {
		// Inflated with no parent, so the overlay is a detached view until onFinishInflate adds it
		// to this container.
		mLoading = LayoutInflater.from(context).inflate(R.layout.vw_loading,
				null);
	}

	@Override
	protected void onFinishInflate() {
		// Runs after the XML children exist, so the content child can be found by id; every show
		// method dereferences mContent directly.
		mContent = this.findViewById(mContentId);

		if (mLoading != null) {
			mLoadingView = mLoading.findViewById(R.id.loadableLoading);

			mFailedView = mLoading.findViewById(R.id.loadableFailed);
			mEmptyView = mLoading.findViewById(R.id.loadableEmpty);
			mEmptyTextView = (TextView) mLoading.findViewById(R.id.textEmpty);
			mFailTextView = (TextView) mLoading.findViewById(R.id.textFailed);
			mFailSubTextView = (TextView) mLoading
					.findViewById(R.id.textSubFailed);
		}

		// Added after the XML children, so within the RelativeLayout the overlay is drawn on top
		// of the content.
		this.addView(mLoading);
	}

	/**
	 * Only the spinner panel is shown, and no click listener is attached here, so taps during
	 * loading are not forwarded.
	 */
	public void showLoading() {

		mContent.setVisibility(View.GONE);

		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}

		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.VISIBLE);
		}

		if (mFailedView != null) {
			mFailedView.setVisibility(View.GONE);
		}

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	public void showEmpty() {

		mContent.setVisibility(View.GONE);

		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}

		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}

		if (mFailedView != null) {
			mFailedView.setVisibility(View.GONE);
		}

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.VISIBLE);
			// A fresh listener is set on each call; it reads mOnLoadableClickListener only when
			// clicked, so a listener registered after this call still receives the click.
			mEmptyView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnLoadableClickListener != null) {
						mOnLoadableClickListener.onClick();
					}
				}

			});
		}
	}

	public void showEmpty(String txt) {

		mContent.setVisibility(View.GONE);

		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}

		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}

		if (mFailedView != null) {
			mFailedView.setVisibility(View.GONE);
		}

		if (mEmptyView != null) {

			// A null or empty txt leaves whatever text the empty label already shows, from the
			// layout or from an earlier call.
			if (!TextUtils.isEmpty(txt) && mEmptyTextView != null) {
				mEmptyTextView.setText(txt);
			}
			mEmptyView.setVisibility(View.VISIBLE);
			mEmptyView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnLoadableClickListener != null) {
						mOnLoadableClickListener.onClick();
					}
				}

			});
		}
	}

	public void showFailed() {

		mContent.setVisibility(View.GONE);

		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}

		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}

		if (mFailedView != null) {
			mFailedView.setVisibility(View.VISIBLE);

			mFailedView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnLoadableClickListener != null) {
						mOnLoadableClickListener.onClick();
					}
				}
			});
		}

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	public void showFailed(String txt) {
		mContent.setVisibility(View.GONE);

		if (mLoading != null) {
			mLoading.setVisibility(View.VISIBLE);
		}

		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}

		if (mFailedView != null) {

			if (!TextUtils.isEmpty(txt) && mFailTextView != null) {
				mFailTextView.setText(txt);
				// A custom message also passes the secondary failure line to Helper.hideView; with
				// null or empty txt neither label is touched.
				Helper.hideView(mFailSubTextView);
			}
			mFailedView.setVisibility(View.VISIBLE);

			mFailedView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnLoadableClickListener != null) {
						mOnLoadableClickListener.onClick();
					}
				}
			});
		}

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
	}

	/**
	 * This is the only method that hides the whole overlay, so the content is no longer covered.
	 */
	public void showContent() {

		mContent.setVisibility(View.VISIBLE);

		if (mLoadingView != null) {
			mLoadingView.setVisibility(View.GONE);
		}

		if (mFailedView != null) {
			mFailedView.setVisibility(View.GONE);
		}

		if (mEmptyView != null) {
			mEmptyView.setVisibility(View.GONE);
		}
		if (mLoading != null) {
			mLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * An interface to call back when the failed or empty view is clicked.
	 */
	public interface OnLoadableClickListener {

		public void onClick();
	}

	/**
	 * Null by default; every click handler checks for null, so clicks do nothing until a listener
	 * is set.
	 */
	private OnLoadableClickListener mOnLoadableClickListener;

	public void setOnLoadableClickListener(OnLoadableClickListener listener) {
		mOnLoadableClickListener = listener;
	}

}
