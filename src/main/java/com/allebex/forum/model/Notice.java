/*
 * Snapshot of new-message counters, set through setters and read through getters with no logic of
 * its own. Each kind of alert (replies, mentions, topics, activities, new followers) uses its own
 * empty subclass of Info, so all share the same count and time pair while staying distinct types.
 * Unread private messages come as a list of PmInfos, and todayHotInfo is a bare number. The outer
 * class and its nested classes implement Serializable, so the whole snapshot can go through Java
 * serialization.
 */
package com.allebex.forum.model;

import java.io.Serializable;
import java.util.List;

/**
 * 新消息提醒：回复、@我、话题、活动、新粉丝的条数与时间，未读私信，今日热门数
 */
public class Notice implements Serializable {
	private ReplyInfo replyInfo;
	private AtMeInfo atMeInfo;
	private TopicInfo topicInfo;
	private ActiviyInfo activiyInfo;
	private FollowerInfo followerInfo;
	/**
	 * Java serialization of a Notice also serializes this list, so the List instance set here must
	 * itself be serializable; a null list needs nothing.
	 */
	private List<PmInfos> pmInfos;
	private int todayHotInfo;

	public ReplyInfo getReplyInfo() {
		return replyInfo;
	}

	public void setReplyInfo(ReplyInfo replyInfo) {
		this.replyInfo = replyInfo;
	}

	public AtMeInfo getAtMeInfo() {
		return atMeInfo;
	}

	public void setAtMeInfo(AtMeInfo atMeInfo) {
		this.atMeInfo = atMeInfo;
	}

	public TopicInfo getTopicInfo() {
		return topicInfo;
	}

	public void setTopicInfo(TopicInfo topicInfo) {
		this.topicInfo = topicInfo;
	}

	public ActiviyInfo getActiviyInfo() {
		return activiyInfo;
	}

	public void setActiviyInfo(ActiviyInfo activiyInfo) {
		this.activiyInfo = activiyInfo;
	}

	public FollowerInfo getFollowerInfo() {
		return followerInfo;
	}

	public void setFollowerInfo(FollowerInfo followerInfo) {
		this.followerInfo = followerInfo;
	}

	public List<PmInfos> getPmInfos() {
		return pmInfos;
	}

	public void setPmInfos(List<PmInfos> pmInfos) {
		this.pmInfos = pmInfos;
	}

	public int getTodayHotInfo() {
		return todayHotInfo;
	}

	public void setTodayHotInfo(int todayHotInfo) {
		this.todayHotInfo = todayHotInfo;
	}

	/**
	 * 一类提醒：条数与最近时间
	 */
	public static class Info implements Serializable {
		private int count;
		private String time;

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}

	/**
	 * The five subclasses add no members and exist so that each alert kind has its own type; all
	 * of them inherit Serializable from Info.
	 */
	public static class ReplyInfo extends Info {
	}

	public static class AtMeInfo extends Info {
	}

	public static class TopicInfo extends Info {
	}

	public static class ActiviyInfo extends Info {
	}

	public static class FollowerInfo extends Info {
	}

	/**
	 * 一条未读私信
	 */
	public static class PmInfos implements Serializable {
		private int fromUid;
		private int plid;
		private int pmid;
		private String time;

		public int getFromUid() {
			return fromUid;
		}

		public void setFromUid(int fromUid) {
			this.fromUid = fromUid;
		}

		public int getPlid() {
			return plid;
		}

		public void setPlid(int plid) {
			this.plid = plid;
		}

		public int getPmid() {
			return pmid;
		}

		public void setPmid(int pmid) {
			this.pmid = pmid;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}
	}
}
