// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.constants;

/** Kinds of request and answer, as returned by getType(). */
public final class ConstantsAPI {
	public static final int COMMAND_SENDAUTH = 1;
	public static final int COMMAND_SENDMESSAGE_TO_WX = 2;

	private ConstantsAPI() {
	}
}
