/*
 * Does the same setup for FragmentActivity screens: onCreate stores the BaseApplication and a new
 * HttpUtils client for subclasses to use after super.onCreate.
 */
package com.allebex.forum;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;

public class BaseFragmentActivity extends FragmentActivity {
	protected HttpUtils http;
	protected BaseApplication mApp;
	protected HttpHandler httpHandler; // 取消正在下载或等待下载的任务

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (BaseApplication) getApplication();
		http = new HttpUtils();
	}
}
