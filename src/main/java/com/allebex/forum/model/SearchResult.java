/*
 * One thread in the search results, held as a plain bean. The ids and counters are ints, while
 * lastpost holds its seconds as text and has to be parsed before use.
 */
package com.allebex.forum.model;

/**
 * 搜索结果里的一个帖子
 */
public class SearchResult {
	private int fid;
	private int tid;
	private String title;
	private String author;
	private int authorid;
	/**
	 * For example, "1500000000" parses with Long.parseLong and becomes a Date after multiplying by
	 * 1000L; the product must be a long, because it does not fit in an int.
	 */
	private String lastpost; // 最后回复时间，秒级时间戳
	private int views;
	private int replies;
	private int isHot;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getAuthorid() {
		return authorid;
	}

	public void setAuthorid(int authorid) {
		this.authorid = authorid;
	}

	public String getLastpost() {
		return lastpost;
	}

	public void setLastpost(String lastpost) {
		this.lastpost = lastpost;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public int getIsHot() {
		return isHot;
	}

	public void setIsHot(int isHot) {
		this.isHot = isHot;
	}
}
