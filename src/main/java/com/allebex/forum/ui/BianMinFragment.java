/*
 * Shows a fixed portal page in an embedded WebView, with a progress bar, a back button and support
 * for full-screen video. onCreateView injects the views and calls init, which normalizes the
 * address, configures the WebView and loads the page. MyWebviewCient toggles the back button and
 * hands mail, map and phone links to other apps. MyChromeClient drives the progress bar and swaps
 * the WebView for a full-screen view. myView and myCallBack hold the shared full-screen state, and
 * the lifecycle methods pause, resume, hide and destroy the WebView in step with the fragment.
 */
package com.allebex.forum.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.allebex.forum.BaseFragment;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;

@SuppressLint("SetJavaScriptEnabled")
@TargetApi(11)
public class BianMinFragment extends BaseFragment{

	@ViewInject(R.id.webview)
	private WebView mWebView;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	
	private String url;
	private String title;
	/**
	 * Set only after onPause has paused the WebView, so onResume resumes it only after a matching
	 * pause.
	 */
	private boolean isOnPause;
	
	private View view;
	private MainActivity parentActivity;
    private WebChromeClient chromeClient = null;
	private static BianMinFragment mBianMinFragment ;
	
	@ViewInject(R.id.flayout)
	private LinearLayout frameLayout;
	@ViewInject(R.id.left)
	private ImageView goBackBtn;
	

	/**
	 * The full-screen view shown in place of the WebView, and its callback; a non-null myView
	 * means full screen is active, and MyChromeClient sets and clears the two together.
	 */
	private View myView = null;
	private WebChromeClient.CustomViewCallback myCallBack = null;
	/**
	 * Returns one shared instance kept in a static field: the first call creates it and every
	 * later call returns that same object.
	 */
	public static BianMinFragment newInstance() {
		if (mBianMinFragment == null) {
			mBianMinFragment = new BianMinFragment();
		}
		return mBianMinFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_bianmin, container, false);
		ViewUtils.inject(this, view);
		parentActivity = (MainActivity) getActivity();
		url = "http://m.portal.example/bianmin.html?from=app";
		init();
		return view;
	}
	
	@SuppressLint("JavascriptInterface")
	private void init() {

		if (!TextUtils.isEmpty(url)) {
			url = url.startsWith("http://") || url.startsWith("HTTP://")
					|| url.startsWith("Http://") || url.startsWith("HTTPS://")
					|| url.startsWith("https://") ? url : "http://" + url;
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.setWebViewClient(new MyWebviewCient());
			chromeClient = new MyChromeClient();
			mWebView.setWebChromeClient(chromeClient);

			// Cache is disabled, so every load of this page goes to the network.
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			// The page's server receives the WebView's default user agent with a fixed token
			// appended after a space.
			String USER_AGENT_STRING = mWebView.getSettings().getUserAgentString()
					+ " " + "Rong/2.0";
			mWebView.getSettings().setUserAgentString(USER_AGENT_STRING);

			mWebView.getSettings().setSupportZoom(true); // 放大缩小
			mWebView.getSettings().setBuiltInZoomControls(true); // 设置缩放功能
			mWebView.getSettings().setUseWideViewPort(true);
		
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setLoadWithOverviewMode(true);

			// Both failure branches only show a short toast and leave the WebView empty.
			if (URLUtil.isNetworkUrl(url)) {
				mWebView.loadUrl(url);
			} else {
				Helper.showShortToast(parentActivity, "地址异常，无法加载网页");
			}
		} else {
			Helper.showShortToast(parentActivity, "地址异常，无法加载网页");
		}
	}

	public class MyChromeClient extends WebChromeClient {
		// 播放网络视频时全屏会被调用的方法
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// Only one full-screen view may exist, so a second request is refused at once by
			// telling its callback that the view is hidden.
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// The WebView is taken out of the layout while the full-screen view fills it;
			// onHideCustomView puts it back.
			frameLayout.removeView(mWebView);
			frameLayout.addView(view);
			myView = view;
			myCallBack = callback;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar is hidden; any lower value makes it visible again first, so a later
			// navigation shows its progress anew.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				if (View.GONE == progressBar.getVisibility()) {
					progressBar.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
		// 视频播放退出全屏会被调用的
		@Override
		public void onHideCustomView() {
			// myView is cleared before the callback runs, so a repeat call from onStop or from the
			// WebView does nothing.
			if (myView != null) {
				frameLayout.removeView(myView);
				myView = null;
				frameLayout.addView(mWebView);
				myCallBack.onCustomViewHidden();
			}
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {
			return super.onConsoleMessage(cmsg);
		}

	}
	// 处理超链接
	public class MyWebviewCient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Compares against the normalized start address: the back button is hidden on the
			// start page and shown on any other page.
			if (url.equals(BianMinFragment.this.url)) {
				Helper.hideView(goBackBtn);
			} else {
				Helper.showView(goBackBtn);
			}

		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Mail, map and phone links open through the system with ACTION_VIEW and never load in
			// the WebView; returning false lets the WebView load every other link itself.
			if (url.startsWith("mailto:") || url.startsWith("geo:")
					|| url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				BianMinFragment.this.startActivity(intent);
				return true;
			}
			return false;
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			// WebView.onResume is invoked by reflection, and any failure, such as the method being
			// absent, is only printed.
			if (isOnPause) {
				if (mWebView != null)
					mWebView.getClass().getMethod("onResume").invoke(mWebView,(Object[]) null);
				isOnPause = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@OnClick(R.id.left)
	public void goBack(View v) {
		if(mWebView!= null){
			mWebView.goBack();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (mWebView != null) {
				// Pauses the WebView by reflection and records the pause so onResume knows to
				// resume it.
				mWebView.getClass().getMethod("onPause").invoke(mWebView, (Object[]) null);
				isOnPause = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Destroys the WebView together with the fragment and clears the pause flag.
		if (mWebView != null) {
			mWebView.destroy();
		}
		isOnPause = false;
	}
	


	@Override
	public void onStop() {
		super.onStop();
		// Leaving full screen when the fragment stops puts the WebView back into the layout and
		// notifies the player's callback.
		if (myView != null) {
			chromeClient.onHideCustomView();
		}
	}
	
}
