/*
 * Header data for a forum page: the forum's own ids, name, icon, description and counts, its
 * follow and topic-type flags, and a nested list of child forums, each reduced to fid, name and
 * hasType.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 版块详情（版块页头部）
 */
public class ForumInfo {
	private int fid;
	/**
	 * Holds another forum's fid as an int, which defaults to 0 when never set.
	 */
	private int fup; // 上级版块
	private String name;
	private String covers; // 图标地址
	private String description;
	private int threads; // 主题数
	private int todayposts; // 今日帖数
	private int isFav; // 1 已关注
	private int hasType; // 1 有话题分类
	/**
	 * Null, not empty, when there are no child forums, so check for null before calling size() or
	 * iterating.
	 */
	private List<Subdata> subdata; // 子版块，没有时为 null

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public int getFup() {
		return fup;
	}

	public void setFup(int fup) {
		this.fup = fup;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCovers() {
		return covers;
	}

	public void setCovers(String covers) {
		this.covers = covers;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getThreads() {
		return threads;
	}

	public void setThreads(int threads) {
		this.threads = threads;
	}

	public int getTodayposts() {
		return todayposts;
	}

	public void setTodayposts(int todayposts) {
		this.todayposts = todayposts;
	}

	public int getIsFav() {
		return isFav;
	}

	public void setIsFav(int isFav) {
		this.isFav = isFav;
	}

	public int getHasType() {
		return hasType;
	}

	public void setHasType(int hasType) {
		this.hasType = hasType;
	}

	public List<Subdata> getSubdata() {
		return subdata;
	}

	public void setSubdata(List<Subdata> subdata) {
		this.subdata = subdata;
	}

	/**
	 * 子版块
	 */
	public static class Subdata {
		/**
		 * Subdata carries only fid, name and hasType; hasType is the same kind of int flag as in
		 * the outer class and defaults to 0.
		 */
		private int fid;
		private String name;
		private int hasType;

		public int getFid() {
			return fid;
		}

		public void setFid(int fid) {
			this.fid = fid;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getHasType() {
			return hasType;
		}

		public void setHasType(int hasType) {
			this.hasType = hasType;
		}
	}
}
