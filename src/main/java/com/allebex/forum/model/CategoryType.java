/*
 * Groups forums under one heading, pairing the group's id and name with its list of Category
 * entries.
 */
package com.allebex.forum.model;

import java.util.List;

/**
 * 圈子分组及其下的圈子
 */
public class CategoryType {
	private int gid; // 负数为推荐分组
	private String gname;
	/**
	 * Nothing here keeps nums equal to categorys.size(), so use the list's own size when indexing
	 * into it.
	 */
	private int nums; // 分组内圈子数
	private List<Category> categorys;

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public String getGname() {
		return gname;
	}

	public void setGname(String gname) {
		this.gname = gname;
	}

	public int getNums() {
		return nums;
	}

	public void setNums(int nums) {
		this.nums = nums;
	}

	public List<Category> getCategorys() {
		return categorys;
	}

	public void setCategorys(List<Category> categorys) {
		this.categorys = categorys;
	}
}
