// Stand-in for the QQ sign-in SDK (com.tencent.tauth), written for this app from its call sites.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * QQ sign-in. The user always agrees: login hands the listener, on the main thread, what QQ would
 * after a sign-in: access_token "openid:nonce", openid and expires_in. The signed-in identity's
 * openid comes from the system property signin.qq.openid (default "qq-local-user").
 */
public class Tencent {
	public static final String OPENID_PROPERTY = "signin.qq.openid";
	public static final String DEFAULT_OPENID = "qq-local-user";
	/** Lifetime of a token in seconds (90 days). */
	private static final long EXPIRES_IN = 90L * 24 * 3600;

	private static final SecureRandom RANDOM = new SecureRandom();

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		// Ignores appId and context, which the QQ SDK binds the instance to.
		return new Tencent();
	}

	/** Signs in; the answer goes straight to listener.onComplete. Returns 0. */
	public int login(Activity activity, String scope, final IUiListener listener) {
		String openid = System.getProperty(OPENID_PROPERTY, DEFAULT_OPENID);
		final JSONObject response = new JSONObject();
		try {
			response.put("openid", openid);
			response.put("access_token", openid + ":" + nonce());
			response.put("expires_in", EXPIRES_IN);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onComplete(response);
				}
			});
		}
		return 0;
	}

	/** login answers its listener directly, so there is nothing left to handle here. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Always false in this stub; the QQ SDK passes the login screen's result to the listener
		// here.
		return false;
	}

	private static String nonce() {
		return Long.toHexString(RANDOM.nextLong());
	}
}
