/*
 * One earning rule held as a name, a key and an int value, with no logic; each CreditList record
 * carries the same three fields.
 */
package com.allebex.forum.model;

/**
 * 港币获取规则
 */
public class CreditRule {
	private String name;
	private String key;
	private int value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
}
