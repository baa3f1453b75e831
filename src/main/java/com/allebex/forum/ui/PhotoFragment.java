/*
 * Shows one full-screen image for a photo gallery page. newInstance stores the URL in the
 * fragment's arguments, and onAttach takes the host activity as the Callbacks receiver.
 * onCreateView loads the image, switching the loading and error views as the load proceeds, and
 * forwards taps to the host as a Photo.
 */
package com.allebex.forum.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.R;
import com.allebex.forum.model.Photo;
import com.allebex.forum.utils.Helper;
import com.allebex.forum.utils.ImageLoaderManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * 图集的一页：一张全屏图片，加载中显示进度，失败显示提示；点击图片回调宿主 Callbacks.onPhotoClick。
 */
public class PhotoFragment extends android.support.v4.app.Fragment {

	private static final String IMAGE_URL = "imageUrl";

	@ViewInject(R.id.gallery_item)
	private ImageView mImageView;
	@ViewInject(R.id.gallery_loading)
	private View mLoading;
	@ViewInject(R.id.gallery_error)
	private View mError;

	private Callbacks mCallbacks;

	public interface Callbacks {
		void onPhotoClick(Photo mPhoto);
	}

	public static PhotoFragment newInstance(String imageUrl) {
		PhotoFragment fragment = new PhotoFragment();
		Bundle args = new Bundle();
		args.putString(IMAGE_URL, imageUrl);
		// The framework keeps arguments when it recreates the fragment, which a plain field would
		// not survive.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement Callbacks; any other host makes this cast throw
		// ClassCastException.
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo, container, false);
		ViewUtils.inject(this, view);
		final String url = getArguments().getString(IMAGE_URL);
		mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Photo sent to the host carries only the image URL, as its original info.
				Photo photo = new Photo();
				photo.setOriginalInfo(url);
				mCallbacks.onPhotoClick(photo);
			}
		});
		ImageLoaderManager.displayImage(url, mImageView, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				// A new load clears any earlier error before showing the spinner.
				Helper.showView(mLoading);
				Helper.hideView(mError);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				Helper.hideView(mLoading);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				// On failure the spinner is replaced by the error view.
				Helper.hideView(mLoading);
				Helper.showView(mError);
			}
		});
		return view;
	}
}
