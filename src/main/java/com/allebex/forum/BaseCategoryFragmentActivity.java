/*
 * Base for FragmentActivity screens: onCreate stores the BaseApplication and a new HttpUtils
 * client. AsyncRequestData is an empty hook that this class never calls, so subclasses must
 * override it and call it themselves.
 */
package com.allebex.forum;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;

public class BaseCategoryFragmentActivity extends FragmentActivity {
	protected HttpUtils http;
	protected BaseApplication mApp;
	protected HttpHandler httpHandler; //取消正在下载或等待下载的任务
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BaseApplication) getApplication();
		http = new HttpUtils();
	}

	// Hook for subclasses to load their data
	protected void AsyncRequestData() {
		
	}
}
