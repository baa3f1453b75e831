// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

/** Makes the app's handle on WeChat; see LocalWXAPI for what it does. */
public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		// Ignores appId and checkSignature, which the WeChat SDK uses.
		return new LocalWXAPI(context);
	}
}
