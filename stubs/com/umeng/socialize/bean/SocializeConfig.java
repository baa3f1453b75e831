// Plain stand-in for the Umeng social SDK (com.umeng.socialize), written for this app from its call sites.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/**
 * The shared social configuration. No single-sign-on platform is set up in this stand-in, so there is no
 * handler for any request code.
 */
public class SocializeConfig {
	private static final SocializeConfig INSTANCE = new SocializeConfig();

	public static SocializeConfig getSocializeConfig() {
		return INSTANCE;
	}

	/** The SSO handler that answers an activity result with this request code, or null when none is registered. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
