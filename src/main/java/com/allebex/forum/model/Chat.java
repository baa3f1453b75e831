/*
 * Holds one private message; status and tip can be set like the other fields, so the same object
 * can move from sending to sent or to failed.
 */
package com.allebex.forum.model;

/**
 * 私信对话里的一条消息
 */
public class Chat {
	private int sender; // 发送者 uid
	private int pmid; // 消息 id
	private int plid; // 对话 id
	private String content;
	private String type;
	/**
	 * A value in milliseconds has three more digits than a value in seconds for the same instant,
	 * so check its length before converting it.
	 */
	private String time; // 时间戳（秒或毫秒）
	/**
	 * Because the default is 0, a newly built Chat counts as sent until its status is set.
	 */
	private int status; // 0 已发送，1 发送中，2 发送失败
	private String tip; // 发送失败的提示

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public int getPmid() {
		return pmid;
	}

	public void setPmid(int pmid) {
		this.pmid = pmid;
	}

	public int getPlid() {
		return plid;
	}

	public void setPlid(int plid) {
		this.plid = plid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}
}
