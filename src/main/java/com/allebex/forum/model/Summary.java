/*
 * Summary of an auction or exchange attached to a thread, held as a serializable bean with no
 * logic. The type code and all times are Strings and need parsing, while the prices and the item
 * count are ints.
 */
package com.allebex.forum.model;

import java.io.Serializable;

/**
 * 竞拍/兑换的概要
 */
public class Summary implements Serializable {
	/**
	 * Because this is a String, checking for the increasing-bid type means comparing it with "3",
	 * not with the int 3.
	 */
	private String ctype; // 交易类型，数字；3 为递增出价
	private String cname; // 交易类型名称
	private String virtual; // 物品类型
	private String name; // 物品名称
	private int number; // 物品数量
	private String begintime; // 开始时间（秒）
	private String endtime; // 结束时间（秒）
	private String lefttime; // 剩余时间
	private String leftdbtime;
	private int price;
	/**
	 * Together with top_price, this gives the next step: a top_price of 120 and a delta_price of
	 * 10 put one raise above the current top at 130.
	 */
	private int delta_price; // 每次加价
	private int top_price; // 当前最高价
	private int real_price;
	private int hot;
	/**
	 * There is no boolean field for an ended auction, so whether it has ended is read from this
	 * text, by checking that it contains the word for ended.
	 */
	private String action; // 按钮文字，结束时含“结束”
	private String rule; // 规则说明

	public String getCtype() {
		return ctype;
	}

	public void setCtype(String ctype) {
		this.ctype = ctype;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getVirtual() {
		return virtual;
	}

	public void setVirtual(String virtual) {
		this.virtual = virtual;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getBegintime() {
		return begintime;
	}

	public void setBegintime(String begintime) {
		this.begintime = begintime;
	}

	public String getEndtime() {
		return endtime;
	}

	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}

	public String getLefttime() {
		return lefttime;
	}

	public void setLefttime(String lefttime) {
		this.lefttime = lefttime;
	}

	public String getLeftdbtime() {
		return leftdbtime;
	}

	public void setLeftdbtime(String leftdbtime) {
		this.leftdbtime = leftdbtime;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getDelta_price() {
		return delta_price;
	}

	public void setDelta_price(int delta_price) {
		this.delta_price = delta_price;
	}

	public int getTop_price() {
		return top_price;
	}

	public void setTop_price(int top_price) {
		this.top_price = top_price;
	}

	public int getReal_price() {
		return real_price;
	}

	public void setReal_price(int real_price) {
		this.real_price = real_price;
	}

	public int getHot() {
		return hot;
	}

	public void setHot(int hot) {
		this.hot = hot;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}
}
