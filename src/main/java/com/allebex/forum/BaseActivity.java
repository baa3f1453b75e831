/*
 * Base for plain activities: onCreate stores the BaseApplication and a new HttpUtils client, which
 * subclasses can use after calling super.onCreate.
 */
package com.allebex.forum;

import android.app.Activity;
import android.os.Bundle;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;

public class BaseActivity extends Activity {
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
