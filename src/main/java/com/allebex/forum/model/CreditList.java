/*
 * One balance record, with name, info and key as text, value as an int and time as a String.
 */
package com.allebex.forum.model;

/**
 * 港币收支记录
 */
public class CreditList {
	private String name;
	private String info;
	private String key;
	private int value;
	/**
	 * Parse it as a long and multiply by 1000 before building a java.util.Date, which counts
	 * milliseconds.
	 */
	private String time; // 时间戳（秒）

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
