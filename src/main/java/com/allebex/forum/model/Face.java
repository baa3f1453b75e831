/*
 * One function key on the emoji keyboard, with an int id, an icon held as a String and the
 * function's name; it has no logic.
 */
package com.allebex.forum.model;

/**
 * 表情键盘的功能项
 */
public class Face {
	private int id;
	private String icon;
	private String funcName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}
}
