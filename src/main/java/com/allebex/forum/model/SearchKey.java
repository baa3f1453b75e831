/*
 * A saved search keyword with an id and its text; the explicit no-argument constructor lets the
 * database mapper create instances.
 */
package com.allebex.forum.model;

/**
 * 搜索历史里的一个关键字，存在本地数据库（DbUtils）里
 */
public class SearchKey {
	private int id; // 自增主键
	private String key;

	public SearchKey() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
