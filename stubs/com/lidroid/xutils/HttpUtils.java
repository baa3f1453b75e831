// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Sends HTTP requests on background threads; see HttpHandler for the request itself. */
public class HttpUtils {
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "HttpUtils");
			t.setDaemon(true);
			return t;
		}
	});

	private int timeoutMs = 15000;

	public HttpUtils() {
	}

	/** Sets the connect and read timeout, in milliseconds. */
	public HttpUtils configTimeout(int timeoutMs) {
		this.timeoutMs = timeoutMs;
		return this;
	}

	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		return new HttpHandler<T>(method, url, params, callBack, timeoutMs, EXECUTOR);
	}
}
