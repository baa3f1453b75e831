/*
 * One prize from the shake game, held as a plain bean: an id, the prize name, the time as text,
 * and an int type that this class stores without interpreting.
 */
package com.allebex.forum.model;

/**
 * 摇一摇中奖记录
 */
public class ShakeRecord {
	private int lid;
	private String name; // 奖品名
	private String time; // 时间戳（秒）
	private int type;

	public int getLid() {
		return lid;
	}

	public void setLid(int lid) {
		this.lid = lid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
