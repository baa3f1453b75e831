/*
 * A topic category with a numeric typeid, a display typename, an icon string and the title of its
 * latest topic, and no logic; ThreadInfo holds one as its topicInfo.
 */
package com.allebex.forum.model;

/**
 * 话题分类
 */
public class TopicType {
	private int typeid;
	private String typename;
	private String icon;
	private String lastThread; // 最新话题

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLastThread() {
		return lastThread;
	}

	public void setLastThread(String lastThread) {
		this.lastThread = lastThread;
	}
}
