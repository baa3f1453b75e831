/*
 * One FAQ entry held as two plain strings, with no logic of its own.
 */
package com.allebex.forum.model;

/**
 * 港币常见问题
 */
public class CreditFaq {
	private String q; // 问题
	private String a; // 回答

	public String getQ() {
		return q;
	}

	public void setQ(String q) {
		this.q = q;
	}

	public String getA() {
		return a;
	}

	public void setA(String a) {
		this.a = a;
	}
}
