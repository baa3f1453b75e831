/*
 * Base for fragments: onCreate stores the BaseApplication and an HttpUtils client for subclasses.
 */
package com.allebex.forum;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.HttpHandler;

public class BaseFragment extends Fragment {
	protected HttpUtils http;
	protected BaseApplication mApp;
	protected HttpHandler httpHandler; //取消正在下载或等待下载的任务

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity is non-null here because onCreate runs after the fragment is attached.
		mApp = (BaseApplication)getActivity().getApplication();
		// Only create HttpUtils if none is set yet
		if (http == null) {
			http = new HttpUtils();
		}
	}
}
