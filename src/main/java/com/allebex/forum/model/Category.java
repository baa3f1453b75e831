/*
 * One forum in a category list; the int flags default to 0 when they are not set, so an entry
 * built without isFav or hasType reads as not followed and as having no topic types.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 圈子（版块），圈子列表里的一项
 */
public class Category implements Serializable {
	private int fid;
	private String name;
	private String description;
	private String covers; // 图标地址
	private int threads; // 主题数
	private int todayposts; // 今日帖数
	private int isFav; // 1 已关注
	private int hasType; // 1 有话题分类，发帖先选话题
	/**
	 * Links this forum to its group by matching CategoryType.gid; a negative value places it in
	 * the recommended or followed group rather than in an ordinary group.
	 */
	private int typeId; // 所属分组的 gid，负数为推荐/我的关注分组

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCovers() {
		return covers;
	}

	public void setCovers(String covers) {
		this.covers = covers;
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

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}
}
