// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.modelbase;

/** A request the app sends to WeChat. */
public abstract class BaseReq {
	public String transaction;

	public abstract int getType();
}
