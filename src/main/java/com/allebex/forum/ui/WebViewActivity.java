/*
 * Opens the address from the intent in a WebView and shows a progress bar while it loads. onCreate
 * reads the extras and calls init, which adds a scheme when it is missing, configures the WebView
 * and loads only a network URL; otherwise it shows a toast. MyChromeClient swaps the WebView for
 * any full-screen view a page requests and swaps it back later, tracking that view in myView.
 * MyWebviewCient hands mailto, geo and tel links to other apps. The WebView is paused, resumed and
 * destroyed along with the activity.
 */
package com.allebex.forum.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.allebex.forum.BaseActivity;
import com.allebex.forum.R;
import com.allebex.forum.utils.Helper;

/**
 * 网页浏览：extra "url" 为地址（必填），"title" 为标题栏文字（可选）。WebView 的设置与 BianMinFragment 相同。
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewActivity extends BaseActivity {

	@ViewInject(R.id.webview)
	private WebView mWebView;
	@ViewInject(R.id.progressBar)
	private ProgressBar progressBar;
	@ViewInject(R.id.flayout)
	private LinearLayout frameLayout;
	@ViewInject(R.id.title)
	private TextView mTitle;

	private String url;
	/**
	 * Non-null exactly while a page's full-screen view has replaced the WebView in frameLayout.
	 */
	private View myView = null;
	private WebChromeClient.CustomViewCallback myCallBack = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		ViewUtils.inject(this);
		url = getIntent().getStringExtra("url");
		String title = getIntent().getStringExtra("title");
		if (!TextUtils.isEmpty(title)) {
			mTitle.setText(title);
		}
		init();
	}

	private void init() {
		// A null or empty url skips all setup and goes straight to the toast.
		if (!TextUtils.isEmpty(url)) {
			url = url.startsWith("http://") || url.startsWith("HTTP://")
					|| url.startsWith("Http://") || url.startsWith("HTTPS://")
					|| url.startsWith("https://") ? url : "http://" + url;
			WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			mWebView.setWebViewClient(new MyWebviewCient());
			mWebView.setWebChromeClient(new MyChromeClient());
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			// The server sees the default user agent followed by this suffix.
			settings.setUserAgentString(settings.getUserAgentString() + " " + "Rong/2.0");
			settings.setSupportZoom(true); // 放大缩小
			settings.setBuiltInZoomControls(true); // 设置缩放功能
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
			// A url that fails isNetworkUrl falls through to the same toast as an empty one.
			if (URLUtil.isNetworkUrl(url)) {
				mWebView.loadUrl(url);
				return;
			}
		}
		Helper.showShortToast(this, "地址异常，无法加载网页");
	}

	public class MyChromeClient extends WebChromeClient {
		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// A second request while a custom view is up is refused at once by reporting it
			// hidden.
			if (myView != null) {
				callback.onCustomViewHidden();
				return;
			}
			// The WebView leaves frameLayout so the custom view takes its place; onHideCustomView
			// adds it back.
			frameLayout.removeView(mWebView);
			frameLayout.addView(view);
			myView = view;
			myCallBack = callback;
		}

		@Override
		public void onHideCustomView() {
			if (myView != null) {
				frameLayout.removeView(myView);
				myView = null;
				frameLayout.addView(mWebView);
				myCallBack.onCustomViewHidden();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// The bar hides at 100 and reappears with the new value for any later load.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
	}

	public class MyWebviewCient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading these schemes itself; every other link
			// returns false and opens inside the WebView. Here url is the parameter, not the
			// field.
			if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return true;
			}
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWebView.destroy();
	}

	/**
	 * 标题栏返回：告诉调用者已看完（PostActivity 据此刷新）
	 */
	public void finish(View view) {
		// Only this path sets RESULT_OK. The system back key leaves the default RESULT_CANCELED.
		setResult(RESULT_OK);
		finish();
	}
}
