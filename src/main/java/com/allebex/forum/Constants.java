/*
 * Fixes the single HTTP method that request calls across the app take from here, so changing it
 * changes all of them.
 */
package com.allebex.forum;

import com.lidroid.xutils.http.client.HttpRequest;

/**
 * Shared request settings. Every call that sends REQUEST_METHOD passes its values as query string
 * parameters; calls with a body name HttpMethod.POST themselves.
 */
public class Constants {

	public static final HttpRequest.HttpMethod REQUEST_METHOD = HttpRequest.HttpMethod.GET;
}
