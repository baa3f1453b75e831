/*
 * Plain data holder for one entry in the lists of my posts, replies to me and mentions of me,
 * filled through setters and read back through getters, with no logic of its own. The thread
 * fields (fid, tid, forumname, subject, content) locate and describe the post, and the reply
 * fields describe another user's answer when there is one.
 */
package com.allebex.forum.model;

/**
 * 我的帖子、回复我的、@我的 列表里的一条
 */
public class Mpost {
	private int fid;
	private int tid;
	private String forumname;
	private String subject;
	private String content;
	/**
	 * The reply fields from here through replyAvatar describe someone else's answer, so read them
	 * only when replyAuthorid is non-zero.
	 */
	private String replyContent;
	private int replyPid;
	private String replyAuthor;
	private int replyAuthorid; // 0 表示没有人回复，是自己发的帖
	private String replyAvatar;
	private int isRead; // 0 未读
	/**
	 * Kept as text, so a caller must parse it to a number before turning seconds into a date, for
	 * example by multiplying by 1000 to get milliseconds.
	 */
	private String repliedDate; // 时间戳（秒）

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getForumname() {
		return forumname;
	}

	public void setForumname(String forumname) {
		this.forumname = forumname;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getReplyContent() {
		return replyContent;
	}

	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	public int getReplyPid() {
		return replyPid;
	}

	public void setReplyPid(int replyPid) {
		this.replyPid = replyPid;
	}

	public String getReplyAuthor() {
		return replyAuthor;
	}

	public void setReplyAuthor(String replyAuthor) {
		this.replyAuthor = replyAuthor;
	}

	public int getReplyAuthorid() {
		return replyAuthorid;
	}

	public void setReplyAuthorid(int replyAuthorid) {
		this.replyAuthorid = replyAuthorid;
	}

	public String getReplyAvatar() {
		return replyAvatar;
	}

	public void setReplyAvatar(String replyAvatar) {
		this.replyAvatar = replyAvatar;
	}

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}

	public String getRepliedDate() {
		return repliedDate;
	}

	public void setRepliedDate(String repliedDate) {
		this.repliedDate = repliedDate;
	}
}
