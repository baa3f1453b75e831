// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.modelmsg;

/** Text content of a shared message. */
public class WXTextObject implements IMediaObject {
	public String text;

	@Override
	public boolean checkArgs() {
		// No length limit here, unlike the WeChat SDK, which refuses overly long text.
		return text != null && !text.isEmpty();
	}
}
