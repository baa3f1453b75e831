// Stand-in for the WeChat SDK (com.tencent.mm.sdk), written for this app from its call sites.
package com.tencent.mm.sdk.modelmsg;

/** Image content of a shared message, given by the image file's path. */
public class WXImageObject implements IMediaObject {
	public String imagePath;

	public void setImagePath(String path) {
		this.imagePath = path;
	}

	@Override
	public boolean checkArgs() {
		// This stub checks only that a path is given; the WeChat SDK also accepts imageData and
		// refuses content that is too large.
		return imagePath != null && !imagePath.isEmpty();
	}
}
