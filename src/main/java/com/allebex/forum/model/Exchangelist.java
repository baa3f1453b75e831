/*
 * One item in the exchange list, held as plain fields with getters and setters and no logic; the
 * fields whose names have underscores keep them in their accessors too, for example
 * getDelta_price.
 */
package com.allebex.forum.model;

/**
 * 兑换列表里的一件物品
 */
public class Exchangelist {
	/**
	 * tid is an int here but a String in Active and HotSub, so matching items across these types
	 * needs a parse.
	 */
	private int tid;
	private String name;
	private String image;
	private int ctype;
	private String cname;
	private int number;
	/**
	 * begintime, endtime and lefttime are Strings while leftdbtime is an int, so leftdbtime is the
	 * only one that can be compared or subtracted without parsing first.
	 */
	private String begintime;
	private String endtime;
	private String lefttime;
	private int leftdbtime;
	/**
	 * All four price fields are ints that default to 0, so an item built without one of them reads
	 * as 0, not null, and a 0 here does not show that a value was actually set.
	 */
	private int price;
	private int delta_price;
	private int top_price;
	private int real_price;

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getCtype() {
		return ctype;
	}

	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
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

	public int getLeftdbtime() {
		return leftdbtime;
	}

	public void setLeftdbtime(int leftdbtime) {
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
}
