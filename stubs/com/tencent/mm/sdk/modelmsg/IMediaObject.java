// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.modelmsg;

/** The content of a shared message (text, image ...). */
public interface IMediaObject {
	/** Whether there is something to send; WeChat refuses a message whose media holds nothing. */
	boolean checkArgs();
}
