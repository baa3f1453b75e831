/*
 * Carries one activity entry as plain fields with getters and setters and no logic of its own.
 */
package com.allebex.forum.model;

/**
 * 首页最新活动里的一个活动
 */
public class Active {
	private String tid;
	private String subject;
	/**
	 * Held as a long in seconds, so multiply by 1000 before building a java.util.Date, which
	 * counts milliseconds; for example, 1500 becomes 1500000.
	 */
	private long begintime; // 开始时间戳（秒）
	private long endtime; // 结束时间戳（秒）
	private String tag; // 状态标签，如“已结束”
	private String covers; // 封面图地址

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public long getBegintime() {
		return begintime;
	}

	public void setBegintime(long begintime) {
		this.begintime = begintime;
	}

	public long getEndtime() {
		return endtime;
	}

	public void setEndtime(long endtime) {
		this.endtime = endtime;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCovers() {
		return covers;
	}

	public void setCovers(String covers) {
		this.covers = covers;
	}
}
