// Stand-in for the emoticon keyboard library (com.keyboard), written for this app.
package com.keyboard.bean;

/** One emoticon: its image uri (e.g. "drawable://emoji_smile") and the text it stands for. */
public class EmoticonBean {

	/**
	 * Fields are final in this stub; the library's bean also offers setters.
	 */
	private final long eventType;
	private final String iconUri;
	private final String content;

	public EmoticonBean(long eventType, String iconUri, String content) {
		this.eventType = eventType;
		this.iconUri = iconUri;
		this.content = content;
	}

	public long getEventType() {
		return eventType;
	}

	public String getIconUri() {
		return iconUri;
	}

	public String getContent() {
		return content;
	}
}
